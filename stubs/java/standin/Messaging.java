/*
 * Part of the stand-in servers (see StandInServer): the messaging service (TbsMsgrWs): device registration and the device's outbox.
 * Table DeviceProfile holds the registered devices (app_id, acct_uid, reg_id, app_version, remark, in_date);
 * table MsgOutbox (seed) the messages sent to devices; a message whose reg_id is "*" went to every
 * registered device of its app and account.
 */
package standin;

import static standin.StandInServer.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Messaging {

    static void register(StandInServer s) {
        s.tbsmsgrws.put("SaveDeviceProfileXML", p -> {
            String appId = param(p, "appId");
            String acctUid = param(p, "acctUid");
            String regId = param(p, "regId");
            if (appId.isEmpty() || acctUid.isEmpty() || regId.isEmpty()) {
                return "false";
            }
            Map<String, String> device = device(s, appId, acctUid, regId);
            if (device == null) {
                device = new LinkedHashMap<String, String>();
                device.put("app_id", appId);
                device.put("acct_uid", acctUid);
                device.put("reg_id", regId);
                device = s.store.insert("DeviceProfile", device);
            }
            device.put("app_version", param(p, "appVersion"));
            device.put("remark", param(p, "remark"));
            device.put("in_date", Xml.date(new Date()));
            return "true";
        });
        s.tbsmsgrws.put("GetLastMsgOutboxForDeviceXML", p -> {
            String appId = param(p, "appId");
            String acctUid = param(p, "acctUid");
            String regId = param(p, "regId");
            int count = param(p, "count").isEmpty() ? 0 : Integer.parseInt(param(p, "count"));
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            if (device(s, appId, acctUid, regId) != null) {
                for (Map<String, String> m : s.store.rows("MsgOutbox")) {
                    if (appId.equalsIgnoreCase(m.get("app_id")) && acctUid.equalsIgnoreCase(m.get("acct_uid"))
                        && ("*".equals(m.get("reg_id")) || regId.equals(m.get("reg_id")))
                        && param(p, "statusString").equalsIgnoreCase(m.get("status"))) {
                        rows.add(m);
                    }
                }
            }
            // newest first: in_date (yyyy-MM-dd'T'...) then in_time (HH:mm:ss) sort as text
            Collections.sort(rows, (a, b) -> (b.get("in_date") + b.get("in_time")).compareTo(a.get("in_date") + a.get("in_time")));
            return Xml.table("MsgOutboxInfo", "MsgOutbox", rows.subList(0, Math.min(Math.max(count, 0), rows.size())),
                "send_msg", "in_date", "in_time", "status");
        });
    }

    /** The registered device of an app, account and registration id, or null. */
    static Map<String, String> device(StandInServer s, String appId, String acctUid, String regId) {
        for (Map<String, String> d : s.store.where("DeviceProfile", "reg_id", regId)) {
            if (!regId.isEmpty() && regId.equals(d.get("reg_id")) && appId.equalsIgnoreCase(d.get("app_id"))
                && acctUid.equalsIgnoreCase(d.get("acct_uid"))) {
                return d;
            }
        }
        return null;
    }
}

/*
 * Fetches the latest outbox messages for this device from the web service. The constructor reads
 * the app id, account uid and registration id once, from Common and Prefs. getLastMsgOutbox then
 * sends them, with a fixed status filter and count, through TbsMsgrWsServiceHelper and returns the
 * rows as MsgOutboxInfo.MsgOutbox objects.
 */
package my.com.quavero.iremitmoneyxpress.android.bll;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.info.MsgOutboxInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class MsgOutboxBLL {

    private Context _context = null;
    private String _appId = "";
    private String _acctUid = "";
    private String _regId = "";
    /**
     * Neither the status nor the count has a setter, so every call sends "sent" and 50.
     */
    private String _status = "sent";
    private int _count = 50;

    /**
     * The identifiers are copied here once, so values changed in Prefs later are not seen by this
     * instance.
     */
    public MsgOutboxBLL(Context context){
        _context = context;
        _appId = Common.getAppId(_context);
        _acctUid = Prefs.getCaUid(_context);
        _regId = Prefs.getGcmRegId(_context);
    }

    public List<MsgOutboxInfo.MsgOutbox> getLastMsgOutbox() throws Exception {

        TbsMsgrWsServiceHelper tbsMsgrWsServiceHelper = new TbsMsgrWsServiceHelper(_context);
        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();

        methodParams.put("appId", _appId);
        methodParams.put("acctUid", _acctUid);
        methodParams.put("regId", _regId);
        methodParams.put("statusString", _status);
        methodParams.put("count", _count);

        List<MsgOutboxInfo.MsgOutbox> result = tbsMsgrWsServiceHelper.callList("GetLastMsgOutboxForDeviceXML", methodParams, "MsgOutboxInfo", "MsgOutbox", MsgOutboxInfo.MsgOutbox.class);

        return result;
    }

}

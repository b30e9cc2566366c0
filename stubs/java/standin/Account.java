/*
 * Part of the stand-in servers (see StandInServer): the company sign-in, and the backend's user account
 * methods (login, reset password, registration, first-time login).
 */
package standin;

import java.util.Arrays;
import java.util.Map;

public class Account {

    static void register(StandInServer s) {
    }

    /** The sign-in answer: the company account as a LoginAcctInfo/LoginAcct row (any request gets it). */
    static String signIn(StandInServer s, Map<String, String> p) {
        Map<String, String> c = s.company();
        Map<String, String> row = new java.util.LinkedHashMap<String, String>();
        row.put("acct_uid", c.get("acct_uid"));
        row.put("acct_pwd", c.get("acct_pwd"));
        row.put("enc_key", c.get("enc_key"));
        row.put("enc_iv", c.get("enc_iv"));
        row.put("enc_data", c.get("enc_data"));
        row.put("tbs_erp_ws_url", s.baseUrl() + "/CarserWs_wsver_/Service.asmx");
        row.put("gcm_ws_url", s.baseUrl() + "/TbsMsgrWs/Service.asmx");
        row.put("login_misc", c.get("login_misc"));
        return Xml.table("LoginAcctInfo", "LoginAcct", Arrays.asList(row));
    }
}

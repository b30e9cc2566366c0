/*
 * Part of the stand-in servers (see StandInServer): the company sign-in, and the backend's user account
 * methods (login, reset password, registration, first-time login).
 */
package standin;

import static standin.StandInServer.param;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Account {

    static final String INVALID_LOGIN = "Invalid user phone/password.";
    static final String SHARED_PHONE = "This phone no. registered under more than 1 user. Not allowed to login.";
    static final String TEMP_EXPIRED = "Temporary password is expired.";
    static final String RESET_SUCCESS = "Reset Password Success";

    /** How long an issued temporary password stays valid. */
    static final long TEMP_PWD_VALID_MS = 7L * 24 * 60 * 60 * 1000;

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        s.carserws.put("GetUserByUserPhonePwd", p -> loginByPhone(s, p.get("userPhone"), p.get("userPwd")));
        s.carserws.put("GetUserTypeByDbcodeXML", p -> {
            Map<String, String> a = armaster(s, p.get("businessType"), p.get("dbcode"));
            return a == null ? "" : a.get("user_type");
        });
        s.carserws.put("GetArmasterByDbcodeXML", p -> {
            Map<String, String> a = armaster(s, p.get("businessType"), p.get("dbcode"));
            return Xml.table("ArmasterInfo", "Armaster", a == null ? Collections.<Map<String, String>>emptyList() : Arrays.asList(a));
        });
        s.carserws.put("IsTemporaryPassword", p -> {
            Map<String, String> u = s.store.find("User", "user_id", p.get("userId"));
            return String.valueOf(u != null && "true".equalsIgnoreCase(u.get("temp_pwd")));
        });
        s.carserws.put("SaveAgentProfilePinSecurity", p -> saveProfilePinSecurity(s, p));
        s.carserws.put("GetUserByUserPhoneXML", p -> {
            List<Map<String, String>> users = new ArrayList<Map<String, String>>();
            for (Map<String, String> a : usersByPhone(s, p.get("userPhone"))) {
                Map<String, String> u = s.store.find("User", "user_id", a.get("dbcode"));
                if (u != null) {
                    users.add(u);
                }
            }
            // the password stays on the server
            return Xml.table("UserInfo", "User", users, "user_id", "create_date", "edit_date");
        });
        s.carserws.put("RecruitAgentWithRemarkUserTypeNickName", p -> recruit(s, p));
    }

    /** The sign-in answer: the company account as a LoginAcctInfo/LoginAcct row (any request gets it). */
    static String signIn(StandInServer s, Map<String, String> p) {
        Map<String, String> c = s.company();
        Map<String, String> row = new LinkedHashMap<String, String>();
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

    /** The user (Armaster row) of a dbcode within a business type (no business type given: any). */
    static Map<String, String> armaster(StandInServer s, String businessType, String dbcode) {
        for (Map<String, String> a : s.store.where("Armaster", "dbcode", dbcode)) {
            if (businessType == null || businessType.isEmpty() || businessType.equalsIgnoreCase(a.get("business_type"))) {
                return a;
            }
        }
        return null;
    }

    /** The users registered under a phone number (leading/trailing blanks ignored). */
    static List<Map<String, String>> usersByPhone(StandInServer s, String phone) {
        if (phone == null || phone.trim().isEmpty()) {
            return Collections.emptyList();
        }
        return s.store.where("Armaster", "phone", phone.trim());
    }

    /** Login by phone and password; an empty password asks for a new temporary password. */
    static String loginByPhone(StandInServer s, String phone, String pwd) {
        List<Map<String, String>> users = usersByPhone(s, phone);
        if (users.isEmpty()) {
            return INVALID_LOGIN;
        }
        if (users.size() > 1) {
            return SHARED_PHONE;
        }
        String dbcode = users.get(0).get("dbcode");
        Map<String, String> user = s.store.find("User", "user_id", dbcode);
        if (user == null) {
            return INVALID_LOGIN;
        }
        if (pwd == null || pwd.isEmpty()) {
            issueTemporaryPassword(user);
            return RESET_SUCCESS;
        }
        if (!pwd.equals(user.get("user_pwd"))) {
            return INVALID_LOGIN;
        }
        if ("true".equalsIgnoreCase(user.get("temp_pwd")) && expired(user.get("temp_pwd_expiry"))) {
            return TEMP_EXPIRED;
        }
        return dbcode;
    }

    private static boolean expired(String expiry) {
        if (expiry == null || expiry.isEmpty()) {
            return false;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(expiry).before(new Date());
        } catch (ParseException e) {
            return true;
        }
    }

    /** Gives the user a new random temporary password (the one "sent" to the user's phone). */
    static String issueTemporaryPassword(Map<String, String> user) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder pwd = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            pwd.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        user.put("user_pwd", pwd.toString());
        user.put("temp_pwd", "true");
        user.put("temp_pwd_expiry", Xml.date(new Date(System.currentTimeMillis() + TEMP_PWD_VALID_MS)));
        user.put("edit_date", Xml.date(new Date()));
        return pwd.toString();
    }

    /** First-time login: the profile, the new (permanent) password, the transaction PIN and the security question. */
    static String saveProfilePinSecurity(StandInServer s, Map<String, String> p) {
        Map<String, String> a = armaster(s, p.get("businessType"), p.get("userId"));
        Map<String, String> user = s.store.find("User", "user_id", p.get("userId"));
        String pwd = p.get("newPassword");
        String pin = p.get("trxPin");
        if (a == null || user == null || pwd == null || pwd.isEmpty() || pin == null || pin.isEmpty()) {
            return "false";
        }
        putIfGiven(a, "name", p.get("fullName"));
        putIfGiven(a, "nick_name", p.get("nickName"));
        putIfGiven(a, "e_mail", p.get("email"));
        a.put("mobile_topup_pin", pin);
        a.put("remittance_topup_pin", pin);
        a.put("security_question", p.get("securityQuestion") == null ? "" : p.get("securityQuestion"));
        a.put("security_answer", p.get("securityAnswer") == null ? "" : p.get("securityAnswer"));
        a.put("security_answer_attempt", "0");
        user.put("user_pwd", pwd);
        user.put("temp_pwd", "false");
        user.put("temp_pwd_expiry", "");
        user.put("edit_date", Xml.date(new Date()));
        return "true";
    }

    private static void putIfGiven(Map<String, String> row, String col, String value) {
        if (value != null && !value.trim().isEmpty()) {
            row.put(col, value.trim());
        }
    }

    /**
     * Registers a new user under a sponsor (none for a self registration): Armaster, User (with a temporary
     * password) and ArmasterCredit rows. Answers the new dbcode, or "" when the user can't be created.
     */
    static String recruit(StandInServer s, Map<String, String> p) {
        String businessType = p.get("businessType") == null || p.get("businessType").isEmpty() ? "visa2u" : p.get("businessType");
        String sponsor = param(p, "userId");
        String name = param(p, "name");
        String phone = param(p, "phone");
        if (name.isEmpty() || phone.isEmpty() || !usersByPhone(s, phone).isEmpty()
            || (!sponsor.isEmpty() && armaster(s, businessType, sponsor) == null)) {
            return "";
        }
        String dbcode = s.store.nextId("Armaster", "dbcode", "U", 7);
        Map<String, String> a = new LinkedHashMap<String, String>();
        a.put("business_type", businessType);
        a.put("sponsor", sponsor);
        a.put("dbcode", dbcode);
        a.put("name", name);
        a.put("nick_name", param(p, "nickName"));
        a.put("ic_no", param(p, "icNo"));
        a.put("phone", phone);
        a.put("phone_country_code", param(p, "phoneCountryCode").isEmpty() ? "60" : param(p, "phoneCountryCode"));
        a.put("e_mail", param(p, "email"));
        a.put("mobile_topup_pin", param(p, "mobileTopUpPin"));
        a.put("remittance_topup_pin", param(p, "visa2uPin"));
        a.put("remark1", param(p, "remark1"));
        a.put("remark2", param(p, "remark2"));
        a.put("remark3", param(p, "remark3"));
        a.put("user_type", param(p, "userType").isEmpty() ? "AGENT" : param(p, "userType").toUpperCase());
        a.put("security_answer_attempt", "0");
        s.store.insert("Armaster", a);

        Map<String, String> user = new LinkedHashMap<String, String>();
        user.put("user_id", dbcode);
        user.put("create_date", Xml.date(new Date()));
        issueTemporaryPassword(s.store.insert("User", user));

        Map<String, String> credit = new LinkedHashMap<String, String>();
        credit.put("business_type", businessType);
        credit.put("dbcode", dbcode);
        credit.put("credit_onhand", "0.00");
        credit.put("airtime_onhand", "0.00");
        s.store.insert("ArmasterCredit", credit);
        return dbcode;
    }
}

/*
 * Part of the stand-in servers (see StandInServer): the backend's profile, password, security answer and transaction PIN methods.
 */
package standin;

import static standin.StandInServer.param;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Profile {

    /** Failed security answers after which the answer is no longer checked. */
    static final int MAX_ANSWER_ATTEMPTS = 3;

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        // The airtime credit row(s) of the user in that business.
        s.carserws.put("GetArmasterCreditByDbcodeXML", p -> {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Map<String, String> row : s.store.where("ArmasterCredit", "dbcode", p.get("dbcode"))) {
                if (p.get("businessType") == null || p.get("businessType").equalsIgnoreCase(row.get("business_type"))) {
                    rows.add(row);
                }
            }
            return Xml.table("ArmasterCreditInfo", "ArmasterCredit", rows);
        });

        // A new password replaces the old one (and any temporary one); it is then the one that logs in.
        s.carserws.put("SaveUserPassword", p -> {
            Map<String, String> user = s.store.find("User", "user_id", p.get("userId"));
            String password = p.get("password");
            if (user == null || password == null || password.trim().isEmpty()) {
                return "false";
            }
            user.put("user_pwd", password);
            user.put("temp_pwd", "false");
            user.put("temp_pwd_expiry", "");
            return "true";
        });

        // A one-time password for the user, stored with its purpose; the answer is the OTP itself ("" = no such user).
        s.carserws.put("RequestPasswordOTPByUserId", p -> otp(s, p.get("userId"), "password"));
        s.carserws.put("RequestOTP", p -> otp(s, p.get("userId"), "trxpin"));

        // The answer against the stored one (trimmed, any letter case). A wrong answer counts an attempt in the
        // Armaster row; after MAX_ANSWER_ATTEMPTS nothing is accepted; a right one clears the count.
        s.carserws.put("CheckAgentSecurityAnswer", p -> {
            Map<String, String> agent = agent(s, p);
            if (agent == null || agent.get("security_answer") == null || agent.get("security_answer").trim().isEmpty()) {
                return "false";
            }
            int attempts = attempts(agent);
            if (attempts >= MAX_ANSWER_ATTEMPTS) {
                return "false";
            }
            String answer = param(p, "securityAnswer");
            if (answer.equalsIgnoreCase(agent.get("security_answer").trim())) {
                agent.put("security_answer_attempt", "0");
                return "true";
            }
            agent.put("security_answer_attempt", String.valueOf(attempts + 1));
            return "false";
        });

        // The new transaction PIN, the one the screens then compare against.
        s.carserws.put("SaveAgentMobileTopUpPin", p -> {
            Map<String, String> agent = agent(s, p);
            String pin = p.get("mobileTopUpPin");
            if (agent == null || pin == null || pin.trim().isEmpty()) {
                return "false";
            }
            agent.put("mobile_topup_pin", pin.trim());
            return "true";
        });
    }

    /** The user's Armaster row in the request's business, or null. */
    private static Map<String, String> agent(StandInServer s, Map<String, String> p) {
        for (Map<String, String> row : s.store.where("Armaster", "dbcode", p.get("userId"))) {
            if (p.get("businessType") == null || p.get("businessType").equalsIgnoreCase(row.get("business_type"))) {
                return row;
            }
        }
        return null;
    }

    private static int attempts(Map<String, String> agent) {
        try {
            return Integer.parseInt(agent.get("security_answer_attempt").trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Makes a 6-digit OTP for a known user and stores it in table Otp (user_id, purpose, otp, create_date). */
    private static String otp(StandInServer s, String userId, String purpose) {
        if (userId == null || s.store.find("Armaster", "dbcode", userId) == null) {
            return "";
        }
        String otp = String.format("%06d", RANDOM.nextInt(1000000));
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("user_id", userId.trim());
        row.put("purpose", purpose);
        row.put("otp", otp);
        row.put("create_date", Xml.date(new Date()));
        s.store.insert("Otp", row);
        return otp;
    }
}

/*
 * Part of the stand-in servers (see StandInServer): the backend's pay mode, Finexus card and MPay methods.
 * Finexus cards are rows of table Card (card_no, expiry MMYYYY, dbcode, balance, pin); the user's card is also
 * Armaster.finexus_wallet_id/finexus_wallet_expdt (and the same columns of the user's Kyc rows). MPay cards are rows
 * of table MPayCard; a user's two MPay slots are Armaster.mpay_card_no(_token) and mpay_card_no2(_token2).
 */
package standin;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Cards {

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        s.carserws.put("FinexusAppCreation", p -> finexusAppCreation(s, p));
        s.carserws.put("FinexusTransactionPinRequest", p -> pinRequest(s, p));
        s.carserws.put("FinexusTransactionPinSetup", p -> pinSetup(s, p));
        s.carserws.put("MPay_AccReg", p -> mpayAccReg(s, p));
        s.carserws.put("MPay_AddCard", p -> String.valueOf(mpayAddCard(s, p)));
        s.carserws.put("MPay_CheckBalanceByCardNo", p -> mpayCheckBalance(s, p));
        s.carserws.put("GetFelmoMPayCard", p -> getFelmoMPayCard(s, p));
    }

    /**
     * A Finexus prepaid card application: the card the applicant holds (16-digit number, MMYYYY expiry) becomes
     * the user's wallet, with nothing on it and no PIN yet, and goes on the user's KYC record (made from the
     * application when the user has none). The application is kept in table FinexusApp.
     */
    static String finexusAppCreation(StandInServer s, Map<String, String> p) {
        Map<String, String> user = s.store.find("Armaster", "dbcode", p.get("userId"));
        String cardNo = trim(p.get("cardNo"));
        String expiry = trim(p.get("expiryDate"));
        if (user == null) {
            return "No User Account Found";
        }
        if (!trim(user.get("finexus_wallet_id")).isEmpty()) {
            return "Finexus Visa Prepaid Card Already Exists";
        }
        if (!cardNo.matches("\\d{16}")) {
            return "Invalid Card No.";
        }
        if (!expiry.matches("(0[1-9]|1[0-2])\\d{4}")) {
            return "Invalid Expiry Date";
        }
        if (s.store.find("Card", "card_no", cardNo) != null) {
            return "Card No. Already Registered";
        }
        if (!"true".equals(p.get("termCondition")) || !"true".equals(p.get("declaration")) || !"true".equals(p.get("consent"))
            || !"true".equals(p.get("dataProtect"))) {
            return "Terms and Conditions Not Accepted";
        }
        if (trim(p.get("photo")).isEmpty()) {
            return "Signature Required";
        }
        Map<String, String> app = new LinkedHashMap<String, String>();
        app.put("app_no", s.store.nextId("FinexusApp", "app_no", "FA", 8));
        app.put("dbcode", user.get("dbcode"));
        for (String name : new String[] {"cardIndicator", "cardNo", "title", "fullName", "embossName", "expiryDate",
            "idIndicator", "idNo", "birthDate", "gender", "email", "phone", "visaExpDate", "mailAdd1", "mailAdd2",
            "mailAdd3", "mailAdd4", "mailCountry", "mailPostcode", "mailState", "mailTown", "nationality", "birthPlace",
            "prStatus", "preferLanguage", "marketingPromotion"}) {
            app.put(column(name), trim(p.get(name)));
        }
        app.put("signature", p.get("photo"));
        s.store.insert("FinexusApp", app);
        if (s.store.where("Kyc", "dbcode", user.get("dbcode")).isEmpty()) {
            s.store.insert("Kyc", kyc(s, user, app));
        }
        Map<String, String> card = new LinkedHashMap<String, String>();
        card.put("card_no", cardNo);
        card.put("expiry", expiry);
        card.put("dbcode", user.get("dbcode"));
        card.put("balance", "0.00");
        card.put("pin", "");
        s.store.insert("Card", card);
        user.put("finexus_wallet_id", cardNo);
        user.put("finexus_wallet_expdt", expiry);
        for (Map<String, String> kyc : s.store.where("Kyc", "dbcode", user.get("dbcode"))) {
            kyc.put("finexus_wallet_id", cardNo);
            kyc.put("finexus_wallet_expdt", expiry);
        }
        return "Success";
    }

    /**
     * A KYC record of the applicant, made from the application (for a user who has none): the name, ID, birth date,
     * nationality, phone and mailing address it carries, in the Kyc table's own labels and date format.
     */
    private static Map<String, String> kyc(StandInServer s, Map<String, String> user, Map<String, String> app) {
        String idType = "New IC".equals(app.get("id_indicator")) ? "NRIC NO"
            : "Passport".equals(app.get("id_indicator")) ? "PASSPORT" : "OTHER GOV. ISSUED";
        String now = Xml.date(new Date());
        Map<String, String> kyc = new LinkedHashMap<String, String>();
        kyc.put("dbcode", user.get("dbcode"));
        kyc.put("business_type", user.get("business_type"));
        kyc.put("kyc_id", s.store.nextId("Kyc", "kyc_id", "", 4));
        kyc.put("kyc_no", s.store.nextId("Kyc", "kyc_no", "KYC", 6));
        kyc.put("fullname", app.get("full_name"));
        kyc.put("gender", app.get("gender"));
        kyc.put("id_type", idType);
        kyc.put("ic_no", "NRIC NO".equals(idType) ? app.get("id_no") : "");
        kyc.put("passport_no", app.get("id_no"));
        kyc.put("phone_country_code", user.get("phone_country_code"));
        kyc.put("phone", app.get("phone"));
        kyc.put("nationality", app.get("nationality"));
        kyc.put("birth_date_string", Remittance.date(app.get("birth_date")));
        List<String> address = new ArrayList<String>();
        for (String line : new String[] {app.get("mail_add1"), app.get("mail_add2"), app.get("mail_add3"), app.get("mail_add4")}) {
            if (!line.isEmpty()) {
                address.add(line);
            }
        }
        kyc.put("add", String.join(", ", address));
        kyc.put("postcode", app.get("mail_postcode"));
        kyc.put("city", app.get("mail_town"));
        kyc.put("state", app.get("mail_state"));
        kyc.put("country", app.get("mail_country"));
        kyc.put("create_date", now);
        kyc.put("edit_date", now);
        return kyc;
    }

    /**
     * Asks for a PIN reference number (PRN) for the user's card; the PRN goes to the cardholder (by SMS and e-mail,
     * deliveryMethod "B"), the answer carries the request's sequence number. Requests are kept in FinexusPinRequest.
     */
    static String pinRequest(StandInServer s, Map<String, String> p) {
        Map<String, String> card = userCard(s, p.get("userId"), p.get("cardNo"));
        if (card == null) {
            return "Fail: Card Not Found";
        }
        Map<String, String> request = new LinkedHashMap<String, String>();
        request.put("sequence_no", s.store.nextId("FinexusPinRequest", "sequence_no", "", 8));
        request.put("card_no", card.get("card_no"));
        request.put("dbcode", card.get("dbcode"));
        request.put("delivery_method", trim(p.get("deliveryMethod")));
        request.put("prn", String.format("%08d", RANDOM.nextInt(100000000)));
        request.put("status", "PENDING");
        s.store.insert("FinexusPinRequest", request);
        return "Sequence No.:" + request.get("sequence_no");
    }

    /** Sets the card's PIN: the pending request's sequence number, its PRN and a new 6-digit PIN. */
    static String pinSetup(StandInServer s, Map<String, String> p) {
        Map<String, String> card = userCard(s, p.get("userId"), p.get("cardNo"));
        Map<String, String> request = s.store.find("FinexusPinRequest", "sequence_no", trim(p.get("sequenceNo")));
        if (card == null) {
            return "Fail: Card Not Found";
        }
        if (request == null || !"PENDING".equals(request.get("status"))
            || !request.get("card_no").equals(card.get("card_no"))) {
            return "Fail: Invalid Sequence No.";
        }
        if (!request.get("prn").equals(trim(p.get("prn")))) {
            return "Fail: Invalid PIN Reference Number";
        }
        if (!trim(p.get("newPin")).matches("\\d{6}")) {
            return "Fail: PIN Must Be 6 Digits";
        }
        card.put("pin", trim(p.get("newPin")));
        request.put("status", "USED");
        return "Success";
    }

    /**
     * Opens the user's MPay account (kept in MPayAccount) with a new virtual card of its own, which becomes the
     * user's first MPay slot.
     */
    static String mpayAccReg(StandInServer s, Map<String, String> p) {
        Map<String, String> user = s.store.find("Armaster", "dbcode", p.get("userId"));
        if (user == null) {
            return "No User Account Found";
        }
        if (!trim(user.get("mpay_id")).isEmpty()) {
            return "MPay Account Already Registered.";
        }
        if (s.store.find("MPayAccount", "nric_passport", trim(p.get("customerNricPassport"))) != null) {
            return "NRIC/Passport No. Already Registered.";
        }
        if (!"1".equals(p.get("agreement")) || !"1".equals(p.get("pdpa"))) {
            return "Agreement Not Accepted.";
        }
        Map<String, String> account = new LinkedHashMap<String, String>();
        account.put("mpay_id", s.store.nextId("MPayAccount", "mpay_id", "MP", 8));
        account.put("dbcode", user.get("dbcode"));
        account.put("customer_name", trim(p.get("customerName")));
        account.put("nationality", trim(p.get("customerNationality")));
        account.put("nric_passport", trim(p.get("customerNricPassport")));
        account.put("email", trim(p.get("customerEmail")));
        account.put("phone", trim(p.get("customerPhone")));
        account.put("birth_date", trim(p.get("customerBirthDate")));
        account.put("address", trim(p.get("customerAddress")));
        account.put("state", trim(p.get("customerState")));
        account.put("city", trim(p.get("customerCity")));
        account.put("postcode", trim(p.get("customerPostcode")));
        account.put("mother_maiden_name", trim(p.get("customerMotherMaidenName")));
        account.put("image_file_name", trim(p.get("customerImageFileName")));
        account.put("marketing", trim(p.get("marketing")));
        s.store.insert("MPayAccount", account);
        Map<String, String> card = new LinkedHashMap<String, String>();
        card.put("card_no", s.store.nextId("MPayCard", "card_no", "888800", 10));
        card.put("card_no_token", s.store.nextId("MPayCard", "card_no_token", "MPT", 8));
        card.put("dbcode", user.get("dbcode"));
        card.put("balance", "0.00");
        card = s.store.insert("MPayCard", card);
        user.put("mpay_id", account.get("mpay_id"));
        user.put("mpay_card_no", card.get("card_no"));
        user.put("mpay_card_no_token", card.get("card_no_token"));
        return "Registration Successful.";
    }

    /**
     * Adds a physical MPay card (not yet anyone's) to the user's second slot: its last four digits, its 10-character
     * serial number and its PIN must all match. The user needs an MPay account and a free second slot.
     */
    static boolean mpayAddCard(StandInServer s, Map<String, String> p) {
        Map<String, String> user = s.store.find("Armaster", "dbcode", p.get("userId"));
        if (user == null || trim(user.get("mpay_id")).isEmpty() || !trim(user.get("mpay_card_no2")).isEmpty()) {
            return false;
        }
        for (Map<String, String> card : s.store.where("MPayCard", "serial_no", trim(p.get("serialNo")))) {
            if (card.get("dbcode").isEmpty() && card.get("card_no").endsWith(trim(p.get("cardNoLast4Digit")))
                && trim(p.get("cardNoLast4Digit")).length() == 4 && card.get("card_pin").equals(trim(p.get("cardPin")))) {
                card.put("dbcode", user.get("dbcode"));
                user.put("mpay_card_no2", card.get("card_no"));
                user.put("mpay_card_no_token2", card.get("card_no_token"));
                return true;
            }
        }
        return false;
    }

    /** The balance of one of the user's MPay cards, as "Balance : 12.50". */
    static String mpayCheckBalance(StandInServer s, Map<String, String> p) {
        Map<String, String> card = s.store.find("MPayCard", "card_no", trim(p.get("cardNo")));
        if (card == null || !card.get("dbcode").equalsIgnoreCase(trim(p.get("userId")))) {
            return "Card Not Found.";
        }
        return "Balance : " + Xml.money(new BigDecimal(card.get("balance")));
    }

    /** The user's MPay card numbers, comma-separated ("" when the user has none). */
    static String getFelmoMPayCard(StandInServer s, Map<String, String> p) {
        List<String> cards = new ArrayList<String>();
        for (Map<String, String> card : s.store.where("MPayCard", "dbcode", trim(p.get("userId")))) {
            cards.add(card.get("card_no"));
        }
        return String.join(",", cards);
    }

    /** The user's Finexus card with that number, or null. */
    private static Map<String, String> userCard(StandInServer s, String userId, String cardNo) {
        Map<String, String> card = s.store.find("Card", "card_no", trim(cardNo));
        return card != null && card.get("dbcode").equalsIgnoreCase(trim(userId)) ? card : null;
    }

    /** A request parameter's name as a FinexusApp column: mailAdd1 → mail_add1. */
    private static String column(String name) {
        return name.replaceAll("([A-Z])", "_$1").toLowerCase(Locale.US);
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }
}

/*
 * Part of the stand-in servers (see StandInServer): the backend's KYC, catalogue, exchange rate and transaction history methods.
 * Tables (stubs/standin-seed.txt): Kyc (a user's own record, keyed by dbcode), Beneficiary (dbcode + beneficiary_sno),
 * Catalogue, State, City, ExchangeRate, SendTransaction.
 */
package standin;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Remittance {

    /** The KycInfo.Kyc columns of the user's own record (the Kyc table holds these). */
    static final String[] KYC_COLS = {"business_type", "kyc_id", "kyc_no", "phone", "phone_country_code", "first_name",
        "middle_name", "last_name", "fullname", "gender", "id_type", "ic_no", "passport_no", "remit_country", "add", "state",
        "country", "city", "postcode", "passport_issue_country", "nationality", "remittance_purpose", "birth_date_string",
        "passport_issue_date_string", "passport_expiry_date_string", "occupation", "customer_type", "employer_name",
        "employer_type", "fund_source", "finexus_wallet_id", "finexus_wallet_expdt"};

    /** The KycInfo.Kyc columns of a beneficiary (the Beneficiary table holds these). */
    static final String[] BENEFICIARY_COLS = {"beneficiary_sno", "beneficiary_firstname", "beneficiary_middlename",
        "beneficiary_lastname", "beneficiary_fullname", "beneficiary_nationality", "beneficiary_relationship", "payment_mode",
        "beneficiary_add", "beneficiary_phone", "beneficiary_agent_name", "beneficiary_bank_name", "beneficiary_bank_branch",
        "beneficiary_bank_branch_id", "beneficiary_bank_id", "beneficiary_id_type", "beneficiary_ic_no", "bank_acct_no",
        "bank_acct_name", "payout_agent_id", "locationid", "address"};

    static final String[] RATE_COLS = {"country_code", "name", "currency", "currency_desc", "country_photo_filename",
        "buy_cur_rate", "sell_cur_rate", "serv_chrg", "admin_chrg", "cur_transtamp"};

    static final String[] TRX_COLS = {"ID", "payment_status", "sender_first_name", "sender_middle_name", "sender_last_name",
        "sender_mobile", "receiver_first_name", "receiver_last_name", "receiver_country", "remit_amount", "balance",
        "transfer_currency", "transfer_amount", "payment_photo_filename", "payment_photo_path", "bank_in_to", "payment_amount",
        "ref_no", "send_status", "send_log", "create_date", "payment_date", "return_collect_amount", "return_collect_currency",
        "return_payout_amount", "return_payout_currency", "return_pin_no", "fpx_fpxTxnTime", "fpx_sellerOrderNo",
        "fpx_fpxTxnId", "fpx_buyerBankName"};

    static void register(StandInServer s) {
        s.carserws.put("GetKYCByUserIdXML", p -> {
            Map<String, String> kyc = kyc(s, p.get("userId"), p.get("businessType"));
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            if (kyc != null) {
                rows.add(kycRow(kyc, null));
            }
            return Xml.table("KycInfo", "Kyc", rows, allKycCols());
        });
        s.carserws.put("GetKYCByKeywordXML", p -> {
            Map<String, String> kyc = kyc(s, p.get("userId"), p.get("businessType"));
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            if (kyc != null) {
                for (Map<String, String> b : s.store.where("Beneficiary", "dbcode", kyc.get("dbcode"))) {
                    if (matches(p.get("keyword"), b, "beneficiary_sno", "beneficiary_fullname", "beneficiary_firstname",
                            "beneficiary_lastname", "beneficiary_nationality", "beneficiary_phone")) {
                        rows.add(kycRow(kyc, b));
                    }
                }
            }
            return Xml.table("KycInfo", "Kyc", rows, allKycCols());
        });
        s.carserws.put("RegisterKYCIRByIdTypeCardInfoSignature", p -> registerKyc(s, p));
        s.carserws.put("GetCatalogueNewAPIXML", p ->
            Xml.table("CatalogueInfo", "Catalogue", s.store.where("Catalogue", "type", p.get("catalogueType")),
                "value", "additional_value", "data"));
        s.carserws.put("GetStateXML", p -> {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Map<String, String> st : s.store.rows("State")) {
                if (same(p.get("country"), st.get("country_name")) || same(p.get("country"), st.get("country_code"))) {
                    rows.add(st);
                }
            }
            return Xml.table("StateInfo", "State", rows, "state_code", "name", "country_code", "country_name");
        });
        s.carserws.put("GetCityXML", p -> {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Map<String, String> c : s.store.rows("City")) {
                if ((same(p.get("country"), c.get("country_name")) || same(p.get("country"), c.get("country_code")))
                        && (same(p.get("state"), c.get("state_name")) || same(p.get("state"), c.get("state_code")))) {
                    rows.add(c);
                }
            }
            return Xml.table("CityInfo", "City", rows, "city_code", "name", "state_code", "state_name", "country_code", "country_name");
        });
        s.carserws.put("GetAllExchangeRateXML", p -> {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Map<String, String> r : s.store.rows("ExchangeRate")) {
                if (matches(p.get("keyword"), r, "name", "currency", "currency_desc", "country_code")) {
                    rows.add(rate(s, r));
                }
            }
            return Xml.table("ExchangeRateInfo", "ExchangeRate", rows, RATE_COLS);
        });
        s.carserws.put("GetExchangeRateForCountryNameXML", p -> ratesOf(s, p.get("countryName")));
        s.carserws.put("GetExchangeRateServiceChargeForCountryNameXML", p -> {
            String amount = p.get("transferAmount");
            if (amount != null && !amount.trim().isEmpty()) {
                try {
                    if (Double.parseDouble(amount.replace(",", "").trim()) < 0) {
                        throw new StandInServer.Fault("Invalid transfer amount.");
                    }
                } catch (NumberFormatException e) {
                    throw new StandInServer.Fault("Invalid transfer amount.");
                }
            }
            return ratesOf(s, p.get("payoutCountry"));
        });
        s.carserws.put("GetSendTransactionByDateKeywordXML", p -> sendTransactions(s, p));
    }

    /** The user's own KYC record, or null (a business type, when given, must match). */
    static Map<String, String> kyc(StandInServer s, String userId, String businessType) {
        for (Map<String, String> k : s.store.where("Kyc", "dbcode", userId)) {
            if (businessType == null || businessType.isEmpty() || businessType.equalsIgnoreCase(k.get("business_type"))) {
                return k;
            }
        }
        return null;
    }

    static String[] allKycCols() {
        String[] cols = new String[KYC_COLS.length + BENEFICIARY_COLS.length];
        System.arraycopy(KYC_COLS, 0, cols, 0, KYC_COLS.length);
        System.arraycopy(BENEFICIARY_COLS, 0, cols, KYC_COLS.length, BENEFICIARY_COLS.length);
        return cols;
    }

    /** A Kyc answer row: the KYC's own fields, joined with one beneficiary's (or blank), never null. */
    static Map<String, String> kycRow(Map<String, String> kyc, Map<String, String> beneficiary) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (String c : KYC_COLS) {
            row.put(c, nz(kyc.get(c)));
        }
        for (String c : BENEFICIARY_COLS) {
            row.put(c, beneficiary == null ? "" : nz(beneficiary.get(c)));
        }
        return row;
    }

    /**
     * Stores the user's KYC record: a new one (with its signature) or the user's existing one updated (tmpKycNo, when
     * given, must be that record's). Photos and signature that are not sent keep their stored value. Answers the KYC
     * number, or "" when the record can't be stored.
     */
    static String registerKyc(StandInServer s, Map<String, String> p) {
        String userId = p.get("userId");
        if (Account.armaster(s, p.get("businessType"), userId) == null) {
            return "";
        }
        Map<String, String> kyc = kyc(s, userId, p.get("businessType"));
        String kycNo = nz(p.get("tmpKycNo")).trim();
        if (kyc != null && !kycNo.isEmpty() && !kycNo.equalsIgnoreCase(kyc.get("kyc_no"))) {
            return "";
        }
        if (kyc == null && !kycNo.isEmpty()) {
            return "";
        }
        String birthDate = date(p.get("dateOfBirthString"));
        String idType = nz(p.get("idType")).trim();
        String idNo = nz(p.get("idNo")).trim();
        if (blank(p.get("firstName")) || blank(p.get("lastName")) || idType.isEmpty() || idNo.isEmpty() || birthDate.isEmpty()) {
            return "";
        }
        if (kyc == null && blank(p.get("digitalSignature"))) {
            return "";
        }
        String now = Xml.date(new Date());
        if (kyc == null) {
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("dbcode", userId);
            row.put("business_type", blank(p.get("businessType")) ? "visa2u" : p.get("businessType"));
            row.put("kyc_id", s.store.nextId("Kyc", "kyc_id", "", 4));
            row.put("kyc_no", s.store.nextId("Kyc", "kyc_no", "KYC", 6));
            row.put("create_date", now);
            kyc = s.store.insert("Kyc", row);
        }
        kyc.put("first_name", nz(p.get("firstName")).trim());
        kyc.put("middle_name", nz(p.get("middleName")).trim());
        kyc.put("last_name", nz(p.get("lastName")).trim());
        kyc.put("fullname", nz(p.get("fullName")).trim());
        kyc.put("gender", nz(p.get("gender")).trim());
        kyc.put("add", nz(p.get("address")).trim());
        kyc.put("postcode", nz(p.get("postcode")).trim());
        kyc.put("city", nz(p.get("city")).trim());
        kyc.put("state", nz(p.get("state")).trim());
        kyc.put("country", nz(p.get("country")).trim());
        kyc.put("phone_country_code", nz(p.get("phoneCountryCode")).trim());
        kyc.put("phone", nz(p.get("phone")).trim());
        kyc.put("id_type", idType);
        kyc.put("passport_no", idNo);
        kyc.put("ic_no", "NRIC NO".equals(idType) ? idNo : "");
        kyc.put("passport_issue_country", nz(p.get("idIssuePlace")).trim());
        kyc.put("passport_issue_date_string", date(p.get("idIssueDateString")));
        kyc.put("passport_expiry_date_string", date(p.get("idExpiryDateString")));
        kyc.put("nationality", nz(p.get("nationality")).trim());
        kyc.put("birth_date_string", birthDate);
        kyc.put("remittance_purpose", nz(p.get("remittancePurpose")).trim());
        kyc.put("occupation", nz(p.get("occupation")).trim());
        kyc.put("customer_type", nz(p.get("customerType")).trim());
        kyc.put("employer_name", nz(p.get("employerName")).trim());
        kyc.put("employer_type", nz(p.get("employerType")).trim());
        kyc.put("fund_source", nz(p.get("fundSource")).trim());
        kyc.put("finexus_wallet_id", nz(p.get("cardNo")).trim());
        kyc.put("finexus_wallet_expdt", nz(p.get("expiryDate")).trim());
        if (!blank(p.get("photo1"))) {
            kyc.put("photo1", p.get("photo1"));
        }
        if (!blank(p.get("photo2"))) {
            kyc.put("photo2", p.get("photo2"));
        }
        if (!blank(p.get("digitalSignature"))) {
            kyc.put("digital_signature", p.get("digitalSignature"));
        }
        kyc.put("edit_date", now);
        return kyc.get("kyc_no");
    }

    /** The exchange rate rows of a country (by its name, the CTY value). */
    static String ratesOf(StandInServer s, String countryName) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> r : s.store.where("ExchangeRate", "name", countryName)) {
            rows.add(rate(s, r));
        }
        return Xml.table("ExchangeRateInfo", "ExchangeRate", rows, RATE_COLS);
    }

    /** An exchange rate row with its country's picture (the line the screen looks for) from this server. */
    static Map<String, String> rate(StandInServer s, Map<String, String> r) {
        Map<String, String> row = new LinkedHashMap<String, String>(r);
        row.put("country_photo_filename", "[t0ImageUri]" + s.baseUrl() + "/img/" + r.get("name").trim().toLowerCase().replace(' ', '_') + ".png");
        return row;
    }

    /** The user's transactions made between the two days (yyyy/M/d, both included), newest first. */
    static String sendTransactions(StandInServer s, Map<String, String> p) throws Exception {
        Date from = day(p.get("dateFromString"));
        Date to = day(p.get("dateToString"));
        if (from == null || to == null) {
            throw new StandInServer.Fault("Invalid date.");
        }
        Date toEnd = new Date(to.getTime() + 24L * 60 * 60 * 1000);
        String status = nz(p.get("paymentStatus")).trim();
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> t : s.store.where("SendTransaction", "dbcode", p.get("userLoginID"))) {
            Date created;
            try {
                created = stamp.parse(t.get("create_date"));
            } catch (ParseException | NullPointerException e) {
                continue;
            }
            if (created.before(from) || !created.before(toEnd)) {
                continue;
            }
            if (!status.isEmpty() && !"ALL".equalsIgnoreCase(status) && !status.equalsIgnoreCase(t.get("payment_status"))) {
                continue;
            }
            if (!matches(p.get("keyword"), t, "ref_no", "receiver_first_name", "receiver_last_name", "receiver_country")) {
                continue;
            }
            int i = 0;
            while (i < rows.size() && rows.get(i).get("create_date").compareTo(t.get("create_date")) >= 0) {
                i++;
            }
            rows.add(i, t);
        }
        return Xml.table("SendTransactionInfo", "SendTransaction", rows, TRX_COLS);
    }

    /** A day as the screens send it (yyyy/MM/dd, maybe unpadded), or null. */
    static Date day(String text) {
        if (text == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /** A date sent by the screens, stored zero-padded yyyy/MM/dd; "" when it is none (e.g. "//"). */
    static String date(String text) {
        Date d = day(text);
        return d == null ? "" : new SimpleDateFormat("yyyy/MM/dd").format(d);
    }

    /** Whether a row matches a keyword (blank = every row): contained, ignoring case, in one of the columns. */
    static boolean matches(String keyword, Map<String, String> row, String... cols) {
        if (blank(keyword)) {
            return true;
        }
        String k = keyword.trim().toLowerCase();
        for (String c : cols) {
            if (nz(row.get(c)).toLowerCase().contains(k)) {
                return true;
            }
        }
        return false;
    }

    static boolean same(String a, String b) {
        return a != null && b != null && a.trim().equalsIgnoreCase(b.trim());
    }

    static boolean blank(String v) {
        return v == null || v.trim().isEmpty();
    }

    static String nz(String v) {
        return v == null ? "" : v;
    }
}

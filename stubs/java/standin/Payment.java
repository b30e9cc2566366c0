/*
 * Part of the stand-in servers (see StandInServer): the backend's bill payment and PayNow methods, and the payment gateways' pages.
 */
package standin;

import static standin.StandInServer.param;
import static standin.Xml.money;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Payment {

    static void register(StandInServer s) {
        s.carserws.put("GetAllService", p -> getAllService(s, p));
        s.carserws.put("GetBillPaymentChargeByServiceXML", p -> Xml.table("BillPaymentChargeInfo", "BillPaymentCharge",
            s.store.where("BillPaymentCharge", "telco", p.get("service")),
            "telco", "tl_serv_chrg", "dbcode_entitle_serv_chrg", "serv_chrg_uom"));
        s.carserws.put("PayNow", p -> payNow(s, p));
    }

    /** The billers of the user's business type, each with its image and the account the payments go to. */
    static String getAllService(StandInServer s, Map<String, String> p) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        if (s.store.find("Armaster", "dbcode", p.get("userId")) != null) {
            for (Map<String, String> service : s.store.where("Service", "business_type", p.get("businessType"))) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                row.put("acct_no", service.get("acct_no"));
                row.put("telco_name", service.get("telco_name"));
                row.put("telco_image_uri", s.baseUrl() + "/img/" + service.get("image") + ".png");
                row.put("prepaid_access_menu", "");
                rows.add(row);
            }
        }
        return Xml.table("TelcoCommInfo", "TelcoComm", rows);
    }

    /**
     * Pays a merchant (any user, found by its dbcode) from the payer's Finexus card, to the merchant's card, or from
     * the payer's airtime credit, to the merchant's airtime credit. The card issuer answers with its response code:
     * "000" approved, "051" insufficient funds, "014" no such card (the merchant has none); airtime answers "Success".
     * Every attempt is logged in table PayNow.
     */
    static String payNow(StandInServer s, Map<String, String> p) {
        Map<String, String> merchant = s.store.find("Armaster", "dbcode", p.get("merchantCode"));
        if (merchant == null) {
            return "Invalid Merchant Code";
        }
        Map<String, String> payer = s.store.find("Armaster", "dbcode", p.get("userId"));
        if (payer == null) {
            return "No User Account Found";
        }
        BigDecimal amount = new BigDecimal(p.get("amount"));
        String mode = param(p, "paymentMode");
        String result;
        if (amount.signum() <= 0) {
            result = "Invalid Amount";
        } else if ("Finexus Visa Prepaid".equalsIgnoreCase(mode)) {
            Map<String, String> from = s.store.find("Card", "card_no", payer.get("finexus_wallet_id"));
            Map<String, String> to = s.store.find("Card", "card_no", merchant.get("finexus_wallet_id"));
            if (from == null) {
                result = "No Finexus Visa Prepaid Card Info Found";
            } else if (to == null) {
                result = "014";
            } else if (new BigDecimal(from.get("balance")).compareTo(amount) < 0) {
                result = "051";
            } else {
                add(from, "balance", amount.negate());
                add(to, "balance", amount);
                result = "000";
            }
        } else if ("Airtime Credit".equalsIgnoreCase(mode)) {
            Map<String, String> from = credit(s, payer.get("dbcode"));
            if (new BigDecimal(from.get("airtime_onhand")).compareTo(amount) < 0) {
                result = "Insufficient Airtime";
            } else {
                add(from, "airtime_onhand", amount.negate());
                add(credit(s, merchant.get("dbcode")), "airtime_onhand", amount);
                result = "Success";
            }
        } else {
            result = "Invalid Payment Mode";
        }
        Map<String, String> log = new LinkedHashMap<String, String>();
        log.put("payment_no", s.store.nextId("PayNow", "payment_no", "PN", 8));
        log.put("dbcode", payer.get("dbcode"));
        log.put("merchant_code", merchant.get("dbcode"));
        log.put("payment_mode", mode);
        log.put("amount", money(amount));
        log.put("result", result);
        log.put("date", Xml.date(new Date()));
        s.store.insert("PayNow", log);
        return result;
    }

    /** The user's ArmasterCredit row, added with nothing on hand if the user has none. */
    private static Map<String, String> credit(StandInServer s, String dbcode) {
        Map<String, String> row = s.store.find("ArmasterCredit", "dbcode", dbcode);
        if (row == null) {
            row = new LinkedHashMap<String, String>();
            row.put("business_type", "visa2u");
            row.put("dbcode", dbcode);
            row.put("credit_onhand", "0.00");
            row.put("airtime_onhand", "0.00");
            row = s.store.insert("ArmasterCredit", row);
        }
        return row;
    }

    private static void add(Map<String, String> row, String column, BigDecimal amount) {
        row.put(column, money(new BigDecimal(row.get(column)).add(amount)));
    }

    /**
     * Stores a pending FPX payment (the row's own columns plus order_no and status) and serves its payment
     * page; answers the page's address.
     */
    static String fpxPayment(StandInServer s, Map<String, String> payment) {
        Map<String, String> row = new LinkedHashMap<String, String>(payment);
        row.put("order_no", s.store.nextId("FpxPayment", "order_no", "FPX", 8));
        row.put("status", "PENDING");
        s.store.insert("FpxPayment", row);
        String path = "/fpx/" + row.get("order_no");
        s.pages.put(path, "<html><body><h1>FPX payment</h1><p>Order " + row.get("order_no") + ", "
            + Xml.esc(row.get("bank_id")) + ", RM " + Xml.esc(row.get("amount")) + "</p><p>Paid.</p></body></html>");
        return s.baseUrl() + path;
    }

    /** A payment page was fetched: the payment it shows is paid. */
    static void pageFetched(StandInServer s, String path) {
        synchronized (s.store) {
            Map<String, String> row = s.store.find("FpxPayment", "order_no", path.substring("/fpx/".length()));
            if (row != null && "PENDING".equals(row.get("status"))) {
                row.put("status", "PAID");
            }
        }
    }
}

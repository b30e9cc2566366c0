/*
 * Part of the stand-in servers (see StandInServer): the backend's telco, top-up, airtime transfer and wallet transfer methods.
 * Tables: Telco (the telcos and their packages), TopUp (every top-up made), WalletTransfer (every wallet transfer);
 * they act on Card (Finexus card balances), ArmasterCredit (airtime credit) and FpxPayment (see Payment.fpxPayment).
 */
package standin;

import static standin.StandInServer.param;
import static standin.Xml.money;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Airtime {

    static final String FINEXUS = "Finexus Visa Prepaid";
    static final String AIRTIME_CREDIT = "Airtime Credit";
    /** An identical top-up (same user, account, phone and amount) within this time is refused as a repeat. */
    static final long REPEAT_MS = 10 * 60 * 1000L;

    static void register(StandInServer s) {
        s.carserws.put("GetAllTelco", p -> {
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Map<String, String> t : s.store.rows("Telco")) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                row.put("acct_no", t.get("acct_no"));
                row.put("telco_name", t.get("telco_name"));
                row.put("telco_image_uri", s.baseUrl() + "/img/" + t.get("image") + ".png");
                row.put("prepaid_access_menu", t.get("prepaid_access_menu"));
                row.put("packages", t.get("packages"));
                rows.add(row);
            }
            return Xml.table("TelcoCommInfo", "TelcoComm", rows);
        });

        s.carserws.put("CheckBalance", p -> {
            Map<String, String> card = card(s, p.get("walletID"), p.get("expiryDate"));
            return card == null ? "No Record Found" : card.get("balance");
        });

        s.carserws.put("IsArmasterAirtimeSufficient", p -> {
            double airtime = amount(p.get("airtime"));
            return String.valueOf(airtime > 0 && airtime <= airtimeOnhand(s, p.get("userId")));
        });

        s.carserws.put("TopUpSubscriberAirtimeByPaymentMode", p -> {
            String user = p.get("userID");
            if (s.store.find("Armaster", "dbcode", user) == null) {
                return "No User Account Found";
            }
            double amount = amount(p.get("package"));
            if (amount <= 0) {
                throw new StandInServer.Fault("Invalid package " + p.get("package"));
            }
            if (repeated(s, user, p.get("acctNo"), p.get("phone"), amount)) {
                return "Failed";
            }
            double nett = nett(s, p.get("acctNo"), amount);
            String mode = p.get("paymentMode");
            if (FINEXUS.equalsIgnoreCase(mode)) {
                Map<String, String> armaster = s.store.find("Armaster", "dbcode", user);
                Map<String, String> card = card(s, armaster.get("finexus_wallet_id"), armaster.get("finexus_wallet_expdt"));
                if (card == null) {
                    return "No Finexus Visa Prepaid Card Info Found";
                }
                double balance = Double.parseDouble(card.get("balance"));
                if (balance < nett) {
                    return "Fund Transfer Failed";
                }
                card.put("balance", money(balance - nett));
            } else if (AIRTIME_CREDIT.equalsIgnoreCase(mode)) {
                Map<String, String> credit = s.store.find("ArmasterCredit", "dbcode", user);
                double onhand = airtimeOnhand(s, user);
                if (credit == null || onhand < nett) {
                    return "Fund Transfer Failed";
                }
                credit.put("airtime_onhand", money(onhand - nett));
            } else {
                throw new StandInServer.Fault("Unknown payment mode " + mode);
            }
            topUp(s, user, p.get("acctNo"), p.get("telco"), p.get("phone"), amount, mode, "");
            return "Success";
        });

        s.carserws.put("TopUpSubscriberAirtimeByFPX", p -> {
            String user = p.get("userId");
            double amount = amount(p.get("package"));
            if (s.store.find("Armaster", "dbcode", user) == null || amount <= 0
                || repeated(s, user, p.get("acctNo"), p.get("phone"), amount)) {
                return Xml.table("ResultInfo", "Result", new ArrayList<Map<String, String>>());
            }
            Map<String, String> pay = new LinkedHashMap<String, String>();
            pay.put("kind", "TOPUP");
            pay.put("dbcode", user);
            pay.put("acct_no", p.get("acctNo"));
            pay.put("telco", p.get("telco"));
            pay.put("phone", p.get("phone"));
            pay.put("amount", money(amount));
            pay.put("bank_id", p.get("bankId"));
            String url = Payment.fpxPayment(s, pay);
            Map<String, String> row = s.store.find("FpxPayment", "order_no", url.substring(url.lastIndexOf('/') + 1));
            row.put("trans_id", "TU" + row.get("order_no").substring(3));
            row.put("trans_time", Xml.date(new Date()));
            Map<String, String> result = new LinkedHashMap<String, String>();
            result.put("html", url);
            result.put("orderNo", row.get("order_no"));
            result.put("transId", row.get("trans_id"));
            result.put("transTime", row.get("trans_time"));
            result.put("amount", row.get("amount"));
            result.put("currency", "MYR");
            result.put("bankId", row.get("bank_id"));
            result.put("productDesc", "Top-up " + p.get("telco") + " " + p.get("phone"));
            return Xml.table("ResultInfo", "Result", Arrays.asList(result));
        });

        s.carserws.put("GetFPXStatusForTopUpSubscriberAirtime", p -> {
            Map<String, String> row = s.store.find("FpxPayment", "order_no", p.get("orderNo"));
            if (row == null || !"TOPUP".equals(row.get("kind")) || !row.get("dbcode").equalsIgnoreCase(p.get("userId"))
                || !row.get("trans_id").equals(p.get("transId"))) {
                return "No Record Found";
            }
            if ("PAID".equals(row.get("status"))) {
                topUp(s, row.get("dbcode"), row.get("acct_no"), row.get("telco"), row.get("phone"),
                    Double.parseDouble(row.get("amount")), "FPX", row.get("order_no"));
                row.put("status", "SUCCESS");
            }
            return row.get("status");
        });

        s.carserws.put("GetArmasterBySponsorCodeXML", p -> {
            String keyword = param(p, "keyword").toLowerCase();
            List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
            for (Map<String, String> a : s.store.where("Armaster", "sponsor", p.get("sponsorCode"))) {
                String text = (a.get("dbcode") + " " + a.get("name") + " " + a.get("nick_name") + " "
                    + a.get("phone_country_code") + a.get("phone") + " " + a.get("e_mail")).toLowerCase();
                if (text.contains(keyword)) {
                    rows.add(a);
                }
            }
            return Xml.table("ArmasterInfo", "Armaster", rows, "business_type", "sponsor", "dbcode", "name", "nick_name",
                "phone", "phone_country_code", "e_mail", "user_type");
        });

        s.carserws.put("TransferAgentAirtime", p -> {
            String from = p.get("dbcodeFrom");
            Map<String, String> to = s.store.find("Armaster", "dbcode", p.get("dbcodeTo"));
            double amount = amount(p.get("transferAirtime"));
            Map<String, String> fromCredit = s.store.find("ArmasterCredit", "dbcode", from);
            if (from == null || !from.equalsIgnoreCase(p.get("userID")) || to == null || fromCredit == null
                || !from.equalsIgnoreCase(to.get("sponsor")) || amount <= 0 || airtimeOnhand(s, from) < amount) {
                return "false";
            }
            Map<String, String> toCredit = s.store.find("ArmasterCredit", "dbcode", to.get("dbcode"));
            if (toCredit == null) {
                toCredit = new LinkedHashMap<String, String>();
                toCredit.put("business_type", to.get("business_type"));
                toCredit.put("dbcode", to.get("dbcode"));
                toCredit.put("credit_onhand", "0.00");
                toCredit = s.store.insert("ArmasterCredit", toCredit);
            }
            fromCredit.put("airtime_onhand", money(airtimeOnhand(s, from) - amount));
            toCredit.put("airtime_onhand", money(airtimeOnhand(s, to.get("dbcode")) + amount));
            return "true";
        });

        s.carserws.put("WalletTransferFund", p -> {
            Map<String, String> from = card(s, p.get("walletID"), p.get("expiryDate"));
            Map<String, String> to = s.store.find("Card", "card_no", p.get("beneficiaryWalletID"));
            double amount = amount(p.get("amount"));
            if (!FINEXUS.equalsIgnoreCase(p.get("paymentMode")) || from == null
                || !from.get("dbcode").equalsIgnoreCase(p.get("userId"))) {
                return "Declined: No Record Found";
            }
            if (to == null || to == from) {
                return "Declined: Invalid Beneficiary Wallet";
            }
            if (amount <= 0) {
                return "Declined: Invalid Amount";
            }
            double balance = Double.parseDouble(from.get("balance"));
            if (balance < amount) {
                return "Declined: Insufficient Balance";
            }
            from.put("balance", money(balance - amount));
            to.put("balance", money(Double.parseDouble(to.get("balance")) + amount));
            Map<String, String> row = new LinkedHashMap<String, String>();
            row.put("ref_no", s.store.nextId("WalletTransfer", "ref_no", "WT", 8));
            row.put("dbcode", from.get("dbcode"));
            row.put("card_from", from.get("card_no"));
            row.put("card_to", to.get("card_no"));
            row.put("amount", money(amount));
            row.put("create_date", Xml.date(new Date()));
            s.store.insert("WalletTransfer", row);
            return "Approved. Ref No.: " + row.get("ref_no");
        });
    }

    /** The Finexus card with that number and expiry (MMYYYY), or null. */
    static Map<String, String> card(StandInServer s, String cardNo, String expiry) {
        Map<String, String> card = s.store.find("Card", "card_no", cardNo);
        return card != null && expiry != null && card.get("expiry").equals(expiry.trim()) ? card : null;
    }

    /**
     * What a payment of that amount to the account takes: to a biller's account (Service), the amount plus the biller's
     * charge (BillPaymentCharge: "RM" added, "%" of the amount); to any other, the amount.
     */
    static double nett(StandInServer s, String acctNo, double amount) {
        Map<String, String> service = s.store.find("Service", "acct_no", acctNo);
        Map<String, String> charge = service == null ? null : s.store.find("BillPaymentCharge", "telco", service.get("telco_name"));
        if (charge == null) {
            return amount;
        }
        double rate = Double.parseDouble(charge.get("tl_serv_chrg"));
        String uom = charge.get("serv_chrg_uom").trim();
        return "RM".equalsIgnoreCase(uom) ? amount + rate : "%".equals(uom) ? amount * (100 + rate) / 100 : amount;
    }

    static double airtimeOnhand(StandInServer s, String dbcode) {
        Map<String, String> credit = s.store.find("ArmasterCredit", "dbcode", dbcode);
        return credit == null ? 0 : Double.parseDouble(credit.get("airtime_onhand"));
    }

    static double amount(String text) {
        try {
            return text == null ? 0 : Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Whether the user made the same top-up (account, phone, amount) a short while ago. */
    static boolean repeated(StandInServer s, String dbcode, String acctNo, String phone, double amount) throws Exception {
        long now = System.currentTimeMillis();
        for (Map<String, String> t : s.store.where("TopUp", "dbcode", dbcode)) {
            long made = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(t.get("create_date")).getTime();
            if (t.get("acct_no").equalsIgnoreCase(String.valueOf(acctNo)) && t.get("phone").equals(phone)
                && t.get("amount").equals(money(amount)) && now - made < REPEAT_MS) {
                return true;
            }
        }
        return false;
    }

    static void topUp(StandInServer s, String dbcode, String acctNo, String telco, String phone, double amount, String mode, String orderNo) {
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("topup_id", s.store.nextId("TopUp", "topup_id", "TU", 8));
        row.put("dbcode", dbcode);
        row.put("acct_no", acctNo);
        row.put("telco", telco);
        row.put("phone", phone);
        row.put("amount", money(amount));
        row.put("payment_mode", mode);
        row.put("order_no", orderNo);
        row.put("create_date", Xml.date(new Date()));
        s.store.insert("TopUp", row);
    }
}

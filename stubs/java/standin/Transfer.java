/*
 * Part of the stand-in servers (see StandInServer): the backend's beneficiary and send-money methods, with the FPX and card payment stand-ins.
 */
package standin;

import static standin.StandInServer.param;
import static standin.Xml.money;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Tables: Agent (payout agents and banks by payment mode and country), FpxBank, TransferLimit (one row: the
 * beneficiaries a user may keep and the MYR a user may send a day), FinexusOtp (the OTPs the card issuer sent,
 * by msg_ref_no; no SMS here, so the code is only in this table). Beneficiary, Kyc, ExchangeRate and
 * SendTransaction are Remittance's tables.
 */
public class Transfer {

    static final String FINEXUS = "Finexus Visa Prepaid";

    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StandInServer s) {
        s.carserws.put("IsExceedBeneficiaryLimit", p -> String.valueOf(
            beneficiaries(s, p.get("userId")).size() >= Integer.parseInt(limit(s, "beneficiary_limit"))));
        s.carserws.put("GetAgentListNewAPI", p -> Xml.table("AgentInfo", "Agent", agents(s, p.get("paymentMode"), p.get("receiverCountry")),
            "payout_agent_id", "bank_branchid", "bankid", "locationid", "agent", "address", "branch", "bank_branchstate"));
        s.carserws.put("RegisterBeneficiaryIRByIdType", p -> String.valueOf(registerBeneficiary(s, p)));
        s.carserws.put("IsExceedRemittanceLimitPerDay", p -> String.valueOf(exceedsDailyLimit(s, p.get("userId"), new BigDecimal(p.get("remitAmount")))));
        s.carserws.put("FinexusOtpRequest", p -> otpRequest(s, p));
        s.carserws.put("FinexusOtpResend", p -> String.valueOf(otpResend(s, p)));
        s.carserws.put("SendRemittanceTransactionNewAPIPaymentModeV2", p -> sendByCard(s, p));
        s.carserws.put("FPXBankList", p -> Xml.table("BankInfo", "Bank", s.store.rows("FpxBank"), "bank_code", "bank_name"));
        s.carserws.put("SendRemittanceTransactionNewAPIByFPX", p -> sendByFpx(s, p));
        s.carserws.put("GetFPXStatusForSendRemittance", p -> fpxStatus(s, p));
    }

    static String limit(StandInServer s, String column) {
        return s.store.rows("TransferLimit").get(0).get(column);
    }

    /** The user's beneficiaries (Remittance's Beneficiary table, keyed by dbcode + beneficiary_sno). */
    static List<Map<String, String>> beneficiaries(StandInServer s, String userId) {
        return s.store.where("Beneficiary", "dbcode", userId);
    }

    static Map<String, String> beneficiary(StandInServer s, String userId, String sno) {
        for (Map<String, String> b : beneficiaries(s, userId)) {
            if (sno != null && sno.trim().equals(b.get("beneficiary_sno"))) {
                return b;
            }
        }
        return null;
    }

    static List<Map<String, String>> agents(StandInServer s, String paymentMode, String country) {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Map<String, String> a : s.store.where("Agent", "payment_mode", paymentMode)) {
            if (country != null && country.trim().equalsIgnoreCase(a.get("country"))) {
                rows.add(a);
            }
        }
        return rows;
    }

    /**
     * Adds (blank beneficiarySno) or updates one of the user's beneficiaries. Refused (false): no KYC of the user
     * with that kycNo, a missing name, country or payment mode, a payout agent not listed for that mode and
     * country, a bank without an account number, an unknown beneficiarySno, or a new one beyond the limit.
     */
    static boolean registerBeneficiary(StandInServer s, Map<String, String> p) {
        String userId = param(p, "userId");
        Map<String, String> kyc = null;
        for (Map<String, String> k : s.store.where("Kyc", "dbcode", userId)) {
            if (k.get("kyc_no").equals(param(p, "kycNo"))) {
                kyc = k;
            }
        }
        if (kyc == null || param(p, "beneficiaryFirstName").isEmpty() || param(p, "beneficiaryLastName").isEmpty()
            || param(p, "beneficiaryCountry").isEmpty() || param(p, "paymentMode").isEmpty()) {
            return false;
        }
        Map<String, String> agent = null;
        for (Map<String, String> a : agents(s, param(p, "paymentMode"), param(p, "beneficiaryCountry"))) {
            if (a.get("payout_agent_id").equals(param(p, "payoutAgentID")) && a.get("locationid").equals(param(p, "locationID"))
                && a.get("bank_branchid").equals(param(p, "bankBranchID"))) {
                agent = a;
            }
        }
        if (agent == null || (!agent.get("bankid").isEmpty() && param(p, "bankAccountNo").isEmpty())) {
            return false;
        }
        Map<String, String> row;
        if (param(p, "beneficiarySno").isEmpty()) {
            List<Map<String, String>> mine = beneficiaries(s, userId);
            if (mine.size() >= Integer.parseInt(limit(s, "beneficiary_limit"))) {
                return false;
            }
            int sno = 0;
            for (Map<String, String> b : mine) {
                sno = Math.max(sno, Integer.parseInt(b.get("beneficiary_sno")));
            }
            row = new LinkedHashMap<String, String>();
            row.put("dbcode", userId);
            row.put("beneficiary_sno", String.valueOf(sno + 1));
            row.put("create_date", Xml.date(new Date()));
            row = s.store.insert("Beneficiary", row);
        } else {
            row = beneficiary(s, userId, param(p, "beneficiarySno"));
            if (row == null) {
                return false;
            }
        }
        row.put("kyc_no", kyc.get("kyc_no"));
        row.put("beneficiary_firstname", param(p, "beneficiaryFirstName"));
        row.put("beneficiary_middlename", param(p, "beneficiaryMiddleName"));
        row.put("beneficiary_lastname", param(p, "beneficiaryLastName"));
        row.put("beneficiary_fullname", param(p, "beneficiaryFullName"));
        row.put("beneficiary_add", param(p, "beneficiaryAddress"));
        row.put("beneficiary_nationality", param(p, "beneficiaryCountry"));
        row.put("beneficiary_phone", param(p, "beneficiaryPhone"));
        row.put("beneficiary_relationship", param(p, "beneficiaryRelationship"));
        row.put("payment_mode", param(p, "paymentMode"));
        row.put("beneficiary_bank_name", param(p, "bankName"));
        row.put("beneficiary_bank_branch", param(p, "bankBranch"));
        row.put("beneficiary_bank_branch_id", param(p, "bankBranchID"));
        row.put("beneficiary_bank_id", param(p, "bankID"));
        row.put("bank_acct_no", param(p, "bankAccountNo"));
        row.put("beneficiary_agent_name", param(p, "agentName"));
        row.put("address", param(p, "agentAddress"));
        row.put("locationid", param(p, "locationID"));
        row.put("payout_agent_id", param(p, "payoutAgentID"));
        row.put("beneficiary_id_type", param(p, "beneficiaryIdType"));
        row.put("beneficiary_ic_no", param(p, "beneficiaryIdNo"));
        return true;
    }

    /** Whether what the user sent today (SendTransaction.remit_amount) plus this amount is over the daily limit. */
    static boolean exceedsDailyLimit(StandInServer s, String userId, BigDecimal amount) {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        BigDecimal sent = BigDecimal.ZERO;
        for (Map<String, String> t : s.store.where("SendTransaction", "dbcode", userId)) {
            if (t.get("create_date").startsWith(today)) {
                sent = sent.add(new BigDecimal(t.get("remit_amount")));
            }
        }
        return sent.add(amount).compareTo(new BigDecimal(limit(s, "remittance_per_day"))) > 0;
    }

    /** The user's Finexus card with that number, or null. */
    static Map<String, String> card(StandInServer s, String userId, String cardNo) {
        for (Map<String, String> c : s.store.where("Card", "card_no", cardNo)) {
            if (c.get("dbcode").equals(userId)) {
                return c;
            }
        }
        return null;
    }

    /** The card issuer sends an OTP to the holder of the user's card; answers its message reference ("" = refused). */
    static String otpRequest(StandInServer s, Map<String, String> p) {
        Map<String, String> card = card(s, param(p, "userId"), param(p, "walletID"));
        if (card == null) {
            return "";
        }
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("msg_ref_no", s.store.nextId("FinexusOtp", "msg_ref_no", "FXM", 10));
        row.put("dbcode", card.get("dbcode"));
        row.put("card_no", card.get("card_no"));
        row.put("otp", newOtp());
        row.put("status", "SENT");
        row.put("sent_date", Xml.date(new Date()));
        s.store.insert("FinexusOtp", row);
        return row.get("msg_ref_no");
    }

    /** Sends a new code for an unused OTP of the user's card; the former code no longer works. */
    static boolean otpResend(StandInServer s, Map<String, String> p) {
        Map<String, String> row = otp(s, p);
        if (row == null) {
            return false;
        }
        row.put("otp", newOtp());
        row.put("sent_date", Xml.date(new Date()));
        return true;
    }

    private static Map<String, String> otp(StandInServer s, Map<String, String> p) {
        // FinexusOtpResend names the user and card userId and walletID; the send, userLoginId and agentPaymentPin.
        boolean resend = p.containsKey("walletID");
        Map<String, String> row = s.store.find("FinexusOtp", "msg_ref_no", param(p, "msgRefNo"));
        if (row == null || !"SENT".equals(row.get("status")) || !row.get("dbcode").equals(param(p, resend ? "userId" : "userLoginId"))
            || !row.get("card_no").equals(param(p, resend ? "walletID" : "agentPaymentPin"))) {
            return null;
        }
        return row;
    }

    private static String newOtp() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /**
     * A remittance paid by the user's Finexus card: the OTP of msgRefNo must be the one sent for that card, the
     * beneficiary the user's, the amount within the daily limit and the card's balance. Then the card pays the
     * total (remitAmount) and the transaction is stored. Answers a message holding SUCCESSFUL or FAILED.
     */
    static String sendByCard(StandInServer s, Map<String, String> p) {
        String userId = param(p, "userLoginId");
        BigDecimal total = amount(p, "remitAmount");
        Map<String, String> card = card(s, userId, param(p, "agentPaymentPin"));
        Map<String, String> otp = otp(s, p);
        String failure = null;
        if (s.store.find("Armaster", "dbcode", userId) == null) {
            failure = "No User Account Found.";
        } else if (!FINEXUS.equalsIgnoreCase(param(p, "agentPaymentMode")) || card == null) {
            failure = "No Finexus Visa Prepaid Card Info Found.";
        } else if (otp == null || !otp.get("otp").equals(param(p, "otp"))) {
            failure = "Invalid OTP.";
        } else if (beneficiary(s, userId, param(p, "beneficiarySno")) == null) {
            failure = "Beneficiary not found.";
        } else if (total.signum() <= 0) {
            failure = "Invalid amount.";
        } else if (exceedsDailyLimit(s, userId, total)) {
            failure = "Daily remittance limit exceeded.";
        } else if (new BigDecimal(card.get("balance")).compareTo(total) < 0) {
            failure = "Insufficient card balance.";
        }
        if (failure != null) {
            return "Remittance FAILED: " + failure;
        }
        otp.put("status", "USED");
        card.put("balance", money(new BigDecimal(card.get("balance")).subtract(total)));
        Map<String, String> t = transaction(s, p);
        t.put("bank_in_to", card.get("card_no"));
        return "Your remittance of MYR " + money(total) + " to " + param(p, "beneficiaryFirstName") + " " + param(p, "beneficiaryLastName")
            + " is SUCCESSFUL. Reference No: " + t.get("ref_no") + ". Card balance: MYR " + card.get("balance") + ".";
    }

    /** Stores a paid remittance of the request (the Send... parameters) in SendTransaction. */
    static Map<String, String> transaction(StandInServer s, Map<String, String> p) {
        int id = 0;
        for (Map<String, String> t : s.store.rows("SendTransaction")) {
            id = Math.max(id, Integer.parseInt(t.get("ID")));
        }
        Date now = new Date();
        BigDecimal net = amount(p, "balance");
        BigDecimal rate = amount(p, "curRate");
        Map<String, String> rateRow = s.store.find("ExchangeRate", "name", param(p, "beneficiaryCountry"));
        Map<String, String> row = new LinkedHashMap<String, String>();
        row.put("ID", String.valueOf(id + 1));
        row.put("dbcode", param(p, "userLoginId"));
        row.put("kyc_id", param(p, "kycID"));
        row.put("beneficiary_sno", param(p, "beneficiarySno"));
        row.put("payment_status", "PAID");
        row.put("sender_first_name", param(p, "kycFirstName"));
        row.put("sender_middle_name", param(p, "kycMiddleName"));
        row.put("sender_last_name", param(p, "kycLastName"));
        row.put("sender_mobile", param(p, "kycPhoneCountryCode") + param(p, "kycPhone"));
        row.put("receiver_first_name", param(p, "beneficiaryFirstName"));
        row.put("receiver_last_name", param(p, "beneficiaryLastName"));
        row.put("receiver_country", param(p, "beneficiaryCountry"));
        row.put("remit_amount", money(amount(p, "remitAmount")));
        row.put("balance", money(net));
        row.put("transfer_currency", rateRow == null ? "" : rateRow.get("currency"));
        row.put("transfer_amount", String.format(Locale.US, "%.0f", net.multiply(rate)));
        row.put("payment_amount", money(amount(p, "remitAmount")));
        row.put("ref_no", "RT" + (id + 1));
        row.put("send_status", "SUCCESSFUL");
        row.put("send_log", param(p, "agentPaymentMode"));
        row.put("create_date", Xml.date(now));
        row.put("payment_date", Xml.date(now));
        row.put("return_collect_amount", row.get("balance"));
        row.put("return_collect_currency", "MYR");
        row.put("return_payout_amount", row.get("transfer_amount"));
        row.put("return_payout_currency", row.get("transfer_currency"));
        return s.store.insert("SendTransaction", row);
    }

    /**
     * A remittance paid through FPX: stores a pending payment at the chosen bank (with the whole request, so the
     * transaction can be stored once paid) and answers the payment page. No answer row: unknown user, bank or
     * beneficiary, no amount, or over the daily limit.
     */
    static String sendByFpx(StandInServer s, Map<String, String> p) {
        String userId = param(p, "userLoginId");
        BigDecimal total = amount(p, "remitAmount");
        Map<String, String> bank = s.store.find("FpxBank", "bank_code", param(p, "fpxBankId"));
        if (s.store.find("Armaster", "dbcode", userId) == null || bank == null || beneficiary(s, userId, param(p, "beneficiarySno")) == null
            || total.signum() <= 0 || exceedsDailyLimit(s, userId, total)) {
            return Xml.table("ResultInfo", "Result", Collections.<Map<String, String>>emptyList());
        }
        Map<String, String> row = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (!e.getKey().startsWith("ca") && !"wsCodeCrypt".equals(e.getKey())) {
                row.put("req_" + e.getKey(), e.getValue());
            }
        }
        row.put("purpose", "Remittance");
        row.put("dbcode", userId);
        row.put("trans_id", s.store.nextId("FpxPayment", "trans_id", "FT", 10));
        row.put("trans_time", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        row.put("amount", money(total));
        row.put("currency", "MYR");
        row.put("bank_id", bank.get("bank_code"));
        row.put("bank_name", bank.get("bank_name"));
        row.put("product_desc", "Remittance to " + param(p, "beneficiaryFirstName") + " " + param(p, "beneficiaryLastName"));
        String url = Payment.fpxPayment(s, row);
        Map<String, String> result = new LinkedHashMap<String, String>();
        result.put("html", url);
        result.put("orderNo", url.substring(url.lastIndexOf('/') + 1));
        result.put("transId", row.get("trans_id"));
        result.put("transTime", row.get("trans_time"));
        result.put("amount", row.get("amount"));
        result.put("currency", row.get("currency"));
        result.put("bankId", row.get("bank_id"));
        result.put("productDesc", row.get("product_desc"));
        return Xml.table("ResultInfo", "Result", Arrays.asList(result));
    }

    /**
     * "SUCCESS" once the user's payment (order and transaction) was paid on its page, its transaction then stored
     * (once); "PENDING" while unpaid; "FAILED" for an unknown payment.
     */
    static String fpxStatus(StandInServer s, Map<String, String> p) {
        Map<String, String> pay = s.store.find("FpxPayment", "order_no", param(p, "orderNo"));
        if (pay == null || !"Remittance".equals(pay.get("purpose")) || !pay.get("dbcode").equals(param(p, "userId"))
            || !pay.get("trans_id").equals(param(p, "transId"))) {
            return "FAILED";
        }
        if (!"PAID".equals(pay.get("status"))) {
            return "PENDING";
        }
        if (param(pay, "send_id").isEmpty()) {
            Map<String, String> req = new LinkedHashMap<String, String>();
            for (Map.Entry<String, String> e : pay.entrySet()) {
                if (e.getKey().startsWith("req_")) {
                    req.put(e.getKey().substring(4), e.getValue());
                }
            }
            Map<String, String> t = transaction(s, req);
            t.put("bank_in_to", pay.get("bank_name"));
            t.put("fpx_fpxTxnTime", pay.get("trans_time"));
            t.put("fpx_sellerOrderNo", pay.get("order_no"));
            t.put("fpx_fpxTxnId", pay.get("trans_id"));
            t.put("fpx_buyerBankName", pay.get("bank_name"));
            pay.put("send_id", t.get("ID"));
        }
        return "SUCCESS";
    }

    private static BigDecimal amount(Map<String, String> p, String key) {
        String value = param(p, key);
        return value.isEmpty() ? BigDecimal.ZERO : new BigDecimal(value);
    }
}

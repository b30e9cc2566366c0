/*
 * Holds one send transaction: sender and receiver names, amounts, a payment photo, status and log
 * text, the returned collect and payout values, and the fpx_* fields. The numeric types are mixed:
 * remit_amount, balance and payment_amount are doubles, while transfer_amount and the return_*
 * amounts are strings that need parsing before arithmetic. The two Date fields start null and
 * everything else empty or zero.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;
import java.util.Date;

public class SendTransactionInfo implements Serializable {

    public class SendTransaction implements Serializable {

        /**
         * ID starts at 0, which a reader cannot tell apart from a real ID of zero.
         */
        public int ID;
        public String payment_status;
        public String sender_first_name;
        public String sender_middle_name;
        public String sender_last_name;
        public String sender_mobile;
        public String receiver_first_name;
        public String receiver_last_name;
        public String receiver_country;
        /**
         * These amounts are doubles, so their sums carry binary rounding; for example, 0.1 plus
         * 0.2 gives 0.30000000000000004.
         */
        public double remit_amount;
        public double balance;
        public String transfer_currency;
        public String transfer_amount;
        public String payment_photo_filename;
        public String payment_photo_path;
        public String bank_in_to;
        public double payment_amount;
        public String ref_no;
        public String send_status;
        public String send_log;
        public Date create_date;
        public Date payment_date;
        /**
         * The returned amounts and currencies are strings, and each amount's currency is a
         * separate field.
         */
        public String return_collect_amount;
        public String return_collect_currency;
        public String return_payout_amount;
        public String return_payout_currency;
        public String return_pin_no;
        public String fpx_fpxTxnTime;
        public String fpx_sellerOrderNo;
        public String fpx_fpxTxnId;
        public String fpx_buyerBankName;

        public SendTransaction() {
            ID = 0;
            payment_status = "";
            sender_first_name = "";
            sender_middle_name = "";
            sender_last_name = "";
            sender_mobile = "";
            receiver_first_name = "";
            receiver_last_name = "";
            receiver_country = "";
            remit_amount = 0.0;
            balance = 0.0;
            transfer_currency = "";
            transfer_amount = "";
            payment_photo_filename = "";
            payment_photo_path = "";
            bank_in_to = "";
            payment_amount = 0.0;
            ref_no = "";
            send_status = "";
            send_log = "";
            create_date = null;
            payment_date = null;
            return_collect_amount = "";
            return_collect_currency = "";
            return_payout_amount = "";
            return_payout_currency = "";
            return_pin_no = "";
            fpx_fpxTxnTime = "";
            fpx_sellerOrderNo = "";
            fpx_fpxTxnId = "";
            fpx_buyerBankName = "";
        }
    }
}

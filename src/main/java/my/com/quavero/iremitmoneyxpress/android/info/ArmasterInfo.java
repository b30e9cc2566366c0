/*
 * Holds one account record with identity, contact, payment, wallet, security and alert settings as
 * public fields. The constructor gives every String an empty value and every number zero. Only
 * credit_card_expiry_date is left null, so code reading a new Armaster must null-check that date
 * but not the strings.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;
import java.util.Date;

public class ArmasterInfo implements Serializable {

    /**
     * Non-static inner class: an Armaster can only be created through an ArmasterInfo instance,
     * and serializing one also writes that enclosing instance, so the outer class must stay
     * Serializable.
     */
    public class Armaster implements Serializable {

        public String business_type;
        public String distributor;
        public String sponsor;
        public String dbcode;
        public String acct_uid;
        public String acct_pwd;
        public String name;
        public String nick_name;
        public String device_id;
        public String app_pw;
        public String ic_no;
        public String phone;
        public String phone_country_code;
        public String mobile_plan;
        public String telco;
        public String e_mail;
        public String authorization_code;
        public String mobile_topup_pin;
        public String remittance_topup_pin;
        public String bank_name;
        public String bank_acc_no;
        public String credit_card_no;
        public String credit_card_name;
        public Date credit_card_expiry_date;
        public String credit_card_issue_bank;
        public String credit_card_cv;
        public String felmo_wallet_id;
        public String felmo_wallet_expdt;
        public String finexus_wallet_id;
        public String finexus_wallet_expdt;
        public String hot_wallet_id;
        public String hot_wallet_expdt;
        public String mpay_card_no;
        public String mpay_card_no_token;
        public String mpay_card_no2;
        public String mpay_card_no_token2;
        public String mpay_id;
        public String remark1;
        public String remark2;
        public String remark3;
        public String user_type;
        public String security_question;
        public String security_answer;
        /**
         * A short holds this count, so its range is -32768 to 32767, and incrementing past 32767
         * wraps to -32768.
         */
        public short security_answer_attempt;
        public String app_background_photo_path;
        /**
         * These three thresholds are doubles starting at 0.0, so a threshold of 0.0 cannot be told
         * apart from one never set.
         */
        public double low_credit_alert;
        public double remind_airtime_alert;
        public double airtime_markup_rate;
        public String create_user;

        public Armaster() {
            business_type = "";
            distributor = "";
            sponsor = "";
            dbcode = "";
            acct_uid = "";
            acct_pwd = "";
            name = "";
            nick_name = "";
            device_id = "";
            app_pw = "";
            ic_no = "";
            phone = "";
            phone_country_code = "";
            mobile_plan = "";
            telco = "";
            e_mail = "";
            authorization_code = "";
            mobile_topup_pin = "";
            remittance_topup_pin = "";
            bank_name = "";
            bank_acc_no = "";
            credit_card_no = "";
            credit_card_name = "";
            // Set to null explicitly, since there is no empty Date to mirror the empty strings.
            credit_card_expiry_date = null;
            credit_card_issue_bank = "";
            credit_card_cv = "";
            felmo_wallet_id = "";
            felmo_wallet_expdt = "";
            finexus_wallet_id = "";
            finexus_wallet_expdt = "";
            hot_wallet_id = "";
            hot_wallet_expdt = "";
            mpay_card_no = "";
            mpay_card_no_token = "";
            mpay_card_no2 = "";
            mpay_card_no_token2 = "";
            mpay_id = "";
            remark1 = "";
            remark2 = "";
            remark3 = "";
            user_type = "";
            security_question = "";
            security_answer = "";
            security_answer_attempt = 0;
            app_background_photo_path = "";
            low_credit_alert = 0.0;
            remind_airtime_alert = 0.0;
            airtime_markup_rate = 0.0;
            create_user = "";
        }
    }
}

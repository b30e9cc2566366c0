/*
 * Holds one customer's identity and remittance details together with a single beneficiary's
 * details, entirely as strings. The constructor sets every field to an empty string, so a new Kyc
 * has no nulls. Birth and passport dates are kept as text in the *_string fields, and no parsing
 * or format check happens here.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class KycInfo implements Serializable {

    /**
     * Non-static inner class: building a Kyc needs an enclosing KycInfo, and serializing it also
     * writes that outer object.
     */
    public class Kyc implements Serializable {

        public String business_type;
        public String kyc_id;
        public String kyc_no;
        public String phone;
        public String phone_country_code;
        /**
         * The name parts and fullname are stored independently; nothing derives fullname from the
         * first, middle and last names, so a writer that updates one must update the other.
         */
        public String first_name;
        public String middle_name;
        public String last_name;
        public String fullname;
        public String gender;
        public String id_type;
        public String ic_no;
        public String passport_no;
        public String remit_country;
        /**
         * add and address are two separate fields with no link between them; both start empty.
         */
        public String add;
        public String address;
        public String state;
        public String country;
        public String city;
        public String postcode;
        public String passport_issue_country;
        public String nationality;
        public String remittance_purpose;
        /**
         * The dates are plain strings: empty on a new object, with a format set only by whoever
         * writes them.
         */
        public String birth_date_string;
        public String passport_issue_date_string;
        public String passport_expiry_date_string;
        /**
         * This class holds only one set of beneficiary fields, so more than one beneficiary cannot
         * be represented in a single Kyc.
         */
        public String beneficiary_sno;
        public String beneficiary_firstname;
        public String beneficiary_middlename;
        public String beneficiary_lastname;
        public String beneficiary_fullname;
        public String beneficiary_nationality;
        public String beneficiary_relationship;
        public String payment_mode;
        public String beneficiary_add;
        public String beneficiary_phone;
        public String beneficiary_agent_name;
        public String beneficiary_bank_name;
        public String beneficiary_bank_branch;
        public String beneficiary_bank_branch_id;
        public String beneficiary_bank_id;
        /**
         * The beneficiary has its own id type and number, separate from the customer's id_type and
         * ic_no.
         */
        public String beneficiary_id_type;
        public String beneficiary_ic_no;
        public String bank_acct_no;
        public String bank_acct_name;
        public String payout_agent_id;
        public String locationid;
        public String occupation;
        public String customer_type;
        public String employer_name;
        public String employer_type;
        public String fund_source;
        public String finexus_wallet_id;
        public String finexus_wallet_expdt;

        public Kyc() {
            business_type = "";
            kyc_id = "";
            kyc_no = "";
            phone = "";
            phone_country_code = "";
            first_name = "";
            middle_name = "";
            last_name = "";
            fullname = "";
            gender = "";
            id_type = "";
            ic_no = "";
            passport_no = "";
            remit_country = "";
            add = "";
            address = "";
            state = "";
            country = "";
            city = "";
            postcode = "";
            passport_issue_country = "";
            nationality = "";
            remittance_purpose = "";
            birth_date_string = "";
            passport_issue_date_string = "";
            passport_expiry_date_string = "";
            beneficiary_sno = "";
            beneficiary_firstname = "";
            beneficiary_middlename = "";
            beneficiary_lastname = "";
            beneficiary_fullname = "";
            beneficiary_nationality = "";
            beneficiary_relationship = "";
            payment_mode = "";
            beneficiary_add = "";
            beneficiary_phone = "";
            beneficiary_agent_name = "";
            beneficiary_bank_name = "";
            beneficiary_bank_branch = "";
            beneficiary_bank_branch_id = "";
            beneficiary_bank_id = "";
            beneficiary_id_type = "";
            beneficiary_ic_no = "";
            bank_acct_no = "";
            bank_acct_name = "";
            payout_agent_id = "";
            locationid = "";
            occupation = "";
            customer_type = "";
            employer_name = "";
            employer_type = "";
            fund_source = "";
            finexus_wallet_id = "";
            finexus_wallet_expdt = "";
        }
    }
}

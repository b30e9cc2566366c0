/*
 * Holds one company or branch profile: names, an address split over add1 to add4, city and state
 * each kept as code plus name, contact numbers, text and image paths. Strings default to empty and
 * the two Date fields to null, so readers need to null-check only create_date and edit_date.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;
import java.util.Date;

public class CompanyInfo implements Serializable {

    /**
     * Company is a non-static inner class, so every instance needs an enclosing CompanyInfo to be
     * constructed.
     */
    public class Company implements Serializable {

        public String comp_code;
        public String company;
        public String short_name;
        public String branch_code;
        public String branch_desc;
        public String slogan;
        public String brno;
        public String outlet_no;
        public String add1;
        public String add2;
        public String add3;
        public String add4;
        public String postcode;
        public String city;
        public String city_name;
        public String state;
        public String state_name;
        /**
         * Each of the two office numbers is paired with its own extension field beside the mobile
         * number, so extensions are stored apart from the numbers rather than appended to them.
         */
        public String phone_off1;
        public String phone_ext1;
        public String phone_off2;
        public String phone_ext2;
        public String phone_mobile;
        public String fax;
        public String e_mail;
        public String url;
        public String co_intro;
        public String co_overview;
        public String logo_path;
        public String pic_path1;
        public Date create_date;
        public Date edit_date;

        public Company() {
            comp_code = "";
            company = "";
            short_name = "";
            branch_code = "";
            branch_desc = "";
            slogan = "";
            brno = "";
            outlet_no = "";
            add1 = "";
            add2 = "";
            add3 = "";
            add4 = "";
            postcode = "";
            city = "";
            city_name = "";
            state = "";
            state_name = "";
            phone_off1 = "";
            phone_ext1 = "";
            phone_off2 = "";
            phone_ext2 = "";
            phone_mobile = "";
            fax = "";
            e_mail = "";
            url = "";
            co_intro = "";
            co_overview = "";
            logo_path = "";
            pic_path1 = "";
            create_date = null;
            edit_date = null;
        }
    }
}

/*
 * Holds one telco entry as listed by TelcoBLL: account number, name, image URI and prepaid access
 * menu text, all strings starting empty.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class TelcoCommInfo implements Serializable {

    public class TelcoComm implements Serializable {

        public String acct_no;
        public String telco_name;
        public String telco_image_uri;
        public String prepaid_access_menu;

        public TelcoComm() {
            acct_no = "";
            telco_name = "";
            telco_image_uri = "";
            prepaid_access_menu = "";
        }
    }
}

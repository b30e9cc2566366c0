/*
 * Holds one bank's code and name, both starting as empty strings.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class BankInfo implements Serializable {

    public class Bank implements Serializable {

        public String bank_code;
        public String bank_name;

        public Bank(){
            bank_code = "";
            bank_name = "";
        }
    }
}

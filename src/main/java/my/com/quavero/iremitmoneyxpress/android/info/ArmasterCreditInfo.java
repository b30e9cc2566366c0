/*
 * Holds one account's credit and airtime balances; the constructor sets the strings to empty and
 * both balances to 0.0, so an unfilled record reads as zero credit.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class ArmasterCreditInfo implements Serializable {

    public class ArmasterCredit implements Serializable {

        public String business_type;
        public String dbcode;
        public double credit_onhand;
        public double airtime_onhand;
        public String create_user;

        public ArmasterCredit() {
            business_type = "";
            dbcode = "";
            credit_onhand = 0.0;
            airtime_onhand = 0.0;
            create_user = "";
        }
    }
}

/*
 * Holds one telco's two service-charge amounts as doubles starting at 0.0, plus the string
 * serv_chrg_uom starting empty; nothing here combines or interprets them.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class BillPaymentChargeInfo implements Serializable {

    public class BillPaymentCharge implements Serializable {

        public String telco;
        public double tl_serv_chrg;
        public double dbcode_entitle_serv_chrg;
        public String serv_chrg_uom;

        public BillPaymentCharge(){
            telco = "";
            tl_serv_chrg = 0.0;
            dbcode_entitle_serv_chrg = 0.0;
            serv_chrg_uom = "";
        }
    }
}

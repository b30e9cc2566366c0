/*
 * Holds one transaction result with every field a string, amount included, so any arithmetic needs
 * parsing first; all eight fields start empty.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class ResultInfo implements Serializable {

    public class Result implements Serializable {

        public String html;
        public String orderNo;
        public String transId;
        public String transTime;
        public String amount;
        public String currency;
        public String bankId;
        public String productDesc;

        public Result() {
            html = "";
            orderNo = "";
            transId = "";
            transTime = "";
            amount = "";
            currency = "";
            bankId = "";
            productDesc = "";
        }
    }
}

/*
 * Holds one destination country's currency and rates: buy and sell rates plus service and admin
 * charges as doubles starting at 0.0, and cur_transtamp as a Date left null until set.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;
import java.util.Date;

public class ExchangeRateInfo implements Serializable {

    public class ExchangeRate implements Serializable {

        public String country_code;
        public String name;
        public String currency;
        public String currency_desc;
        public String country_photo_filename;
        public double buy_cur_rate;
        public double sell_cur_rate;
        public double serv_chrg;
        public double admin_chrg;
        /**
         * Null on a new object, so code comparing timestamps must check it first.
         */
        public Date cur_transtamp;

        public ExchangeRate() {
            country_code = "";
            name = "";
            currency = "";
            currency_desc = "";
            country_photo_filename = "";
            buy_cur_rate = 0.0;
            sell_cur_rate = 0.0;
            serv_chrg = 0.0;
            admin_chrg = 0.0;
            cur_transtamp = null;
        }
    }
}

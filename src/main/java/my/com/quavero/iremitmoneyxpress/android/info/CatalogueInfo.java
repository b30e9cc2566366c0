/*
 * Holds one catalogue entry as three strings, value, additional_value and data, all empty until
 * set; none of them has a typed field.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class CatalogueInfo implements Serializable {

    public class Catalogue implements Serializable {

        public String value;
        public String additional_value;
        public String data;

        public Catalogue(){
            value = "";
            additional_value = "";
            data = "";
        }
    }
}

/*
 * Holds one city together with its state and country, each kept as both a code and a name. Nothing
 * here checks that a code matches its name, and all six fields start empty.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class CityInfo implements Serializable {

    public class City implements Serializable {

        public String city_code;
        public String name;
        public String state_code;
        public String state_name;
        public String country_code;
        public String country_name;

        public City(){
            city_code = "";
            name = "";
            state_code = "";
            state_name = "";
            country_code = "";
            country_name = "";
        }
    }
}

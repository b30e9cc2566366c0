/*
 * Holds one state with its code and name and its owning country as both code and name; all four
 * strings start empty.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;

public class StateInfo implements Serializable {

    public class State implements Serializable {

        public String state_code;
        public String name;
        public String country_code;
        public String country_name;

        public State() {
            state_code = "";
            name = "";
            country_code = "";
            country_name = "";
        }
    }
}

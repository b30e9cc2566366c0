/*
 * Holds one outbox message as returned by MsgOutboxBLL: text and status, with the date kept as a
 * Date and the time of day as a separate string.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;
import java.util.Date;

public class MsgOutboxInfo implements Serializable {

    public class MsgOutbox implements Serializable {

        public String send_msg;
        public Date in_date;
        public String in_time;
        public String status;

        public  MsgOutbox() {
            send_msg = "";
            in_date = null;
            in_time = "";
            status = "";
        }
    }
}

/*
 * Holds one user row as returned by UserBLL.getUserByUserPhone: the id and password strings start
 * empty and the two dates start null.
 */
package my.com.quavero.iremitmoneyxpress.android.info;

import java.io.Serializable;
import java.util.Date;

public class UserInfo implements Serializable {

    public class User implements Serializable {

        public String user_id;
        public String user_pwd;
        public Date create_date;
        public Date edit_date;

        public User() {
            user_id = "";
            user_pwd = "";
            create_date = null;
            edit_date = null;
        }
    }

}

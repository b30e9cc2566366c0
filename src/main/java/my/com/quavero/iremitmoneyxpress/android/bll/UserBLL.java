/*
 * Sends phone, password and dbcode lookups and a password update to remote methods through
 * CarserWsServiceHelper. Each method creates its own helper and a LinkedHashMap of parameters,
 * makes one call and returns the result untouched. Nothing is cached between calls, and any
 * failure propagates as the declared Exception.
 */
package my.com.quavero.iremitmoneyxpress.android.bll;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.info.UserInfo;

public class UserBLL {

    private Context _context = null;

    public UserBLL (Context context) {
        _context = context;
    }

    /**
     * Returns the raw string from GetUserByUserPhonePwd; any parsing of it is left to the caller.
     */
    public String loginByPhone(String loginPhone, String loginPwd) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();

        methodParams.put("userPhone", loginPhone);
        methodParams.put("userPwd", loginPwd);

        String result = carserWsServiceHelper.callString("GetUserByUserPhonePwd", methodParams);

        return result;
    }

    public String getUserType(String dbcode) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();

        methodParams.put("businessType", "visa2u");
        methodParams.put("dbcode", dbcode);

        String result = carserWsServiceHelper.callString("GetUserTypeByDbcodeXML", methodParams);

        return result;
    }

    /**
     * The boolean comes straight from callBoolean; this method adds no check of its own.
     */
    public boolean saveUserPassword(String userId, String password) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();

        methodParams.put("userId", userId);
        methodParams.put("password", password);

        boolean result = carserWsServiceHelper.callBoolean("SaveUserPassword", methodParams);

        return result;
    }

    /**
     * Unlike loginByPhone, this sends no password and no business type, only the phone.
     */
    public List<UserInfo.User> getUserByUserPhone(String userPhone) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();

        methodParams.put("userPhone", userPhone);

        List<UserInfo.User> result = carserWsServiceHelper.callList("GetUserByUserPhoneXML", methodParams, "UserInfo", "User", UserInfo.User.class);

        return result;
    }

}

/*
 * Wraps WebServiceHelper for one service. Each call builds a fresh WebServiceHelper from the URL
 * and encryption settings stored in Prefs. It then appends the encrypted service code and the
 * account uid and password to the caller's parameters before delegating. Because the helper is
 * rebuilt on every call, changes to Prefs take effect on the next call without recreating this
 * object.
 */
package my.com.quavero.iremitmoneyxpress.android.bll;

import android.content.Context;

import com.stad.android.common.dataprotection.CryptHelper;
import com.stad.android.common.net.WebServiceHelper;

import java.util.LinkedHashMap;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class TbsMsgrWsServiceHelper {

    private static final String NAMESPACE = "http://tbs.example/";
    private static final String WSCODE = "TBSMSGRWS";
    /**
     * This algorithm is applied only to the service code in addCommonMethodParams;
     * WebServiceHelper gets its key and IV separately in getWsHelper.
     */
    private static final CryptHelper.EncryptionAlgorithm ENCRYPTION_ALGORITHM = CryptHelper.EncryptionAlgorithm.AES_256;

    private Context _context = null;

    public TbsMsgrWsServiceHelper(Context context) {
        _context = context;
    }

    public boolean callBoolean (String methodName, LinkedHashMap<String, Object> methodParams) throws Exception
    {
        return getWsHelper().callBoolean(methodName, addCommonMethodParams(methodParams));
    }

    public double callDouble (String methodName, LinkedHashMap<String, Object> methodParams) throws Exception
    {
        return getWsHelper().callDouble(methodName, addCommonMethodParams(methodParams));
    }

    /**
     * The returned List is raw and callers assign it to a typed list, so objectClass must match
     * the element type they expect or a ClassCastException appears when the elements are read.
     */
    public List callList(String methodName, LinkedHashMap<String, Object> methodParams, String infoName, String tableName, Class objectClass) throws Exception {
        return getWsHelper().callList(methodName, addCommonMethodParams(methodParams), infoName, tableName, objectClass);
    }

    private WebServiceHelper getWsHelper() {
        // The URL, key, IV and setEncData value are all read from Prefs on every call, so they
        // must be stored before the first call.
        WebServiceHelper wsHelper = new WebServiceHelper(NAMESPACE, Prefs.getCaGcmWsUrl(_context));
        wsHelper.setEncKey(Prefs.getCaEncKey(_context));
        wsHelper.setEncIv(Prefs.getCaEncIv(_context));
        wsHelper.setEncData(Prefs.getCaEncData(_context));
        return wsHelper;
    }

    // Adds the encrypted service code and the account credentials expected by every call
    private LinkedHashMap<String, Object> addCommonMethodParams(LinkedHashMap<String, Object> methodParams) throws Exception
    {
        // A null map is replaced, so callers may pass none; otherwise the caller's own map is
        // modified in place and keeps the added keys afterwards.
        if (methodParams == null) {
            methodParams = new LinkedHashMap<String, Object>();
        }

        String wsCodeCrypt = CryptHelper.encryptText(WSCODE, Prefs.getCaEncKey(_context), Prefs.getCaEncIv(_context), ENCRYPTION_ALGORITHM);

        // put overwrites, so a caller key with one of these names is replaced; the common keys
        // land after the caller's keys in the map's insertion order.
        methodParams.put("wsCodeCrypt", wsCodeCrypt);
        methodParams.put("caUid", Prefs.getCaUid(_context));
        methodParams.put("caPwd", Prefs.getCaPwd(_context));

        return methodParams;
    }
}

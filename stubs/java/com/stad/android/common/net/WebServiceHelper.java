// Stand-in for com.stad.android.common.net.WebServiceHelper, written for this project; not the original library.
package com.stad.android.common.net;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import com.stad.android.common.dataprotection.CryptHelper;
import com.stad.android.common.util.InfoXmlParser;

/**
 * Calls a .NET-style SOAP 1.1 web service method with ordered parameters and interprets the
 * text result. With encData on, String parameters are sent AES-encrypted and the result is
 * decrypted with the same key and IV.
 */
public class WebServiceHelper {

    private static final int TIMEOUT_MS = 30000;

    private final String namespace;
    private final String url;
    private String encKey;
    private String encIv;
    private boolean encData;

    public WebServiceHelper(String namespace, String url) {
        this.namespace = namespace;
        this.url = url;
    }

    public void setEncKey(String encKey) {
        this.encKey = encKey;
    }

    public void setEncIv(String encIv) {
        this.encIv = encIv;
    }

    public void setEncData(Boolean encData) {
        this.encData = encData != null && encData.booleanValue();
    }

    public boolean callBoolean(String method, LinkedHashMap<String, Object> params) throws Exception {
        return Boolean.parseBoolean(call(method, params).trim());
    }

    public double callDouble(String method, LinkedHashMap<String, Object> params) throws Exception {
        return Double.parseDouble(call(method, params).trim());
    }

    public String callString(String method, LinkedHashMap<String, Object> params) throws Exception {
        return call(method, params);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    public List callList(String method, LinkedHashMap<String, Object> params, String infoName,
            String tableName, Class objectClass) throws Exception {
        return new InfoXmlParser().parse(call(method, params), infoName, tableName, objectClass);
    }

    private String call(String method, LinkedHashMap<String, Object> params) throws Exception {
        SoapObject request = new SoapObject(namespace, method);
        if (params != null) {
            for (Map.Entry<String, Object> e : params.entrySet()) {
                Object value = e.getValue();
                if (encData && value instanceof String) {
                    value = CryptHelper.encryptText((String) value, encKey, encIv,
                            CryptHelper.EncryptionAlgorithm.AES_256);
                }
                request.addProperty(e.getKey(), value);
            }
        }

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        new HttpTransportSE(url, TIMEOUT_MS).call(
                (namespace == null ? "" : namespace) + (method == null ? "" : method), envelope);
        String result = envelope.getResponse().toString();

        if (encData && result.length() > 0) {
            result = CryptHelper.decryptText(result, encKey, encIv, CryptHelper.EncryptionAlgorithm.AES_256);
        }
        return result;
    }
}

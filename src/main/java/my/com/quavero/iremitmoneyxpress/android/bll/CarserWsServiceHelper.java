/*
 * Wraps WebServiceHelper so that every call to the endpoint configured in Prefs carries the same
 * credential parameters and encryption settings. Each public call builds a fresh WebServiceHelper
 * from the current preferences and adds the common parameters to the caller's map before
 * delegating. Nothing is cached between calls, so a changed URL, key or credential takes effect on
 * the next call.
 */
package my.com.quavero.iremitmoneyxpress.android.bll;

import android.content.Context;

import com.stad.android.common.dataprotection.CryptHelper;
import com.stad.android.common.net.WebServiceHelper;

import java.util.LinkedHashMap;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class CarserWsServiceHelper {

	private static final String NAMESPACE = "http://soapservice.example/";
	/**
	 * Passed to Prefs.getWsCodeCrypt together with the algorithm to produce the "wsCodeCrypt"
	 * value sent on every call.
	 */
	private static final String WSCODE = "CARSERWS";
	private static final CryptHelper.EncryptionAlgorithm ENCRYPTION_ALGORITHM = CryptHelper.EncryptionAlgorithm.AES_256;
	
	private Context _context = null;
	
	public CarserWsServiceHelper(Context context) {
		
		_context = context;
	}
	
	public boolean callBoolean(
		String methodName,
		LinkedHashMap<String, Object> methodParams) 
		throws Exception {
				
		return getWsHelper().callBoolean(methodName, addCommonMethodParams(methodParams));
	}
	
	public double callDouble(
		String methodName,
		LinkedHashMap<String, Object> methodParams) 
		throws Exception {
				
		return getWsHelper().callDouble(methodName, addCommonMethodParams(methodParams));
	}
	
	public String callString(
		String methodName,
		LinkedHashMap<String, Object> methodParams)
		throws Exception {
		
		return getWsHelper().callString(methodName, addCommonMethodParams(methodParams));
	}
	
	@SuppressWarnings("rawtypes")
	public List callList(
		String methodName,
		LinkedHashMap<String, Object> methodParams,		
		String infoName,
		String tableName,
		Class objectClass)
		throws Exception {
		
		return getWsHelper().callList(methodName, addCommonMethodParams(methodParams), infoName, tableName, objectClass);
	}
	
	/**
	 * Reads the endpoint URL, key, IV and data setting from preferences on each call, so a new
	 * helper is built per request.
	 */
	private WebServiceHelper getWsHelper() {
		
		WebServiceHelper wsHelper = 
			new WebServiceHelper(NAMESPACE, Prefs.getCaCarserWsUrl(_context));	
		
		wsHelper.setEncKey(Prefs.getCaEncKey(_context));
		wsHelper.setEncIv(Prefs.getCaEncIv(_context));
		wsHelper.setEncData(Prefs.getCaEncData(_context));
		
		return wsHelper;
	}
	
	/**
	 * Mutates and returns the caller's map, or a new map when null is passed. The three common
	 * keys go after the caller's entries in insertion order. A caller entry with the same key is
	 * overwritten but keeps its original position.
	 */
	private LinkedHashMap<String, Object> addCommonMethodParams(LinkedHashMap<String, Object> methodParams) {
		
		if (methodParams == null) {
			
			methodParams = new LinkedHashMap<String, Object>();
		}
		
		methodParams.put("wsCodeCrypt", Prefs.getWsCodeCrypt(_context, WSCODE, ENCRYPTION_ALGORITHM));
    	methodParams.put("caUid", Prefs.getCaUid(_context));
    	methodParams.put("caPwd", Prefs.getCaPwd(_context));
    	
    	return methodParams;
	}		
}

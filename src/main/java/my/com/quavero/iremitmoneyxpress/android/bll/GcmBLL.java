/*
 * Registers this device's push registration id with the messaging web service through
 * TbsMsgrWsServiceHelper. The app id, account uid and version name are read once in the
 * constructor. An instance therefore keeps sending the values it saw then, even if the preferences
 * change later.
 */
package my.com.quavero.iremitmoneyxpress.android.bll;

import android.content.Context;

import java.util.LinkedHashMap;

import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class GcmBLL {

	private Context _context = null;
	private String _appId = "";
	private String _acctUid = "";
	private String _appVersion = "";
	
	public GcmBLL(Context context) {		
		
		_context = context;
		_appId = Common.getAppId(_context);
		_acctUid = Prefs.getCaUid(_context);
		_appVersion = Prefs.getAppVersionName(_context);
	}
	
	public boolean register(String regId) throws Exception {
				
    	TbsMsgrWsServiceHelper tbsMsgrWsServiceHelper = 
    		new TbsMsgrWsServiceHelper(_context);
    	
    	LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();        						
    	methodParams.put("appId", _appId);
    	methodParams.put("acctUid", _acctUid);
    	methodParams.put("regId", regId);
    	methodParams.put("appVersion", _appVersion);
		// The remark is always sent as an empty string.
		methodParams.put("remark", "");
    	
	    // Returns the service's boolean reply unchanged. Exceptions from the call propagate to the
	    // caller.
	    boolean result = 
	    	tbsMsgrWsServiceHelper.callBoolean("SaveDeviceProfileXML", methodParams);	    	
	    
	    return result;
	}	
}

/*
 * Signs a client account in by passing the four arguments to a new ClientAcctServiceHelper and
 * returning its result; exceptions propagate unchanged.
 */
package my.com.quavero.clientaccthelper.android.bll;

import my.com.quavero.clientaccthelper.android.info.ClientAcctInfo;

public class ClientAcctBLL {

	public ClientAcctInfo login(String componentId, String acctUid, String acctPwd, String loginType) 
		throws Exception {
		
		return new ClientAcctServiceHelper().login(componentId, acctUid, acctPwd, loginType);
	}
}

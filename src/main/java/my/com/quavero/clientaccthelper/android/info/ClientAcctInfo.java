/*
 * Holds one account's credentials, encryption settings and service URLs as public fields that
 * start as empty strings or false, read through plain getters. getLoginMiscKeyValue looks one
 * value up in the line-based login_misc text.
 */
package my.com.quavero.clientaccthelper.android.info;

import java.io.Serializable;

/**
 * The client account row ("LoginAcct" of "LoginAcctInfo") that the sign-in answers with.
 * login_misc holds one "[key]value" pair a line.
 */
public class ClientAcctInfo implements Serializable {

	public String acct_uid = "";
	public String acct_pwd = "";
	public String enc_key = "";
	public String enc_iv = "";
	public boolean enc_data = false;
	public String tbs_erp_ws_url = "";
	public String gcm_ws_url = "";
	public String login_misc = "";

	public String getEncKey() {
		
		return enc_key;
	}

	public String getEncIv() {
		
		return enc_iv;
	}

	public Boolean getEncData() {
		
		return enc_data;
	}

	public String getTbsErpWsUrl() {
		
		return tbs_erp_ws_url;
	}

	public String getGcmWsUrl() {
		
		return gcm_ws_url;
	}

	/**
	 * Returns the text after "[key]" on the first line that starts with it, splitting on CRLF, LF
	 * or CR. For example, "[a]1\r\n[b]2" with key "b" gives "2", and a missing key gives "".
	 */
	public String getLoginMiscKeyValue(String key) {
		
		String prefix = "[" + key + "]";
		for (String line : login_misc.split("\r?\n|\r")) {
			
			if (line.startsWith(prefix)) {
				
				return line.substring(prefix.length());
			}
		}
		
		return "";
	}
}

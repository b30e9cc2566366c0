/*
 * Logs an account into a SOAP web service and returns the first account record parsed from its
 * encrypted reply. login repeats the whole attempt up to three times. Each attempt runs doLogin,
 * which walks a fixed list of four endpoint URLs and moves to the next one whenever a call throws.
 * The five-argument doLogin builds, sends, decrypts and parses a single request. One failing login
 * can therefore make up to 3 × 4 = 12 network calls. The only instance state is the http flag,
 * which is read again on every URL attempt.
 */
package my.com.quavero.clientaccthelper.android.bll;

import com.stad.android.common.dataprotection.CryptHelper;
import com.stad.android.common.util.InfoXmlParser;

import java.util.List;

import my.com.quavero.clientaccthelper.android.info.ClientAcctInfo;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class ClientAcctServiceHelper {

	/**
	 * Passed to HttpTransportSE as its timeout in milliseconds, so each single call waits at most
	 * ten seconds.
	 */
	private static final int TIMEOUT = 10000;
	/**
	 * Substituted into the URL's "_wsver_" placeholder with dots turned to underscores, giving
	 * "1_1".
	 */
	private static final String WSVER = "1.1";
	private static final String WSCODE = CryptHelper.dofc("");
	private static final String ENCKEY = CryptHelper.dofc("");
	private static final String ENCKEYIV = CryptHelper.dofc("");
	private static final String NAMESPACE = CryptHelper.dofc("");
	private static final String METHOD_NAME = CryptHelper.dofc("");
	private static final String SOAP_ACTION = CryptHelper.dofc("");
	/**
	 * WSURL0 and WSURL1 read the same "clientacct.wsurl" system property, so when it is set every
	 * attempt goes to that one URL.
	 */
	private static final String WSURL0 = System.getProperty("clientacct.wsurl", CryptHelper.dofc(""));
	private static final String WSURL1 = System.getProperty("clientacct.wsurl", CryptHelper.dofc(""));
	
	/**
	 * WSURL2 and WSURL3 alias WSURL1, so the second, third and fourth URL attempts all target the
	 * same address.
	 */
	private static final String WSURL2 = WSURL1;
	private static final String WSURL3 = WSURL1;
	
	private static final CryptHelper.EncryptionAlgorithm ENCRYPTION_ALGORITHM = CryptHelper.EncryptionAlgorithm.AES_256;
	
	/**
	 * When true, each URL attempt is rewritten from https to http and loses its ":9001" port.
	 */
	private boolean _wsUrlUseHttp = false;
	
	public void setWsUrlUseHttp(boolean value) {
		
		_wsUrlUseHttp = value;
	}

	public boolean getWsUrlUseHttp() {
		
		return _wsUrlUseHttp;
	}	
	
	/**
	 * Retries doLogin on any exception and rethrows the third failure. A null result means no
	 * matching record and is returned at once without a retry.
	 */
	public ClientAcctInfo login(String componentId, String acctUid, String acctPwd, String loginType) 
		throws Exception {
		
		int tryCount = 0;		
		while (true) {
			try {
				
				return doLogin(componentId, acctUid, acctPwd, loginType);
			}
			catch (Exception ex) {
				
				if (++tryCount == 3) {
					
					throw ex;
				}
			}
		}		
	}
	
	private ClientAcctInfo doLogin(String componentId, String acctUid, String acctPwd, String loginType) 
		throws Exception {
		
		int tryCount = 0;
		String wsUrl = WSURL0;
		while (true) {
			try {
				
				// Runs at the top of every attempt, so the fallback URLs get the same version
				// substitution and http rewrite as WSURL0. On an already substituted URL the
				// replace is a no-op.
				wsUrl = wsUrl.replace("_wsver_", WSVER.replace(".", "_"));				
				if (_wsUrlUseHttp) { // use regular http
					wsUrl = wsUrl.replace("https://",  "http://").replace(":9001", "");
				}
				
				return doLogin(componentId, acctUid, acctPwd, loginType, wsUrl);
			}
			catch (Exception ex) {
				
				// Failure 1 switches to WSURL1, failures 2 and 3 to WSURL2 and WSURL3, and failure
				// 4 rethrows. That makes four calls per doLogin.
				if (++tryCount == 1) {
					
					wsUrl = WSURL1;
				}
				else if (tryCount == 2) {
					
					wsUrl = WSURL2;
				}
				else if (tryCount == 3) {
					
					wsUrl = WSURL3;
				}
				else {
					
					throw ex;
				}
			}			
		}		
	}
	
	private ClientAcctInfo doLogin(String componentId, String acctUid, String acctPwd, String loginType, String wsUrl) 
		throws Exception {
		
		// encrypt details
		String wsCodeCrypt = CryptHelper.encryptText(WSCODE, ENCKEY, ENCKEYIV, ENCRYPTION_ALGORITHM);
		
		// create request object
		SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);
	
		// add request properties
		request.addProperty("wsCodeCrypt", wsCodeCrypt);
		request.addProperty("acctUid", acctUid);
		request.addProperty("", acctPwd);
		request.addProperty("loginType", loginType);
		
		// set envelope properties
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
		// Makes ksoap2 serialize the request in the form that .NET SOAP services expect.
		envelope.dotNet = true;
		envelope.setOutputSoapObject(request);
		
		// retrieve result
		HttpTransportSE androidHttpTransport = new HttpTransportSE(wsUrl, TIMEOUT);
		try {
			
			androidHttpTransport.call(SOAP_ACTION, envelope);
			// The reply must be a single primitive. A complex reply throws ClassCastException,
			// which the URL and retry loops then treat like any other failure.
			SoapPrimitive response = (SoapPrimitive) envelope.getResponse();
			
			String clientAcctXmlStringCrypt = response.toString();	
			String clientAcctXmlString = CryptHelper.decryptText(clientAcctXmlStringCrypt, ENCKEY, ENCKEYIV, ENCRYPTION_ALGORITHM);
			
			InfoXmlParser infoXmlParser = new InfoXmlParser();
			List<ClientAcctInfo> clientAcctInfoList = 
				infoXmlParser.parse(clientAcctXmlString, "LoginAcctInfo", "LoginAcct", ClientAcctInfo.class);
			
			// Only the first "LoginAcct" row under "LoginAcctInfo" is returned. An empty or null
			// list gives null instead of an exception.
			if (clientAcctInfoList != null && clientAcctInfoList.size() > 0) {
				
				return clientAcctInfoList.get(0);
			}
			else {
				
				return null;
			}
		}
		catch (Exception ex) {
			
			throw ex;
		}
	}
}

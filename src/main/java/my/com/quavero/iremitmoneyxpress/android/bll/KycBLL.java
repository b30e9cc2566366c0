/*
 * Each method maps its arguments into an ordered parameter map, names a remote method and
 * delegates to a new CarserWsServiceHelper, which appends the shared credentials. List calls also
 * name the XML info element and row element the rows are parsed from, plus the class to build for
 * each row. Several calls fix businessType to "visa2u". No method catches exceptions, so service
 * and parsing failures reach the caller unchanged. The unchecked casts hold only because the row
 * class passed to callList matches the list's declared element type.
 */
package my.com.quavero.iremitmoneyxpress.android.bll;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.info.AgentInfo;
import my.com.quavero.iremitmoneyxpress.android.info.CatalogueInfo;
import my.com.quavero.iremitmoneyxpress.android.info.CityInfo;
import my.com.quavero.iremitmoneyxpress.android.info.ExchangeRateInfo;
import my.com.quavero.iremitmoneyxpress.android.info.KycInfo;
import my.com.quavero.iremitmoneyxpress.android.info.SendTransactionInfo;
import my.com.quavero.iremitmoneyxpress.android.info.StateInfo;

public class KycBLL {
	private Context _context = null;

	public KycBLL(Context context) {

		_context = context;
	}

	/**
	 * Sends the keyword as an empty string, so userId is the only argument that varies between
	 * calls. Rows come from GetKYCByKeywordXML as KycInfo.Kyc.
	 */
	public List<KycInfo.Kyc> searchKYC(String userId) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("businessType", "visa2u");
		methodParams.put("userId", userId);
		methodParams.put("keyword", "");
		@SuppressWarnings("unchecked")
		List<KycInfo.Kyc> result =
				(List<KycInfo.Kyc>) carserServiceHelper.callList("GetKYCByKeywordXML",
						methodParams,
						"KycInfo",
						"Kyc",
						KycInfo.Kyc.class);
		return result;
	}
	/**
	 * Uses the same business type and row mapping as searchKYC but calls GetKYCByUserIdXML and
	 * sends no keyword parameter at all.
	 */
	public List<KycInfo.Kyc> searchKYCByUserId(String userId) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("businessType", "visa2u");
		methodParams.put("userId", userId);
		@SuppressWarnings("unchecked")
		List<KycInfo.Kyc> result =
				(List<KycInfo.Kyc>) carserServiceHelper.callList("GetKYCByUserIdXML",
						methodParams,
						"KycInfo",
						"Kyc",
						KycInfo.Kyc.class);
		return result;
	}
	/**
	 * Returns the raw string reply of GetEzmoneySellingRateXML without parsing. The Java argument
	 * country is sent under the key "countryName".
	 */
	public String getEzmoneyExchangeRate(String country) throws Exception {

		CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("countryName", country);
		String result =
				carserWsServiceHelper.callString("GetEzmoneySellingRateXML", methodParams);
		return result;
	}
	/**
	 * The dates are forwarded as the caller's strings with no formatting or validation here, so
	 * their format must already be what the service accepts.
	 */
	public List<SendTransactionInfo.SendTransaction> getSendTransactionByDateKeyword(
			String dateFromString, String dateToString, String keyword, String userLoginID,
			String paymentStatus) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("dateFromString", dateFromString);
		methodParams.put("dateToString", dateToString);
		methodParams.put("keyword", keyword);
		methodParams.put("userLoginID", userLoginID);
		methodParams.put("paymentStatus", paymentStatus);
		@SuppressWarnings("unchecked")
		List<SendTransactionInfo.SendTransaction> result =
				(List<SendTransactionInfo.SendTransaction>) carserServiceHelper.
						callList("GetSendTransactionByDateKeywordXML",
								methodParams,
								"SendTransactionInfo",
								"SendTransaction",
								SendTransactionInfo.SendTransaction.class);
		return result;
	}
	/**
	 * Forwards all four arguments unchanged under their own names and parses "Catalogue" rows from
	 * GetCatalogueNewAPIXML.
	 */
	public List<CatalogueInfo.Catalogue> getCatalogue(String catalogueType, String additionalField1,
			String additionalField2, String additionalField3) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("catalogueType", catalogueType);
		methodParams.put("additionalField1", additionalField1);
		methodParams.put("additionalField2", additionalField2);
		methodParams.put("additionalField3", additionalField3);
		@SuppressWarnings("unchecked")
		List<CatalogueInfo.Catalogue> result =
				(List<CatalogueInfo.Catalogue>) carserServiceHelper.
						callList("GetCatalogueNewAPIXML",
								methodParams,
								"CatalogueInfo",
								"Catalogue",
								CatalogueInfo.Catalogue.class);
		return result;
	}
	/**
	 * Lists the states of one country as StateInfo.State rows.
	 */
	public List<StateInfo.State> getState(String country) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("country", country);
		@SuppressWarnings("unchecked")
		List<StateInfo.State> result =
				(List<StateInfo.State>) carserServiceHelper.callList("GetStateXML",
						methodParams,
						"StateInfo",
						"State",
						StateInfo.State.class);
		return result;
	}
	/**
	 * Needs both country and state, sent in that order, and returns CityInfo.City rows.
	 */
	public List<CityInfo.City> getCity(String country, String state) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("country", country);
		methodParams.put("state", state);
		@SuppressWarnings("unchecked")
		List<CityInfo.City> result =
				(List<CityInfo.City>) carserServiceHelper.callList("GetCityXML",
						methodParams,
						"CityInfo",
						"City",
						CityInfo.City.class);
		return result;
	}
	/**
	 * Sends one KYC registration with businessType "visa2u" and returns the service's string reply
	 * unparsed. The parameter map is filled in its own order rather than signature order. A
	 * LinkedHashMap keeps that insertion order for the request.
	 */
	public String registerKYCIR(
			String userId,
			String tmpKycNo,
			String tmpKycId,
			String firstName,
			String middleName,
			String familyName,
			String fullName,
			String gender,
			String address,
			String city,
			String state,
			String country,
			String postcode,
			String phoneCountryCode,
			String phone,
			String idType,
			String idNo,
			String idIssuePlace,
			String idIssueDateString,
			String idExpiryDateString,
			String nationality,
			String dateOfBirthString,
			String remittancePurpose,
			byte[] photo1,
			byte[] photo2,
			String occupation,
			String customerType,
			String employerName,
			String employerType,
			String fundSource,
			String cardNo,
			String expiryDate,
			String remittancePin,
			byte[] digitalSignature
	) throws Exception {

		CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("businessType", "visa2u");
		methodParams.put("userId", userId);
		methodParams.put("tmpKycNo", tmpKycNo);
		methodParams.put("tmpKycId", tmpKycId);
		methodParams.put("firstName", firstName);
		methodParams.put("middleName", middleName);
		// familyName goes to the service under the key "lastName".
		methodParams.put("lastName", familyName);
		methodParams.put("fullName", fullName);
		methodParams.put("gender", gender);
		methodParams.put("address", address);
		// postcode is inserted before city, although it comes after country in the signature.
		methodParams.put("postcode", postcode);
		methodParams.put("city", city);
		methodParams.put("state", state);
		methodParams.put("country", country);
		methodParams.put("phoneCountryCode", phoneCountryCode);
		methodParams.put("phone", phone);
		methodParams.put("idType", idType);
		methodParams.put("idNo", idNo);
		methodParams.put("idIssuePlace", idIssuePlace);
		methodParams.put("idIssueDateString", idIssueDateString);
		methodParams.put("idExpiryDateString", idExpiryDateString);
		methodParams.put("nationality", nationality);
		methodParams.put("dateOfBirthString", dateOfBirthString);
		methodParams.put("remittancePurpose", remittancePurpose);
		// Photos and the signature are stored as raw byte arrays; any encoding for the wire is
		// left to WebServiceHelper.
		methodParams.put("photo1", photo1);
		methodParams.put("photo2", photo2);
		methodParams.put("occupation", occupation);
		methodParams.put("customerType", customerType);
		methodParams.put("employerName", employerName);
		methodParams.put("employerType", employerType);
		methodParams.put("fundSource", fundSource);
		methodParams.put("cardNo", cardNo);
		methodParams.put("expiryDate", expiryDate);
		methodParams.put("remittancePin", remittancePin);
		methodParams.put("digitalSignature", digitalSignature);

		String result =
				carserWsServiceHelper.callString("RegisterKYCIRByIdTypeCardInfoSignature", methodParams);
		return result;
	}
	/**
	 * Returns the rates for one country as ExchangeRateInfo.ExchangeRate rows from
	 * GetExchangeRateForCountryNameXML.
	 */
	public List<ExchangeRateInfo.ExchangeRate> getExchangeRateByCountryName(String countryName) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("countryName", countryName);
		@SuppressWarnings("unchecked")
		List<ExchangeRateInfo.ExchangeRate> result =
				(List<ExchangeRateInfo.ExchangeRate>) carserServiceHelper.
						callList("GetExchangeRateForCountryNameXML",
								methodParams,
								"ExchangeRateInfo",
								"ExchangeRate",
								ExchangeRateInfo.ExchangeRate.class);
		return result;
	}

	/**
	 * Uses the same row mapping as getExchangeRateByCountryName, but the remote method also takes
	 * the transfer amount, payment mode and payout identifiers. The amount is passed as a string.
	 */
	public List<ExchangeRateInfo.ExchangeRate> getExchangeRateServiceChargeByCountryName(String transferAmount,
																						 String paymentMode,
																						 String locationID,
																						 String payoutAgentID,
																						 String payoutCountry) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("transferAmount", transferAmount);
		methodParams.put("paymentMode", paymentMode);
		methodParams.put("locationID", locationID);
		methodParams.put("payoutAgentID", payoutAgentID);
		methodParams.put("payoutCountry", payoutCountry);
		@SuppressWarnings("unchecked")
		List<ExchangeRateInfo.ExchangeRate> result =
				(List<ExchangeRateInfo.ExchangeRate>) carserServiceHelper.
						callList("GetExchangeRateServiceChargeForCountryNameXML",
								methodParams,
								"ExchangeRateInfo",
								"ExchangeRate",
								ExchangeRateInfo.ExchangeRate.class);
		return result;
	}
	/**
	 * Returns the service's boolean for this user and KYC number, with businessType fixed to
	 * "visa2u".
	 */
	public boolean isExceedBeneficiaryLimit(String userId, String kycNo) throws Exception {

		CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("businessType", "visa2u");
		methodParams.put("userId", userId);
		methodParams.put("kycNo", kycNo);
		boolean result =
				carserWsServiceHelper.callBoolean("IsExceedBeneficiaryLimit", methodParams);
		return result;
	}
	/**
	 * remitAmount is autoboxed to a Double. That makes it the only numeric value any method in
	 * this class puts in a parameter map.
	 */
	public boolean isExceedRemittanceLimit(String userId, double remitAmount) throws Exception {

		CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String ,Object>();
		methodParams.put("userId", userId);
		methodParams.put("remitAmount", remitAmount);
		boolean result =
				carserWsServiceHelper.callBoolean("IsExceedRemittanceLimitPerDay", methodParams);
		return result;
	}
	/**
	 * Lists agents for a payment mode and receiver country as AgentInfo.Agent rows from
	 * GetAgentListNewAPI.
	 */
	public List<AgentInfo.Agent> getAgent(String paymentMode, String receiverCountry) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("paymentMode", paymentMode);
		methodParams.put("receiverCountry", receiverCountry);
		@SuppressWarnings("unchecked")
		List<AgentInfo.Agent> result =
				(List<AgentInfo.Agent>) carserServiceHelper.callList("GetAgentListNewAPI",
						methodParams,
						"AgentInfo",
						"Agent",
						AgentInfo.Agent.class);
		return result;
	}
	/**
	 * Registers one beneficiary and returns the service's boolean reply. businessType is fixed to
	 * "visa2u".
	 */
	public boolean registerBeneficiaryIR(
			String userId,
			String kycNo,
			String kycId,
			String beneficiarySno,
			String beneficiaryFirstName,
			String beneficiaryMiddleName,
			String beneficiaryLastName,
			String beneficiaryFullName,
			String beneficiaryAddress,
			String beneficiaryCountry,
			String beneficiaryPhone,
			String beneficiaryRelationship,
			String paymentMode,
			String bankName,
			String bankBranch,
			String bankBranchID,
			String bankID,
			String bankAccountNo,
			String agentName,
			String agentAddress,
			String locationID,
			String payoutAgentID,
			String idType,
			String idNo
	) throws Exception {

		CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("businessType", "visa2u");
		methodParams.put("userId", userId);
		methodParams.put("kycNo", kycNo);
		methodParams.put("kycId", kycId);
		methodParams.put("beneficiarySno", beneficiarySno);
		methodParams.put("beneficiaryFirstName", beneficiaryFirstName);
		methodParams.put("beneficiaryMiddleName", beneficiaryMiddleName);
		methodParams.put("beneficiaryLastName", beneficiaryLastName);
		methodParams.put("beneficiaryFullName", beneficiaryFullName);
		methodParams.put("beneficiaryAddress", beneficiaryAddress);
		methodParams.put("beneficiaryCountry", beneficiaryCountry);
		methodParams.put("beneficiaryPhone", beneficiaryPhone);
		methodParams.put("beneficiaryRelationship", beneficiaryRelationship);
		methodParams.put("paymentMode", paymentMode);
		methodParams.put("bankName", bankName);
		methodParams.put("bankBranch", bankBranch);
		methodParams.put("bankBranchID", bankBranchID);
		methodParams.put("bankID", bankID);
		methodParams.put("bankAccountNo", bankAccountNo);
		methodParams.put("agentName", agentName);
		methodParams.put("agentAddress", agentAddress);
		methodParams.put("locationID", locationID);
		methodParams.put("payoutAgentID", payoutAgentID);
		// idType and idNo are sent under beneficiary-prefixed keys, unlike registerKYCIR where the
		// same names go out as given.
		methodParams.put("beneficiaryIdType", idType);
		methodParams.put("beneficiaryIdNo", idNo);
		boolean result =
				carserWsServiceHelper.callBoolean("RegisterBeneficiaryIRByIdType", methodParams);
		return result;
	}
	/**
	 * Unlike the per-country rate calls, this one filters only by a keyword. It returns every
	 * matching row from GetAllExchangeRateXML.
	 */
	public List<ExchangeRateInfo.ExchangeRate> getAllExchangeRate(String keyword) throws Exception {

		CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);
		LinkedHashMap<String, Object> methodParams = new LinkedHashMap<String, Object>();
		methodParams.put("keyword", keyword);
		@SuppressWarnings("unchecked")
		List<ExchangeRateInfo.ExchangeRate> result =
				(List<ExchangeRateInfo.ExchangeRate>) carserServiceHelper.callList("GetAllExchangeRateXML",
						methodParams,
						"ExchangeRateInfo",
						"ExchangeRate",
						ExchangeRateInfo.ExchangeRate.class);
		return result;
	}
}

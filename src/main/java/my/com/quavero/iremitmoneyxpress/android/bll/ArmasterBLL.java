/*
 * Wraps remote web-service operations for agents, wallets, cards, airtime top-ups and remittances
 * behind plain Java methods. Every method follows the same path: it creates a fresh
 * CarserWsServiceHelper from the stored Context and fills an insertion-ordered map with named
 * parameters. It then passes the map and a remote operation name to the helper's callString,
 * callBoolean or callList and returns that result unchanged. Nothing here catches exceptions, so
 * any failure in the helper reaches the caller. The Context given to the constructor is the only
 * state shared between calls, and the class enforces no order between its methods.
 */
package my.com.quavero.iremitmoneyxpress.android.bll;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.info.ArmasterCreditInfo;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.info.BankInfo;
import my.com.quavero.iremitmoneyxpress.android.info.ResultInfo;

/**
 * Holds nothing but the Context, so one instance can be reused for any sequence of the calls
 * below.
 */
public class ArmasterBLL {

    /**
     * Handed to every CarserWsServiceHelper this class creates; it is set once in the constructor
     * and never replaced.
     */
    private Context _context;

    /**
     * Stores the Context without any check; a null would only be passed on to the helper at call
     * time, and what happens then depends on the helper.
     */
    public ArmasterBLL(Context context) {
        this._context = context;
    }

    /**
     * Looks up records for one dbcode through GetArmasterByDbcodeXML. The names ArmasterInfo and
     * Armaster are passed to callList together with the element class, so changing either name
     * changes what the helper is asked to read.
     */
    public List<ArmasterInfo.Armaster> getArmasterByDbcode(String dbcode) throws Exception {

        // A new helper is built per call rather than cached in a field, so each request starts
        // from the same Context.
        CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);

        // LinkedHashMap keeps the order of the put calls, so the helper receives businessType
        // first and dbcode second; a plain HashMap would not guarantee any order.
        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        // Only some methods add the fixed businessType value visa2u; requestPasswordOTP and
        // checkBalance, for example, send none. Follow the pattern of the method being changed
        // rather than assuming the entry belongs everywhere.
        methodParams.put("businessType", "visa2u");
        methodParams.put("dbcode", dbcode);

        // callList's typed list is returned directly, with no null or empty handling here, so
        // callers see exactly what the helper yields.
        List<ArmasterInfo.Armaster> result = carserServiceHelper.callList("GetArmasterByDbcodeXML", methodParams, "ArmasterInfo", "Armaster", ArmasterInfo.Armaster.class);

        return result;
    }

    /**
     * Same shape as getArmasterByDbcode, but it calls GetArmasterCreditByDbcodeXML and asks for
     * ArmasterCreditInfo/ArmasterCredit items, so the elements are
     * ArmasterCreditInfo.ArmasterCredit.
     */
    public List<ArmasterCreditInfo.ArmasterCredit> getArmasterCreditByDbcode(String dbcode) throws Exception {

        CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("dbcode", dbcode);

        List<ArmasterCreditInfo.ArmasterCredit> result = carserServiceHelper.callList("GetArmasterCreditByDbcodeXML", methodParams, "ArmasterCreditInfo", "ArmasterCredit", ArmasterCreditInfo.ArmasterCredit.class);

        return result;
    }

    /**
     * Asks the service to issue an OTP for userId under businessType visa2u.
     */
    public String requestOTP(String userId) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);

        // The string from callString is returned as is; no parsing or success check happens in
        // this class.
        String result = carserWsServiceHelper.callString("RequestOTP", methodParams);

        return result;
    }

    //mobiletopup
    public boolean saveAgentMobileTopUpPin(String userId, String mobileTopUpPin) throws Exception {

        // Saves the mobile top-up PIN for userId and returns the boolean from
        // SaveAgentMobileTopUpPin. The PIN goes into the map exactly as given, with no format or
        // length check here.
        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);
        methodParams.put("mobileTopUpPin", mobileTopUpPin);

        boolean result = carserWsServiceHelper.callBoolean("SaveAgentMobileTopUpPin", methodParams);

        return result;
    }

    //ezmoney
    public String requestPasswordOTP(String userId) throws Exception {

        // Unlike requestOTP, this request carries only userId, with no businessType entry, and
        // targets RequestPasswordOTPByUserId.
        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);

        String result = carserWsServiceHelper.callString("RequestPasswordOTPByUserId", methodParams);

        return result;
    }

    /**
     * Records a payment mode for userId together with walletID and expiryDate, all as strings.
     * This class does not check the expiry format, so the service receives whatever string the
     * caller builds.
     */
    public boolean savePayMode(String userId, String payMode, String walletID, String expiryDate) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);
        methodParams.put("payMode", payMode);
        methodParams.put("walletID", walletID);
        methodParams.put("expiryDate", expiryDate);

        boolean result = carserWsServiceHelper.callBoolean("SavePayMode", methodParams);

        return result;
    }

    /**
     * Balance lookup keyed only by walletID and expiryDate; no userId or businessType is sent, and
     * the reply string is returned unparsed.
     */
    public String checkBalance(String walletID, String expiryDate) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("walletID", walletID);
        methodParams.put("expiryDate", expiryDate);

        String result = carserWsServiceHelper.callString("CheckBalance", methodParams);

        return result;
    }

    /**
     * Sends an Ezmoney transaction through EzmoneySendTransactionXML. The primitive double and int
     * arguments are autoboxed to Double and Integer when put into the Object map, so none of them
     * can be null here, unlike the boxed Double arguments of sendTransactionNewAPI.
     */
    public String sendMoneyEzmoney(String userId, double remitAmount, String remitAmountCurr, int remitType, double serviceCharge, double gst, int beneId, int kycId, String receiverAmountCurr, double exRate, String creationRemark, String payMode) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("remitAmount", remitAmount);
        methodParams.put("remitAmountCurr", remitAmountCurr);
        methodParams.put("remitType", remitType);
        methodParams.put("serviceCharge", serviceCharge);
        methodParams.put("gst", gst);
        methodParams.put("beneId", beneId);
        methodParams.put("kycId", kycId);
        methodParams.put("receiverAmountCurr", receiverAmountCurr);
        methodParams.put("exRate", exRate);
        methodParams.put("creationRemark", creationRemark);
        methodParams.put("payMode", payMode);

        String result = carserWsServiceHelper.callString("EzmoneySendTransactionXML", methodParams);

        return result;
    }

    /**
     * Airtime top-up for one phone number, paid by the chosen paymentMode, through
     * TopUpSubscriberAirtimeByPaymentMode.
     */
    public String topUpSubscriberAirtime(String userID, String acctNo, String telco, String telcoPackage, String phone, String paymentMode) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        // The key is spelled userID here, while most other methods use userId. Keys reach the
        // helper exactly as written, so keep each method's spelling when editing.
        methodParams.put("userID", userID);
        methodParams.put("acctNo", acctNo);
        methodParams.put("telco", telco);
        // package is a Java keyword and cannot be a parameter name, which is why the Java argument
        // is telcoPackage while the map key stays package.
        methodParams.put("package", telcoPackage);
        methodParams.put("phone", phone);
        methodParams.put("paymentMode", paymentMode);

        String result = carserWsServiceHelper.callString("TopUpSubscriberAirtimeByPaymentMode", methodParams);

        return result;
    }

    //mPay
    public boolean isAgentAirtimeSufficient(String userId, double airtime) throws Exception {

        // Asks IsArmasterAirtimeSufficient whether the agent's airtime covers the given amount.
        // The double is boxed into the map unchanged; a value of 10.5, for example, goes out as
        // 10.5 with no rounding in this class.
        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);
        methodParams.put("airtime", airtime);

        boolean result = carserWsServiceHelper.callBoolean("IsArmasterAirtimeSufficient", methodParams);

        return result;
    }

    public String mpayAccReg(String userId, String customerName, String customerNationality, String customerNricPassport, String customerEmail, String customerPhone, String customerBirthDate, String customerAddress, String customerState, String customerCity, String customerPostcode, String customerMotherMaidenName, String customerImageFileName, String customerImageFile, String agreement, String pdpa, String marketing) throws Exception {

        // Registers a customer account through MPay_AccReg with seventeen string entries, in the
        // same order as the arguments. customerImageFile is a String, so any image must already be
        // text when the caller passes it; agreement, pdpa and marketing are likewise strings, not
        // booleans.
        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("customerName", customerName);
        methodParams.put("customerNationality", customerNationality);
        methodParams.put("customerNricPassport", customerNricPassport);
        methodParams.put("customerEmail", customerEmail);
        methodParams.put("customerPhone", customerPhone);
        methodParams.put("customerBirthDate", customerBirthDate);
        methodParams.put("customerAddress", customerAddress);
        methodParams.put("customerState", customerState);
        methodParams.put("customerCity", customerCity);
        methodParams.put("customerPostcode", customerPostcode);
        methodParams.put("customerMotherMaidenName", customerMotherMaidenName);
        methodParams.put("customerImageFileName", customerImageFileName);
        methodParams.put("customerImageFile", customerImageFile);
        methodParams.put("agreement", agreement);
        methodParams.put("pdpa", pdpa);
        methodParams.put("marketing", marketing);

        String result = carserWsServiceHelper.callString("MPay_AccReg", methodParams);

        return result;
    }

    /**
     * Balance for one card number through MPay_CheckBalanceByCardNo; checkBalance instead goes by
     * wallet ID and expiry date.
     */
    public String mpayCheckBalance(String userId, String cardNo) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("cardNo", cardNo);

        String result = carserWsServiceHelper.callString("MPay_CheckBalanceByCardNo", methodParams);

        return result;
    }

    /**
     * Returns the boxed Boolean type, while most other boolean operations here return primitive
     * boolean; both take their value from callBoolean.
     */
    public Boolean mpayAddCard(String userId, String cardNo, String secureCode, String cardPin) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        // The keys sent differ from the Java parameter names: cardNo goes out as cardNoLast4Digit
        // and secureCode as serialNo. Callers should pass values that match the keys.
        methodParams.put("cardNoLast4Digit", cardNo);
        methodParams.put("serialNo", secureCode);
        methodParams.put("cardPin", cardPin);

        Boolean result = carserWsServiceHelper.callBoolean("MPay_AddCard", methodParams);

        return result;
    }

    /**
     * Submits a remittance through SendRemittanceTransactionNewAPIPaymentModeV2 with sender KYC,
     * beneficiary, payout bank and amount data, plus msgRefNo and otp. The boxed Double amounts
     * may be null; LinkedHashMap accepts null values, so a null reaches the helper instead of
     * failing here.
     */
    public String sendTransactionNewAPI(String userLoginId, String kycID, String kycFirstName, String kycMiddleName, String kycLastName, String kycGender, String kycAddress, String kycCity, String kycState, String kycCountry, String kycPostcode, String kycPhoneCountryCode, String kycPhone, String kycPassportNo, String kycPassportIssuePlace, String kycPassportIssueDateString, String kycPassportExpiryDateString, String kycNationality, String kycDateOfBirthString, String remittancePurpose, String beneficiarySno, String beneficiaryFirstName, String beneficiaryMiddleName, String beneficiaryLastName, String beneficiaryAddress, String beneficiaryCountry, String beneficiaryPhone, String relationship, String paymentMode, String bankName, String bankBranch, String bankBranchID, String bankID, String bankAccountNo, String payoutAgentID, String locationID, String customerType, String fundSource, String agentPaymentMode, String walletID, String cardPin, Double remitAmount, Double serviceCharge, Double adminCharge, Double gst, Double balance, Double curRate, Double transferAmount, String transferCurrency, String msgRefNo, String otp) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userLoginId", userLoginId);
        methodParams.put("kycID", kycID);
        methodParams.put("kycFirstName", kycFirstName);
        methodParams.put("kycMiddleName", kycMiddleName);
        methodParams.put("kycLastName", kycLastName);
        methodParams.put("kycGender", kycGender);
        methodParams.put("kycAddress", kycAddress);
        methodParams.put("kycCity", kycCity);
        methodParams.put("kycState", kycState);
        methodParams.put("kycCountry", kycCountry);
        methodParams.put("kycPostcode", kycPostcode);
        methodParams.put("kycPhoneCountryCode", kycPhoneCountryCode);
        methodParams.put("kycPhone", kycPhone);
        methodParams.put("kycPassportNo", kycPassportNo);
        methodParams.put("kycPassportIssuePlace", kycPassportIssuePlace);
        methodParams.put("kycPassportIssueDateString", kycPassportIssueDateString);
        methodParams.put("kycPassportExpiryDateString", kycPassportExpiryDateString);
        methodParams.put("kycNationality", kycNationality);
        methodParams.put("kycDateOfBirthString", kycDateOfBirthString);
        methodParams.put("remittancePurpose", remittancePurpose);
        methodParams.put("beneficiarySno", beneficiarySno);
        methodParams.put("beneficiaryFirstName", beneficiaryFirstName);
        methodParams.put("beneficiaryMiddleName", beneficiaryMiddleName);
        methodParams.put("beneficiaryLastName", beneficiaryLastName);
        methodParams.put("beneficiaryAddress", beneficiaryAddress);
        methodParams.put("beneficiaryCountry", beneficiaryCountry);
        methodParams.put("beneficiaryPhone", beneficiaryPhone);
        methodParams.put("relationship", relationship);
        methodParams.put("paymentMode", paymentMode);
        // bankAccountNo is put before bankName although it comes later in the argument list;
        // because the map keeps insertion order, this is the order the helper sees.
        methodParams.put("bankAccountNo", bankAccountNo);
        methodParams.put("bankName", bankName);
        methodParams.put("bankBranch", bankBranch);
        methodParams.put("bankBranchID", bankBranchID);
        methodParams.put("bankID", bankID);
        methodParams.put("payoutAgentID", payoutAgentID);
        methodParams.put("locationID", locationID);
        // customerType is sent under the key occupation.
        methodParams.put("occupation", customerType);
        methodParams.put("fundSource", fundSource);
        methodParams.put("remitAmount", remitAmount);
        methodParams.put("serviceCharge", serviceCharge);
        methodParams.put("adminCharge", adminCharge);
        methodParams.put("gst", gst);
        methodParams.put("balance", balance);
        methodParams.put("curRate", curRate);
        methodParams.put("transferAmount", transferAmount);
        methodParams.put("transferCurrency", "MYR");
        methodParams.put("agentPaymentMode", agentPaymentMode);
        // The walletID argument fills the agentPaymentPin entry, placed right after
        // agentPaymentMode.
        methodParams.put("agentPaymentPin", walletID);
        methodParams.put("cardPin", cardPin);
        // isReturnMessage does not depend on any argument, so every request carries it as true.
        methodParams.put("isReturnMessage", true);
        // msgRefNo and otp are the last two entries; finexusOtpResend sends the same msgRefNo key
        // alongside walletID.
        methodParams.put("msgRefNo", msgRefNo);
        methodParams.put("otp", otp);

        String result = carserWsServiceHelper.callString("SendRemittanceTransactionNewAPIPaymentModeV2", methodParams);

        return result;
    }

    //finexus
    public String getFelmoMPayCard(String userId) throws Exception {

        // Fetches card data for userId from GetFelmoMPayCard and returns the service's string
        // unchanged; userId is the only parameter.
        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);

        String result = carserWsServiceHelper.callString("GetFelmoMPayCard", methodParams);

        return result;
    }

    /**
     * Requests an OTP for a wallet through FinexusOtpRequest, sending userId and walletID, and
     * returns the reply string as is.
     */
    public String finexusOtpRequest(String userId, String walletID) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("walletID", walletID);

        String result = carserWsServiceHelper.callString("FinexusOtpRequest", methodParams);

        return result;
    }

    /**
     * Re-sends an OTP for a wallet. Unlike finexusOtpRequest, it also needs msgRefNo and returns a
     * Boolean from callBoolean instead of a string.
     */
    public Boolean finexusOtpResend(String userId, String walletID, String msgRefNo) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("walletID", walletID);
        methodParams.put("msgRefNo", msgRefNo);

        Boolean result = carserWsServiceHelper.callBoolean("FinexusOtpResend", methodParams);

        return result;
    }

    //EzyNow
    public String payNow(String userId, String paymentMode, double amount, String merchantCode) throws Exception {

        // Pays amount to the merchant given by merchantCode, under paymentMode, through PayNow.
        // merchantCode is put before amount, the reverse of their order in the argument list.
        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);
        methodParams.put("paymentMode", paymentMode);
        methodParams.put("merchantCode", merchantCode);
        methodParams.put("amount", amount);

        String result = carserWsServiceHelper.callString("PayNow", methodParams);

        return result;
    }

    //app creation
    public String finexusAppCreation(String userId, String cardIndicator, String cardNo, String title, String fullName, String embossName, String expiryDate, String idIndicator, String idNo, String birthDate, String gender, String email, String phone, Boolean termCondition, String visaExpDate, String mailAdd1, String mailAdd2, String mailAdd3, String mailAdd4, String mailCountry, String mailPostcode, String mailState, String mailTown, String nationality, String birthPlace, String prStatus, String preferLanguage, Boolean marketingPromotion, byte[] photo) throws Exception {

        // Submits a card application through FinexusAppCreation. The caller supplies the Boolean
        // flags termCondition and marketingPromotion, which may be null. photo is a raw byte array
        // placed into the map unchanged; how it is encoded for the request is up to the helper.
        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("cardIndicator", cardIndicator);
        methodParams.put("cardNo", cardNo);
        methodParams.put("title", title);
        methodParams.put("fullName", fullName);
        methodParams.put("embossName", embossName);
        methodParams.put("expiryDate", expiryDate);
        methodParams.put("idIndicator", idIndicator);
        methodParams.put("idNo", idNo);
        methodParams.put("birthDate", birthDate);
        methodParams.put("gender", gender);
        methodParams.put("email", email);
        methodParams.put("phone", phone);
        methodParams.put("termCondition", termCondition);
        methodParams.put("visaExpDate", visaExpDate);
        methodParams.put("mailAdd1", mailAdd1);
        methodParams.put("mailAdd2", mailAdd2);
        methodParams.put("mailAdd3", mailAdd3);
        methodParams.put("mailAdd4", mailAdd4);
        methodParams.put("mailCountry", mailCountry);
        methodParams.put("mailPostcode", mailPostcode);
        methodParams.put("mailState", mailState);
        methodParams.put("mailTown", mailTown);
        methodParams.put("nationality", nationality);
        methodParams.put("birthPlace", birthPlace);
        methodParams.put("prStatus", prStatus);
        methodParams.put("preferLanguage", preferLanguage);
        methodParams.put("marketingPromotion", marketingPromotion);
        // dataProtect, declaration and consent do not depend on any argument, so every application
        // carries all three as true.
        methodParams.put("dataProtect", true);
        methodParams.put("declaration", true);
        methodParams.put("consent", true);
        methodParams.put("photo", photo);

        String result = carserWsServiceHelper.callString("FinexusAppCreation", methodParams);

        return result;
    }

    /**
     * Searches agents under sponsorCode with a keyword through GetArmasterBySponsorCodeXML. The
     * element type is the same ArmasterInfo.Armaster as in getArmasterByDbcode, so the same list
     * handling works for both.
     */
    public List<ArmasterInfo.Armaster> getArmasterBySponsorCode(String sponsorCode, String keyword) throws Exception {

        CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("sponsorCode", sponsorCode);
        methodParams.put("keyword", keyword);

        List<ArmasterInfo.Armaster> result = carserServiceHelper.callList("GetArmasterBySponsorCodeXML", methodParams, "ArmasterInfo", "Armaster", ArmasterInfo.Armaster.class);

        return result;
    }

    /**
     * Moves transferAirtime from the calling agent to the agent named by dbcodeTo through
     * TransferAgentAirtime and returns the helper's boolean.
     */
    public boolean transferAgentAirtime(String userId, String dbcodeTo, double transferAirtime) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userID", userId);
        // userId fills both userID and dbcodeFrom, so the source of the transfer is always the
        // calling user. For example, userId A123 with dbcodeTo B456 sends userID=A123,
        // dbcodeFrom=A123 and dbcodeTo=B456.
        methodParams.put("dbcodeFrom", userId);
        methodParams.put("dbcodeTo", dbcodeTo);
        methodParams.put("transferAirtime", transferAirtime);

        boolean result = carserWsServiceHelper.callBoolean("TransferAgentAirtime", methodParams);

        return result;
    }

    /**
     * Transfers amount from walletID, identified together with its expiryDate, to
     * beneficiaryWalletID through WalletTransferFund, under paymentMode and businessType visa2u.
     */
    public String transferWallet(String userId, String paymentMode, String walletID, String expiryDate, String beneficiaryWalletID, double amount) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);
        methodParams.put("paymentMode", paymentMode);
        methodParams.put("walletID", walletID);
        methodParams.put("expiryDate", expiryDate);
        methodParams.put("beneficiaryWalletID", beneficiaryWalletID);
        methodParams.put("amount", amount);

        String result = carserWsServiceHelper.callString("WalletTransferFund", methodParams);

        return result;
    }

    /**
     * Registers an agent recruited by userId through RecruitAgentWithRemarkUserTypeNickName.
     * Twenty-one caller values plus businessType are sent, each under a key equal to its Java
     * parameter name. dateOfBirthString is already a string, so the caller fixes its format.
     */
    public String recruitAgent(String userId, String name, String icNo, String passportNo, String phoneCountryCode, String phone, String nationality, String dateOfBirthString, String gender, String address, String postcode, String state, String country, String email, String visa2uPin, String mobileTopUpPin, String remark1, String remark2, String remark3, String userType, String nickName) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);
        methodParams.put("name", name);
        methodParams.put("icNo", icNo);
        methodParams.put("passportNo", passportNo);
        methodParams.put("phoneCountryCode", phoneCountryCode);
        methodParams.put("phone", phone);
        methodParams.put("nationality", nationality);
        methodParams.put("dateOfBirthString", dateOfBirthString);
        methodParams.put("gender", gender);
        methodParams.put("address", address);
        methodParams.put("postcode", postcode);
        methodParams.put("state", state);
        methodParams.put("country", country);
        methodParams.put("email", email);
        methodParams.put("visa2uPin", visa2uPin);
        methodParams.put("mobileTopUpPin", mobileTopUpPin);
        methodParams.put("remark1", remark1);
        methodParams.put("remark2", remark2);
        methodParams.put("remark3", remark3);
        methodParams.put("userType", userType);
        methodParams.put("nickName", nickName);

        String result = carserWsServiceHelper.callString("RecruitAgentWithRemarkUserTypeNickName", methodParams);

        return result;
    }

    //FPX
    public List<BankInfo.Bank> getFPXBank() throws Exception {

        // Lists banks through FPXBankList. The map is created but left empty, so the request
        // carries no named parameters while the helper still receives a non-null map.
        CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();

        List<BankInfo.Bank> result = carserServiceHelper.callList("FPXBankList", methodParams, "BankInfo", "Bank", BankInfo.Bank.class);

        return result;
    }

    /**
     * Asks GetFPXStatusForTopUpSubscriberAirtime for the FPX result of a top-up, echoing the
     * transaction details. amount is a String here, not a double, so the caller decides its
     * formatting, for example 10.00 versus 10.
     */
    public String getTopupSubscriberFPXStatus(String userId, String transId, String orderNo, String transTime, String amount, String currency, String bankId, String productDesc) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("transId", transId);
        methodParams.put("orderNo", orderNo);
        methodParams.put("transTime", transTime);
        methodParams.put("amount", amount);
        methodParams.put("currency", currency);
        methodParams.put("bankId", bankId);
        methodParams.put("productDesc", productDesc);

        String result = carserWsServiceHelper.callString("GetFPXStatusForTopUpSubscriberAirtime", methodParams);

        return result;
    }

    /**
     * Sends the same eight keys in the same order as getTopupSubscriberFPXStatus; only the remote
     * operation, GetFPXStatusForSendRemittance, differs.
     */
    public String getSendMoneyFPXStatus(String userId, String transId, String orderNo, String transTime, String amount, String currency, String bankId, String productDesc) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("transId", transId);
        methodParams.put("orderNo", orderNo);
        methodParams.put("transTime", transTime);
        methodParams.put("amount", amount);
        methodParams.put("currency", currency);
        methodParams.put("bankId", bankId);
        methodParams.put("productDesc", productDesc);

        String result = carserWsServiceHelper.callString("GetFPXStatusForSendRemittance", methodParams);

        return result;
    }

    /**
     * Starts an airtime top-up paid through FPX and returns the ResultInfo.Result items from
     * callList rather than a string. Six entries are sent: userId, acctNo, telco, package, phone
     * and bankId.
     */
    public List<ResultInfo.Result> topupSubscriberByFPX(String userId, String acctNo, String telco, String telcoPackage, String phone, String paymentMode, String bankId) throws Exception {

        CarserWsServiceHelper carserServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("acctNo", acctNo);
        methodParams.put("telco", telco);
        methodParams.put("package", telcoPackage);
        methodParams.put("phone", phone);
        methodParams.put("bankId", bankId);

        List<ResultInfo.Result> result = carserServiceHelper.callList("TopUpSubscriberAirtimeByFPX", methodParams, "ResultInfo", "Result", ResultInfo.Result.class);

        return result;
    }

    /**
     * FPX counterpart of sendTransactionNewAPI. Entries up to cardPin use the same keys and order,
     * then fpxBankId and isReturnMessage follow in place of isReturnMessage, msgRefNo and otp. The
     * operation is SendRemittanceTransactionNewAPIByFPX, and the reply is read as a
     * ResultInfo.Result list.
     */
    public List<ResultInfo.Result> sendTransactionNewAPIByFPX(String userLoginId, String kycID, String kycFirstName, String kycMiddleName, String kycLastName, String kycGender, String kycAddress, String kycCity, String kycState, String kycCountry, String kycPostcode, String kycPhoneCountryCode, String kycPhone, String kycPassportNo, String kycPassportIssuePlace, String kycPassportIssueDateString, String kycPassportExpiryDateString, String kycNationality, String kycDateOfBirthString, String remittancePurpose, String beneficiarySno, String beneficiaryFirstName, String beneficiaryMiddleName, String beneficiaryLastName, String beneficiaryAddress, String beneficiaryCountry, String beneficiaryPhone, String relationship, String paymentMode, String bankName, String bankBranch, String bankBranchID, String bankID, String bankAccountNo, String payoutAgentID, String locationID, String customerType, String fundSource, String agentPaymentMode, String walletID, String cardPin, Double remitAmount, Double serviceCharge, Double adminCharge, Double gst, Double balance, Double curRate, Double transferAmount, String transferCurrency, String fpxBankId) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userLoginId", userLoginId);
        methodParams.put("kycID", kycID);
        methodParams.put("kycFirstName", kycFirstName);
        methodParams.put("kycMiddleName", kycMiddleName);
        methodParams.put("kycLastName", kycLastName);
        methodParams.put("kycGender", kycGender);
        methodParams.put("kycAddress", kycAddress);
        methodParams.put("kycCity", kycCity);
        methodParams.put("kycState", kycState);
        methodParams.put("kycCountry", kycCountry);
        methodParams.put("kycPostcode", kycPostcode);
        methodParams.put("kycPhoneCountryCode", kycPhoneCountryCode);
        methodParams.put("kycPhone", kycPhone);
        methodParams.put("kycPassportNo", kycPassportNo);
        methodParams.put("kycPassportIssuePlace", kycPassportIssuePlace);
        methodParams.put("kycPassportIssueDateString", kycPassportIssueDateString);
        methodParams.put("kycPassportExpiryDateString", kycPassportExpiryDateString);
        methodParams.put("kycNationality", kycNationality);
        methodParams.put("kycDateOfBirthString", kycDateOfBirthString);
        methodParams.put("remittancePurpose", remittancePurpose);
        methodParams.put("beneficiarySno", beneficiarySno);
        methodParams.put("beneficiaryFirstName", beneficiaryFirstName);
        methodParams.put("beneficiaryMiddleName", beneficiaryMiddleName);
        methodParams.put("beneficiaryLastName", beneficiaryLastName);
        methodParams.put("beneficiaryAddress", beneficiaryAddress);
        methodParams.put("beneficiaryCountry", beneficiaryCountry);
        methodParams.put("beneficiaryPhone", beneficiaryPhone);
        methodParams.put("relationship", relationship);
        methodParams.put("paymentMode", paymentMode);
        methodParams.put("bankAccountNo", bankAccountNo);
        methodParams.put("bankName", bankName);
        methodParams.put("bankBranch", bankBranch);
        methodParams.put("bankBranchID", bankBranchID);
        methodParams.put("bankID", bankID);
        methodParams.put("payoutAgentID", payoutAgentID);
        methodParams.put("locationID", locationID);
        // As in sendTransactionNewAPI, customerType goes out under occupation and walletID under
        // agentPaymentPin below.
        methodParams.put("occupation", customerType);
        methodParams.put("fundSource", fundSource);
        methodParams.put("remitAmount", remitAmount);
        methodParams.put("serviceCharge", serviceCharge);
        methodParams.put("adminCharge", adminCharge);
        methodParams.put("gst", gst);
        methodParams.put("balance", balance);
        methodParams.put("curRate", curRate);
        methodParams.put("transferAmount", transferAmount);
        methodParams.put("transferCurrency", "MYR");
        methodParams.put("agentPaymentMode", agentPaymentMode);
        methodParams.put("agentPaymentPin", walletID);
        methodParams.put("cardPin", cardPin);
        methodParams.put("fpxBankId", fpxBankId);
        methodParams.put("isReturnMessage", true);

        List<ResultInfo.Result> result = carserWsServiceHelper.callList("SendRemittanceTransactionNewAPIByFPX", methodParams, "ResultInfo", "Result", ResultInfo.Result.class);

        return result;
    }

    /**
     * Saves the profile name, email, new password, transaction PIN, security question and security
     * answer in one call to SaveAgentProfilePinSecurity.
     */
    public boolean saveAgentProfilePinSecurity(String userId, String fullName, String email, String newPassword, String trxPin, String securityQuestion, String securityAnswer) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);
        methodParams.put("fullName", fullName);
        // No argument feeds nickName or passportNo; both are always sent as empty strings.
        methodParams.put("nickName", "");
        methodParams.put("passportNo", "");
        methodParams.put("email", email);
        methodParams.put("newPassword", newPassword);
        methodParams.put("trxPin", trxPin);
        methodParams.put("securityQuestion", securityQuestion);
        methodParams.put("securityAnswer", securityAnswer);

        boolean result = carserWsServiceHelper.callBoolean("SaveAgentProfilePinSecurity", methodParams);

        return result;
    }

    /**
     * Forwards securityAnswer for userId to CheckAgentSecurityAnswer and returns its boolean; no
     * comparison is made in this class.
     */
    public boolean checkSecurityAnswer(String userId, String securityAnswer) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("businessType", "visa2u");
        methodParams.put("userId", userId);
        methodParams.put("securityAnswer", securityAnswer);

        boolean result = carserWsServiceHelper.callBoolean("CheckAgentSecurityAnswer", methodParams);

        return result;
    }

    /**
     * Requests a transaction PIN for cardNo through FinexusTransactionPinRequest, with
     * deliveryMethod fixed to B on every call.
     */
    public String transactionPinRequest(String userId, String cardNo) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("cardNo", cardNo);
        methodParams.put("deliveryMethod", "B");

        String result = carserWsServiceHelper.callString("FinexusTransactionPinRequest", methodParams);

        return result;
    }

    /**
     * Sets newPin for cardNo through FinexusTransactionPinSetup, passing sequenceNo and prn
     * through as strings. This class stores nothing between calls, so any link between these
     * values and an earlier transactionPinRequest is kept by the caller.
     */
    public String transactionPinSetup(String userId, String sequenceNo, String prn, String newPin, String cardNo) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);
        methodParams.put("sequenceNo", sequenceNo);
        methodParams.put("prn", prn);
        methodParams.put("newPin", newPin);
        methodParams.put("cardNo", cardNo);

        String result = carserWsServiceHelper.callString("FinexusTransactionPinSetup", methodParams);

        return result;
    }

    /**
     * Asks IsTemporaryPassword about userId alone and returns the helper's boolean without
     * interpretation.
     */
    public boolean isTemporaryPassword(String userId) throws Exception {

        CarserWsServiceHelper carserWsServiceHelper = new CarserWsServiceHelper(_context);

        LinkedHashMap<String, Object> methodParams = new LinkedHashMap<>();
        methodParams.put("userId", userId);

        boolean result = carserWsServiceHelper.callBoolean("IsTemporaryPassword", methodParams);

        return result;
    }
}

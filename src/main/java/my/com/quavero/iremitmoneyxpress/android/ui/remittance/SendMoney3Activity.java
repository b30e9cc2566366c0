/*
 * Takes the sender, beneficiary, amount and card details passed in as intent extras, shows the
 * charges and the receiver amount, and pays either through the FPX screen or by card with an OTP.
 * OtpTask stores the reference of a requested OTP in _msgRefNo. confirm refuses a card payment
 * until that reference exists and an OTP has been typed, then runs SendMoneyTask. SendMoneyTask
 * submits every field through ArmasterBLL.sendTransactionNewAPI and opens SendMoneyStatusActivity
 * with the answer. The progress bar's visibility serves as a busy flag shared by both tasks, so no
 * OTP request or confirmation starts while either task runs; mSendMoneyTask is a second guard for
 * the send.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.stad.android.common.util.Util;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;
import my.com.quavero.iremitmoneyxpress.android.ui.fpx.FPXBankListActivity;

/**
 * Last step of sending money. It shows the amounts, charges, rate and receiver amount, and lets
 * the user pay either by the Finexus card with an OTP (sent here, result shown by
 * SendMoneyStatusActivity) or by FPX (FPXBankListActivity).
 */
public class SendMoney3Activity extends AppCompatActivity {
    private ProgressBar _progressBar;
    private View _sendMoneyView;
    private View _otpView;
    private Button _btnBack, _btnConfirm, _btnOtp, _btnResendOtp;
    private EditText _otpEditText;
    private RadioButton _radioFinexus, _radioFPX;

    /**
     * Non-null only while a send is running; confirm refuses to start another until onPostExecute
     * or onCancelled sets it back to null.
     */
    private SendMoneyTask mSendMoneyTask = null;

    /**
     * All of these are overwritten in onCreate by getStringExtra, which yields null for a missing
     * extra. The four amount extras must hold numeric text, since Double.parseDouble in onCreate
     * and in SendMoneyTask throws on null or non-numbers.
     */
    protected String _userId = "", _kycId = "", _firstName = "", _middleName = "", _lastName = "", _gender = "", _address = "", _city = "", _state = "", _country = "", _postcode = "",
            _phoneCountryCode = "", _phone = "", _passportNo = "", _passportIssuePlace = "", _passportIssueDate = "", _passportExpiryDate = "", _nationality = "", _birthDate = "",
            _remittancePurpose = "", _beneficiarySno = "", _beneficiaryFirstName = "", _beneficiaryMiddleName = "", _beneficiaryLastName = "", _beneficiaryAddress = "",
            _remitCountry = "", _beneficiaryPhone = "", _relationship = "", _paymentMode = "", _bankName = "", _bankBranch = "", _bankBranchID = "", _bankID = "",
            _bankAccountNo = "", _payoutAgentID = "", _locationID = "", _customerType = "", _fundSource = "", _currencyRate = "", _currencyCode = "", _serviceCharge = "",
            _adminCharge = "", _remitAmount = "", _cardNo = "", _expiryDate = "";
    /** Reference of the last OTP sent to the card holder; "" until an OTP was requested. */
    protected String _msgRefNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_money3);

        _userId = Prefs.getUserUid(this);

        _otpEditText = (EditText)findViewById(R.id.otpEditText);
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_otpEditText, colorStateList);
        _radioFinexus = (RadioButton)findViewById(R.id.radioFinexus);
        _radioFPX = (RadioButton)findViewById(R.id.radioFPX);

        _sendMoneyView = findViewById(R.id.send_money_form);
        _otpView = findViewById(R.id.otp_form);
        _progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Starts hidden because requestOtp, resendOtp and confirm treat a visible bar as "a task
        // is running" and do nothing then.
        _progressBar.setVisibility(View.INVISIBLE);

        _btnBack = (Button)findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        _btnConfirm = (Button)findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
        _btnOtp = (Button)findViewById(R.id.btnOtp);
        _btnOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOtp();
            }
        });
        _btnResendOtp = (Button)findViewById(R.id.btnResendOtp);
        _btnResendOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resendOtp();
            }
        });
        // Resend stays off until an OTP request has succeeded; OtpTask.onPostExecute turns it on,
        // because a resend needs the _msgRefNo that a request stores.
        _btnResendOtp.setEnabled(false);

        Intent intent = getIntent();
        _kycId = intent.getStringExtra("kycId");
        _firstName = intent.getStringExtra("firstName");
        _middleName = intent.getStringExtra("middleName");
        _lastName = intent.getStringExtra("lastName");
        _gender = intent.getStringExtra("gender");
        _address = intent.getStringExtra("address");
        _city = intent.getStringExtra("city");
        _state = intent.getStringExtra("state");
        _country = intent.getStringExtra("country");
        _postcode = intent.getStringExtra("postcode");
        _phoneCountryCode = intent.getStringExtra("phoneCountryCode");
        _phone = intent.getStringExtra("phone");
        _passportNo = intent.getStringExtra("passportNo");
        _passportIssuePlace = intent.getStringExtra("passportIssuePlace");
        _passportIssueDate = intent.getStringExtra("passportIssueDate");
        _passportExpiryDate = intent.getStringExtra("passportExpiryDate");
        _nationality = intent.getStringExtra("nationality");
        _birthDate = intent.getStringExtra("birthDate");
        _remittancePurpose = intent.getStringExtra("remittancePurpose");
        _beneficiarySno = intent.getStringExtra("beneficiarySno");
        _beneficiaryFirstName = intent.getStringExtra("beneficiaryFirstName");
        _beneficiaryMiddleName = intent.getStringExtra("beneficiaryMiddleName");
        _beneficiaryLastName = intent.getStringExtra("beneficiaryLastName");
        _beneficiaryAddress = intent.getStringExtra("beneficiaryAddress");
        _remitCountry = intent.getStringExtra("remitCountry");
        _beneficiaryPhone = intent.getStringExtra("beneficiaryPhone");
        _relationship = intent.getStringExtra("relationship");
        _paymentMode = intent.getStringExtra("paymentMode");
        _bankName = intent.getStringExtra("bankName");
        _bankBranch = intent.getStringExtra("bankBranch");
        _bankBranchID = intent.getStringExtra("bankBranchID");
        _bankID = intent.getStringExtra("bankID");
        _bankAccountNo = intent.getStringExtra("bankAcctNo");
        _payoutAgentID = intent.getStringExtra("payoutAgentID");
        _locationID = intent.getStringExtra("locationID");
        _customerType = intent.getStringExtra("customerType");
        _fundSource = intent.getStringExtra("fundSource");
        _currencyRate = intent.getStringExtra("exchangeRate");
        _currencyCode = intent.getStringExtra("currencyCode");
        _serviceCharge = intent.getStringExtra("serviceCharge");
        _adminCharge = intent.getStringExtra("adminCharge");
        // remitAmount is the entered total (charges included), as SendMoney2Activity sends it.
        _remitAmount = intent.getStringExtra("remitAmount");
        _cardNo = intent.getStringExtra("cardNo");
        _expiryDate = intent.getStringExtra("expiryDate");

        // Same arithmetic as SendMoney2Activity: net = total - charges, receiver = net x rate.
        double tlAmount = Double.parseDouble(_remitAmount);
        double serviceCharge = Double.parseDouble(_serviceCharge);
        double adminCharge = Double.parseDouble(_adminCharge);
        double exchangeRate = Double.parseDouble(_currencyRate);
        // Example: total 500.00 with service charge 10.00 and admin charge 5.00 gives 485.00 net;
        // at a rate of 3.2 the receiver amount shows as "1,552", rounded to whole units by %,.0f.
        double remitAmount = tlAmount - serviceCharge - adminCharge;
        ((TextView)findViewById(R.id.receiverNameTextView)).setText(intent.getStringExtra("beneficiaryFullName"));
        ((TextView)findViewById(R.id.countryTextView)).setText(_remitCountry);
        ((TextView)findViewById(R.id.tlAmountTextView)).setText(String.format("%,.2f", tlAmount));
        ((TextView)findViewById(R.id.serviceChargeTextView)).setText(String.format("%,.2f", serviceCharge));
        ((TextView)findViewById(R.id.adminChargeTextView)).setText(String.format("%,.2f", adminCharge));
        ((TextView)findViewById(R.id.remitAmountTextView)).setText(String.format("%,.2f", remitAmount));
        ((TextView)findViewById(R.id.exchangeRateTextView)).setText(_currencyRate);
        ((TextView)findViewById(R.id.receiverAmountTextView)).setText(String.format("%,.0f", remitAmount * exchangeRate));
        ((TextView)findViewById(R.id.receiverAmountCurrTextView)).setText(_currencyCode);
        ((TextView)findViewById(R.id.cardNoTextView)).setText(_cardNo);

        // Without a card on the KYC record only FPX can pay.
        if (isBlank(_cardNo)) {
            _radioFPX.setChecked(true);
        } else {
            _radioFinexus.setChecked(true);
        }
        // The argument is ignored by onRadioButtonClicked, which reads the check state, so this
        // call only makes the OTP part match the button just checked.
        onRadioButtonClicked(_radioFinexus);
    }

    /** Shows the OTP part only while the card is the chosen way to pay. */
    public void onRadioButtonClicked(View view) {
        // Works the same whichever radio button is passed, since only the card button's state
        // decides.
        _otpView.setVisibility(_radioFinexus.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * A value counts as blank when Util.StringIsNullOrEmpty reports it, or when it trims to "-",
     * the marker that the earlier screens use for an empty value.
     */
    private boolean isBlank(String value) {
        return Util.StringIsNullOrEmpty(value) || "-".equals(value.trim());
    }

    /**
     * Checks the card number before the expiry date and stops at the first gap, so the user sees
     * only one Snackbar at a time.
     */
    private boolean isCardSet() {
        if (isBlank(_cardNo)) {
            Snackbar.make(_sendMoneyView, R.string.finexusCardNoEmpty, 6000).show();
            return false;
        }
        if (isBlank(_expiryDate)) {
            Snackbar.make(_sendMoneyView, R.string.finexusCardExpiryDateEmpty, 6000).show();
            return false;
        }
        return true;
    }

    public void requestOtp() {
        // Nothing happens while a task runs or when no CaUid is stored. A missing card shows the
        // Snackbar from isCardSet; a missing CaUid gives no message.
        if (_progressBar.getVisibility() != View.VISIBLE && isCardSet() && !Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            new OtpTask().execute(false);
        }
    }

    /**
     * Same checks as requestOtp, but passes true so OtpTask resends for the reference kept in
     * _msgRefNo instead of asking for a new one.
     */
    public void resendOtp() {
        if (_progressBar.getVisibility() != View.VISIBLE && isCardSet() && !Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            new OtpTask().execute(true);
        }
    }

    private void confirm() {
        // Guards against a second tap starting another send, or a send starting while an OTP task
        // holds the progress bar.
        if (mSendMoneyTask != null || _progressBar.getVisibility() == View.VISIBLE) {
            return;
        }

        // The FPX path skips the card, OTP and CaUid checks entirely; they apply only to the card
        // payment below.
        if (_radioFPX.isChecked()) {
            // FPXBankListActivity reads the same keys this screen received, plus the action.
            Intent intent = new Intent(SendMoney3Activity.this, FPXBankListActivity.class);
            // Copies every extra this screen received, so the next screen gets the raw amounts
            // rather than the values computed here.
            intent.putExtras(getIntent());
            intent.putExtra("action", "Remittance");
            startActivity(intent);
            return;
        }

        // Clears an earlier "OTP empty" error so a stale message does not stay when the input is
        // now valid.
        _otpEditText.setError(null);
        String otp = _otpEditText.getText().toString().trim();
        if (!isCardSet()) {
            return;
        }
        // The checks run in this order: no OTP requested yet, then an empty OTP, then a stored
        // CaUid. When the CaUid is missing, the tap does nothing.
        if ("".equals(_msgRefNo)) {
            Snackbar.make(_sendMoneyView, R.string.requestOtpFirst, 6000).show();
        } else if (TextUtils.isEmpty(otp)) {
            _otpEditText.setError(getString(R.string.otpEmpty));
            _otpEditText.requestFocus();
        } else if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            // The button is disabled and the bar shown before execute; onPostExecute and
            // onCancelled undo both.
            _btnConfirm.setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
            mSendMoneyTask = new SendMoneyTask();
            mSendMoneyTask.execute(otp);
        }
    }

    /**
     * Requests an OTP for the card (false) or sends the last one again (true). A request answers
     * the message reference, "" when it failed; a resend answers true or false.
     */
    private class OtpTask extends AsyncTask<Boolean, Void, Boolean> {
        /**
         * Set on the background thread and read in onPostExecute, which reports it instead of the
         * success or failure Snackbar.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A visible bar blocks further OTP requests and confirm until onPostExecute hides it.
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            Boolean success = false;
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(SendMoney3Activity.this);
                // true means resend using the stored reference; false means request a fresh OTP.
                if (params[0]) {
                    success = armasterBLL.finexusOtpResend(_userId, _cardNo, _msgRefNo);
                } else {
                    String msgRefNo = armasterBLL.finexusOtpRequest(_userId, _cardNo);
                    // A null or whitespace-only reference counts as a failed request. _msgRefNo
                    // then keeps any reference from an earlier successful request, and resend and
                    // confirm go on using it.
                    msgRefNo = msgRefNo == null ? "" : msgRefNo.trim();
                    success = !"".equals(msgRefNo);
                    if (success) {
                        // Written on the background thread and read later by confirm and by the
                        // next resend; only a non-empty reference replaces the old one.
                        _msgRefNo = msgRefNo;
                    }
                }
            } catch (Exception ex) {
                _exception = ex;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            _progressBar.setVisibility(View.INVISIBLE);
            if (_exception != null) {
                Common.handleException(SendMoney3Activity.this, _exception);
            } else if (success != null && success) {
                _btnResendOtp.setEnabled(true);
                Snackbar.make(_sendMoneyView, R.string.requestOtpSuccess, 6000).show();
                _otpEditText.requestFocus();
            } else {
                Snackbar.make(_sendMoneyView, R.string.requestOtpFail, 6000).show();
            }
        }
    }

    /**
     * Sends the remittance paid by the Finexus card with the OTP given to execute(). The server's
     * message (with SUCCESSFUL or FAILED in it) is shown by SendMoneyStatusActivity.
     */
    public class SendMoneyTask extends AsyncTask<String, Void, String> {
        /**
         * Caught in doInBackground so onPostExecute can hand it to Common.handleException on the
         * main thread; result then stays null.
         */
        private Exception _exception = null;

        @Override
        protected String doInBackground(String... params) {
            String result = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(SendMoney3Activity.this);

                // Amounts as FPXBankListActivity sends them: GST is 6% of the two charges, and the
                // balance and transfer amount are the total less both charges.
                double myrAmount = Double.parseDouble(_remitAmount);
                double mobileSvsCharges = Double.parseDouble(_serviceCharge);
                double adminFee = Double.parseDouble(_adminCharge);
                double exRate = Double.parseDouble(_currencyRate);
                // Example: charges 10.00 and 5.00 on a 500.00 total give GST 0.06 × 15 = 0.90 and
                // totalPayMyt 485.00; GST is sent alongside and not subtracted.
                double gstAmount = 0.06 * (mobileSvsCharges + adminFee);
                double totalPayMyt = myrAmount - mobileSvsCharges - adminFee;

                // A "-" from the previous screens marks an empty value and is sent as "".
                if ("-".equals(_beneficiaryMiddleName)) {
                    _beneficiaryMiddleName = "";
                }
                if ("-".equals(_bankName)) {
                    _bankName = "";
                }
                if ("-".equals(_bankBranch)) {
                    _bankBranch = "";
                }
                if ("-".equals(_bankBranchID)) {
                    _bankBranchID = "";
                }
                if ("-".equals(_bankID)) {
                    _bankID = "";
                }
                if ("-".equals(_bankAccountNo)) {
                    _bankAccountNo = "";
                }

                // The pay mode is fixed for this path because FPX payments never reach this task.
                // totalPayMyt is passed in two places, the currency is fixed to MYR, and the call
                // ends with the OTP reference from OtpTask and the OTP typed in confirm.
                String payMode = "Finexus Visa Prepaid";
                result = armasterBLL.sendTransactionNewAPI(_userId, _kycId, _firstName, _middleName, _lastName, _gender, _address, _city, _state, _country, _postcode, _phoneCountryCode, _phone, _passportNo, _passportIssuePlace, _passportIssueDate, _passportExpiryDate, _nationality, _birthDate, _remittancePurpose, _beneficiarySno, _beneficiaryFirstName, _beneficiaryMiddleName, _beneficiaryLastName, _beneficiaryAddress, _remitCountry, _beneficiaryPhone, _relationship, _paymentMode, _bankName, _bankBranch, _bankBranchID, _bankID, _bankAccountNo, _payoutAgentID, _locationID, _customerType, _fundSource, payMode, _cardNo.trim(), "", myrAmount, mobileSvsCharges, adminFee, gstAmount, totalPayMyt, exRate, totalPayMyt, "MYR", _msgRefNo, params[0]);
            } catch (Exception e) {
                _exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // The busy state is reset before the outcome is checked, so after an error or an empty
            // answer the user can confirm again.
            mSendMoneyTask = null;
            _btnConfirm.setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = SendMoney3Activity.this;
            // An exception wins over the result. A cancelled task shows nothing. An empty answer
            // keeps the user here with a failure message; any other text counts as an answer to
            // show.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                if (Util.StringIsNullOrEmpty(result)) {
                    Snackbar.make(_sendMoneyView, R.string.sendMoneyFail, 6000).show();
                } else {
                    // Finishing before the status screen starts removes this screen from the back
                    // stack, so Back cannot lead to submitting the same payment again.
                    finish();

                    Intent intent = new Intent(context, SendMoneyStatusActivity.class);
                    intent.putExtra("status", result);
                    startActivity(intent);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Restores the same state as onPostExecute, since onPostExecute is not called for a
            // cancelled task.
            mSendMoneyTask = null;
            _btnConfirm.setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }
}

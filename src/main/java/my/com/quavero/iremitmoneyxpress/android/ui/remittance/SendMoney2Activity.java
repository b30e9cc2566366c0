/*
 * Second screen of a send-money flow. It takes the customer, beneficiary and payout details, plus
 * a starting amount, rate and charges, from the launching intent. The user edits the total amount,
 * and the screen shows the amount remitted after charges and what the receiver gets. Each edit
 * reformats the text, starts GetExchangeRateTask to fetch the rate and charges for that amount,
 * and recalculates at once with the values already held; the task recalculates again when its
 * answer arrives. Next checks the amount against the 50 to 1000 range, then RemittanceLimitTask
 * asks KycBLL whether the user's limit would be exceeded and, if not, forwards every detail plus
 * the new amounts to SendMoney3Activity.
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
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stad.android.common.util.Util;

import java.util.List;
import java.util.Locale;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ExchangeRateInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * Both inner tasks share this activity's progress bar and string fields, and report results on the
 * UI thread in onPostExecute.
 */
public class SendMoney2Activity extends AppCompatActivity {
    /**
     * Views looked up once in onCreate; the labels show values kept in the string fields below,
     * formatted by calculate or GetExchangeRateTask.
     */
    private ProgressBar _progressBar;
    private EditText _amountEditText;
    private TextView _exchangeRateTextView;

    private View _sendMoneyView;
    private View _progressView;
    private Button _btnBack;
    private Button _btnNext;

    private TextView _serviceChargeTextView;
    private TextView _adminChargeTextView;
    private TextView _receiverAmountTextView;
    private TextView _receiverAmountCurrTextView;
    private TextView _remitAmountTextView;
    private TextView _tlAmountTextView;

    /**
     * Non-null only while a limit check is running; next returns early while it is set, and both
     * onPostExecute and onCancelled clear it, so a new tap works again afterwards.
     */
    private RemittanceLimitTask mRemittanceLimitTask = null;

    /**
     * Details received as intent extras in onCreate and passed on unchanged to SendMoney3Activity
     * under the same keys; getStringExtra gives null for a missing extra, so these empty defaults
     * last only until onCreate.
     */
    protected String _kycId = "";
    protected String _kycNo = "";
    protected String _phoneCountryCode = "";
    protected String _phone = "";
    protected String _firstName = "";
    protected String _middleName = "";
    protected String _lastName = "";
    protected String _fullName = "";
    protected String _gender = "";
    protected String _address = "";
    protected String _state = "";
    protected String _country = "";
    protected String _city = "";
    protected String _postcode = "";
    protected String _idType = "";
    protected String _passportNo = "";
    protected String _passportIssuePlace = "";
    protected String _passportIssueDate = "";
    protected String _passportExpiryDate = "";
    protected String _nationality = "";
    protected String _birthDate = "";
    protected String _remittancePurpose = "";
    protected String _beneficiarySno = "";
    protected String _beneficiaryFirstName = "";
    protected String _beneficiaryMiddleName = "";
    protected String _beneficiaryLastName = "";
    protected String _beneficiaryFullName = "";
    protected String _beneficiaryAddress = "";
    protected String _remitCountry = "";
    protected String _beneficiaryPhone = "";
    protected String _relationship = "";
    protected String _paymentMode = "";
    protected String _bankAccountNo = "";
    protected String _payoutAgentID = "";
    protected String _locationID = "";
    protected String _agentName = "";
    protected String _bankName = "";
    protected String _bankBranch = "";
    protected String _bankBranchID = "";
    protected String _bankID = "";
    protected String _occupation = "";
    protected String _customerType = "";
    protected String _employerType = "";
    protected String _employerName = "";
    protected String _fundSource = "";
    protected String _userId = "";
    /**
     * _currencyRate, _serviceCharge and _adminCharge start from the intent and are replaced by
     * GetExchangeRateTask; calculate parses all three after removing commas, so each must hold a
     * number.
     */
    protected String _currencyRate = "";
    protected String _currencyCode = "";
    protected String _serviceCharge = "";
    protected String _adminCharge = "";
    /**
     * _remitAmount is only the starting amount from the intent; _amount is the edited total
     * without commas, sent to the rate lookup and forwarded under the remitAmount key, while
     * _tlAmount is read back from the total label in next.
     */
    protected String _remitAmount = "";
    protected String _amount = "";
    protected String _tlAmount = "";
    protected String _cardNo = "";
    protected String _expiryDate = "";
    /**
     * Total parsed from _amount in next; RemittanceLimitTask sends this value to the limit check.
     */
    protected Double _amountValue = 0.0;
    /**
     * Order matters: the watcher is attached before the starting amount is set near the end, so
     * setting it already runs the watcher; the rate and charges must be read from the intent
     * before that, since calculate parses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_money2);

        _userId = Prefs.getUserUid(this);

        this._exchangeRateTextView = (TextView)findViewById(R.id.exchangeRateTextView);
        this._receiverAmountCurrTextView = (TextView)findViewById(R.id.receiverAmountCurrTextView);
        this._receiverAmountTextView = (TextView)findViewById(R.id.receiverAmountTextView);
        this._remitAmountTextView = (TextView)findViewById(R.id.remitAmountTextView);
        this._serviceChargeTextView = (TextView)findViewById(R.id.serviceChargeTextView);
        this._adminChargeTextView = (TextView)findViewById(R.id.adminChargeTextView);
        this._tlAmountTextView = (TextView)findViewById(R.id.tlAmountTextView);

        this._amountEditText = (EditText)findViewById(R.id.amountEditText);
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_amountEditText, colorStateList);

        this._sendMoneyView = findViewById(R.id.send_money_form);
        this._progressView = findViewById(R.id.progress_form);

        this._progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Hidden until one of the tasks starts.
        this._progressBar.setVisibility(View.INVISIBLE);

        this._btnBack = (Button)findViewById(R.id.btnBack);
        this._btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        this._btnNext = (Button)findViewById(R.id.btnNext);
        this._btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        _amountEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable input) {
                // Reformat the typed digits as an amount with two decimals and thousand separators
                if(!input.toString().matches("^\\$(\\d{1,3}(\\,\\d{3})*|(\\d+))(\\.\\d{2})?$")) {
                    String userInput = "" + input.toString().replaceAll("[^\\d]", "");
                    StringBuilder cashAmountBuilder = new StringBuilder(userInput);

                    // Leading zeros are dropped but at least three digits are kept, so "0.015"
                    // (digits "0015") becomes "015", shown as "0.15".
                    while (cashAmountBuilder.length() > 3 && cashAmountBuilder.charAt(0) == '0') {
                        cashAmountBuilder.deleteCharAt(0);
                    }
                    // Short input is left-padded to three digits so the point always has a digit
                    // before it and two after; an emptied field becomes "000", shown as "0.00", so
                    // the field never stays empty.
                    while (cashAmountBuilder.length() < 3) {
                        cashAmountBuilder.insert(0, '0');
                    }

                    // The last two digits are cents: "12345" becomes "123.45".
                    cashAmountBuilder.insert(cashAmountBuilder.length()-2, '.');

                    // Remove the listener
                    _amountEditText.removeTextChangedListener(this);

                    // The string holds only digits and one point here, so it parses as a plain
                    // number.
                    Double amount = Double.parseDouble(cashAmountBuilder.toString());
                    // Always "," grouping and "." decimals, which the rest of this screen strips
                    // and parses back, whatever the phone's language.
                    String amountValue = String.format(Locale.US, "%,.2f", amount);
                    // Without removing the listener first, this setText would call
                    // afterTextChanged again from inside itself.
                    _amountEditText.setText(amountValue);
                    _amountEditText.setTextKeepState(amountValue);
                    // Move the cursor to the end of text
                    Selection.setSelection(_amountEditText.getText(), amountValue.length());
                    // Attach the listener again
                    _amountEditText.addTextChangedListener(this);
                }

                // Stored without commas, for example "1,234.56" as "1234.56", because
                // GetExchangeRateTask sends _amount to the lookup; calculate then shows results
                // with the rate and charges already held, and the task recalculates when new ones
                // arrive.
                _amount = _amountEditText.getText().toString().replace(",","").trim();
                getExchangeRate();
                calculate();
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        Intent intent = getIntent();
        // These keys are the ones RemittanceLimitTask writes when forwarding, which also adds
        // "tlAmount"; the bank account number travels under "bankAcctNo".
        this._kycId = intent.getStringExtra("kycId");
        this._kycNo = intent.getStringExtra("kycNo");
        this._firstName = intent.getStringExtra("firstName");
        this._middleName = intent.getStringExtra("middleName");
        this._lastName = intent.getStringExtra("lastName");
        this._fullName = intent.getStringExtra("fullName");
        this._idType = intent.getStringExtra("idType");
        this._passportNo = intent.getStringExtra("passportNo");
        this._phoneCountryCode = intent.getStringExtra("phoneCountryCode");
        this._phone = intent.getStringExtra("phone");
        this._nationality = intent.getStringExtra("nationality");
        this._birthDate = intent.getStringExtra("birthDate");
        this._gender = intent.getStringExtra("gender");
        this._address = intent.getStringExtra("address");
        this._postcode = intent.getStringExtra("postcode");
        this._country = intent.getStringExtra("country");
        this._state = intent.getStringExtra("state");
        this._city = intent.getStringExtra("city");
        this._passportIssueDate = intent.getStringExtra("passportIssueDate");
        this._passportExpiryDate = intent.getStringExtra("passportExpiryDate");
        this._passportIssuePlace = intent.getStringExtra("passportIssuePlace");
        this._remittancePurpose = intent.getStringExtra("remittancePurpose");
        this._occupation = intent.getStringExtra("occupation");
        this._employerName = intent.getStringExtra("employerName");
        this._fundSource = intent.getStringExtra("fundSource");
        this._beneficiarySno = intent.getStringExtra("beneficiarySno");
        this._beneficiaryFirstName = intent.getStringExtra("beneficiaryFirstName");
        this._beneficiaryMiddleName = intent.getStringExtra("beneficiaryMiddleName");
        this._beneficiaryLastName = intent.getStringExtra("beneficiaryLastName");
        this._beneficiaryFullName = intent.getStringExtra("beneficiaryFullName");
        this._beneficiaryAddress = intent.getStringExtra("beneficiaryAddress");
        this._beneficiaryPhone = intent.getStringExtra("beneficiaryPhone");
        this._remitCountry = intent.getStringExtra("remitCountry");
        this._relationship = intent.getStringExtra("relationship");
        this._bankName = intent.getStringExtra("bankName");
        this._bankAccountNo = intent.getStringExtra("bankAcctNo");
        this._paymentMode = intent.getStringExtra("paymentMode");
        this._payoutAgentID = intent.getStringExtra("payoutAgentID");
        this._locationID = intent.getStringExtra("locationID");
        this._agentName = intent.getStringExtra("agentName");
        this._bankBranch = intent.getStringExtra("bankBranch");
        this._bankBranchID = intent.getStringExtra("bankBranchID");
        this._bankID = intent.getStringExtra("bankID");
        this._customerType = intent.getStringExtra("customerType");
        this._employerType = intent.getStringExtra("employerType");
        this._currencyRate = intent.getStringExtra("exchangeRate");
        this._serviceCharge = intent.getStringExtra("serviceCharge");
        this._adminCharge = intent.getStringExtra("adminCharge");
        this._currencyCode = intent.getStringExtra("currencyCode");
        this._remitAmount = intent.getStringExtra("remitAmount");
        this._cardNo = intent.getStringExtra("cardNo");
        this._expiryDate = intent.getStringExtra("expiryDate");

        // This setText fires the watcher attached above, so the starting amount is reformatted and
        // a lookup is started before the lines below run.
        this._amountEditText.setText(this._remitAmount);
        this._exchangeRateTextView.setText(this._currencyRate);
        this._remitAmountTextView.setText(this._remitAmount);
        this._serviceChargeTextView.setText(this._serviceCharge);
        this._adminChargeTextView.setText(this._adminCharge);
        this._receiverAmountCurrTextView.setText(this._currencyCode);

        // _amount takes the intent value as received, and the lookup and calculation run once
        // more.
        _amount = _remitAmount;
        getExchangeRate();
        calculate();
    }

    /**
     * Derives the amounts from the field text (the total the user pays) and the held rate and
     * charges: remit = total minus service minus admin, receiver = remit times rate. Example:
     * total 500.00, service 10.00, admin 2.00 and rate 3.250000 give remit 488.00 and receiver
     * 1,586. An empty field leaves all three results at 0.
     */
    private void calculate() {
        String amount = _amountEditText.getText().toString().trim();
        Double remitAmount = 0.0;
        Double exchangeRate = 0.0;
        Double serviceCharge = 0.0;
        Double adminCharge = 0.0;
        Double tlAmount = 0.0;
        Double receiverAmount = 0.0;

        if (!Util.StringIsNullOrEmpty(amount)) {
            tlAmount = Double.parseDouble(amount.replace(",", ""));
            exchangeRate= Double.parseDouble(_currencyRate.replace(",", ""));
            serviceCharge = Double.parseDouble(_serviceCharge.replace(",", ""));
            adminCharge = Double.parseDouble(_adminCharge.replace(",", ""));

            // Charges and conversion apply only to a positive total; otherwise remit and receiver
            // stay 0 while the total label shows the entered value, 0.00 for a zero total.
            if (tlAmount > 0) {
                remitAmount = tlAmount - serviceCharge - adminCharge;
                receiverAmount = remitAmount * exchangeRate;
            }
        }
        // The receiver amount is rounded to a whole number, while remit and total keep two
        // decimals; next reads the total label back, so it relies on this comma-grouped,
        // dot-decimal form.
        _receiverAmountTextView.setText(String.format(Locale.US, "%,.0f", receiverAmount));
        _remitAmountTextView.setText(String.format(Locale.US, "%,.2f", remitAmount));
        _tlAmountTextView.setText(String.format(Locale.US, "%,.2f", tlAmount));
    }

    /**
     * Reads and checks the total, then starts the limit check; the early return while a check runs
     * means repeated taps start only one check and one forward.
     */
    private void next() {
        if (mRemittanceLimitTask != null) {
            return;
        }

        // Reset errors.
        _amountEditText.setError(null);

        // Store the entered amounts without thousand separators.
        _amount = _amountEditText.getText().toString().replace(",","").trim();
        // _tlAmount comes from the label calculate last wrote, not from the field, so it is the
        // total that was shown.
        _tlAmount = _tlAmountTextView.getText().toString().replace(",", "").trim();

        boolean cancel = false;
        View focusView = null;

        // An empty field, or one the watcher turned into 0.00, gets the same empty-amount error.
        if (TextUtils.isEmpty(_amount)) {
            _amountEditText.setError(getString(R.string.amountEmpty));
            focusView = _amountEditText;
            cancel = true;
        } else {
            _amountValue = Double.parseDouble(_amount);
            if (_amountValue == 0) {
                _amountEditText.setError(getString(R.string.amountEmpty));
                focusView = _amountEditText;
                cancel = true;
            } else {
                // Bounds are inclusive: 50.00 and 1000.00 pass, while 49.99 and 1000.01 fail. They
                // apply to the entered total, before charges are taken off, and only one of the
                // two can fire for a given value.
                if (_amountValue < 50) {
                    _amountEditText.setError(getString(R.string.amountLessThan50));
                    focusView = _amountEditText;
                    cancel = true;
                }
                if (_amountValue > 1000) {
                    _amountEditText.setError(getString(R.string.amountGreaterThan1000));
                    focusView = _amountEditText;
                    cancel = true;
                }
            }
        }

        if (cancel) {
            // There was an error; focus the form field with the error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to check the remittance limit.
            this._progressBar.setVisibility(View.VISIBLE);
            // The task is kept in the field so next ignores taps until it finishes or is
            // cancelled.
            mRemittanceLimitTask = new RemittanceLimitTask();
            mRemittanceLimitTask.execute((Void) null);
        }
    }

    /**
     * Runs the limit check off the UI thread with the _userId and _amountValue held when it runs;
     * an exception is stored and reported in onPostExecute on the UI thread instead of escaping
     * the background thread.
     */
    public class RemittanceLimitTask extends AsyncTask<Void, Void, Boolean> {
        private Exception _exception = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isExceed = null;

            try{
                KycBLL kycBLL = new KycBLL(SendMoney2Activity.this);
                // Any exception leaves isExceed null and is stored for onPostExecute.
                isExceed = kycBLL.isExceedRemittanceLimit(_userId, _amountValue);
            } catch (Exception ex) {
                this._exception = ex;
            }

            return isExceed;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Cleared first, before any early return, so next accepts a new tap whatever the
            // outcome.
            mRemittanceLimitTask = null;
            _progressBar.setVisibility(View.INVISIBLE);

            if (_exception != null) {
                Common.handleException(SendMoney2Activity.this, _exception);
            } else {
                if (isCancelled()) {
                    return;
                }

                // true means the amount would exceed the limit: the user stays on this screen, and
                // a message is shown for 6000 ms.
                if (result) {
                    Snackbar
                            .make(_sendMoneyView, R.string.exceedRemittanceLimit, 6000)
                            .show();
                } else {
                    if (result == false){
                        // Go to next step
                        Intent intent = new Intent(SendMoney2Activity.this, SendMoney3Activity.class);
                        // Forwards every detail received in onCreate under the same keys, except
                        // that "remitAmount" now carries the edited total _amount and "tlAmount"
                        // the shown total; "exchangeRate", "serviceCharge" and "adminCharge" carry
                        // the latest values from GetExchangeRateTask if one has answered.
                        intent.putExtra("kycId", _kycId);
                        intent.putExtra("kycNo", _kycNo);
                        intent.putExtra("firstName", _firstName);
                        intent.putExtra("middleName", _middleName);
                        intent.putExtra("lastName", _lastName);
                        intent.putExtra("fullName", _fullName);
                        intent.putExtra("idType", _idType);
                        intent.putExtra("passportNo", _passportNo);
                        intent.putExtra("phoneCountryCode", _phoneCountryCode);
                        intent.putExtra("phone", _phone);
                        intent.putExtra("nationality", _nationality);
                        intent.putExtra("birthDate", _birthDate);
                        intent.putExtra("gender", _gender);
                        intent.putExtra("address", _address);
                        intent.putExtra("postcode", _postcode);
                        intent.putExtra("country", _country);
                        intent.putExtra("state", _state);
                        intent.putExtra("city", _city);
                        intent.putExtra("passportIssueDate", _passportIssueDate);
                        intent.putExtra("passportExpiryDate", _passportExpiryDate);
                        intent.putExtra("passportIssuePlace", _passportIssuePlace);
                        intent.putExtra("remittancePurpose", _remittancePurpose);
                        intent.putExtra("occupation", _occupation);
                        intent.putExtra("employerName", _employerName);
                        intent.putExtra("fundSource", _fundSource);
                        intent.putExtra("beneficiarySno", _beneficiarySno);
                        intent.putExtra("beneficiaryFirstName", _beneficiaryFirstName);
                        intent.putExtra("beneficiaryMiddleName", _beneficiaryMiddleName);
                        intent.putExtra("beneficiaryLastName", _beneficiaryLastName);
                        intent.putExtra("beneficiaryFullName", _beneficiaryFullName);
                        intent.putExtra("beneficiaryAddress", _beneficiaryAddress);
                        intent.putExtra("beneficiaryPhone", _beneficiaryPhone);
                        intent.putExtra("remitCountry", _remitCountry);
                        intent.putExtra("relationship", _relationship);
                        intent.putExtra("bankName", _bankName);
                        intent.putExtra("bankAcctNo", _bankAccountNo);
                        intent.putExtra("paymentMode", _paymentMode);
                        intent.putExtra("payoutAgentID", _payoutAgentID);
                        intent.putExtra("locationID", _locationID);
                        intent.putExtra("agentName", _agentName);
                        intent.putExtra("bankBranch", _bankBranch);
                        intent.putExtra("bankBranchID", _bankBranchID);
                        intent.putExtra("bankID", _bankID);
                        intent.putExtra("customerType", _customerType);
                        intent.putExtra("employerType", _employerType);
                        intent.putExtra("exchangeRate", _currencyRate);
                        intent.putExtra("serviceCharge", _serviceCharge);
                        intent.putExtra("adminCharge", _adminCharge);
                        intent.putExtra("currencyCode", _currencyCode);
                        intent.putExtra("remitAmount", _amount);
                        intent.putExtra("tlAmount", _tlAmount);
                        intent.putExtra("cardNo", _cardNo);
                        intent.putExtra("expiryDate", _expiryDate);
                        // This activity is not finished, so going back from the next step returns
                        // here with the entered amount still in place.
                        startActivity(intent);
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the field here too lets next start a new check after a cancellation.
            mRemittanceLimitTask = null;
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Starts one lookup per call, and only when Prefs holds a non-empty CA uid; otherwise the rate
     * and charges stay as received from the intent. Each keystroke calls this, and each task reads
     * _amount when its background work runs, so a queued task may use a later amount than the one
     * current when it was created.
     */
    public void getExchangeRate() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetExchangeRateTask getExchangeRateTask = new GetExchangeRateTask();
            getExchangeRateTask.execute(new String[]{});
        }
    }

    /**
     * Fetches the rate and charges for the current amount, payment mode, location, payout agent
     * and destination country, and applies the first entry returned. It shows the shared progress
     * bar before running and hides it when done.
     */
    private class GetExchangeRateTask extends AsyncTask<String, Integer, List<ExchangeRateInfo.ExchangeRate>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ExchangeRateInfo.ExchangeRate> doInBackground(String... params) {
            List<ExchangeRateInfo.ExchangeRate> listExchangeRate = null;

            try {
                // The charges keep their last values, as their labels do, until an answer
                // replaces them; a failed or empty lookup leaves both as they were.
                KycBLL kycBLL = new KycBLL(SendMoney2Activity.this);
                listExchangeRate = kycBLL.getExchangeRateServiceChargeByCountryName(_amount, _paymentMode, _locationID, _payoutAgentID, _remitCountry);
            } catch (Exception ex) {
                this._exception = ex;
            }

            return listExchangeRate;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ExchangeRateInfo.ExchangeRate> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = SendMoney2Activity.this;

            // Exceptions from the lookup are reported through Common.handleException, and the held
            // rate and charges stay as they were.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                if (isCancelled()) {
                    return;
                }

                if (result != null && result.size() > 0) {
                    // Only the first entry is used; any others are ignored.
                    ExchangeRateInfo.ExchangeRate tmpExchangeRate = result.get(0);
                    // The trimmed currency code is kept for forwarding to the next step.
                    _currencyCode = tmpExchangeRate.currency.trim();
                    // The rate is stored with six decimals and the charges with two, without
                    // grouping and with a "." decimal point, so calculate can parse them back.
                    _currencyRate = String.format(Locale.US, "%.6f", Double.valueOf(tmpExchangeRate.sell_cur_rate));
                    _exchangeRateTextView.setText(_currencyRate);
                    _serviceCharge = String.format(Locale.US, "%.2f", Double.valueOf(tmpExchangeRate.serv_chrg));
                    _serviceChargeTextView.setText(_serviceCharge);
                    _adminCharge = String.format(Locale.US, "%.2f", Double.valueOf(tmpExchangeRate.admin_chrg));
                    _adminChargeTextView.setText(_adminCharge);

                    // Recalculate so the remit and receiver amounts use the new rate and charges.
                    calculate();
                } else if (result != null && result.size() <= 0) {
                    // An empty list puts the undefined-rate text in the rate label but keeps
                    // _currencyRate, so calculate still uses the previous rate; a null result
                    // without an exception changes nothing.
                    _exchangeRateTextView.setText(R.string.sendTransactionCurrencyRateUndefine);
                }
            }
        }
    }
}

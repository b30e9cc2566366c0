/*
 * Loads the list of FPX banks in the background and lets the user tap one to start either a telco
 * top-up or a remittance, depending on the "action" extra. onCreate copies customer, beneficiary,
 * telco and amount values from the launching intent into fields, which the AsyncTasks later read
 * on their background threads. Tapping a bank stores its code in _fpxBankId before the matching
 * task is started. On a non-empty reply the activity finishes itself and opens WebViewActivity
 * with the first result's html and transaction details. _progressBar visibility doubles as the
 * busy flag that blocks taps while a task runs, and each request starts only when Prefs.getCaUid
 * is non-empty.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.fpx;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.BankInfo;
import my.com.quavero.iremitmoneyxpress.android.info.ResultInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * The activity is its own item-click listener; it is registered on the bank list in onCreate.
 */
public class FPXBankListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private SendMoneyTask mSendMoneyTask = null;
    /**
     * Shown in each task's onPreExecute and hidden again on completion. onItemClick reads its
     * visibility to tell whether a request is in flight.
     */
    private ProgressBar _progressBar;

    protected ListView _fpxBankListView;
    protected TextView _noRecordFoundTextView;

    /**
     * Used only by the top-up path. _telcoPackage may carry an "RM" prefix, which is stripped
     * before the value is parsed and sent.
     */
    private String _telcoName = "";
    private String _telcoAcctNo = "";
    private String _telcoPackage = "";

    /**
     * The trimmed bank_code of the tapped row. It is written on the UI thread before the task that
     * reads it is started, so each request sees the bank chosen for it.
     */
    private String _fpxBankId = "";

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
    protected String _passportNo = "";
    protected String _passportIssuePlace = "";
    protected String _passportIssueDate = "";
    protected String _passportExpiryDate = "";
    protected String _nationality = "";
    protected String _birthDate = "";

    /**
     * Apart from a few cleared placeholders, the customer and beneficiary fields below are passed
     * unchanged to sendTransactionNewAPIByFPX in the order of that call's parameters.
     */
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

    /**
     * SendMoneyTask replaces a "-" in the bank account, bank name, branch, branch ID and bank ID
     * fields with an empty string before sending.
     */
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
     * Amounts arrive as text and are parsed with Double.parseDouble only inside SendMoneyTask.
     * _currencyRate is filled from the "exchangeRate" extra.
     */
    protected String _currencyRate = "";
    protected String _currencyCode = "";
    protected String _serviceCharge = "";
    protected String _adminCharge = "";
    protected String _remitAmount = "";
    protected String _tlAmount = "";

    /**
     * Selects what a tap does: "Topup Subscriber" or "Remittance". With any other value a tap does
     * nothing. It is also forwarded to WebViewActivity.
     */
    private String _action = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_fpx_bank_list);

        _userId = Prefs.getUserUid(this);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _fpxBankListView = (ListView) findViewById(R.id.fpxBankListView);
        _noRecordFoundTextView = (TextView) findViewById(R.id.noRecordFoundTextView);

        // Nothing is shown as busy or empty until a task reports back.
        _progressBar.setVisibility(View.INVISIBLE);
        _noRecordFoundTextView.setVisibility(View.GONE);

        // getStringExtra returns null for an absent key, so a missing extra replaces the ""
        // initializer with null. For example, a missing "remitAmount" makes Double.parseDouble
        // throw, and that exception is caught and reported through Common.handleException.
        Intent intent = getIntent();
        _telcoName = intent.getStringExtra("telcoName");
        _telcoAcctNo = intent.getStringExtra("telcoAcctNo");
        _telcoPackage = intent.getStringExtra("telcoPackage");
        _phone = intent.getStringExtra("phone");
        _action = intent.getStringExtra("action");

        _kycId = intent.getStringExtra("kycId");
        _kycNo = intent.getStringExtra("kycNo");
        _firstName = intent.getStringExtra("firstName");
        _middleName = intent.getStringExtra("middleName");
        _lastName = intent.getStringExtra("lastName");
        _fullName = intent.getStringExtra("fullName");
        _passportNo = intent.getStringExtra("passportNo");

        _phoneCountryCode = intent.getStringExtra("phoneCountryCode");
        _phone = intent.getStringExtra("phone");
        _nationality = intent.getStringExtra("nationality");
        _birthDate = intent.getStringExtra("birthDate");
        _gender = intent.getStringExtra("gender");
        _address = intent.getStringExtra("address");
        _postcode = intent.getStringExtra("postcode");
        _country = intent.getStringExtra("country");
        _state = intent.getStringExtra("state");
        _city = intent.getStringExtra("city");
        _passportIssueDate = intent.getStringExtra("passportIssueDate");
        _passportExpiryDate = intent.getStringExtra("passportExpiryDate");
        _passportIssuePlace = intent.getStringExtra("passportIssuePlace");

        _remittancePurpose = intent.getStringExtra("remittancePurpose");

        _occupation = intent.getStringExtra("occupation");
        _employerName = intent.getStringExtra("employerName");
        _fundSource = intent.getStringExtra("fundSource");

        _beneficiarySno = intent.getStringExtra("beneficiarySno");
        _beneficiaryFirstName = intent.getStringExtra("beneficiaryFirstName");
        _beneficiaryMiddleName = intent.getStringExtra("beneficiaryMiddleName");
        _beneficiaryLastName = intent.getStringExtra("beneficiaryLastName");
        _beneficiaryFullName = intent.getStringExtra("beneficiaryFullName");
        _beneficiaryAddress = intent.getStringExtra("beneficiaryAddress");
        _beneficiaryPhone = intent.getStringExtra("beneficiaryPhone");
        _remitCountry = intent.getStringExtra("remitCountry");
        _relationship = intent.getStringExtra("relationship");

        _bankName = intent.getStringExtra("bankName");
        _bankAccountNo = intent.getStringExtra("bankAcctNo");
        _paymentMode = intent.getStringExtra("paymentMode");

        _payoutAgentID = intent.getStringExtra("payoutAgentID");
        _locationID = intent.getStringExtra("locationID");
        _agentName = intent.getStringExtra("agentName");

        _bankBranch = intent.getStringExtra("bankBranch");
        _bankBranchID = intent.getStringExtra("bankBranchID");
        _bankID = intent.getStringExtra("bankID");

        _customerType = intent.getStringExtra("customerType");
        _employerType = intent.getStringExtra("employerType");

        _currencyRate = intent.getStringExtra("exchangeRate");

        _serviceCharge = intent.getStringExtra("serviceCharge");
        _adminCharge = intent.getStringExtra("adminCharge");
        _currencyCode = intent.getStringExtra("currencyCode");
        _remitAmount = intent.getStringExtra("remitAmount");
        _tlAmount = intent.getStringExtra("tlAmount");

        // The listener is attached before the list is filled. Taps can only arrive once
        // GetFPXBankTask has set the adapter.
        _fpxBankListView.setOnItemClickListener(this);

        getFPXBank();
    }

    /**
     * Without a CA uid no task runs, so the list stays empty and no "no record" message appears.
     */
    public void getFPXBank() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetFPXBankTask getFPXBankTask = new GetFPXBankTask();
            getFPXBankTask.execute();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while the progress bar is visible. The bank-list, top-up and remittance
        // tasks show it in onPreExecute, so a second request cannot start from a tap while one of
        // those runs.
        if (_progressBar.getVisibility() != View.VISIBLE) {
            // This is the same ListView as _fpxBankListView. Its items are BankInfo.Bank objects
            // because BankListAdapter is the only adapter this code sets.
            ListView bankListView = (ListView) this.findViewById(R.id.fpxBankListView);

            BankInfo.Bank bank = (BankInfo.Bank) bankListView.getItemAtPosition(position);

            // The code is trimmed here so that stray whitespace in the bank list does not reach
            // the payment request.
            _fpxBankId = bank.bank_code.trim();

            if ("Topup Subscriber".equals(_action)) {
                topupSubscriberByFPX();
            } else if ("Remittance".equals(_action)) {
                sendMoney();
            }
        }
    }

    /**
     * Uses the same CA uid guard as getFPXBank. When the uid is empty, the tap is silently
     * ignored.
     */
    public void topupSubscriberByFPX() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            TopupSubscriberByFPXTask topupSubscriberByFPXTask = new TopupSubscriberByFPXTask();
            topupSubscriberByFPXTask.execute();
        }
    }

    public void sendMoney() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            SendMoneyTask sendMoneyTask = new SendMoneyTask();
            sendMoneyTask.execute();
        }
    }

    /**
     * Runs the top-up call off the UI thread. Any exception is kept in _exception and reported
     * from onPostExecute on the UI thread instead of escaping doInBackground.
     */
    private class TopupSubscriberByFPXTask extends AsyncTask<String, Integer, List<ResultInfo.Result>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ResultInfo.Result> doInBackground(String... params) {
            List<ResultInfo.Result> result = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(FPXBankListActivity.this);

                // For "RM 30", stripping the prefix and trimming gives "30", which parses to 30.0.
                // Text that is not numeric throws NumberFormatException here and ends the task
                // through the catch before any request is made. The parsed value itself is not
                // passed on.
                Double subscriberPackage = Double.parseDouble(_telcoPackage.replace("RM", "").trim());

                // The same stripped package text is sent as a string, along with the literal pay
                // mode "FPX" and the chosen bank code.
                result = armasterBLL.topupSubscriberByFPX(_userId, _telcoAcctNo, _telcoName, _telcoPackage.replace("RM", "").trim(), _phone, "FPX", _fpxBankId);
            } catch (Exception e) {
                _exception = e;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<ResultInfo.Result> result) {
            // Hidden first in every outcome, so taps are accepted again even after an error.
            _progressBar.setVisibility(View.INVISIBLE);

            if (_exception != null) {
                Common.handleException(FPXBankListActivity.this, _exception);
            } else {
                // A null list with no exception leaves the screen unchanged.
                if (!isCancelled() && result != null) {
                    // An empty reply shows the duplicateTopup text. The list stays usable, so
                    // another bank can be tapped.
                    if (result.size() <= 0) {
                        _noRecordFoundTextView.setVisibility(View.VISIBLE);
                        _noRecordFoundTextView.setText(R.string.duplicateTopup);
                    } else {
                        // Finishing before starting the web view removes this screen from the back
                        // stack. With CLEAR_TOP and SINGLE_TOP, an existing WebViewActivity in the
                        // task is brought forward and receives the intent through onNewIntent, and
                        // the activities above it are closed. Only the first result element is
                        // forwarded.
                        finish();

                        Intent intent = new Intent(FPXBankListActivity.this, WebViewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        intent.putExtra("action", _action);
                        intent.putExtra("html", result.get(0).html);
                        intent.putExtra("transId", result.get(0).transId);
                        intent.putExtra("orderNo", result.get(0).orderNo);
                        intent.putExtra("transTime", result.get(0).transTime);
                        intent.putExtra("amount", result.get(0).amount);
                        intent.putExtra("currency", result.get(0).currency);
                        intent.putExtra("bankId", result.get(0).bankId);
                        intent.putExtra("productDesc", result.get(0).productDesc);

                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Builds and sends the remittance request using the fields captured in onCreate and the tapped
     * bank code.
     */
    public class SendMoneyTask extends AsyncTask<Void, Void, List<ResultInfo.Result>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ResultInfo.Result> doInBackground(Void... params) {
            List<ResultInfo.Result> result = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(FPXBankListActivity.this);

                // For example, remitAmount "1000", serviceCharge "10" and adminCharge "2" give
                // gstAmount = 0.06 × 12 = 0.72 and totalPayMyt = 1000 − 10 − 2 = 988. GST is
                // computed on the two charges but is not subtracted from totalPayMyt.
                double myrAmount = Double.parseDouble(_remitAmount);
                double mobileSvsCharges = Double.parseDouble(_serviceCharge);
                double adminFee = Double.parseDouble(_adminCharge);
                double exRate = Double.parseDouble(_currencyRate);
                double gstAmount = 0.06 * (mobileSvsCharges + adminFee);
                double totalPayMyt = myrAmount - mobileSvsCharges - adminFee;

                // "-" marks an empty value in the incoming extras. These assignments change the
                // fields themselves, so a later send from this screen sees the empty string.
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

                String payMode = "FPX";
                // Both the payment mode from the intent and the literal pay mode "FPX" are passed.
                // totalPayMyt appears twice, the currency is fixed to "MYR", and the chosen FPX
                // bank code is last.
                result = armasterBLL.sendTransactionNewAPIByFPX(_userId, _kycId, _firstName, _middleName, _lastName, _gender, _address, _city, _state, _country, _postcode, _phoneCountryCode, _phone, _passportNo, _passportIssuePlace, _passportIssueDate, _passportExpiryDate, _nationality, _birthDate, _remittancePurpose, _beneficiarySno, _beneficiaryFirstName, _beneficiaryMiddleName, _beneficiaryLastName, _beneficiaryAddress, _remitCountry, _beneficiaryPhone, _relationship, _paymentMode, _bankName, _bankBranch, _bankBranchID, _bankID, _bankAccountNo, _payoutAgentID, _locationID, _customerType, _fundSource, payMode, "", "", myrAmount, mobileSvsCharges, adminFee, gstAmount, totalPayMyt, exRate, totalPayMyt, "MYR", _fpxBankId);
            } catch (Exception e) {
                _exception = e;
            }

            return result;
        }

        @Override
        protected void onPostExecute(List<ResultInfo.Result> result) {
            // The field is cleared here and in onCancelled, covering both ways the task can end.
            mSendMoneyTask = null;

            _progressBar.setVisibility(View.INVISIBLE);

            if (_exception != null) {
                Common.handleException(FPXBankListActivity.this, _exception);
            } else {
                if (!isCancelled()) {
                    // An empty reply shows the same duplicateTopup text that the top-up path uses.
                    if (result.size() <= 0) {
                        _noRecordFoundTextView.setVisibility(View.VISIBLE);
                        _noRecordFoundTextView.setText(R.string.duplicateTopup);
                    } else {
                        // Same hand-off as the top-up path: this screen closes and WebViewActivity
                        // receives the first result's payment details.
                        finish();

                        Intent intent = new Intent(FPXBankListActivity.this, WebViewActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        intent.putExtra("action", _action);
                        intent.putExtra("html", result.get(0).html);
                        intent.putExtra("transId", result.get(0).transId);
                        intent.putExtra("orderNo", result.get(0).orderNo);
                        intent.putExtra("transTime", result.get(0).transTime);
                        intent.putExtra("amount", result.get(0).amount);
                        intent.putExtra("currency", result.get(0).currency);
                        intent.putExtra("bankId", result.get(0).bankId);
                        intent.putExtra("productDesc", result.get(0).productDesc);

                        startActivity(intent);
                    }
                }
            }
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancellation. Hiding the bar here
         * keeps taps from being blocked for good.
         */
        @Override
        protected void onCancelled() {
            mSendMoneyTask = null;

            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds each BankInfo.Bank to one inflated row showing its trimmed bank_name. It keeps its own
     * reference to the list, which getCount and getView read.
     */
    private class BankListAdapter extends ArrayAdapter<BankInfo.Bank> {

        private int _layoutResourceId;
        private List<BankInfo.Bank> _bankList;

        public BankListAdapter(Context context, int resource, List<BankInfo.Bank> bankList) {
            super(context, resource, bankList);
            this._layoutResourceId = resource;
            this._bankList = bankList;
        }

        @Override
        public int getCount() {
            return _bankList.size();
        }

        /**
         * The row id comes from the Bank object's hashCode, so it is only as unique as that method
         * makes it. onItemClick uses the position instead.
         */
        @Override
        public long getItemId(int position) {
            return _bankList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            View row = view;

            // Recycled rows are reused, and a new one is inflated only when none is offered.
            // Passing parent with false applies the parent's layout parameters without attaching
            // the row, since the ListView attaches it itself.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());

                row = inflater.inflate(_layoutResourceId, parent, false);
            }

            BankInfo.Bank bank = _bankList.get(position);

            // For a null entry no text is set, and the row is returned as inflated or recycled.
            if (bank != null) {
                TextView fpxBankTextView = (TextView) row.findViewById(R.id.fpxBankTextView);

                fpxBankTextView.setText(bank.bank_name.trim());
            }

            return row;
        }
    }

    /**
     * Fetches the FPX bank list in the background. On the UI thread it either fills the list
     * through BankListAdapter or shows the noRecordFound message.
     */
    private class GetFPXBankTask extends AsyncTask<String, Integer, List<BankInfo.Bank>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<BankInfo.Bank> doInBackground(String... params) {
            List<BankInfo.Bank> result = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(FPXBankListActivity.this);

                result = armasterBLL.getFPXBank();
            } catch (Exception e) {
                _exception = e;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<BankInfo.Bank> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            if (_exception != null) {
                Common.handleException(FPXBankListActivity.this, _exception);
            } else {
                if (!isCancelled() && result != null) {
                    // An empty list shows noRecordFound. A null list with no exception changes
                    // nothing.
                    if (result.size() <= 0) {
                        _noRecordFoundTextView.setVisibility(View.VISIBLE);
                        _noRecordFoundTextView.setText(R.string.noRecordFound);
                    } else {
                        // Each row uses the item layout, which must contain fpxBankTextView for
                        // getView to fill.
                        int layoutResourceId = R.layout.activity_fpx_bank_list_item;

                        BankListAdapter bankListAdapter = new BankListAdapter(FPXBankListActivity.this, layoutResourceId, result);

                        _fpxBankListView.setAdapter(bankListAdapter);
                    }
                }
            }
        }
    }
}

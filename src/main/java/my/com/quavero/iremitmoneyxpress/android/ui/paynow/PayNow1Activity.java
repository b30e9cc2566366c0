/*
 * Takes a payment amount and a funding source for a merchant, checks the amount against balances
 * loaded in the background, and passes the details on to PayNow2Activity. On creation it reads the
 * merchant code and name from the launching intent. It then starts three background tasks that
 * write the transaction PIN and card details, the airtime balance and the card balance into shared
 * fields. next() reads those fields when Next is pressed, so a balance that has not loaded yet
 * counts as "0.00". The PIN task starts a second card balance check once card details arrive,
 * because the first check runs with whatever the card fields hold at that moment.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.paynow;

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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.stad.android.common.util.Util;
import com.stad.android.ui.barcode.BarcodeScanHelper;
import com.stad.android.ui.barcode.BarcodeScanResult;

import java.util.List;
import java.util.Locale;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterCreditInfo;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class PayNow1Activity extends AppCompatActivity  {
    private View _payNowView;
    private ProgressBar _progressBar;
    private Button _btnNext, _btnBack;
    private EditText _amountEditText;
    private RadioButton _radioAirtimeCredit,_radioFinexus;
    private TextView _airtimeCreditTextView, _scanTextView;
    private ImageButton _finexusImageButton;

    /**
     * Card number and expiry are filled by GetTrxPinTask. An empty value or "-" means no card, and
     * next() refuses the card payment mode in that case.
     */
    private String _finexusCardNo="";
    private String _finexusExpiryDate="";
    /**
     * PIN taken from the account record and forwarded to PayNow2Activity, which compares the
     * user's typed PIN against it.
     */
    private String _trxPin="";
    private String _userId = "";
    private String _paymentMode = "";
    private String _merchantCode = "";
    private String _merchantName = "";
    private String _amount="";
    /**
     * Balances are kept as text and parsed with Double.parseDouble in next(). Because they start
     * at "0.00", a balance that has not loaded yet blocks any positive amount.
     */
    private String _finexusBalance = "0.00";
    private String _airtimeBalance = "0.00";
    /**
     * Set only in next() from the latest comparison, except that CheckBalanceTask also resets the
     * card flag to false when a check starts.
     */
    private Boolean _isAgentAirtimeSufficient = false;
    private Boolean _isFinexusBalanceSufficient = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_now1);

        _userId = Prefs.getUserUid(this);

        _radioAirtimeCredit = (RadioButton) findViewById(R.id.radioAirtimeCredit);
        _radioFinexus = (RadioButton) findViewById(R.id.radioFinexus);
        _amountEditText = (EditText) findViewById(R.id.amountEditText);
        _airtimeCreditTextView = (TextView) findViewById(R.id.airtimeCreditTextView);
        _finexusImageButton = (ImageButton)findViewById(R.id.finexusImageButton);
        _scanTextView = (TextView)findViewById(R.id.scanTextView);

        // Tints the amount field's underline with the app's button colour.
        final int color = getResources().getColor(R.color.colorButton);
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        ViewCompat.setBackgroundTintList(_amountEditText,colorStateList);

        _payNowView = findViewById(R.id.pay_now1_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnNext = (Button) findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        _airtimeCreditTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _radioFinexus.setChecked(false);
                _radioAirtimeCredit.setChecked(true);
            }
        });

        _finexusImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _radioFinexus.setChecked(true);
                _radioAirtimeCredit.setChecked(false);
            }
        });

        Intent intent = getIntent();
        // The merchant code and name come from the launching intent. Only the name is shown, and
        // next() forwards both unchanged.
        _merchantCode = intent.getStringExtra("merchantCode");
        _merchantName = intent.getStringExtra("merchantName");
        _scanTextView.setText(_merchantName);

        // Each lookup runs only when a ca uid is stored in Prefs. Without one the balances stay
        // "0.00" and the card fields stay empty, so next() refuses both payment modes for any
        // positive amount.
        getTrxPin();
        getAirtimeBalance();
        checkBalance();
    }

    /**
     * Keeps the two payment options exclusive: when one radio button becomes checked the other is
     * unchecked, and unchecking changes nothing.
     */
    public void onRadioButtonClicked(View view) {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {
            case R.id.radioAirtimeCredit:
                if (checked) {
                    _radioFinexus.setChecked(false);
                }
                break;
            case R.id.radioFinexus:
                if (checked) {
                    _radioAirtimeCredit.setChecked(false);
                }
                break;
        }
    }

    /**
     * Toggles only the amount field; the Next and Back buttons stay usable while the tasks run.
     */
    private void setEnabled(Boolean enabled) {
        _amountEditText.setEnabled(enabled);
        _amountEditText.setFocusable(enabled);
        _amountEditText.setFocusableInTouchMode(enabled);
    }

    public void getTrxPin()
    {
        String caUid = Prefs.getCaUid(this);
        if(!Util.StringIsNullOrEmpty(caUid)) {
            GetTrxPinTask task = new GetTrxPinTask();
            task.execute();
        }
    }

    public void getAirtimeBalance()
    {
        String caUid = Prefs.getCaUid(this);
        if(!Util.StringIsNullOrEmpty(caUid)) {
            GetAirtimeBalanceTask task = new GetAirtimeBalanceTask();
            task.execute();
        }
    }

    public void checkBalance()
    {
        String caUid = Prefs.getCaUid(this);
        if(!Util.StringIsNullOrEmpty(caUid)) {
            CheckBalanceTask task = new CheckBalanceTask();
            task.execute();
        }
    }

    /**
     * Starts the barcode scanner; its result comes back through onActivityResult.
     */
    public void scan() {
        BarcodeScanHelper helper = new BarcodeScanHelper(this);
        helper.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null parsed result shows a toast; otherwise the scanned text replaces the merchant
        // label. Only the label changes: the merchant code and name sent by next() still come from
        // the launching intent.
        BarcodeScanResult result = BarcodeScanHelper.parseActivityResult(requestCode, resultCode, intent);
        if (result == null) {
            Toast.makeText(this, getString(R.string.barcodeScanNoResultMessage), Toast.LENGTH_SHORT).show();
        } else {
            String scanContent = result.getContents();
            _scanTextView.setText(scanContent);
        }
    }

    private void next() {

        // _amount keeps the trimmed text so it can be forwarded; the same text is read again into
        // a local for validation.
        _amount = _amountEditText.getText().toString().trim();

        _amountEditText.setError(null);

        String amount = _amountEditText.getText().toString().trim();
        String merchant = _scanTextView.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Empty text and any text that parses to zero get the same error. For example, "0.00"
        // gives amt 0 and sets cancel.
        if (TextUtils.isEmpty(amount)) {
            _amountEditText.setError(getString(R.string.amountEmpty));
            focusView = _amountEditText;
            cancel = true;
        }else{
            Double amt = 0.00;
            try {
                amt = Double.valueOf(amount);
            } catch (NumberFormatException e) {
                // Text such as a lone "." is no amount: it stays 0 and is refused below.
            }

            if(amt == 0.00)
            {
                _amountEditText.setError(getString(R.string.amountEmpty));
                focusView = _amountEditText;
                cancel = true;
            }
        }

        if (!cancel) {

                if (_radioFinexus.isChecked()) {
                    _paymentMode = "Finexus Visa Prepaid";

                    // A missing card number or expiry, stored as "" or "-", stops here with a
                    // snackbar allowed five lines so the longer message is not cut off.
                    if ("".equals(_finexusCardNo) | "-".equals(_finexusCardNo)) {
                        Snackbar snackbar = Snackbar.make(_payNowView, R.string.finexusCardNoEmpty, 6000);
                        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        tv.setMaxLines(5);
                        snackbar.show();

                        return;
                    }

                    if ("".equals(_finexusExpiryDate) | "-".equals(_finexusExpiryDate)) {
                        Snackbar snackbar = Snackbar.make(_payNowView, R.string.finexusCardExpiryDateEmpty, 6000);
                        TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                        tv.setMaxLines(5);
                        snackbar.show();

                        return;
                    }

                    // Parsing _amount cannot fail here because the earlier check already parsed it
                    // to a nonzero value. Example: card balance "25.00" and amount "30" give 25.0
                    // < 30.0, so the insufficient-balance snackbar shows and nothing is forwarded;
                    // an equal balance passes.
                    Double balance = Double.parseDouble(_finexusBalance);
                    Double amt = Double.parseDouble(_amount.trim());

                    if (balance < amt) {
                        _isFinexusBalanceSufficient = false;
                    } else {
                        _isFinexusBalanceSufficient = true;
                    }

                    if (!_isFinexusBalanceSufficient) {
                        Snackbar.make(_payNowView, R.string.insufficientBalance, 6000).show();

                        return;
                    }
                } else {
                    // Every state other than the card option being checked, including neither
                    // radio being checked, uses airtime credit.
                    _paymentMode = "Airtime Credit";

                    // Same comparison against the airtime balance; e.g. "10.00" against an amount
                    // of "10" passes because the balance is not less than the amount.
                    Double balance = Double.parseDouble(_airtimeBalance);
                    Double amt = Double.parseDouble(_amount.trim());

                    if (balance < amt) {
                        _isAgentAirtimeSufficient = false;
                    } else {
                        _isAgentAirtimeSufficient = true;
                    }

                    if (!_isAgentAirtimeSufficient) {
                        Snackbar.make(_payNowView, R.string.airtimeInsuffient, 6000).show();

                        return;
                    }
                }
        }

        // The merchant label is checked only after the amount and balance checks pass, and it must
        // be non-empty before PayNow2Activity starts.
        if(!cancel && TextUtils.isEmpty(merchant))
        {
            Snackbar.make(_payNowView, R.string.merchantEmpty, 6000).show();
        }else if (cancel) {
            focusView.requestFocus();
        } else {
            // Passes everything PayNow2Activity needs as extras, including the PIN that screen
            // checks the user's entry against.
            Intent intent = new Intent(this, PayNow2Activity.class);
            intent.putExtra("merchantCode",_merchantCode);
            intent.putExtra("merchantName",_merchantName);
            intent.putExtra("paymentMode",_paymentMode);
            intent.putExtra("finexusCardNo",_finexusCardNo);
            intent.putExtra("finexusExpiryDate",_finexusExpiryDate);
            intent.putExtra("trxPin",_trxPin);
            intent.putExtra("amount",_amount);
            startActivity(intent);
        }

    }

    /**
     * Loads the account records for the user id and takes the card number, expiry and PIN from the
     * first record. The amount field is disabled while it runs.
     */
    private class GetTrxPinTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

        private Exception _exception = null;

        protected void onPreExecute() {
            super.onPreExecute();

            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... strings) {
            List<ArmasterInfo.Armaster> armasterList = null;
            try {

                // Cleared before the lookup so a failed or empty lookup leaves no stale card
                // details, which makes next() refuse the card mode.
                _finexusCardNo = "";
                _finexusExpiryDate = "";
                _trxPin = "";

                ArmasterBLL bll = new ArmasterBLL(PayNow1Activity.this);
                armasterList = bll.getArmasterByDbcode(_userId);

            } catch (Exception ex) {
                _exception = ex;
            }
            return armasterList;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = PayNow1Activity.this;
            // Errors go to Common.handleException. A null or empty list leaves the cleared fields
            // as they are.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() ) {
                if(result!=null && result.size()>0) {
                    ArmasterInfo.Armaster armaster = result.get(0);

                    _finexusCardNo = armaster.finexus_wallet_id.trim();
                    _finexusExpiryDate = armaster.finexus_wallet_expdt.trim();
                    _trxPin = armaster.mobile_topup_pin.trim();

                    // Runs the card balance check again now that the card number and expiry are
                    // known.
                    checkBalance();
                }
            }
        }
    }

    /**
     * Reads the credit records for the user and takes the airtime on hand from the first record.
     */
    private class GetAirtimeBalanceTask extends AsyncTask<String, Integer, List<ArmasterCreditInfo.ArmasterCredit>> {

        private Exception _exception = null;

        protected void onPreExecute() {
            super.onPreExecute();

            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterCreditInfo.ArmasterCredit> doInBackground(String... strings) {
            List<ArmasterCreditInfo.ArmasterCredit> armasterCreditList = null;
            try {
                // Reset first so a failed lookup leaves a zero balance rather than an older value.
                _airtimeBalance = "0.00";

                ArmasterBLL bll = new ArmasterBLL(PayNow1Activity.this);
                armasterCreditList = bll.getArmasterCreditByDbcode(_userId);

            } catch (Exception ex) {
                _exception = ex;
            }
            return armasterCreditList;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<ArmasterCreditInfo.ArmasterCredit> result) {
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = PayNow1Activity.this;
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() ) {
                if(result!=null && result.size()>0) {
                    ArmasterCreditInfo.ArmasterCredit armasterCredit = result.get(0);
                    // Formatted to two decimals with Locale.US so the later Double.parseDouble
                    // sees a dot as the separator; e.g. an on-hand value of 12.5 becomes "12.50".
                    _airtimeBalance = String.format(Locale.US, "%.2f", Double.valueOf(armasterCredit.airtime_onhand));
                }
            }
        }
    }

    /**
     * Asks ArmasterBLL for the card balance using the current card number and expiry. Unlike the
     * other two tasks, it leaves the amount field enabled.
     */
    private class CheckBalanceTask extends AsyncTask<String, Integer, String> {

        private Exception _exception = null;

        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            String balance=null;

            try {

                // The flag is reset to false and the balance to "0.00" before the query, so a
                // failed check keeps the card mode blocked for any positive amount.
                _isFinexusBalanceSufficient = false;
                _finexusBalance="0.00";

                ArmasterBLL bll = new ArmasterBLL(PayNow1Activity.this);
                balance = bll.checkBalance(_finexusCardNo, _finexusExpiryDate);

            } catch (Exception ex) {
                _exception = ex;
            }
            return balance;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(String result) {
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = PayNow1Activity.this;
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() ) {
                // Null, empty and "No Record Found" keep the "0.00" reset. Any other text is
                // stored as the balance and must parse as a number when next() compares it.
                if(result!=null && !"".equals(result)) {
                    if(!"No Record Found".equals(result)) {
                        _finexusBalance = result;
                    }
                }
            }
        }
    }
}

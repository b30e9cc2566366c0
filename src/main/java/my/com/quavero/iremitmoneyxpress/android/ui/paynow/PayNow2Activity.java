/*
 * Confirms a payment prepared by PayNow1Activity. It shows the merchant, payment mode and amount
 * from the intent extras, checks the typed transaction PIN against the PIN passed in, and then
 * submits the payment in a background PayNowTask. An invalid merchant keeps this screen open with
 * a snackbar. Any other result returned without an exception closes this screen and opens
 * PayNow3Activity in a fresh task, with a status extra of success or fail. mPayNowTask is non-null
 * only while a submission runs, and it blocks repeated presses.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class PayNow2Activity extends AppCompatActivity {
    private View _payNowView;
    private ProgressBar _progressBar;
    private Button _btnConfirm, _btnBack;
    private EditText _trxPinEditText;
    private TextView _paymentModeTextView, _amountTextView, _scanTextView;
    /**
     * Non-null only while a payment request is running; next() returns early while it is set.
     */
    private PayNowTask mPayNowTask = null;

    private String _finexusCardNo="";
    private String _finexusExpiryDate="";
    private String _trxPin="";
    private String _userId = "";
    private String _paymentMode = "";
    private String _merchantCode = "";
    private String _merchantName = "";
    private String _amount="";
    private String _finexusBalance = "0.00";
    private String _airtimeBalance = "0.00";
    private Boolean _isAgentAirtimeSufficient = false;
    private Boolean _isFinexusBalanceSufficient = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_now2);

        _userId = Prefs.getUserUid(this);

        _trxPinEditText = (EditText)findViewById(R.id.trxPinEditText);
        _scanTextView = (TextView)findViewById(R.id.scanTextView);
        _paymentModeTextView = (TextView)findViewById(R.id.paymentModeTextView);
        _amountTextView = (TextView)findViewById(R.id.amountTextView);

        final int color = getResources().getColor(R.color.colorButton);
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        ViewCompat.setBackgroundTintList(_trxPinEditText,colorStateList);

        _payNowView = findViewById(R.id.pay_now2_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        // Every value comes from the extras set by PayNow1Activity; nothing is reloaded on this
        // screen.
        Intent intent = getIntent();
        _merchantCode = intent.getStringExtra("merchantCode");
        _merchantName = intent.getStringExtra("merchantName");
        _paymentMode = intent.getStringExtra("paymentMode");
        _finexusCardNo = intent.getStringExtra("finexusCardNo");
        _finexusExpiryDate = intent.getStringExtra("finexusExpiryDate");
        _amount = intent.getStringExtra("amount");
        _trxPin = intent.getStringExtra("trxPin");

        _scanTextView.setText(_merchantName);

        // For the card mode the screen title changes; other modes show the mode text in its text
        // view. The comparison ignores case and surrounding spaces.
        if ("FINEXUS VISA PREPAID".equals(_paymentMode.toUpperCase().trim()))
        {
            this.setTitle("Felmo Visa Prepaid");
        }
        else
        {
            _paymentModeTextView.setText(_paymentMode);
        }

        _amountTextView.setText(_amount);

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
                next();
            }
        });
    }

    /**
     * Disables both the PIN field and Confirm so a second submission cannot start while the
     * request runs.
     */
    private void setEnabled(Boolean enabled) {
        _trxPinEditText.setEnabled(enabled);
        _btnConfirm.setEnabled(enabled);
        _trxPinEditText.setFocusable(enabled);
        _btnConfirm.setFocusable(enabled);
        _trxPinEditText.setFocusableInTouchMode(enabled);
        _btnConfirm.setFocusableInTouchMode(enabled);
    }

    private void next()
    {
        if (mPayNowTask != null) {
            return;
        }

        _trxPinEditText.setError(null);

        String trxPin = _trxPinEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // An empty entry and one that differs from the PIN passed in get separate errors; e.g.
        // typing "1234" when the stored PIN is "1243" sets trxPinNotMatch and focuses the field.
        if (TextUtils.isEmpty(trxPin)) {
            _trxPinEditText.setError(getString(R.string.trxPinEmpty));
            focusView = _trxPinEditText;
            cancel = true;
        }
        else if(!trxPin.equals(_trxPin))
        {
            _trxPinEditText.setError(getString(R.string.trxPinNotMatch));
            focusView = _trxPinEditText;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        }else{
            // Input is locked and the spinner shown here, before the task starts, because
            // PayNowTask has no onPreExecute of its own.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);

            mPayNowTask = new PayNowTask();
            mPayNowTask.execute((Void) null);
        }
    }

    public class PayNowTask extends AsyncTask<Void, Void, String> {
        private Exception _exception = null;

        @Override
        protected String doInBackground(Void... params) {
            String result=null;

            try {

                ArmasterBLL bll = new ArmasterBLL(PayNow2Activity.this);

                // The previous screen already checked the amount as a nonzero number; if parsing
                // still fails, the exception is caught and reported in onPostExecute.
                Double amt = Double.parseDouble(_amount.trim());

                result = bll.payNow(_userId,_paymentMode,amt,_merchantCode);
            }
            catch (Exception ex) {
                _exception = ex;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared first so Confirm can submit again if this screen stays open.
            mPayNowTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = PayNow2Activity.this;
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() ) {
                // "Invalid Merchant Code" is the only result that keeps this screen open for
                // another attempt.
                if("Invalid Merchant Code".equals(result))
                {
                    Snackbar.make(_payNowView, R.string.invalidMerchant, 6000).show();
                }
                else if(("Finexus Visa Prepaid".equals(_paymentMode) && "000".contains(result)) || ("Airtime Credit".equals(_paymentMode) && "Success".equals(result)))
                {
                    // Success depends on the mode: for the card mode the result must be contained
                    // in "000", and for airtime credit it must equal "Success".
                    finish();

                    Intent intent = new Intent(PayNow2Activity.this, PayNow3Activity.class);
                    // NEW_TASK with CLEAR_TASK drops the earlier payment screens, so Back from the
                    // result screen does not return to them.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("merchantCode",_merchantCode);
                    intent.putExtra("merchantName",_merchantName);
                    intent.putExtra("paymentMode",_paymentMode);
                    intent.putExtra("finexusCardNo",_finexusCardNo);
                    intent.putExtra("finexusExpiryDate",_finexusExpiryDate);
                    intent.putExtra("amount",_amount);
                    intent.putExtra("status","success");
                    startActivity(intent);
                }
                else
                {
                    // Any other result also closes this screen and opens the result screen, but
                    // with status fail.
                    finish();

                    Intent intent = new Intent(PayNow2Activity.this, PayNow3Activity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("merchantCode",_merchantCode);
                    intent.putExtra("merchantName",_merchantName);
                    intent.putExtra("paymentMode",_paymentMode);
                    intent.putExtra("finexusCardNo",_finexusCardNo);
                    intent.putExtra("finexusExpiryDate",_finexusExpiryDate);
                    intent.putExtra("amount",_amount);
                    intent.putExtra("status","fail");
                    startActivity(intent);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mPayNowTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }
}

/*
 * Lets an agent confirm a phone airtime top-up by typing a transaction PIN, then sends the top-up
 * and reports the outcome. onCreate reads the telco and phone details from the starting Intent and
 * starts GetTrxPinTask, which loads the expected PIN into _trxPin. The confirm button calls
 * payBill, which checks the typed PIN against _trxPin and only then starts BillPaymentTask. That
 * task checks the agent's airtime balance, then tops up. Both tasks keep the form disabled while
 * they run, and each reports its failure through Common.handleException.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.service;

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
import android.widget.Toast;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class BillPayment3Activity extends AppCompatActivity {
    /**
     * Non-null only while a payment is running. payBill returns at once in that state, so a second
     * tap on confirm cannot start a second top-up.
     */
    private BillPaymentTask mBillPaymentTask = null;

    private String _telcoImageUri = "";
    private String _telcoName = "";
    private String _telcoAcctNo = "";
    private String _telcoPackage = "";
    private String _phone = "";
    /**
     * Expected PIN, filled by GetTrxPinTask. It stays "" until that task succeeds.
     */
    private String _trxPin = "";
    private String _userId = "";
    /**
     * Written on the background thread and read in onPostExecute. It tells "balance too low" apart
     * from the other outcomes, because that case returns "" rather than a status string.
     */
    private Boolean _isAgentAirtimeSufficient = false;

    private EditText _trxPinEditText;
    private Button _btnBack, _btnConfirm;
    private View _billPaymentView;
    private ProgressBar _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_payment3);

        _userId = Prefs.getUserUid(BillPayment3Activity.this);

        // Set up the bill payment form.
        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnConfirm = (Button) findViewById(R.id.btnConfirm);

        _trxPinEditText = (EditText) findViewById(R.id.trxPinEditText);

        ColorStateList color = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_trxPinEditText, color);

        _billPaymentView = findViewById(R.id.bill_payment_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        // A missing extra comes back as null. A null _telcoPackage makes replace throw inside
        // doInBackground, and that exception is caught and reported there.
        Intent iin = getIntent();
        _telcoImageUri = iin.getStringExtra("telcoImageUri");
        _telcoName = iin.getStringExtra("telcoName");
        _telcoAcctNo = iin.getStringExtra("telcoAcctNo");
        _telcoPackage = iin.getStringExtra("telcoPackage");
        _phone = iin.getStringExtra("phone");

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BillPayment3Activity.this.finish();
            }
        });

        _btnConfirm = (Button) findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                payBill();
            }
        });

        // Loads the PIN as the screen opens, so the match check in payBill has something to
        // compare against. The form stays disabled until the lookup returns.
        getTrxPin();
    }

    /**
     * Focusability is switched together with the enabled state, so a disabled field cannot take
     * focus or the keyboard. Each task passes false when it starts and true when it ends.
     */
    private void setEnabled(Boolean mode) {
        _trxPinEditText.setEnabled(mode);
        _btnConfirm.setEnabled(mode);

        _trxPinEditText.setFocusable(mode);
        _trxPinEditText.setFocusableInTouchMode(mode);
    }

    public void getTrxPin() {
        String caUid = Prefs.getCaUid(BillPayment3Activity.this);
        // With no stored caUid, no lookup runs and _trxPin stays "". Any non-empty PIN then fails
        // the match in payBill, so no payment can start.
        if (!Util.StringIsNullOrEmpty(caUid)) {
            GetTrxPinTask task = new GetTrxPinTask();
            task.execute();
        }
    }

    private void payBill() {
        if (mBillPaymentTask != null) {
            return;
        }

        // Reset errors.
        _trxPinEditText.setError(null);

        // Trimmed to match the stored PIN, which is also trimmed when it is loaded in
        // GetTrxPinTask.
        String trxPin = _trxPinEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid transaction PIN.
        if (TextUtils.isEmpty(trxPin)) {
            _trxPinEditText.setError(getString(R.string.trxPinEmpty));
            focusView = _trxPinEditText;
            cancel = true;
        } else if (!trxPin.equals(_trxPin)) {
            _trxPinEditText.setError(getString(R.string.trxPinNotMatch));
            focusView = _trxPinEditText;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt the bill payment and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Show a progress spinner, and kick off a background task to
            // perform the bill payment attempt.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
            // Assigned before execute so that the guard at the top of payBill sees the running
            // task at once.
            mBillPaymentTask = new BillPaymentTask();
            mBillPaymentTask.execute((Void) null);
        }
    }

    public class BillPaymentTask extends AsyncTask<Void, Void, String> {
        private Exception _exception = null;

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {
                ArmasterBLL bll = new ArmasterBLL(BillPayment3Activity.this);
                _isAgentAirtimeSufficient = false;
                // The "RM" prefix is stripped before parsing, e.g. "RM10" becomes "10" and then
                // 10.0. Text that is not a number throws, and the catch below records it.
                Double airtimeAmt = Double.parseDouble(_telcoPackage.replace("RM", "").trim());

                // The top-up is sent only when the balance check passes. It receives the same
                // stripped amount string, not the parsed double.
                if (bll.isAgentAirtimeSufficient(_userId, airtimeAmt)) {
                    _isAgentAirtimeSufficient = true;

                    // Perform the top up
                    result = bll.topUpSubscriberAirtime(_userId, _telcoAcctNo, _telcoName, _telcoPackage.replace("RM", "").trim(), _phone, "Airtime Credit");
                } else {
                    // Agent Airtime Balance Insufficient
                    _isAgentAirtimeSufficient = false;
                    // "" only marks that no top-up was attempted; onPostExecute picks the message
                    // from the flag, not from this string.
                    result = "";
                }
            } catch (Exception e) {
                _exception = e;
                // A null result always comes with a stored exception, which onPostExecute reports
                // first.
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String success) {
            // Cleared before anything else so the user can retry after any outcome.
            mBillPaymentTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = BillPayment3Activity.this;
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                // The checks run in order: exception, low balance, "Failed", "Success". Any other
                // returned string re-enables the form without showing a message.
                if (!_isAgentAirtimeSufficient) {
                    Snackbar.make(_billPaymentView, R.string.airtimeInsuffient, 6000).show();
                } else if ("Failed".equals(success)) {
                    Snackbar billPaymentSnackbar = Snackbar.make(_billPaymentView, R.string.duplicateBillPayment, 6000);
                    TextView textView = (TextView) billPaymentSnackbar.getView().findViewById(R.id.snackbar_text);
                    // Raised line limit so the longer duplicate-payment text is not cut short in
                    // the snackbar.
                    textView.setMaxLines(5);
                    billPaymentSnackbar.show();
                } else if ("Success".equals(success)) {
                    Toast.makeText(context, R.string.billPaymentSuccess, Toast.LENGTH_LONG).show();
                    Snackbar.make(_billPaymentView, R.string.billPaymentSuccess, 6000).show();

                    // CLEAR_TOP with SINGLE_TOP brings an existing MainMenuActivity to the front
                    // and removes the screens above it, instead of stacking a new menu.
                    finish();
                    Intent i = new Intent(BillPayment3Activity.this, MainMenuActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after a cancel, and does the same reset, so the guard
            // and the form are never left locked.
            mBillPaymentTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private class GetTrxPinTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... p) {
            List<ArmasterInfo.Armaster> result = null;
            try {
                // Cleared before the lookup so a failed or empty lookup leaves "" instead of an
                // earlier PIN.
                _trxPin = "";

                ArmasterBLL bll = new ArmasterBLL(BillPayment3Activity.this);
                result = bll.getArmasterByDbcode(_userId);
            } catch (Exception ex) {
                _exception = ex;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {
            setEnabled(true);
            // Must follow setEnabled(true), because the field cannot take focus while it is
            // unfocusable.
            _trxPinEditText.requestFocus();
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = BillPayment3Activity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() && null != result && result.size() > 0) {
                // Only the first record is used. An empty list or null leaves _trxPin as "".
                ArmasterInfo.Armaster armaster = result.get(0);
                _trxPin = armaster.mobile_topup_pin.trim();
            }
        }
    }
}

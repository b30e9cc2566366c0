/*
 * Lets the user move airtime to the recipient named in the launching Intent after confirming with
 * a transaction PIN. onCreate shows the recipient's phone, full name and nickname, then starts
 * GetTrxPinTask, which fetches the expected PIN in the background into _trxPin. transferAirtime
 * checks the typed amount and PIN against that value and, if both pass, runs TransferAirtimeTask.
 * That task checks the balance and makes the transfer off the UI thread, recording the balance
 * result in _isAgentAirtimeSufficient so that onPostExecute can choose the message. On success the
 * screen finishes and returns to MainMenuActivity.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.airtime;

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

public class TransferAirtimeActivity extends AppCompatActivity {
    private ProgressBar _progressBar;
    private View _transferAirtimeView;
    private TextView _nickNameTextView;
    private TextView _phoneTextView;
    private TextView _fullNameTextView;
    private EditText _amountEditText;
    private Button _btnBack;
    private Button _btnConfirm;
    private EditText _trxPinEditText;
    /**
     * Non-null only while a transfer is running. transferAirtime refuses to start another while it
     * is set, and both onPostExecute and onCancelled clear it.
     */
    private TransferAirtimeTask mTransferAirtimeTask = null;
    private String _fullName = "";
    private String _nickName = "";
    private String _dbcode = "";
    private String _phone = "";
    private String _userId = "";
    private String _amount = "";
    /**
     * The expected transaction PIN, filled in by GetTrxPinTask. While it is empty, any non-empty
     * typed PIN fails the match check, so no transfer can start until the lookup has succeeded.
     */
    private String _trxPin = "";
    /**
     * Written by TransferAirtimeTask on its background thread and read in its onPostExecute, to
     * tell a low balance apart from a failed transfer.
     */
    private Boolean _isAgentAirtimeSufficient = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_airtime);

        _userId = Prefs.getUserUid(this);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnConfirm = (Button) findViewById(R.id.btnConfirm);
        _amountEditText = (EditText) findViewById(R.id.amountEditText);
        _phoneTextView = (TextView) findViewById(R.id.phoneTextView);
        _fullNameTextView = (TextView) findViewById(R.id.fullNameTextView);
        _nickNameTextView = (TextView) findViewById(R.id.nickNameTextView);
        _trxPinEditText = (EditText) findViewById(R.id.trxPinEditText);

        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_amountEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_trxPinEditText, colorStateList);

        _transferAirtimeView = findViewById(R.id.transfer_airtime_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        _fullName = intent.getStringExtra("fullName");
        _nickName = intent.getStringExtra("nickName");
        // Passed unchanged as the second argument of transferAgentAirtime. Like the other extras,
        // it is null if the caller omitted it.
        _dbcode = intent.getStringExtra("dbcode");
        _phone = intent.getStringExtra("phone");

        _btnBack = (Button) this.findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        _btnConfirm = (Button) this.findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transferAirtime();
            }
        });

        _phoneTextView.setText(_phone);
        _fullNameTextView.setText(_fullName);
        _nickNameTextView.setText(_nickName);

        // Starts the PIN lookup; GetTrxPinTask.onPreExecute keeps the form disabled until the
        // lookup completes.
        getTrxPin();
    }

    /**
     * Disabling also turns off focusability, so the fields cannot be typed into while a background
     * task runs. Re-enabling restores both focus flags as well as the enabled state.
     */
    private void setEnabled(Boolean enable) {
        _amountEditText.setEnabled(enable);
        _trxPinEditText.setEnabled(enable);
        _btnConfirm.setEnabled(enable);

        _amountEditText.setFocusable(enable);
        _trxPinEditText.setFocusable(enable);

        _amountEditText.setFocusableInTouchMode(enable);
        _trxPinEditText.setFocusableInTouchMode(enable);
    }

    public void getTrxPin() {
        String caUid = Prefs.getCaUid(this);
        // The lookup runs only when a caUid is stored, although the query itself uses _userId.
        // With no caUid, _trxPin stays empty and every confirm attempt with a typed PIN ends in
        // the mismatch error.
        if (!Util.StringIsNullOrEmpty(caUid)) {
            GetTrxPinTask getTrxPinTask = new GetTrxPinTask();
            getTrxPinTask.execute();
        }
    }

    private void transferAirtime() {
        // Stops a repeated tap from starting a second transfer while one is still running.
        if (mTransferAirtimeTask != null) {
            return;
        }
        _amountEditText.setError(null);
        _trxPinEditText.setError(null);

        _amount = _amountEditText.getText().toString().trim();
        String trxPin = _trxPinEditText.getText().toString().trim();
        View focusView = null;
        boolean cancel = false;

        // The checks run in order: amount, then whether a PIN was typed, then whether it matches.
        // Only the first failure is flagged and focused. For example, "0" or "-3" parses to a
        // value <= 0 and gets the empty-amount error, while "12.50" goes on to the PIN checks.
        if ("".equals(_amount)) {
            _amountEditText.setError(getString(R.string.amountEmpty));
            focusView = _amountEditText;
            cancel = true;
        } else {
            Double amountValue = 0.00;
            try {
                amountValue = Double.parseDouble(_amount);
            } catch (NumberFormatException e) {
                // Text such as a lone "." is no amount: it stays 0 and is refused below.
            }
            if (amountValue <= 0) {
                _amountEditText.setError(getString(R.string.amountEmpty));
                focusView = _amountEditText;
                cancel = true;
            } else if (TextUtils.isEmpty(trxPin)) {
                _trxPinEditText.setError(getString(R.string.trxPinEmpty));
                focusView = _trxPinEditText;
                cancel = true;
            } else if (!trxPin.equals(_trxPin)) {
                _trxPinEditText.setError(getString(R.string.trxPinNotMatch));
                focusView = _trxPinEditText;
                cancel = true;
            }
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // The form is locked and the spinner shown before the task starts;
            // TransferAirtimeTask's onPostExecute or onCancelled undoes both.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
            mTransferAirtimeTask = new TransferAirtimeTask();
            mTransferAirtimeTask.execute((Void) null);
        }
    }

    /**
     * Runs the balance check and the transfer for the amount in _amount off the UI thread. The
     * result is true on success, false when the balance is too low or the transfer is refused, and
     * null when an exception was thrown, in which case _exception holds it.
     */
    public class TransferAirtimeTask extends AsyncTask<Void, Void, Boolean> {
        private Exception _exception = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isTransferAirtimeSuccess = false;
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(TransferAirtimeActivity.this);

                _isAgentAirtimeSufficient = false;
                // _amount only reaches this point after parsing to a positive number in
                // transferAirtime. The same Double is used for both the balance check and the
                // transfer.
                Double agAirt = Double.parseDouble(_amount.trim());
                if (armasterBLL.isAgentAirtimeSufficient(_userId, agAirt)) {
                    _isAgentAirtimeSufficient = true;
                    isTransferAirtimeSuccess = armasterBLL.transferAgentAirtime(_userId, _dbcode, agAirt);
                } else {
                    _isAgentAirtimeSufficient = false;
                    isTransferAirtimeSuccess = false;
                }
            }
            catch (Exception ex) {
                _exception = ex;
                // null marks the exception case, which onPostExecute sends to
                // Common.handleException.
                isTransferAirtimeSuccess = null;
            }
            return isTransferAirtimeSuccess;
        }

        @Override
        protected void onPostExecute(Boolean res) {
            // The reference is cleared first, so a new transfer can be started from the re-enabled
            // form whichever branch follows.
            mTransferAirtimeTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
            Context context = TransferAirtimeActivity.this;
            // The exception check must come before any use of res: res is null in that case, and
            // unboxing it with !res would throw a NullPointerException.
            if (_exception != null) {
                Common.handleException(context, _exception);
            }
            else if (isCancelled()) {
                return;
            }
            else {
                // Low balance is tested before res because res is also false then. This order
                // gives the specific insufficient-airtime message instead of the generic failure.
                if (!_isAgentAirtimeSufficient) {
                    Snackbar.make(_transferAirtimeView, R.string.airtimeInsuffient, 6000).show();
                } else if (!res) {
                    Snackbar snackbar = Snackbar.make(_transferAirtimeView, R.string.transferAirtimeFail, 6000);
                    TextView snackView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                    // Lets a long failure message wrap to up to five lines rather than being cut
                    // short.
                    snackView.setMaxLines(5);
                    snackbar.show();
                }
                else if (res) {
                    Toast.makeText(context, R.string.transferAirtimeSuccess, Toast.LENGTH_LONG).show();
                    Snackbar.make(_transferAirtimeView, R.string.transferAirtimeSuccess, 6000).show();
                    // The current screen is finished before the menu starts. CLEAR_TOP together
                    // with SINGLE_TOP brings back an existing MainMenuActivity and closes the
                    // screens above it in the task, instead of stacking a new copy.
                    finish();
                    Intent intent = new Intent(TransferAirtimeActivity.this, MainMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mTransferAirtimeTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches the account records for _userId and takes the first record's mobile_topup_pin as the
     * expected PIN. The form stays disabled from onPreExecute until onPostExecute. onPostExecute
     * re-enables it before looking at errors, so the form is usable again even when the lookup
     * fails.
     */
    private class GetTrxPinTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
        private Exception _exception = null;

        protected void onPreExecute() {
            super.onPreExecute();

            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            List<ArmasterInfo.Armaster> resList = null;
            try {
                // Cleared first, so a failed or empty lookup leaves no earlier PIN that a typed
                // value could still match.
                _trxPin = "";
                ArmasterBLL armasterBLL = new ArmasterBLL(TransferAirtimeActivity.this);
                resList = armasterBLL.getArmasterByDbcode(_userId);
            }
            catch (Exception ex) {
                _exception = ex;
            }
            return resList;
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(List<ArmasterInfo.Armaster> resList) {
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
            Context context = TransferAirtimeActivity.this;
            if (_exception != null) {
                Common.handleException(context, _exception);
            }
            else if (isCancelled()) {
                return;
            }
            else {
                // Only the first record is used; a null or empty list leaves _trxPin empty.
                if (resList != null && resList.size() > 0) {
                    ArmasterInfo.Armaster armaster = resList.get(0);

                    // Trimmed because transferAirtime also trims the typed PIN before comparing,
                    // so stray spaces on either side do not cause a mismatch.
                    _trxPin = armaster.mobile_topup_pin.trim();
                }
            }
        }
    }
}

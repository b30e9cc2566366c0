/*
 * Final step of an airtime top-up: it takes the telco, package and phone number from the launching
 * Intent, lets the user choose between agent airtime credit and a prepaid card, checks a
 * transaction PIN, and submits the top-up. On creation GetTrxPinTask loads the user's card number,
 * expiry date and PIN in the background. When a record comes back it starts CheckBalanceTask,
 * which compares the card balance with the package amount and stores the result in
 * _isFinexusBalanceSufficient. The confirm button runs airtimeTopup, which checks the chosen mode
 * and the typed PIN against those loaded values and then starts AirtimeTopupTask. That task checks
 * agent airtime when needed, calls the top-up and turns the returned status string into a message
 * or a return to the main menu; all tasks share the activity's fields, so a confirm only passes
 * after the earlier loads have finished.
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
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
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

public class AirtimeTopup3Activity extends AppCompatActivity {

    private Button _btnBack;
    private Button _btnConfirm;
    private EditText _trxPinEditText;
    private RadioButton _radioAirtimeCredit;
    private RadioButton _radioFinexus;
    private TextView _airtimeCreditTextView;
    private ImageButton _finexusImageButton;

    private View _airtimeTopupView;
    private ProgressBar _progressBar;

    /**
     * The empty defaults are replaced in onCreate, and become null when an extra is missing.
     * _telcoPackage is expected to look like "RM10", because both tasks strip "RM" and parse the
     * rest as a double.
     */
    private String _telcoImageUri = "";
    private String _telcoName = "";
    private String _telcoAcctNo= "";
    private String _telcoPrepaidAccessMenu = "";
    private String _telcoPackage = "";
    private String _phone = "";

    /**
     * Filled from the first record GetTrxPinTask returns. Until then they stay empty, so
     * airtimeTopup refuses a card payment and rejects every PIN, since an empty entry is refused
     * before the comparison.
     */
    private String _finexusCardNo = "";
    private String _finexusExpiryDate = "";
    private String _trxPin = "";
    private String _userId = "";
    /**
     * Set by airtimeTopup to one of two literal mode strings just before AirtimeTopupTask starts;
     * the task and the server call read it.
     */
    private String _paymentMode = "";

    /**
     * Written on background threads by the tasks and read in onPostExecute and airtimeTopup. Both
     * start false, so a card payment is refused until a balance check has passed.
     */
    private Boolean _isAgentAirtimeSufficient = false;
    private Boolean _isFinexusBalanceSufficient = false;

    /**
     * Non-null while a top-up request runs, and airtimeTopup returns early in that case so
     * repeated taps send one request; it is cleared in onPostExecute and onCancelled.
     */
    private AirtimeTopupTask mAirtimeTopupTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airtime_topup3);

        _userId = Prefs.getUserUid(this);

        _btnBack = (Button)findViewById(R.id.btnBack);
        _btnConfirm = (Button)findViewById(R.id.btnConfirm);

        _trxPinEditText = (EditText)findViewById(R.id.trxPinEditText);
        _radioAirtimeCredit = (RadioButton)findViewById(R.id.radioAirtimeCredit);
        _radioFinexus = (RadioButton)findViewById(R.id.radioFinexus);
        _airtimeCreditTextView = (TextView)findViewById(R.id.airtimeCreditTextView);
        _finexusImageButton = (ImageButton)findViewById(R.id.finexusImageButton);

        // Tints the PIN field's underline with the button colour.
        int color = getResources().getColor(R.color.colorButton);
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        ViewCompat.setBackgroundTintList(_trxPinEditText, colorStateList);

        _airtimeTopupView = findViewById(R.id.airtime_topup_form);
        _progressBar = (ProgressBar)findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();
        _telcoImageUri = intent.getStringExtra("telcoImageUri");
        _telcoName = intent.getStringExtra("telcoName");
        _telcoAcctNo = intent.getStringExtra("telcoAcctNo");
        _telcoPrepaidAccessMenu = intent.getStringExtra("telcoPrepaidAccessMenu");
        _telcoPackage = intent.getStringExtra("telcoPackage");
        _phone = intent.getStringExtra("phone");

        _btnBack = (Button)findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        _btnConfirm = (Button)findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                airtimeTopup();
            }
        });

        // Tapping the credit label or the card image selects the matching radio button and clears
        // the other, so the two options act as one exclusive choice.
        _airtimeCreditTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _radioFinexus.setChecked(false);
                _radioAirtimeCredit.setChecked(true);
            }
        });

        _finexusImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                _radioFinexus.setChecked(true);
                _radioAirtimeCredit.setChecked(false);
            }
        });

        // Starts loading the stored card details and PIN; GetTrxPinTask disables the form until
        // that load ends.
        getTrxPin();
    }

    /**
     * Keeps the two payment radios exclusive: checking one unchecks the other, while an unchecked
     * click changes nothing.
     */
    public void onRadioButtonClicked(View view) {
        boolean checked = ((RadioButton) view).isChecked();

        switch(view.getId()) {
            case R.id.radioAirtimeCredit:
                if (checked)
                    _radioFinexus.setChecked(false);
                break;
            case R.id.radioFinexus:
                if (checked)
                    _radioAirtimeCredit.setChecked(false);
                break;
        }
    }

    /**
     * Locks or unlocks the PIN field and the confirm button together; focusability is toggled as
     * well, so a disabled field cannot take keyboard focus.
     */
    private void setEnabled(Boolean enabled) {
        _trxPinEditText.setEnabled(enabled);
        _btnConfirm.setEnabled(enabled);

        _trxPinEditText.setFocusable(enabled);
        _trxPinEditText.setFocusableInTouchMode(enabled);
    }

    /**
     * Runs only when Prefs holds a non-empty CA uid. Otherwise nothing is loaded, the card fields
     * and PIN stay empty, and every confirm fails the PIN match.
     */
    public void getTrxPin() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(AirtimeTopup3Activity.this))) {
            GetTrxPinTask getTrxPinTask = new GetTrxPinTask();
            getTrxPinTask.execute();
        }
    }

    /**
     * Uses the same guard as getTrxPin and is called from GetTrxPinTask once the card number and
     * expiry date are set.
     */
    public void checkBalance() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(AirtimeTopup3Activity.this))) {
            CheckBalanceTask checkBalanceTask = new CheckBalanceTask();
            checkBalanceTask.execute();
        }
    }

    private class CheckBalanceTask extends AsyncTask<String, Integer, String> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String balance = null;

            try {
                // Reset before the call, so a failed or errored check leaves card payments
                // blocked.
                _isFinexusBalanceSufficient = false;

                ArmasterBLL armasterBLL = new ArmasterBLL(AirtimeTopup3Activity.this);
                // Going by onPostExecute, the result is either a numeric balance string or "No
                // Record Found".
                balance = armasterBLL.checkBalance(_finexusCardNo, _finexusExpiryDate);
            } catch (Exception e) {
                _exception = e;
            }

            return balance;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final String balance) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context c = AirtimeTopup3Activity.this;

            if (_exception != null) {
                Common.handleException(c, _exception);
            }
            else if (!isCancelled()) {
                // A null or empty balance, a cancelled task or an exception leave the flag false.
                // Example: balance "25.50" with package "RM30" gives 25.50 < 30.0, so the card
                // counts as insufficient; "30" against "RM30" counts as sufficient because
                // equality passes.
                if (balance != null && !"".equals(balance)) {
                    if ("No Record Found".equals(balance)) {
                        _isFinexusBalanceSufficient = false;
                    }
                    else {
                        Double balanceValue = Double.parseDouble(balance);
                        // For example "RM30" becomes "30" after the strip and trim, then 30.0.
                        Double amountValue = Double.parseDouble(_telcoPackage.replace("RM", "").trim());

                        if (balanceValue < amountValue) {
                            _isFinexusBalanceSufficient = false;
                        }
                        else {
                            _isFinexusBalanceSufficient = true;
                        }
                    }
                }
            }
        }
    }

    public class AirtimeTopupTask extends AsyncTask<Void, Void, String> {
        private Exception _exception = null;

        @Override
        protected String doInBackground(Void... params) {
            String success = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(AirtimeTopup3Activity.this);
                // Reset first, so an exception leaves the flag false.
                _isAgentAirtimeSufficient = false;

                Double packageAmount = Double.parseDouble(_telcoPackage.replace("RM", "").trim());

                // Card payments skip the agent airtime check. The flag is set true so that
                // onPostExecute goes on to read the server's status string.
                if ("Finexus Visa Prepaid".equals(_paymentMode)) {
                    _isAgentAirtimeSufficient = true;
                }
                else {
                    // Example: with package RM10 and too little agent credit, "" is returned.
                    // onPostExecute then shows the insufficient-airtime message before looking at
                    // any status.
                    if (!armasterBLL.isAgentAirtimeSufficient(_userId, packageAmount)) {
                        _isAgentAirtimeSufficient = false;
                        return "";
                    }
                    else {
                        _isAgentAirtimeSufficient = true;
                    }
                }

                // The amount is sent as the bare number, for example "10" for "RM10". The returned
                // string is matched literally in onPostExecute.
                success = armasterBLL.topUpSubscriberAirtime(_userId, _telcoAcctNo, _telcoName, _telcoPackage.replace("RM", "").trim(), _phone, _paymentMode);
            } catch (Exception e) {
                _exception = e;
            }

            return success;
        }

        @Override
        protected void onPostExecute(final String success) {
            // Cleared first, so another confirm is allowed whatever the outcome.
            mAirtimeTopupTask = null;

            setEnabled(true);

            _progressBar.setVisibility(View.INVISIBLE);

            Context c = AirtimeTopup3Activity.this;

            if (_exception != null) {
                Common.handleException(c, _exception);
            }
            else if (!isCancelled()) {
                // The sufficiency flag is tested before the status, so the empty result from the
                // early return shows the airtime message. A status not listed below shows nothing
                // and only re-enables the form.
                if (!_isAgentAirtimeSufficient) {
                    Snackbar.make(_airtimeTopupView, R.string.airtimeInsuffient, 6000)
                            .show();
                }
                else if ("No User Account Found".equals(success)) {
                    Snackbar.make(_airtimeTopupView, success, 6000)
                            .show();
                }
                else if ("No Finexus Visa Prepaid Card Info Found".equals(success)) {
                    Snackbar.make(_airtimeTopupView, success, 6000)
                            .show();
                }
                else if ("Fund Transfer Failed".equals(success)) {
                    Snackbar.make(_airtimeTopupView, success, 6000)
                            .show();
                }
                else if ("Failed".equals(success)) {
                    // A "Failed" status is shown as the duplicate top-up message, allowed up to
                    // five lines so long text is not cut off.
                    Snackbar snackbar = Snackbar.make(_airtimeTopupView, R.string.duplicateTopup, 6000);
                    View snackbarView = snackbar.getView();
                    TextView tv = (TextView)snackbarView.findViewById(R.id.snackbar_text);
                    tv.setMaxLines(5);
                    snackbar.show();
                }
                else if ("Success".equals(success)) {
                    Toast.makeText(c, R.string.topupSuccess, Toast.LENGTH_LONG).show();
                    Snackbar.make(_airtimeTopupView, R.string.topupSuccess, 6000).show();

                    // On success this activity finishes and MainMenuActivity is brought forward.
                    // CLEAR_TOP with SINGLE_TOP drops the activities above it in the task, and a
                    // "proceed" extra is passed along.
                    AirtimeTopup3Activity.this.finish();

                    Intent intent = new Intent(AirtimeTopup3Activity.this, MainMenuActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("proceed", "proceed");
                    startActivity(intent);
                }
            }
        }

        @Override
        protected void onCancelled() {
            mAirtimeTopupTask = null;

            setEnabled(true);

            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private class GetTrxPinTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The form stays disabled while loading, so the user cannot confirm before the PIN is
            // known.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            List<ArmasterInfo.Armaster> armasterList = null;

            try {
                // Cleared before the fetch, so an error or empty result leaves no stale card data
                // or PIN.
                _finexusCardNo = "";
                _finexusExpiryDate = "";
                _trxPin = "";

                ArmasterBLL armasterBLL = new ArmasterBLL(AirtimeTopup3Activity.this);
                armasterList = armasterBLL.getArmasterByDbcode(_userId);
            }
            catch(Exception e) {
                _exception = e;
            }

            return armasterList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final List<ArmasterInfo.Armaster> armasterList) {
            // The form is re-enabled and focused even after an error or an empty result.
            setEnabled(true);
            _trxPinEditText.requestFocus();
            _progressBar.setVisibility(View.INVISIBLE);

            Context c = AirtimeTopup3Activity.this;

            if (_exception != null)
                Common.handleException(c, _exception);
            else if (!isCancelled()) {
                // Only the first record is used, with each value trimmed. The balance check starts
                // only when a record exists.
                if (armasterList != null && armasterList.size() > 0) {
                    ArmasterInfo.Armaster armaster = armasterList.get(0);
                    _finexusCardNo = armaster.finexus_wallet_id.trim();
                    _finexusExpiryDate = armaster.finexus_wallet_expdt.trim();
                    _trxPin = armaster.mobile_topup_pin.trim();
                    checkBalance();
                }
            }
        }
    }

    private void airtimeTopup() {
        if (mAirtimeTopupTask != null) {
            return;
        }

        _trxPinEditText.setError(null);
        String trxPin = _trxPinEditText.getText().toString().trim();

        // Card mode needs a card number and an expiry date that are neither empty nor "-", plus a
        // passed balance check. Each failure shows a snackbar and returns before the PIN is looked
        // at.
        if (_radioFinexus.isChecked()) {
            _paymentMode = "Finexus Visa Prepaid";

            if ("".equals(_finexusCardNo) || "-".equals(_finexusCardNo)) {
                Snackbar snackbar =  Snackbar.make(_airtimeTopupView, R.string.finexusCardNoEmpty, 6000);
                View snackbarView = snackbar.getView();
                TextView tv = (TextView)snackbarView.findViewById(R.id.snackbar_text);
                tv.setMaxLines(5);
                snackbar.show();
                return;
            }

            if ("".equals(_finexusExpiryDate) || "-".equals(_finexusExpiryDate)) {
                Snackbar snackbar =  Snackbar.make(_airtimeTopupView, R.string.finexusCardExpiryDateEmpty, 6000);

                View snackbarView = snackbar.getView();
                TextView tv = (TextView)snackbarView.findViewById(R.id.snackbar_text);
                tv.setMaxLines(5);
                snackbar.show();
                return;
            }

            if (!_isFinexusBalanceSufficient) {
                Snackbar.make(_airtimeTopupView, R.string.insufficientBalance, 6000)
                        .show();
                return;
            }
        }
        else {
            _paymentMode = "Airtime Credit";
        }

        boolean cancel = false;
        View focusView = null;

        // The trimmed entry must equal the loaded PIN exactly, case included. Both failures set
        // the field error and move focus to it instead of starting the request.
        if (TextUtils.isEmpty(trxPin)) {
            _trxPinEditText.setError(getString(R.string.trxPinEmpty));
            focusView = _trxPinEditText;
            cancel = true;
        }
        else if (!trxPin.equals(_trxPin)) {
            _trxPinEditText.setError(getString(R.string.trxPinNotMatch));
            focusView = _trxPinEditText;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        }
        else {
            // The form is locked and the task recorded before execute, so the early-return guard
            // covers the whole request.
            setEnabled(false);

            _progressBar.setVisibility(View.VISIBLE);

            mAirtimeTopupTask = new AirtimeTopupTask();
            mAirtimeTopupTask.execute((Void) null);
        }
    }
}

/*
 * Shows and edits a user's prepaid card pay mode (card number and expiry) and offers balance
 * checks and a one-time PIN request. onCreate reads the user id from Prefs and the pay mode from
 * the launching intent, then starts GetKycTask to fill the form from the first KYC record; after a
 * save, GetPayModeTask refills it from the first Armaster record. Each server call runs in an
 * AsyncTask whose doInBackground calls a BLL and keeps any exception for onPostExecute to pass to
 * Common.handleException, while the pre and post steps toggle the progress bar and setEnabled. The
 * full card id is kept in _cardNo, separate from the masked text on screen, and expiry dates are
 * sent as MMYYYY and read back from six-character strings.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.info.KycInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class SetPayModeActivity extends AppCompatActivity {

    // UI references.
    private EditText _cardNoEditText;
    private EditText _expiryMonthEditText;
    private EditText _expiryYearEditText;
    private EditText _balanceEditText;

    private ImageView _payModeImageView;
    private RelativeLayout _balanceView;
    private TextView _expiryDateTextView;
    private RelativeLayout _expiryDateView;

    private View _payModeView;
    private ProgressBar _progressBar;

    /**
     * Holds the running save task and blocks a second save while one is in flight; both
     * onPostExecute and onCancelled reset it to null so another save can start.
     */
    private SetPayModeTask mSetPayModeTask = null;

    /**
     * Read once in onCreate and passed to every BLL call as the user key for lookup, save, PIN
     * request and balance.
     */
    private String _userId = "";
    /**
     * Taken from the intent's "payMode" extra; the load tasks upper-case and trim it, and only
     * "FINEXUS VISA PREPAID" makes them copy record fields into the form.
     */
    private String _payMode = "";
    /**
     * Full, unmasked card id, while the card field shows only twelve x's and the last four
     * characters; checkBalance sends this value, not the field text, and PinRequestTask forwards
     * it to SetPinActivity.
     */
    private String _cardNo = "";

    private Button _btnBack;
    private Button _btnCheckBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_set_pay_mode);

        // Read before any task starts, because every background call below uses _userId.
        _userId = Prefs.getUserUid(this);


        _cardNoEditText = (EditText) findViewById(R.id.cardNoEditText);
        _expiryMonthEditText = (EditText) findViewById(R.id.expiryMonthEditText);
        _expiryYearEditText = (EditText) findViewById(R.id.expiryYearEditText);
        _balanceEditText = (EditText) findViewById(R.id.balanceEditText);

        _payModeImageView = (ImageView) findViewById(R.id.payModeImageView);

        _balanceView = (RelativeLayout) findViewById(R.id.balance_form);
        _expiryDateTextView = (TextView) findViewById(R.id.expiryDateTextView);

        _expiryDateView = (RelativeLayout) findViewById(R.id.expiry_date_form);

        _payModeView = findViewById(R.id.pay_mode_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        // Paymode
        Intent payModeIntent = getIntent();
        // No default is applied here, so a launch without the extra leaves _payMode null.
        _payMode = payModeIntent.getStringExtra("payMode");

        // The same tint is applied to all four edit fields so their underlines share the button
        // colour.
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));

        ViewCompat.setBackgroundTintList(_cardNoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_expiryMonthEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_expiryYearEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_balanceEditText, colorStateList);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The expiry label and its form stay hidden for the whole screen; only the month and year
        // fields and the balance area change visibility through setEnabled.
        _expiryDateTextView.setVisibility(View.GONE);
        _expiryDateView.setVisibility(View.GONE);

        _btnCheckBalance = (Button) findViewById(R.id.btnCheckBalance);
        _btnCheckBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBalance();
            }
        });

        // The balance field is output only: CheckBalanceTask writes into it and setEnabled clears
        // it, but the user can never type into it.
        _balanceEditText.setEnabled(false);
        _balanceEditText.setFocusable(false);

        // Starts the first load; the form stays read-only until GetKycTask decides whether a card
        // is already on file.
        getKyc();
    }

    /**
     * Asks the user to confirm before a one-time PIN is requested; only the YES button calls
     * pinRequest, NO just closes, and setCancelable(false) stops the dialog being dismissed by
     * back or outside taps.
     */
    private void setPin(){
        AlertDialog.Builder builder = new AlertDialog.Builder(SetPayModeActivity.this);

        builder.setCancelable(false);
        builder.setTitle("Set Pin");
        builder.setMessage("Confirm to request one-time PIN Reference Number, which will be delivered to cardholder via SMS and email?");

        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                pinRequest();
            }
        });

        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        final AlertDialog alert = builder.create();

        // Button colours are set in the show listener because getButton returns the buttons only
        // once the dialog has been shown.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorButtonText));
                alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.colorButtonText));
            }
        });
        alert.show();
    }

    /**
     * Runs only when Util.StringIsNullOrEmpty returns false for Prefs.getCaUid; otherwise no
     * request is sent and nothing is shown.
     */
    public void pinRequest() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            // Copies the field's current text into _cardNo, so the value sent here is also the one
            // PinRequestTask later hands to SetPinActivity.
            String cardNo = _cardNo = _cardNoEditText.getText().toString().trim();

            PinRequestTask pinRequestTask = new PinRequestTask();
            pinRequestTask.execute(cardNo);
        }
    }

    /**
     * Switches the form between editable entry and read-only display; the three card fields change
     * together, with focusability also toggled so disabled fields cannot take focus from touch or
     * keys.
     */
    private void setEnabled(Boolean enabled) {
        _cardNoEditText.setEnabled(enabled);
        _expiryMonthEditText.setEnabled(enabled);
        _expiryYearEditText.setEnabled(enabled);

        _cardNoEditText.setFocusable(enabled);
        _expiryMonthEditText.setFocusable(enabled);
        _expiryYearEditText.setFocusable(enabled);

        _cardNoEditText.setFocusableInTouchMode(enabled);
        _expiryMonthEditText.setFocusableInTouchMode(enabled);
        _expiryYearEditText.setFocusableInTouchMode(enabled);

        // Editable mode hides the balance area and clears any old balance, so a balance is shown
        // only while a stored card is displayed read-only.
        if (enabled) {
            _balanceView.setVisibility(View.GONE);
            _balanceEditText.setText("");
        } else {
            _balanceView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same Prefs.getCaUid check as getKyc; called after each save so the form shows what the
     * server now holds.
     */
    public void getPayMode() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetPayModeTask getPayModeTask = new GetPayModeTask();
            getPayModeTask.execute();
        }
    }

    /**
     * Starts the initial load through KycBLL; nothing happens, and the fields stay as the layout
     * defines them, when the check fails.
     */
    public void getKyc() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetKycTask getKycTask = new GetKycTask();
            getKycTask.execute();
        }
    }

    /**
     * Reloads the saved card from ArmasterBLL by user id; only the first record of the list is
     * used.
     */
    private class GetPayModeTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

        /**
         * Written on the background thread and read in onPostExecute, which runs after
         * doInBackground, so no extra locking is needed for this handoff.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(SetPayModeActivity.this);
                // A thrown exception is kept and null returned, so onPostExecute reports the error
                // instead of filling the form.
                return armasterBLL.getArmasterByDbcode(_userId);
            }catch (Exception ex){
                // Error! notify exception
                _exception = ex;
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {
            // Fields are re-enabled first, and the switch below may disable them again when a card
            // id is found; an empty list or another pay mode leaves them editable.
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);


            // exception
            if (_exception != null) {
                // An exception takes precedence, so the form is not touched when the lookup
                // failed.
                Common.handleException(SetPayModeActivity.this, _exception);
            }
            else {
                if (!isCancelled() && result != null){
                    if(result.size()>0){
                        ArmasterInfo.Armaster armaster = result.get(0);


                        // Only this one pay mode has a case; any other value leaves the fields as
                        // they were.
                        switch(_payMode.toUpperCase().trim()) {
                            case "FINEXUS VISA PREPAID":
                                if(!Util.StringIsNullOrEmpty(armaster.finexus_wallet_id.trim())) {
                                    // Masks all but the last four characters: twelve x's plus
                                    // substring(12, 16). The trimmed id must be at least 16
                                    // characters long, or substring throws
                                    // StringIndexOutOfBoundsException.
                                    _cardNoEditText.setText("xxxxxxxxxxxx" + armaster.finexus_wallet_id.trim().substring(12, 16));
                                    _cardNo = armaster.finexus_wallet_id.trim();
                                    setEnabled(false);
                                }
                                else {
                                    _cardNoEditText.setText("");
                                    _cardNo = "";
                                    setEnabled(true);
                                    _cardNoEditText.requestFocus();
                                }

                                if(!Util.StringIsNullOrEmpty(armaster.finexus_wallet_expdt.trim())){
                                    // Expiry is read as six characters MMYYYY, matching what the
                                    // save builds: "032025" gives month "03" from positions 0–1
                                    // and year "25" from positions 4–5. Any other length clears
                                    // both fields.
                                    if(armaster.finexus_wallet_expdt.trim().length() == 6){
                                        _expiryMonthEditText.setText(armaster.finexus_wallet_expdt.trim().substring(0,2));
                                        _expiryYearEditText.setText(armaster.finexus_wallet_expdt.trim().substring(4,6));
                                    }else{
                                        _expiryMonthEditText.setText("");
                                        _expiryYearEditText.setText("");
                                    }
                                }else{
                                    _expiryMonthEditText.setText("");
                                    _expiryYearEditText.setText("");
                                }
                                break;
                        }
                    }

                }
            }
        }
    }

    /**
     * Initial load from KycBLL by user id; the first record fills the form the same way
     * GetPayModeTask does.
     */
    private class GetKycTask extends AsyncTask<String, Integer, List<KycInfo.Kyc>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Unlike GetPayModeTask, onPostExecute does not re-enable the form in every case, so
            // it stays read-only after an exception, a cancel, a null result or another pay mode.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<KycInfo.Kyc> doInBackground(String... params) {
            try {
                KycBLL kycBLL = new KycBLL(SetPayModeActivity.this);
                return kycBLL.searchKYCByUserId(_userId);
            }catch (Exception ex){
                // Error! notify exception
                _exception = ex;
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<KycInfo.Kyc> result) {


            // Only the progress bar is reset here; the edit state is left to the branches below.
            _progressBar.setVisibility(View.INVISIBLE);


            // exception
            if (_exception != null) {
                Common.handleException(SetPayModeActivity.this, _exception);
            }
            else{
                if (!isCancelled() && result != null){
                    if(result.size()>0){
                        // Only the first KYC record is read even when the search returns several.
                        KycInfo.Kyc kyc = result.get(0);

                        // Same field mapping as GetPayModeTask: masked card number when an id
                        // exists and MMYYYY expiry split into month and last two year digits.
                        switch(_payMode.toUpperCase().trim()) {
                            case "FINEXUS VISA PREPAID":
                                if(!Util.StringIsNullOrEmpty(kyc.finexus_wallet_id.trim())) {
                                    _cardNoEditText.setText("xxxxxxxxxxxx" + kyc.finexus_wallet_id.trim().substring(12, 16));
                                    _cardNo = kyc.finexus_wallet_id.trim();
                                    setEnabled(false);
                                }
                                else{
                                    _cardNoEditText.setText("");
                                    _cardNo = "";
                                    setEnabled(true);
                                    _cardNoEditText.requestFocus();
                                }

                                if(!Util.StringIsNullOrEmpty(kyc.finexus_wallet_expdt.trim())){
                                    if(kyc.finexus_wallet_expdt.trim().length() == 6){
                                        _expiryMonthEditText.setText(kyc.finexus_wallet_expdt.trim().substring(0,2));
                                        _expiryYearEditText.setText(kyc.finexus_wallet_expdt.trim().substring(4,6));
                                    }else{
                                        _expiryMonthEditText.setText("");
                                        _expiryYearEditText.setText("");
                                    }
                                }else{
                                    _expiryMonthEditText.setText("");
                                    _expiryYearEditText.setText("");
                                }
                                break;
                        }
                    }else{
                        // No KYC record at all: the form is cleared and made editable with focus
                        // on the card number so the user can enter a new card.
                        _cardNoEditText.setText("");
                        _cardNo = "";
                        setEnabled(true);
                        _cardNoEditText.requestFocus();
                        _expiryMonthEditText.setText("");
                        _expiryYearEditText.setText("");
                    }

                }
            }
        }
    }

    /**
     * Checks the form in a fixed order (card number, then month, then year) and stops at the first
     * failure, so only one field shows an error at a time.
     */
    private void setPayMode() {
        // A call while a save is still running is ignored rather than queued.
        if (mSetPayModeTask == null){

            // Reset errors.
            _cardNoEditText.setError(null);
            _expiryMonthEditText.setError(null);
            _expiryYearEditText.setError(null);

            // Store values at the time of the save attempt.
            String cardNo = _cardNoEditText.getText().toString().trim();
            String expiryMonth = _expiryMonthEditText.getText().toString().trim();
            String expiryYear = _expiryYearEditText.getText().toString().trim();

            boolean cancel = false;
            View focusView = null;



            // The card number is checked only for emptiness and a length of exactly 16 after
            // trimming; its characters are not checked.
            if (TextUtils.isEmpty(cardNo)) {
                _cardNoEditText.setError(getString(R.string.cardNoEmpty));
                focusView = _cardNoEditText;
                cancel = true;
            } else if (!isCardNo16Digits(cardNo)) {
                _cardNoEditText.setError(getString(R.string.cardNo16Digits));
                focusView = _cardNoEditText;
                cancel = true;
            }
            else if (TextUtils.isEmpty(expiryMonth)) {
                _expiryMonthEditText.setError(getString(R.string.expiryMonthEmpty));
                focusView = _expiryMonthEditText;
                cancel = true;
            } else if (!isExpiryMonthValid(expiryMonth)) {
                _expiryMonthEditText.setError(getString(R.string.expiryMonthInvalid));
                focusView = _expiryMonthEditText;
                cancel = true;
            }
            else if (TextUtils.isEmpty(expiryYear)) {
                _expiryYearEditText.setError(getString(R.string.expiryYearEmpty));
                focusView = _expiryYearEditText;
                cancel = true;
            } else if (!isExpiryYearValid(expiryYear)) {
                _expiryYearEditText.setError(getString(R.string.expiryYearInvalid));
                focusView = _expiryYearEditText;
                cancel = true;
            }


            // When cancel is true, focusView always refers to the field whose check failed,
            // because each failing branch sets both.
            if (cancel) {
                // There was an error; don't attempt to save and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Pad month to two digits and year to four, then save in the background.
                if(expiryMonth.length() == 1){
                    // Example: month "3" and year "5" give "03" and "2005"; year "25" gives "2025"
                    // and "025" gives "2025". Each step makes the year four characters, so no
                    // later step changes it again.
                    expiryMonth = "0" + expiryMonth;
                }

                if(expiryYear.length() == 1){
                    expiryYear = "200" + expiryYear;
                }

                if(expiryYear.length() == 2){
                    expiryYear = "20" + expiryYear;
                }

                if(expiryYear.length() == 3){
                    expiryYear = "2" + expiryYear;
                }

                // The form is locked before the task starts; the task's onPostExecute leaves it
                // locked and then getPayMode refreshes it.
                setEnabled(false);
                _progressBar.setVisibility(View.VISIBLE);
                // The expiry is passed as one string, month followed by year, such as "032025",
                // the same six-character format the load tasks parse.
                mSetPayModeTask = new SetPayModeTask(cardNo, expiryMonth+ expiryYear);
                mSetPayModeTask.execute((Void) null);

            }
        }
    }

    /**
     * Counts characters only, so any 16-character text passes.
     */
    private boolean isCardNo16Digits(String cardNo) {
        return cardNo.length() == 16;
    }

    private boolean isExpiryMonthValid(String expiryMonth) {
        // Non-numeric input makes Integer.parseInt throw NumberFormatException instead of
        // returning false; "0" and "13" return false, "1" through "12" return true.
        int month = Integer.parseInt(expiryMonth);

        if(month > 0 && month <=12)
            return true;
        else
            return false;
    }

    /**
     * Any positive number passes, so "5" and "2025" are both valid; the caller then pads short
     * years to four digits.
     */
    private boolean isExpiryYearValid(String expiryYear) {
        int year = Integer.parseInt(expiryYear);

        if(year > 0)
            return true;
        else
            return false;
    }

    /**
     * Saves the checked card number and MMYYYY expiry through ArmasterBLL.savePayMode for the
     * current user and pay mode.
     */
    public class SetPayModeTask extends AsyncTask<Void, Void, Boolean> {

        private Exception _exception = null;

        private final String mCardNo;
        private final String mExpiryDate;

        /**
         * Values are captured at construction, so later edits to the form do not change what this
         * task sends.
         */
        SetPayModeTask(String cardNo, String expiryDate ) {
            mCardNo = cardNo;
            mExpiryDate = expiryDate;

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(SetPayModeActivity.this);
                // An exception returns null, which onPostExecute treats the same as a false
                // result.
                return armasterBLL.savePayMode(_userId, _payMode, mCardNo, mExpiryDate);
            }
            catch (Exception ex)
            {
                // Error! notify exception
                _exception = ex;
                return null;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new save can start once this one has finished, whatever its
            // outcome.
            mSetPayModeTask = null;

            // The form stays read-only here; GetPayModeTask, started by getPayMode below, decides
            // the final edit state from the reloaded record.
            setEnabled(false);
            _progressBar.setVisibility(View.INVISIBLE);

            // Boolean.TRUE.equals handles the null returned after an exception, which shows the
            // failure message.
            if (Boolean.TRUE.equals(success)) {
                // Snackbar.make takes a custom duration in milliseconds, so each message stays for
                // six seconds.
                Snackbar.make(_payModeView, R.string.setPayModeSuccess, 6000).show();
            } else {
                Snackbar.make(_payModeView, R.string.setPayModeFail, 6000).show();
            }

            getPayMode();
        }

        @Override
        protected void onCancelled() {
            // A cancelled save unlocks the form right away, since onPostExecute and its reload do
            // not run.
            mSetPayModeTask = null;

            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Requests a one-time PIN for the card number given as the first parameter; a result carrying
     * a sequence number opens SetPinActivity.
     */
    private class PinRequestTask extends AsyncTask<String, Integer, String> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(SetPayModeActivity.this);
                // The result is free text from ArmasterBLL and is read by string matching in
                // onPostExecute.
                return armasterBLL.transactionPinRequest(_userId, params[0]);
            }catch (Exception ex){
                // Error! notify exception
                _exception = ex;
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            // The form is not re-enabled here; it stays as onPreExecute left it when the PIN
            // screen opens or a message appears.
            _progressBar.setVisibility(View.INVISIBLE);

            // exception
            if (_exception != null) {
                Common.handleException(SetPayModeActivity.this, _exception);
            }
            else {
                if (!isCancelled() && result != null) {
                    // The "Sequence No.:" prefix is removed and the rest passed on: "Sequence
                    // No.:12345" sends "12345" with the card number in _cardNo.
                    if(result.contains("Sequence No.:")){
                        Intent intent = new Intent(SetPayModeActivity.this, SetPinActivity.class);
                        intent.putExtra("cardNo", _cardNo);
                        intent.putExtra("sequenceNo", result.replace("Sequence No.:", ""));
                        startActivity(intent);

                    }else if(result.contains("Fail")){
                        // A reply containing "Fail" is shown as is; any other reply without a
                        // sequence number shows nothing.
                        Snackbar.make(_payModeView, result, 6000).show();
                    }

                }
            }
        }
    }

    /**
     * Needs the same Prefs.getCaUid check as the other requests; it uses the stored full id in
     * _cardNo, so a balance can be checked while the card field shows the masked number.
     */
    public void checkBalance() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            String cardNo = _cardNo;
            String expiryMonth = _expiryMonthEditText.getText().toString().trim();
            String expiryYear = _expiryYearEditText.getText().toString().trim();

            // Pads the expiry the same way setPayMode does, so month "3" and year "25" become
            // "032025"; unlike setPayMode, nothing is checked first.
            if(expiryMonth.length() == 1){
                expiryMonth = "0" + expiryMonth;
            }

            if(expiryYear.length() == 1){
                expiryYear = "200" + expiryYear;
            }

            if(expiryYear.length() == 2){
                expiryYear = "20" + expiryYear;
            }

            if(expiryYear.length() == 3){
                expiryYear = "2" + expiryYear;
            }
            CheckBalanceTask checkBalanceTask = new CheckBalanceTask();
            // The card id and the MMYYYY expiry are passed as params[0] and params[1] in that
            // order, which doInBackground reads back by position.
            checkBalanceTask.execute(cardNo, expiryMonth + expiryYear);
        }
    }

    /**
     * Fetches the card balance and writes it into the read-only balance field.
     */
    private class CheckBalanceTask extends AsyncTask<String, Integer, String> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The form's edit state is not changed, so fields shown read-only stay that way during
            // the check.
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(SetPayModeActivity.this);
                String cardNo = params[0];
                String expiryDate = params[1];
                // An exception returns null, so no balance text is written.
                return armasterBLL.checkBalance(cardNo, expiryDate);
            }catch (Exception ex){
                // Error! notify exception
                _exception = ex;
                return null;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            _progressBar.setVisibility(View.INVISIBLE);

            // exception
            if (_exception != null) {
                Common.handleException(SetPayModeActivity.this, _exception);
            }
            else {
                // A null or empty result leaves the previous balance text unchanged rather than
                // clearing it.
                if (!isCancelled() && result != null && !"".equals(result)) {
                    _balanceEditText.setText(result);
                }
            }
        }
    }

}

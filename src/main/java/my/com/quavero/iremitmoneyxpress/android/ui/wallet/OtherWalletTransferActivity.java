/*
 * Transfers money from the user's own prepaid card wallet to another wallet after checking the
 * card balance and a transaction PIN. onCreate starts GetPayModeTask, which fills the card number,
 * expiry date and expected PIN from the user's record. The confirm button calls transferWallet,
 * which needs those fields before it checks the destination, the amount and the PIN, and then
 * starts TransferWalletTask. That task reads the card balance, transfers only if the balance
 * covers the amount, and reports success when the reply contains "Approved". The shared fields are
 * written on background threads and read on the UI thread, so they must be filled in this order.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.wallet;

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

public class OtherWalletTransferActivity extends AppCompatActivity {
    /**
     * Non-null only while a transfer runs. It blocks a second transfer from repeated taps until
     * onPostExecute or onCancelled clears it.
     */
    private TransferWalletTask mTransferWalletTask = null;

    private String _userId = "";
    private String _walletTo = "";
    private String _amount = "";
    /**
     * Card number and expiry are both set by GetPayModeTask. While either is "", transferWallet
     * refuses to go on.
     */
    private String _finexusCardNo = "";
    private String _finexusExpiryDate = "";
    /**
     * Expected PIN, loaded with the card details. It is "" until the lookup succeeds.
     */
    private String _trxPin = "";
    /**
     * Set by the balance checks. It decides whether the insufficient-balance message is shown
     * instead of the transfer result.
     */
    private Boolean _isFinexusBalanceSufficient = false;

    private EditText _walletToEditText, _amountEditText, _trxPinEditText;
    private Button _btnBack, _btnConfirm;
    private View _transferWalletView;
    private ProgressBar _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_wallet_transfer);

        _userId = Prefs.getUserUid(OtherWalletTransferActivity.this);

        // Set up the wallet transfer form.
        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnConfirm = (Button) findViewById(R.id.btnConfirm);

        _walletToEditText = (EditText) findViewById(R.id.walletToEditText);
        _amountEditText = (EditText) findViewById(R.id.amountEditText);
        _trxPinEditText = (EditText) findViewById(R.id.trxPinEditText);

        ColorStateList color = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_amountEditText, color);
        ViewCompat.setBackgroundTintList(_trxPinEditText, color);
        ViewCompat.setBackgroundTintList(_walletToEditText, color);

        _transferWalletView = findViewById(R.id.other_wallet_transfer_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OtherWalletTransferActivity.this.finish();
            }
        });

        _btnConfirm = (Button) findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transferWallet();
            }
        });

        // Starts loading the card details and PIN. The form stays disabled until they arrive.
        getPayMode();
    }

    /**
     * Every input and the confirm button switch together, with focusability as well, so nothing
     * can be edited while a task runs.
     */
    private void setEnabled(Boolean mode) {
        _walletToEditText.setEnabled(mode);
        _amountEditText.setEnabled(mode);
        _trxPinEditText.setEnabled(mode);
        _btnConfirm.setEnabled(mode);

        _walletToEditText.setFocusable(mode);
        _amountEditText.setFocusable(mode);
        _trxPinEditText.setFocusable(mode);

        _walletToEditText.setFocusableInTouchMode(mode);
        _amountEditText.setFocusableInTouchMode(mode);
        _trxPinEditText.setFocusableInTouchMode(mode);
    }

    /**
     * Without a stored caUid the lookup is skipped, so the card fields stay "" and each confirm
     * only shows the missing-card message.
     */
    public void getPayMode() {
        String caUid = Prefs.getCaUid(OtherWalletTransferActivity.this);
        if (!Util.StringIsNullOrEmpty(caUid)) {
            GetPayModeTask task = new GetPayModeTask();
            task.execute();
        }
    }

    /**
     * Starts a separate balance lookup that sets _isFinexusBalanceSufficient from the card balance
     * and the last entered _amount.
     */
    public void checkBalance() {
        String caUid = Prefs.getCaUid(OtherWalletTransferActivity.this);
        if (!Util.StringIsNullOrEmpty(caUid)) {
            CheckBalanceTask task = new CheckBalanceTask();
            task.execute();
        }
    }

    /**
     * Checks run in a fixed order: card details, destination, amount, then PIN. Only the first
     * failing field gets an error and focus.
     */
    private void transferWallet() {
        if (mTransferWalletTask != null) {
            return;
        }

        // Reset errors and store the entered values.
        _walletToEditText.setError(null);
        _amountEditText.setError(null);
        _trxPinEditText.setError(null);

        // Kept in fields rather than locals because TransferWalletTask reads _walletTo and _amount
        // on its background thread.
        _walletTo = _walletToEditText.getText().toString().trim();
        _amount = _amountEditText.getText().toString().trim();
        String trxPin = _trxPinEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // A missing card or expiry shows only a snackbar, marks no field and starts no task. This
        // happens whenever GetPayModeTask has not filled them.
        if ("".equals(_finexusCardNo)) {
            Snackbar.make(_transferWalletView, R.string.finexusCardNoEmpty, 6000).show();
        } else if ("".equals(_finexusExpiryDate)) {
            Snackbar.make(_transferWalletView, R.string.finexusCardExpiryDateEmpty, 6000).show();
        } else {
            // Check for a valid destination wallet
            if ("".equals(_walletTo)) {
                _walletToEditText.setError(getString(R.string.walletToEmpty));
                focusView = _walletToEditText;
                cancel = true;
            } else if ("".equals(_amount)) {
                _amountEditText.setError(getString(R.string.amountEmpty));
                focusView = _amountEditText;
                cancel = true;
            } else {
                Double amt = 0.00;
                try {
                    amt = Double.parseDouble(_amount);
                } catch (NumberFormatException e) {
                    // Text such as a lone "." is no amount: it stays 0 and is refused below.
                }

                // Zero and negative amounts are refused with the same message as an empty one,
                // e.g. "0.00" parses to 0 and is rejected.
                if (amt <= 0) {
                    _amountEditText.setError(getString(R.string.amountEmpty));
                    focusView = _amountEditText;
                    cancel = true;
                } else if (TextUtils.isEmpty(trxPin)) {
                    _trxPinEditText.setError(getString(R.string.trxPinEmpty));
                    focusView = _trxPinEditText;
                    cancel = true;
                } else if (!trxPin.equals(_trxPin)) {
                    // Both sides are trimmed, so surrounding spaces typed around the PIN do not
                    // cause a mismatch.
                    _trxPinEditText.setError(getString(R.string.trxPinNotMatch));
                    focusView = _trxPinEditText;
                    cancel = true;
                }
            }

            if (cancel) {
                // There was an error; don't attempt Wallet Transfer and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // Show a progress spinner, and kick off a background task to
                // perform the user wallet transfer attempt.
                setEnabled(false);
                _progressBar.setVisibility(View.VISIBLE);
                // Assigned before execute so that the guard at the top of transferWallet sees the
                // running task at once.
                mTransferWalletTask = new TransferWalletTask();
                mTransferWalletTask.execute((Void) null);
            }
        }
    }

    public class TransferWalletTask extends AsyncTask<Void, Void, String> {
        private Exception _exception = null;

        @Override
        protected String doInBackground(Void... params) {
            String result = null;
            try {
                ArmasterBLL bll = new ArmasterBLL(OtherWalletTransferActivity.this);

                // Preset to "" so that the low-balance path returns a non-null string and
                // onPostExecute can branch on the flag.
                result = "";
                _isFinexusBalanceSufficient = false;
                Double balance = 0.00;
                Double amount = Double.parseDouble(_amount.trim());

                // existing balance
                String balanceResult = bll.checkBalance(_finexusCardNo, _finexusExpiryDate);
                // "No Record Found" counts as no balance. Any other reply must parse as a number,
                // or the exception goes to the catch below.
                if (!"No Record Found".equals(balanceResult)) {
                    balance = Double.parseDouble(balanceResult);

                    // An equal balance passes, e.g. a balance of 50.00 with an amount of 50
                    // transfers, while an amount of 60 is refused.
                    if (balance < amount) {
                        _isFinexusBalanceSufficient = false;
                    } else {
                        _isFinexusBalanceSufficient = true;
                    }
                } else {
                    _isFinexusBalanceSufficient = false;
                }

                if (_isFinexusBalanceSufficient) {
                    // Perform the transfer
                    result = bll.transferWallet(_userId, "FINEXUS VISA PREPAID", _finexusCardNo, _finexusExpiryDate, _walletTo, amount);
                }
            } catch (Exception e) {
                _exception = e;
                // A null result always comes with a stored exception, which onPostExecute reports
                // before it looks at the result.
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Cleared first so a new transfer can be tried after any outcome.
            mTransferWalletTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = OtherWalletTransferActivity.this;
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                // Low balance is checked before the reply text. Once the balance passes, the reply
                // is a success only if it contains "Approved" anywhere.
                if (!_isFinexusBalanceSufficient) {
                    Snackbar.make(_transferWalletView, R.string.insufficientBalance, 6000).show();
                } else if (!result.contains("Approved")) {
                    Snackbar walletTransferSnackbar = Snackbar.make(_transferWalletView, R.string.walletTransferFail, 6000);
                    TextView textView = (TextView) walletTransferSnackbar.getView().findViewById(R.id.snackbar_text);
                    // Raised line limit so a longer failure message fits in the snackbar.
                    textView.setMaxLines(5);
                    walletTransferSnackbar.show();
                } else if (result.contains("Approved")) {
                    Toast.makeText(context, R.string.walletTransferSuccess, Toast.LENGTH_LONG).show();
                    Snackbar.make(_transferWalletView, R.string.walletTransferSuccess, 6000).show();

                    // CLEAR_TOP with SINGLE_TOP returns to an existing MainMenuActivity and drops
                    // the screens above it, instead of opening another menu.
                    finish();
                    Intent i = new Intent(OtherWalletTransferActivity.this, MainMenuActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(i);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after a cancel, and does the same reset, so the guard
            // and the form are freed.
            mTransferWalletTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private class CheckBalanceTask extends AsyncTask<String, Integer, String> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... p) {
            String result = null;
            try {
                // The flag is cleared before the lookup, so it reads false unless a numeric
                // balance comes back that covers the amount.
                _isFinexusBalanceSufficient = false;

                ArmasterBLL bll = new ArmasterBLL(OtherWalletTransferActivity.this);
                result = bll.checkBalance(_finexusCardNo, _finexusExpiryDate);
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
        protected void onPostExecute(String result) {
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = OtherWalletTransferActivity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() && null != result && !"".equals(result)) {
                if ("No Record Found".equals(result)) {
                    _isFinexusBalanceSufficient = false;
                } else {
                    Double balance = Double.parseDouble(result);

                    // Compared against _amount as last stored by transferWallet, not against the
                    // current contents of the amount field.
                    Double amt = Double.parseDouble(_amount);

                    if (balance < amt) {
                        _isFinexusBalanceSufficient = false;
                    } else {
                        _isFinexusBalanceSufficient = true;
                    }
                }
            }
        }
    }

    private class GetPayModeTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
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
                // All three are cleared first, so a failed or empty lookup leaves them "" and
                // transferWallet then refuses to go on.
                _finexusCardNo = "";
                _finexusExpiryDate = "";
                _trxPin = "";

                ArmasterBLL bll = new ArmasterBLL(OtherWalletTransferActivity.this);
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
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = OtherWalletTransferActivity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() && null != result && result.size() > 0) {
                // Only the first record is read. Its stored values are trimmed so that later
                // comparisons and calls do not carry stray spaces.
                ArmasterInfo.Armaster armaster = result.get(0);
                _finexusCardNo = armaster.finexus_wallet_id.trim();
                _finexusExpiryDate = armaster.finexus_wallet_expdt.trim();
                _trxPin = armaster.mobile_topup_pin.trim();
            }
        }
    }
}

/*
 * Screen that asks the user to re-enter their transaction PIN before carrying out an action passed
 * in the launching intent. On creation it loads the user's stored PIN through ArmasterBLL on a
 * background task into _trxPin, with the field and confirm button disabled during the load.
 * Confirming compares the typed PIN with that stored value. Only the setPayMode action is acted
 * on: after a match the screen closes and opens SetPayModeActivity with the pay mode it received.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.common;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.profile.SetPayModeActivity;

public class VerifyTrxPinActivity extends AppCompatActivity {

    private Button _btnBack;
    private Button _btnConfirm;
    private ProgressBar _progressBar;

    private String _action = "";
    private String _payMode = "";

    private EditText _trxPinEditText;
    private View _verifyTrxPinView;

    /**
     * Stored PIN filled in by GetTrxPinTask. It stays "" until a lookup returns at least one
     * record, and since the typed PIN must be non-empty, no entry can match before then.
     */
    private String _trxPin = "";

    private String _userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_trx_pin);

        // Key used by GetTrxPinTask to look up the PIN record, read once here.
        _userId = Prefs.getUserUid(this);

        // Buttons
        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnConfirm = (Button) findViewById(R.id.btnConfirm);

        // PIN field
        _trxPinEditText = (EditText) findViewById(R.id.trxPinEditText);
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_trxPinEditText, colorStateList);

        _verifyTrxPinView = findViewById(R.id.verify_trx_pin_form);

        // Progress bar
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        // Both extras may be absent, in which case getStringExtra returns null.
        _action = intent.getStringExtra("action");
        _payMode = intent.getStringExtra("payMode");

        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // Starts the PIN fetch right away so the stored value is loaded before the user confirms.
        getTrxPin();
    }

    /**
     * Toggling focusability together with enabled keeps a disabled field from taking keyboard
     * focus.
     */
    private void setEnabled(Boolean enabled) {
        _trxPinEditText.setEnabled(enabled);
        _btnConfirm.setEnabled(enabled);
        _trxPinEditText.setFocusable(enabled);
        _trxPinEditText.setFocusableInTouchMode(enabled);
    }

    public void getTrxPin() {
        // Get caller account UID
        String caUid = Prefs.getCaUid(this);
        // The fetch only starts when a caller account UID is stored; otherwise _trxPin stays ""
        // and every entry is rejected as not matching.
        if (!Util.StringIsNullOrEmpty(caUid)) {
            GetTrxPinTask getTrxPinTask = new GetTrxPinTask();
            getTrxPinTask.execute();
        }
    }

    private void next() {
        // reset errors
        _trxPinEditText.setError(null);

        // Read the entered PIN.
        String trxPin = _trxPinEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Check the entered PIN against the stored one.
        if (TextUtils.isEmpty(trxPin)) {
            _trxPinEditText.setError(this.getString(R.string.trxPinEmpty));
            focusView = _trxPinEditText;
            cancel = true;
        } else {
            // Exact, case-sensitive comparison with the stored PIN.
            if (!trxPin.equals(_trxPin)) {
                _trxPinEditText.setError(this.getString(R.string.trxPinNotMatch));
                focusView = _trxPinEditText;
                cancel = true;
            }
        }

        if (cancel) {
            // There was an error; don't attempt confirm and focus the first
            // field with an error
            focusView.requestFocus();
        } else {
            // Show a progress spinner and continue with the requested action

            setEnabled(false);

            _progressBar.setVisibility(View.VISIBLE);

            // Calling equals on the resource string means a null action gives false instead of
            // throwing.
            if (this.getString(R.string.setPayMode).equals(_action)) {
                // Because finish comes before startActivity, pressing Back on the pay-mode screen
                // does not return to this PIN screen.
                this.finish();

                Intent intent = new Intent(this, SetPayModeActivity.class);
                intent.putExtra("payMode", _payMode);
                startActivity(intent);
            }
        }
    }

    /**
     * Runs the PIN lookup off the main thread. onPreExecute and onPostExecute run on the main
     * thread and toggle the controls and spinner around it.
     */
    private class GetTrxPinTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setEnabled(false);

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            List<ArmasterInfo.Armaster> armasterList = null;
            try {
                // Clears any earlier PIN so a failed or empty lookup leaves nothing old to match
                // against.
                _trxPin = "";

                // Get the user's record holding the transaction PIN
                ArmasterBLL armasterBLL = new ArmasterBLL(VerifyTrxPinActivity.this);
                armasterList = armasterBLL.getArmasterByDbcode(_userId);
            } catch (Exception e) {
                // The exception is kept and reported in onPostExecute on the main thread.
                _exception = e;
            }

            return armasterList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {
            // Controls are re-enabled whether the lookup succeeded or failed, so the user can
            // still type or go back.
            setEnabled(true);

            _trxPinEditText.requestFocus();

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = VerifyTrxPinActivity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                // Only the first record is used; a null or empty list leaves _trxPin as "", so no
                // entry matches.
                if (!isCancelled() && result != null && result.size() > 0) {
                    ArmasterInfo.Armaster armaster = result.get(0);
                    _trxPin = armaster.mobile_topup_pin.trim();
                }
            }
        }
    }
}

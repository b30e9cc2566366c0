/*
 * Shows the signed-in user's profile and airtime balance in nine read-only text fields filled by
 * two background lookups. onCreate binds and tints the fields, disables them, then starts
 * GetProfileTask and GetAirtimeBalanceTask, each only when a stored CA uid is non-empty. The two
 * tasks run independently but share _progressBar and the setEnabled switch. Each disables the
 * fields and shows the bar before its work, then re-enables them and hides the bar when it alone
 * completes. The profile fields and the airtime field are filled by different tasks, so a failure
 * in one lookup leaves the other's output in place.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterCreditInfo;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class ProfileActivity extends AppCompatActivity {

    /**
     * User id from Prefs, used as the key for both the record lookup and the credit lookup.
     */
    private String _userId = "";
    private ProgressBar _progressBar;
    private View _progressView;

    /**
     * All nine fields only display data; setEnabled switches them as a group.
     */
    private EditText _airtimeCreditEditText, _acctNoEditText, _userTypeEditText,
            _phoneEditText, _fullNameEditText, _emailEditText, _remark1EditText, _remark2EditText, _remark3EditText;

    private Button _btnBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);

        _userId = Prefs.getUserUid(this);

        _airtimeCreditEditText = (EditText) findViewById(R.id.airtimeCreditEditText);
        _acctNoEditText = (EditText) findViewById(R.id.acctNoEditText);
        _userTypeEditText = (EditText) findViewById(R.id.userTypeEditText);
        _phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        _fullNameEditText = (EditText) findViewById(R.id.fullNameEditText);
        _emailEditText = (EditText) findViewById(R.id.emailEditText);
        _remark1EditText = (EditText) findViewById(R.id.remark1EditText);
        _remark2EditText = (EditText) findViewById(R.id.remark2EditText);
        _remark3EditText = (EditText) findViewById(R.id.remark3EditText);

        // One tint list built from the button colour is applied to every field's background
        // through ViewCompat, which carries background tinting to older API levels.
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_airtimeCreditEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_acctNoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_userTypeEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_phoneEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_fullNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_emailEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_remark1EditText, colorStateList);
        ViewCompat.setBackgroundTintList(_remark2EditText, colorStateList);
        ViewCompat.setBackgroundTintList(_remark3EditText, colorStateList);

        _progressView = findViewById(R.id.progress_form);

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileActivity.this.finish();
            }
        });

        // Fields start disabled and unfocusable so nothing can be typed before data arrives; the
        // tasks toggle this state again.
        setEnabled(false);

        // The two tasks are started back to back, so they may complete in either order.
        getProfile();

        getAirtimeBalance();
    }

    /**
     * Applies the same flag to both enabled and focusable on every field, so a call with true
     * makes all nine editable and focusable again.
     */
    private void setEnabled(Boolean isEnabled) {
        _airtimeCreditEditText.setEnabled(isEnabled);
        _acctNoEditText.setEnabled(isEnabled);
        _userTypeEditText.setEnabled(isEnabled);
        _phoneEditText.setEnabled(isEnabled);
        _fullNameEditText.setEnabled(isEnabled);
        _emailEditText.setEnabled(isEnabled);
        _remark1EditText.setEnabled(isEnabled);
        _remark2EditText.setEnabled(isEnabled);
        _remark3EditText.setEnabled(isEnabled);

        _airtimeCreditEditText.setFocusable(isEnabled);
        _acctNoEditText.setFocusable(isEnabled);
        _userTypeEditText.setFocusable(isEnabled);
        _phoneEditText.setFocusable(isEnabled);
        _fullNameEditText.setFocusable(isEnabled);
        _emailEditText.setFocusable(isEnabled);
        _remark1EditText.setFocusable(isEnabled);
        _remark2EditText.setFocusable(isEnabled);
        _remark3EditText.setFocusable(isEnabled);
    }

    public void getProfile() {
        // Both starters use the same gate: a null or empty CA uid skips the task silently, leaving
        // the fields disabled and blank.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(ProfileActivity.this))) {

            GetProfileTask getProfileTask = new GetProfileTask();
            getProfileTask.execute();
        }
    }

    public void getAirtimeBalance() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(ProfileActivity.this))) {

            GetAirtimeBalanceTask getAirtimeBalanceTask = new GetAirtimeBalanceTask();
            getAirtimeBalanceTask.execute();
        }
    }

    /**
     * Fetches the account record list for _userId and copies the first record's fields into the
     * form, showing "-" for blank values.
     */
    private class GetProfileTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Disables the fields again even though onCreate already did, so any later call to
            // getProfile starts from the same state.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            List<ArmasterInfo.Armaster> result = null;
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(ProfileActivity.this);
                // Any exception is caught and kept rather than thrown, because the worker thread
                // cannot touch the UI; onPostExecute reports it.
                result = armasterBLL.getArmasterByDbcode(_userId);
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
        protected void onPostExecute(final List<ArmasterInfo.Armaster> result) {
            // Runs before the exception check, so the fields become enabled even when the lookup
            // failed.
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = ProfileActivity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                if (!isCancelled()) {
                    // A null result, whether from a caught exception or a null return, leaves
                    // every field unchanged. An empty list fills all profile fields with "-", and
                    // the airtime field is not touched here.
                    if (result != null) {
                        if (result.size() <= 0) {
                            _acctNoEditText.setText("-");
                            _userTypeEditText.setText("-");
                            _phoneEditText.setText("-");
                            _fullNameEditText.setText("-");
                            _emailEditText.setText("-");
                            _remark1EditText.setText("-");
                            _remark2EditText.setText("-");
                            _remark3EditText.setText("-");

                        } else {
                            // Only the first record is shown; any further records are ignored.
                            ArmasterInfo.Armaster armasterInfo = result.get(0);

                            // Each field below follows the same pattern: trim the value, show it
                            // if non-empty, and show "-" otherwise.
                            if (!Util.StringIsNullOrEmpty(armasterInfo.dbcode.trim()))
                                _acctNoEditText.setText(armasterInfo.dbcode.trim());
                            else
                                _acctNoEditText.setText("-");

                            if (!Util.StringIsNullOrEmpty(armasterInfo.user_type.trim()))
                                _userTypeEditText.setText(armasterInfo.user_type.trim());
                            else
                                _userTypeEditText.setText("-");

                            // The phone test uses the joined string, so "-" appears only when both
                            // parts are blank. For example, code "60" with an empty phone shows
                            // "60", and code "60" with "123456789" shows "60123456789".
                            if (!Util.StringIsNullOrEmpty(armasterInfo.phone_country_code.trim() + armasterInfo.phone.trim()))
                                _phoneEditText.setText(armasterInfo.phone_country_code.trim() + armasterInfo.phone.trim());
                            else
                                _phoneEditText.setText("-");

                            if (!Util.StringIsNullOrEmpty(armasterInfo.name.trim()))
                                _fullNameEditText.setText(armasterInfo.name.trim());
                            else
                                _fullNameEditText.setText("-");

                            if (!Util.StringIsNullOrEmpty(armasterInfo.e_mail.trim()))
                                _emailEditText.setText(armasterInfo.e_mail.trim());
                            else
                                _emailEditText.setText("-");

                            if (!Util.StringIsNullOrEmpty(armasterInfo.remark1.trim()))
                                _remark1EditText.setText(armasterInfo.remark1.trim());
                            else
                                _remark1EditText.setText("-");

                            if (!Util.StringIsNullOrEmpty(armasterInfo.remark2.trim()))
                                _remark2EditText.setText(armasterInfo.remark2.trim());
                            else
                                _remark2EditText.setText("-");

                            if (!Util.StringIsNullOrEmpty(armasterInfo.remark3.trim()))
                                _remark3EditText.setText(armasterInfo.remark3.trim());
                            else
                                _remark3EditText.setText("-");

                        }
                    }
                }
            }
        }
    }

    /**
     * Fetches the credit list for _userId and shows the first entry's airtime on hand to two
     * decimal places.
     */
    private class GetAirtimeBalanceTask extends AsyncTask<String, Integer, List<ArmasterCreditInfo.ArmasterCredit>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterCreditInfo.ArmasterCredit> doInBackground(String... params) {
            List<ArmasterCreditInfo.ArmasterCredit> result = null;
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(ProfileActivity.this);
                result = armasterBLL.getArmasterCreditByDbcode(_userId);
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
        protected void onPostExecute(final List<ArmasterCreditInfo.ArmasterCredit> result) {
            // As in GetProfileTask, this re-enables every field and hides the shared bar as soon
            // as this task finishes, even if the profile lookup is still running.
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = ProfileActivity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                if (!isCancelled()) {
                    if (result != null ) {
                        if (result.size() <= 0) {
                            // An empty list means there is no credit row, which is shown as a zero
                            // balance rather than "-".
                            _airtimeCreditEditText.setText("0.00");
                        } else {
                            ArmasterCreditInfo.ArmasterCredit armasterCreditInfo = result.get(0);

                            // "%.2f" rounds to two decimals using the default locale. For example,
                            // 12.5 gives "12.50" and 3.456 gives "3.46".
                            String airtimeBalance = String.format("%.2f", armasterCreditInfo.airtime_onhand);
                            _airtimeCreditEditText.setText(airtimeBalance);
                        }
                    }
                }
            }
        }
    }
}

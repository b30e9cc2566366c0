/*
 * Shows the signed-in account's company id and user type from preferences, fills in the phone
 * number from a background profile lookup, and offers a button that clears the stored credentials
 * and returns to the main menu. onCreate reads the user id into _userId before starting
 * GetProfileTask. The task queries by that id off the main thread and, on completion, writes the
 * joined country code and number into _phone and the phone view. The progress bar is shown in
 * onPreExecute and hidden again in onPostExecute, whether or not the lookup failed.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.menu;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Read from preferences in onCreate before getProfile runs, and used as the lookup key by
     * GetProfileTask.
     */
    private String _userId = "";
    /**
     * Written by GetProfileTask: cleared to empty when the lookup starts, then set to the joined
     * country code and number once a record arrives.
     */
    private String _phone = "";
    private TextView _companyIdTextView;
    private TextView _phoneTextView;
    private TextView _userTypeTextView;
    private ProgressBar _progressBar;
    private Button _btnLogout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // UI setting
        this._userId = Prefs.getUserUid(SettingsActivity.this);
        this._companyIdTextView = (TextView) findViewById(R.id.companyIdTextView);
        this._phoneTextView = (TextView) findViewById(R.id.phoneTextView);
        this._userTypeTextView = (TextView) findViewById(R.id.userTypeTextView);
        this._progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Stays hidden until a lookup actually starts, so it never shows when getProfile skips the
        // task.
        this._progressBar.setVisibility(View.INVISIBLE);

        // button
        _btnLogout = (Button) findViewById(R.id.btnLogout);
        _btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logout();
            }
        });

        // load profile
        getProfile();

        // display settings
        this.displaySettings();
    }

    /**
     * Display user settings
     */
    private void displaySettings() {
        // Both values come straight from preferences, so they appear without waiting for the
        // profile lookup.
        this._companyIdTextView.setText(Prefs.getCaUid(this));
        this._userTypeTextView.setText(Prefs.getUserType(this));
    }

    /**
     * Get profile
     */
    public void getProfile() {
        // The lookup runs only when a company id is stored; otherwise no task starts and the phone
        // view is never set.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            // get user profile
            GetProfileTask getProfileTask = new GetProfileTask();
            getProfileTask.execute();
        }
    }

    /**
     * Log out
     */
    private void logout() {
        // clear user id & password
        Prefs.setUserUid(this, "");
        // Only user id, password and type are cleared; the company id is left in place.
        Prefs.setUserPwd(this, "");
        Prefs.setUserType(this, "");

        // go back main menu
        finish();
        // This screen is finished first, and the SINGLE_TOP and CLEAR_TOP flags reuse an existing
        // main menu instance and drop the activities above it.
        Intent intent = new Intent(this, MainMenuActivity.class);
        int flags = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.setFlags(flags);
        startActivity(intent);
    }

    /**
     * Task to get profile
     */
    private class GetProfileTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

        /**
         * Set by doInBackground when the lookup throws; onPostExecute checks it before looking at
         * the returned list.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            List<ArmasterInfo.Armaster> profileList = null;

            try {
                // set default value
                _phone = "";

                // get profile
                ArmasterBLL armasterBLL = new ArmasterBLL(SettingsActivity.this);
                // The query uses the stored user id, not the company id that getProfile checked.
                profileList = armasterBLL.getArmasterByDbcode(_userId);
            } catch (Exception ex) {
                this._exception = ex;
            }

            return profileList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> profileList) {
            _progressBar.setVisibility(View.INVISIBLE);

            // An exception takes precedence over any result, and a cancelled, null or empty result
            // leaves the phone view unchanged.
            if (_exception != null) {
                Common.handleException(SettingsActivity.this, _exception);
            } else if (!isCancelled() && profileList != null && profileList.size() > 0) {
                // get first record
                ArmasterInfo.Armaster profileItem = profileList.get(0);
                // Only the first record is used. Example: country code "60" and number "123456789"
                // give "60123456789", and the text is shown when either part is non-blank.
                if (!Util.StringIsNullOrEmpty(profileItem.phone_country_code.trim() + profileItem.phone.trim())) {
                    // get phone number
                    _phone = profileItem.phone_country_code.trim() + profileItem.phone.trim();
                } else {
                    _phone = "";
                }
                _phoneTextView.setText(_phone);
            }
        }
    }
}

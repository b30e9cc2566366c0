/*
 * First of two screens for a first-time login: it collects a full name, phone, email, a new
 * password entered twice, and a security question with its answer. On creation it reads the user
 * id from preferences and, if both that id and the CA uid are present, starts GetProfileTask to
 * load the stored profile in the background and pre-fill name, phone and email. next() copies the
 * trimmed inputs into the string fields, validates them in a fixed order, and on success passes
 * them all as intent extras to FirstTimeLogin2Activity, which does the saving.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.login;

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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * Saves nothing itself; it only validates input and hands the values on, and it stays on the back
 * stack beneath step 2.
 */
public class FirstTimeLogin1Activity extends AppCompatActivity {

    /* Constants */

    private static final String[] _securityQuestionList = new String[] {
            "Please select",
            "What was the name of your high school?",
            "Where were you born?",
            "What is your mother's maiden name?"
    };

    /* Attributes */

    private View _firstTimeLoginView;
    /**
     * Widget references are looked up once in onCreate and read by setEnabled, next() and
     * GetProfileTask's onPostExecute.
     */
    private EditText _fullNameEditText;
    private EditText _phoneEditText;
    private EditText _emailEditText;
    private EditText _newPassword1EditText;
    private EditText _newPassword2EditText;
    private Spinner _securityQuestionSpinner;
    private EditText _securityAnswerEditText;
    private Button _btnBack;
    private Button _btnNext;
    private ProgressBar _progressBar;

    /* Actions */

    private String _userId = "";
    /**
     * These hold the values from the latest Next attempt; next() overwrites them all before
     * validating, so they may be stale between attempts. _userId, just above, is the profile
     * lookup key.
     */
    private String _fullName = "";
    private String _phone = "";
    private String _email = "";
    private String _newPassword1 = "";
    private String _newPassword2 = "";
    private String _securityQuestion = "";
    private String _securityAnswer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time_login1);

        // Get references to UI widgets
        this._userId = Prefs.getUserUid(this);
        // _userId is read before the widgets are wired, because getProfile() at the end of
        // onCreate depends on it.
        this._fullNameEditText = (EditText) findViewById(R.id.fullNameEditText);
        this._phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        this._emailEditText = (EditText) findViewById(R.id.emailEditText);
        this._newPassword1EditText = (EditText) findViewById(R.id.newPassword1EditText);
        this._newPassword2EditText = (EditText) findViewById(R.id.newPassword2EditText);
        this._securityAnswerEditText = (EditText) findViewById(R.id.securityAnswerEditText);
        this._securityQuestionSpinner = (Spinner) findViewById(R.id.securityQuestionSpinner);

        this._firstTimeLoginView = findViewById(R.id.first_login_form);
        this._progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The bar stays hidden until GetProfileTask's onPreExecute shows it, and its onPostExecute
        // hides it again.
        this._progressBar.setVisibility(View.INVISIBLE);

        // The tint also goes on the phone field, even though setEnabled keeps that field disabled.
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(this._fullNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._phoneEditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._emailEditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._newPassword1EditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._newPassword2EditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._securityAnswerEditText, colorStateList);

        // Button back
        this._btnBack = (Button) findViewById(R.id.btnBack);
        this._btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing this screen returns to whatever started it; nothing entered here is
                // kept.
                finish();
            }
        });

        // Button next
        this._btnNext = (Button) findViewById(R.id.btnNext);
        this._btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All validation and navigation happen in next(); the button is enabled or
                // disabled only through setEnabled.
                next();
            }
        });

        // Default to first item "Please select"
        this._securityQuestionSpinner.setSelection(0);

        // Create an ArrayAdapter using the string array and the spinner layout
        ArrayAdapter<String> securityQuestionAdapter = new ArrayAdapter<>(this, R.layout.spinner, _securityQuestionList);
        // Specify the layout to use when the list of choices appears
        securityQuestionAdapter.setDropDownViewResource(R.layout.spinner);
        // Apply the adapter to the spinner
        this._securityQuestionSpinner.setAdapter(securityQuestionAdapter);

        // Controls settings
        setEnabled(true);

        // Async task
        getProfile();
    }

    /**
     * Turns every input and the Next button on or off together, but the phone field is switched
     * off whatever the value, so its text can only come from the profile load. Back is not
     * affected.
     */
    private void setEnabled(Boolean value) {
        this._fullNameEditText.setEnabled(value);
        // Phone is disabled and non-focusable in both states, so the user can never edit it.
        this._phoneEditText.setEnabled(false);
        this._emailEditText.setEnabled(value);
        this._newPassword1EditText.setEnabled(value);
        this._newPassword2EditText.setEnabled(value);
        this._securityQuestionSpinner.setEnabled(value);
        this._securityAnswerEditText.setEnabled(value);

        this._btnNext.setEnabled(value);

        // Focus flags follow the enabled state, so a disabled field can't take focus by keyboard
        // or touch.
        this._fullNameEditText.setFocusable(value);
        this._phoneEditText.setFocusable(false);
        this._emailEditText.setFocusable(value);
        this._newPassword1EditText.setFocusable(value);
        this._newPassword2EditText.setFocusable(value);
        this._securityQuestionSpinner.setFocusable(value);
        this._securityAnswerEditText.setFocusable(value);

        this._fullNameEditText.setFocusableInTouchMode(value);
        this._phoneEditText.setFocusableInTouchMode(false);
        this._emailEditText.setFocusableInTouchMode(value);
        this._newPassword1EditText.setFocusableInTouchMode(value);
        this._newPassword2EditText.setFocusableInTouchMode(value);
        this._securityQuestionSpinner.setFocusableInTouchMode(value);
        this._securityAnswerEditText.setFocusableInTouchMode(value);
    }

    /* Async tasks */

    public void getProfile () {
        // Both ids must be non-empty; otherwise no task runs and the fields stay blank for the
        // user to fill in.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this)) &&
            !Util.StringIsNullOrEmpty(this._userId)) {
            GetProfileTask getProfileTask = new GetProfileTask();
            getProfileTask.execute();
        }
    }

    /**
     * Checks stop at the first failing rule, so only one error shows per attempt. That field gets
     * an error, or a Snackbar for the spinner, and then takes focus. If every rule passes, the
     * next step starts.
     */
    private void next() {
        // Reset errors.
        boolean cancel = false;
        // Each failing branch sets focusView and cancel together, so focusView is non-null
        // whenever cancel is true.
        View focusView = null;

        this._fullNameEditText.setError(null);
        this._phoneEditText.setError(null);
        this._emailEditText.setError(null);
        this._newPassword1EditText.setError(null);
        this._newPassword2EditText.setError(null);
        this._securityAnswerEditText.setError(null);

        // Store values at the time of the attempt
        this._fullName = this._fullNameEditText.getText().toString().trim();
        this._phone = this._phoneEditText.getText().toString().trim();
        this._email = this._emailEditText.getText().toString().trim();
        this._newPassword1 = this._newPassword1EditText.getText().toString().trim();
        this._newPassword2 = this._newPassword2EditText.getText().toString().trim();
        // The selected item is the question text itself, and index 0 is the "Please select"
        // placeholder, which the check below rejects.
        this._securityQuestion = this._securityQuestionSpinner.getSelectedItem().toString().trim();
        this._securityAnswer = this._securityAnswerEditText.getText().toString().trim();

        // Order matters: with both name and email empty, only the name error appears; fixing it
        // reveals the email error on the next tap.
        if (TextUtils.isEmpty(this._fullName)) {
            // Check full name not empty
            this._fullNameEditText.setError(getString(R.string.fullNameEmpty));
            focusView = this._fullNameEditText;
            cancel = true;
        } else if (TextUtils.isEmpty(this._phone)) {
            // Check phone not empty
            this._phoneEditText.setError(getString(R.string.phoneEmpty));
            focusView = this._phoneEditText;
            cancel = true;
        } else if (TextUtils.isEmpty(this._email)) {
            // Check email not empty
            this._emailEditText.setError(getString(R.string.emailEmpty));
            focusView = this._emailEditText;
            cancel = true;
        } else if (TextUtils.isEmpty(this._newPassword1)) {
            // Check password not empty
            this._newPassword1EditText.setError(getString(R.string.newPasswordEmpty));
            focusView = this._newPassword1EditText;
            cancel = true;
        } else if (!isPassword6Digits(this._newPassword1)) {
            // Check password not valid
            this._newPassword1EditText.setError(getString(R.string.newPassword6Digits));
            focusView = this._newPassword1EditText;
            cancel = true;
        } else if (TextUtils.isEmpty(this._newPassword2)) {
            // Check password not empty
            this._newPassword2EditText.setError(getString(R.string.newPassword2Empty));
            focusView = this._newPassword2EditText;
            cancel = true;
        } else if (!this._newPassword1.equals(this._newPassword2)) {
            // Check password validate not match
            this._newPassword2EditText.setError(getString(R.string.newPassword2NotMatch));
            focusView = this._newPassword2EditText;
            cancel = true;
        } else if (TextUtils.isEmpty(this._securityQuestion) || "Please select".equals(this._securityQuestion)) {
            // Check security question not empty
            Snackbar.make(this._firstTimeLoginView, R.string.securityQuestionEmpty, 6000).show();
            focusView = this._securityQuestionSpinner;
            cancel = true;
        } else if (TextUtils.isEmpty(this._securityAnswer)) {
            // Check security answer not empty
            this._securityAnswerEditText.setError(getString(R.string.securityAnswerEmpty));
            focusView = this._securityAnswerEditText;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Go to next activity
            Intent intent = new Intent(this, FirstTimeLogin2Activity.class);
            // These key names must match the getStringExtra keys read in
            // FirstTimeLogin2Activity.onCreate, or step 2 receives null.
            intent.putExtra("fullName", this._fullName);
            intent.putExtra("phone", this._phone);
            intent.putExtra("email", this._email);
            intent.putExtra("newPassword1", this._newPassword1);
            intent.putExtra("newPassword2", this._newPassword2);
            intent.putExtra("securityQuestion", this._securityQuestion);
            intent.putExtra("securityAnswer", this._securityAnswer);
            startActivity(intent);
        }
    }

    /**
     * Accepts any string of six or more characters; what the characters are isn't checked.
     */
    private boolean isPassword6Digits(String password) {
        return password.length() >= 6;
    }

    /* Inner classes */

    private class GetProfileTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

        /**
         * Set on the worker thread and read in onPostExecute on the UI thread, since
         * doInBackground can't touch widgets.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread before doInBackground, so the bar is visible for the whole
            // lookup.
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String ... params) {
            // Stays null when the lookup throws, and onPostExecute then reports the stored
            // exception.
            List<ArmasterInfo.Armaster> armaster = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(FirstTimeLogin1Activity.this);
                // The lookup is keyed by the user id from preferences, not by the CA uid.
                armaster = armasterBLL.getArmasterByDbcode(_userId);
            } catch (Exception ex) {
                this._exception = ex;
            }

            return armaster;
        }

        @Override
        protected void onProgressUpdate(Integer ... progress) {
            // No progress is ever published, so this override only defers to the base class.
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {

            // The bar is hidden first, so it disappears in every outcome: error, cancel or
            // success.
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = FirstTimeLogin1Activity.this;

            // A stored exception takes precedence; otherwise, if the task wasn't cancelled, a null
            // or empty list leaves the fields as they are.
            if (this._exception != null)
            {
                Common.handleException(context, this._exception);
            }
            else if (!isCancelled())
            {
                if (result != null && result.size() > 0)
                {
                    // Only the first record is used when the lookup returns several.
                    ArmasterInfo.Armaster armaster = result.get(0);

                    // Trimmed values overwrite anything the user typed while the lookup was
                    // running.
                    _fullNameEditText.setText(armaster.name.trim());
                    _phoneEditText.setText(armaster.phone.trim());
                    _emailEditText.setText(armaster.e_mail.trim());
                }
            }
        }
    }

}

/*
 * Second screen of the first-time login: it receives step 1's values as intent extras, shows the
 * chosen security question read-only, and asks the user to re-enter the security answer and set a
 * transaction PIN twice. next() validates these in a fixed order, requires the terms checkbox,
 * then disables the form and runs FirstTimeLoginTask. That task saves profile, password, PIN and
 * security data in one ArmasterBLL call. On success it opens the main menu in a fresh task; on
 * failure or cancellation it re-enables the form.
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
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

/**
 * Step 1 must have started this screen with its extras, because every value except the PIN and the
 * re-entered answer comes from them.
 */
public class FirstTimeLogin2Activity extends AppCompatActivity {

    /* Background tasks */

    private FirstTimeLoginTask firstTimeLoginTask = null;

    /* Attributes */

    private View _firstTimeLoginView;
    /**
     * The security question is an EditText only for display; setEnabled keeps it disabled.
     */
    private EditText _trxPinEditText;
    private EditText _trxPin2EditText;
    private EditText _securityQuestionEditText;
    private EditText _securityAnswerEditText;
    private CheckBox _termConditionCheck;
    private TextView _termCondition2TextView;
    private View _termConditionViewGroup;
    private Button _btnBack;
    private Button _btnConfirm;
    private ProgressBar _progressBar;

    /* Actions */

    private String _userId = "";
    /**
     * Filled from intent extras in onCreate and read by FirstTimeLoginTask on its worker thread.
     */
    private String _fullName = "";
    private String _phone = "";
    private String _email = "";
    private String _newPassword1 = "";
    private String _newPassword2 = "";
    private String _trxPin = "";
    private String _trxPin2 = "";
    private String _securityQuestion = "";
    private String _securityAnswer = "";
    /**
     * Holds the answer re-entered on this screen; it is compared to _securityAnswer from step 1,
     * and only step 1's value is saved.
     */
    private String _securityAnswer2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_time_login2);

        // Get references to UI widgets
        this._userId = Prefs.getUserUid(this);
        // _userId is read first because FirstTimeLoginTask sends it as the profile key.
        this._trxPinEditText = (EditText) findViewById(R.id.trxPinEditText);
        this._trxPin2EditText = (EditText) findViewById(R.id.trxPin2EditText);
        this._securityQuestionEditText = (EditText) findViewById(R.id.securityQuestionEditText);
        this._securityAnswerEditText = (EditText) findViewById(R.id.securityAnswerEditText);
        this._termConditionCheck = (CheckBox) findViewById(R.id.termConditionCheck);
        this._termCondition2TextView = (TextView) findViewById(R.id.termCondition2TextView);
        this._termConditionViewGroup = findViewById(R.id.termConditionViewGroup);

        this._firstTimeLoginView = findViewById(R.id.first_login_form);
        this._progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until next() starts the save, and hidden again in onPostExecute or onCancelled.
        this._progressBar.setVisibility(View.INVISIBLE);

        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(this._trxPinEditText, colorStateList);
        ViewCompat.setBackgroundTintList(this._trxPin2EditText, colorStateList);
        // The read-only question field gets no tint; only the three editable inputs do.
        ViewCompat.setBackgroundTintList(this._securityAnswerEditText, colorStateList);

        // LinkMovementMethod makes links inside the terms text tappable.
        this._termCondition2TextView.setMovementMethod(LinkMovementMethod.getInstance());

        // Button back
        this._btnBack = (Button) findViewById(R.id.btnBack);
        this._btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to step 1, which is still on the back stack with its entered values.
                finish();
            }
        });

        // Button confirm
        this._btnConfirm = (Button) findViewById(R.id.btnConfirm);
        this._btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validates the form and, if it passes, starts the save.
                next();
            }
        });

        // Get intent values
        Intent intent = getIntent();
        // getStringExtra returns null for any missing key, so these names must match step 1's
        // putExtra calls exactly.
        this._fullName = intent.getStringExtra("fullName");
        this._phone = intent.getStringExtra("phone");
        this._email = intent.getStringExtra("email");
        this._newPassword1 = intent.getStringExtra("newPassword1");
        this._newPassword2 = intent.getStringExtra("newPassword2");
        this._securityQuestion = intent.getStringExtra("securityQuestion");
        this._securityAnswer = intent.getStringExtra("securityAnswer");

        // Set intent values
        this._securityQuestionEditText.setText(this._securityQuestion);

        // Controls settings
        setEnabled(true);
    }

    /**
     * The question field stays disabled and non-focusable in both states; the Back button is never
     * toggled.
     */
    private void setEnabled(Boolean value) {
        this._trxPinEditText.setEnabled(value);
        this._trxPin2EditText.setEnabled(value);
        this._securityQuestionEditText.setEnabled(false);
        this._securityAnswerEditText.setEnabled(value);

        this._btnConfirm.setEnabled(value);

        this._trxPinEditText.setFocusable(value);
        this._trxPin2EditText.setFocusable(value);
        this._securityQuestionEditText.setFocusable(false);
        this._securityAnswerEditText.setFocusable(value);

        this._trxPinEditText.setFocusableInTouchMode(value);
        this._trxPin2EditText.setFocusableInTouchMode(value);
        this._securityQuestionEditText.setFocusableInTouchMode(false);
        this._securityAnswerEditText.setFocusableInTouchMode(value);
    }

    /**
     * Order: question, answer present, answer matches step 1, PIN present, PIN length, confirm
     * present, PIN match, then the terms checkbox. Only the first failure is shown and focused.
     */
    private void next() {
        // Reset errors.
        boolean cancel = false;
        View focusView = null;

        this._trxPinEditText.setError(null);
        this._trxPin2EditText.setError(null);
        this._securityAnswerEditText.setError(null);

        // Store values at the time of the attempt
        this._trxPin = this._trxPinEditText.getText().toString().trim();
        this._trxPin2 = this._trxPin2EditText.getText().toString().trim();
        this._securityQuestion = this._securityQuestionEditText.getText().toString().trim();
        this._securityAnswer2 = this._securityAnswerEditText.getText().toString().trim();

        // The question text is set from step 1's spinner choice, so this check also rejects the
        // "Please select" placeholder.
        if (TextUtils.isEmpty(this._securityQuestion) || "Please select".equals(this._securityQuestion)) {
            // Check security question not empty
            this._securityQuestionEditText.setError(getString(R.string.securityQuestionEmpty));
            focusView = this._securityQuestionEditText;
            cancel = true;
        } else if (TextUtils.isEmpty(this._securityAnswer2)) {
            // Check security answer not empty
            this._securityAnswerEditText.setError(getString(R.string.securityAnswerEmpty));
            focusView = this._securityAnswerEditText;
            cancel = true;
        } else if (!this._securityAnswer.equals(this._securityAnswer2)) {
            // Check security answer validate not match
            this._securityAnswerEditText.setError(getString(R.string.newSecurityAnswer2NotMatch));
            focusView = this._securityAnswerEditText;
            cancel = true;
        } else if (TextUtils.isEmpty(this._trxPin)) {
            // Check transaction PIN not empty
            this._trxPinEditText.setError(getString(R.string.newTrxPinEmpty));
            focusView = this._trxPinEditText;
            cancel = true;
        } else if (!isTrxPin6Digits(this._trxPin)) {
            // Check transaction PIN not valid
            this._trxPinEditText.setError(getString(R.string.newTrxPin6Digits));
            focusView = this._trxPinEditText;
            cancel = true;
        } else if (TextUtils.isEmpty(this._trxPin2)) {
            // Check transaction PIN not empty
            this._trxPin2EditText.setError(getString(R.string.newTrxPin2Empty));
            focusView = this._trxPin2EditText;
            cancel = true;
        } else if (!this._trxPin.equals(this._trxPin2)) {
            // Check transaction PIN validate not match
            this._trxPin2EditText.setError(getString(R.string.newTrxPin2NotMatch));
            focusView = this._trxPin2EditText;
            cancel = true;
        }

        // The terms check runs only after every field passes, so its Snackbar never shows
        // alongside a field error.
        if (!cancel) {
            if (!this._termConditionCheck.isChecked()) {
                // Check term condition
                Snackbar.make(this._firstTimeLoginView, R.string.appTermConditionEmpty, 6000).show();
                focusView = this._termConditionCheck;
                cancel = true;
            }
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Disabling the form and the Confirm button before starting the task stops a second
            // tap from starting a second save.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);

            // Async task
            this.firstTimeLoginTask = new FirstTimeLoginTask();
            // The single null argument is ignored by doInBackground.
            this.firstTimeLoginTask.execute((Void) null);
        }
    }

    private boolean isTrxPin6Digits(String trxPin) {
        return trxPin.length() >= 6;
    }

    /* Async tasks */

    public class FirstTimeLoginTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Captured on the worker thread and reported in onPostExecute on the UI thread.
         */
        private Exception _exception = null;

        @Override
        protected Boolean doInBackground(Void ... params) {
            // Stays null when the save throws; onPostExecute then reports the stored exception
            // instead of using this value.
            Boolean saved = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(FirstTimeLogin2Activity.this);
                // The first password entry from step 1 is sent as the new password, along with the
                // original security answer and the user id from preferences.
                saved = armasterBLL.saveAgentProfilePinSecurity(_userId, _fullName, _email,
                        _newPassword1, _trxPin, _securityQuestion, _securityAnswer);
            } catch (Exception ex) {
                this._exception = ex;
            }

            return saved;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Clearing the reference and re-enabling the form happen before the outcome is
            // checked, so the screen is usable again after errors too.
            firstTimeLoginTask = null;

            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = FirstTimeLogin2Activity.this;

            // A stored exception is handled first; otherwise, if not cancelled, the Boolean
            // decides between the success and failure messages.
            if (this._exception != null)
            {
                Common.handleException(context, this._exception);
            }
            else if (!isCancelled())
            {
                if (result)
                {
                    Toast.makeText(context, R.string.profileSaveSuccess, Toast.LENGTH_LONG).show();
                    Snackbar.make(_firstTimeLoginView, R.string.profileSaveSuccess, 6000).show();
                    // finish() closes this screen, and NEW_TASK with CLEAR_TASK also removes step
                    // 1 and anything below it, so Back from the main menu can't return to the
                    // login steps.
                    finish();

                    // Main menu
                    Intent intent = new Intent(FirstTimeLogin2Activity.this, MainMenuActivity.class);
                    // The main menu receives the extra "proceed" under the key "proceed".
                    intent.putExtra("proceed", "proceed");//extra value can be added this way
                    //use the below lines to clear the activity stack & call main menu as new task
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                else if (!result)
                {
                    // On failure the form stays open and enabled, with the entered values, so the
                    // user can retry.
                    Toast.makeText(context, R.string.profileSaveFail, Toast.LENGTH_LONG).show();
                    Snackbar.make(_firstTimeLoginView, R.string.profileSaveFail, 6000).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation resets the form and the progress bar the same way as completion, but
            // shows no message.
            firstTimeLoginTask = null;

            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

}

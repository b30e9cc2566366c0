/*
 * Validates name, phone and email, then runs RegisterTask in the background. The task first looks
 * the phone up among existing users and calls recruitAgent only when none is found. register()
 * starts the task, and setEnabled locks the form while it runs; onPostExecute or onCancelled clear
 * mRegisterTask and unlock the form. The outcome follows the answer: an exception goes to
 * Common.handleException, and a taken phone or an empty answer keeps the screen open with a
 * message. Any other answer closes the screen.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.invitefriend;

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
import android.widget.Toast;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.bll.UserBLL;
import my.com.quavero.iremitmoneyxpress.android.info.UserInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * Registers a new user. Opened from the login screen ("registerNow" = "Register Now") the person
 * registers themself, with no sponsor. Opened from the main menu ("registerNow" = "") the
 * logged-in user invites a friend and becomes the sponsor. No PIN is sent, so the new user goes
 * through FirstTimeLogin1/2 after the first login.
 */
public class InviteFriends1Activity extends AppCompatActivity {

    /**
     * Root of the form; the Snackbars in onPostExecute are anchored to it.
     */
    private View _inviteFriendsView;
    private ProgressBar _progressBar;
    private EditText _fullNameEditText;
    private EditText _phoneEditText;
    private EditText _emailEditText;
    private Button _btnBack;
    private Button _btnConfirm;

    /**
     * Non-null only while a registration runs, and register() ignores taps then. onPostExecute and
     * onCancelled set it back to null so a later tap can try again.
     */
    private RegisterTask mRegisterTask = null;
    /**
     * Null when the extra is missing; a non-empty value is used directly as the screen title.
     */
    private String _registerNow = "";
    /**
     * Passed as the first argument of recruitAgent; empty for a self registration.
     */
    private String _sponsorId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_friends1);

        Intent intent = getIntent();
        _registerNow = intent.getStringExtra("registerNow");

        // Before login the saved user id may still belong to the previous user, so a self
        // registration is sent without a sponsor.
        if (Util.StringIsNullOrEmpty(_registerNow)) {
            _sponsorId = Prefs.getUserUid(this);
            setTitle(R.string.inviteFriends);
        } else {
            _sponsorId = "";
            setTitle(_registerNow);
        }

        _fullNameEditText = (EditText) findViewById(R.id.fullNameEditText);
        _phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        _emailEditText = (EditText) findViewById(R.id.emailEditText);
        _inviteFriendsView = findViewById(R.id.invite_friends_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_fullNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_phoneEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_emailEditText, colorStateList);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnConfirm = (Button) findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    /**
     * Locks or unlocks the whole form at once. It is called with false before the task starts and
     * with true when it ends, so the input and Back cannot be used during a request. Focusability
     * is switched too, so locked fields cannot take focus, and true restores touch-mode focus.
     */
    private void setEnabled(Boolean value) {
        _fullNameEditText.setEnabled(value);
        _phoneEditText.setEnabled(value);
        _emailEditText.setEnabled(value);
        _btnBack.setEnabled(value);
        _btnConfirm.setEnabled(value);

        _fullNameEditText.setFocusable(value);
        _phoneEditText.setFocusable(value);
        _emailEditText.setFocusable(value);

        _fullNameEditText.setFocusableInTouchMode(value);
        _phoneEditText.setFocusableInTouchMode(value);
        _emailEditText.setFocusableInTouchMode(value);
    }

    /**
     * Validates and starts a registration, doing nothing while one is already running. Only the
     * first failing field gets an error and focus: with a name and the phone "12345", the length
     * error is shown and the email is not checked.
     */
    private void register() {
        if (mRegisterTask == null) {
            // Clears errors from the previous attempt so only the current failure is shown.
            _fullNameEditText.setError(null);
            _phoneEditText.setError(null);
            _emailEditText.setError(null);

            // Values are trimmed, so input made only of spaces counts as empty.
            String fullName = _fullNameEditText.getText().toString().trim();
            String phone = _phoneEditText.getText().toString().trim();
            String email = _emailEditText.getText().toString().trim();

            View focusView = null;
            boolean cancel = false;

            // Same phone rule as the login screen, where the new user will log in with this phone.
            if (TextUtils.isEmpty(fullName)) {
                _fullNameEditText.setError(getString(R.string.fullNameEmpty));
                focusView = _fullNameEditText;
                cancel = true;
            } else if (TextUtils.isEmpty(phone)) {
                _phoneEditText.setError(getString(R.string.phoneEmpty));
                focusView = _phoneEditText;
                cancel = true;
            } else if (!isPhone10Digits(phone)) {
                _phoneEditText.setError(getString(R.string.phone10Digits));
                focusView = _phoneEditText;
                cancel = true;
            } else if (TextUtils.isEmpty(email)) {
                _emailEditText.setError(getString(R.string.emailEmpty));
                focusView = _emailEditText;
                cancel = true;
            }

            // With no failure, the task starts only when a CA uid is stored; without one the tap
            // ends with no message.
            if (cancel) {
                focusView.requestFocus();
            } else if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
                setEnabled(false);
                _progressBar.setVisibility(View.VISIBLE);

                mRegisterTask = new RegisterTask(fullName, phone, email);
                mRegisterTask.execute((Void) null);
            }
        }
    }

    /**
     * Compares the character count, not the digits. "0123456789" and "012 345 6789" pass, while
     * "012-3456", with eight characters, fails.
     */
    private boolean isPhone10Digits(String phone) {
        return phone.length() >= 10;
    }

    /**
     * Runs the duplicate check and the recruit call off the main thread. The result is null after
     * an exception, "" when the phone is taken or recruitAgent answers empty, and otherwise
     * recruitAgent's answer.
     */
    public class RegisterTask extends AsyncTask<Void, Void, String> {
        private final String mFullName;
        private final String mPhone;
        private final String mEmail;
        /**
         * Tells a taken phone apart from an empty recruitAgent answer, since both leave the result
         * as "".
         */
        private boolean _phoneRegistered = false;
        /**
         * Caught here so that onPostExecute, on the main thread, can report it.
         */
        private Exception _exception = null;

        RegisterTask(String fullName, String phone, String email) {
            mFullName = fullName;
            mPhone = phone;
            mEmail = email;
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = null;

            try {
                // A phone that already belongs to a user is refused: login by phone rejects
                // duplicates.
                UserBLL userBLL = new UserBLL(InviteFriends1Activity.this);
                List<UserInfo.User> userList = userBLL.getUserByUserPhone(mPhone);

                // A null or empty list means no user has this phone.
                if (userList != null && userList.size() > 0) {
                    _phoneRegistered = true;
                    result = "";
                } else {
                    ArmasterBLL armasterBLL = new ArmasterBLL(InviteFriends1Activity.this);
                    // Only the sponsor, full name, phone and email are filled; every other
                    // argument is "". The sponsor is "" for a self registration.
                    result = armasterBLL.recruitAgent(_sponsorId, mFullName, "", "", "", mPhone, "", "", "", "", "", "", "",
                            mEmail, "", "", "", "", "", "", "");
                }
            } catch (Exception ex) {
                _exception = ex;
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final String result) {
            // Reset before anything else so a retry is possible whatever the outcome.
            mRegisterTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = InviteFriends1Activity.this;
            // An exception outranks every other outcome and is handed to Common.handleException.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                // A taken phone is shown on the field itself and in a Snackbar lasting 6000 ms.
                if (_phoneRegistered) {
                    _phoneEditText.setError(getString(R.string.phoneAlreadyRegistered));
                    _phoneEditText.requestFocus();
                    Snackbar.make(_inviteFriendsView, R.string.phoneAlreadyRegistered, 6000).show();
                } else if ("".equals(result)) {
                    // An empty answer keeps the form filled so the user can retry.
                    Snackbar.make(_inviteFriendsView, R.string.inviteFriendsFail, 6000).show();
                } else {
                    // Any other answer (the new user's id) means the user was created. Closing
                    // returns to the screen that opened this one: login or the main menu.
                    Toast.makeText(context, R.string.inviteFriendsSuccess, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Restores the same state as onPostExecute, which is not called after a cancel.
            mRegisterTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }
}

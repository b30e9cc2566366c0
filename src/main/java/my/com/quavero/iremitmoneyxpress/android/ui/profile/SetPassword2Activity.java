/*
 * Collects a new password twice, validates it locally and saves it for the current user through
 * UserBLL on a background task. setPassword runs its checks in a fixed order and stops at the
 * first failure, putting an error on the failing field. Otherwise it disables the form, shows
 * progress and starts SetPasswordTask with the trimmed new password. On success the task shows a
 * message and restarts MainMenuActivity as the root of a fresh task; on failure it shows an error
 * and re-enables the form. While mSetPasswordTask is non-null, further Confirm taps are ignored.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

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

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.UserBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class SetPassword2Activity extends AppCompatActivity {

    private View _passwordView;
    private ProgressBar _progressBar;
    private EditText _newPasswordEditText;
    private EditText _newPassword2EditText;
    private Button _btnBack;
    private Button _btnConfirm;

    private String _userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password2);

        // User whose password is saved; read once here and used by SetPasswordTask on its worker
        // thread.
        _userId = Prefs.getUserUid(this);

        _newPasswordEditText = (EditText) findViewById(R.id.newPasswordEditText);
        _newPassword2EditText = (EditText) findViewById(R.id.newPassword2EditText);
        _passwordView = findViewById(R.id.password_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        ColorStateList csl = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_newPasswordEditText, csl);
        ViewCompat.setBackgroundTintList(_newPassword2EditText, csl);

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
                setPassword();
            }
        });
    }

    /**
     * Enabled and focusable state are switched together on both fields and both buttons, so
     * nothing on the form can be edited or pressed while a save runs.
     */
    private void setEnabled(Boolean enable) {
        _newPasswordEditText.setEnabled(enable);
        _newPassword2EditText.setEnabled(enable);
        _btnBack.setEnabled(enable);
        _btnConfirm.setEnabled(enable);

        _newPasswordEditText.setFocusable(enable);
        _newPassword2EditText.setFocusable(enable);
        _btnBack.setFocusable(enable);
        _btnConfirm.setFocusable(enable);
    }

    /**
     * Non-null while a save is in progress; set in setPassword and cleared when the task finishes
     * or is cancelled.
     */
    private SetPasswordTask mSetPasswordTask = null;

    private void setPassword() {
        if (mSetPasswordTask == null) {
            _newPasswordEditText.setError(null);
            _newPassword2EditText.setError(null);

            // Both values are trimmed, and the trimmed first value is the one that gets saved.
            String newPassword = _newPasswordEditText.getText().toString().trim();
            String newPassword2= _newPassword2EditText.getText().toString().trim();

            View focusView = null;
            boolean cancel = false;

            // Example: "abc" fails the length check; "abcdef" and "abcdeg" pass the first field
            // but fail the match on the second.
            if (TextUtils.isEmpty(newPassword)) {
                _newPasswordEditText.setError(getString(R.string.newPasswordEmpty));
                focusView = _newPasswordEditText;
                cancel = true;
            } else if (!isPassword6Digits(newPassword)) {
                _newPasswordEditText.setError(getString(R.string.newPassword6Digits));
                focusView = _newPasswordEditText;
                cancel = true;
            } else if (TextUtils.isEmpty(newPassword2)) {
                _newPassword2EditText.setError(getString(R.string.newPassword2Empty));
                focusView = _newPassword2EditText;
                cancel = true;
            } else if (!newPassword.equals(newPassword2)) {
                _newPassword2EditText.setError(getString(R.string.newPassword2NotMatch));
                focusView = _newPassword2EditText;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                setEnabled(false);
                _progressBar.setVisibility(View.VISIBLE);
                mSetPasswordTask = new SetPasswordTask(newPassword);
                mSetPasswordTask.execute((Void)null);
            }
        }
    }

    /**
     * Only the length is counted, so "abcdef" passes and "12345" fails; the characters themselves
     * are not checked.
     */
    private boolean isPassword6Digits(String password) {
        return password.length() >= 6;
    }

    public class SetPasswordTask extends AsyncTask<Void, Void, Boolean> {

        private Exception _exception = null;
        private final String mNewPassword;

        /**
         * The password is captured when the task is created, so later edits to the field do not
         * change what is saved.
         */
        SetPasswordTask(String newPassword) {
            mNewPassword = newPassword;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = null;

            try {
                UserBLL userBLL = new UserBLL(SetPassword2Activity.this);
                // Holds UserBLL's result; success stays null when an exception is caught.
                success = userBLL.saveUserPassword(_userId, mNewPassword);
            } catch (Exception e) {
                _exception = e;
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the user can retry after a failure.
            mSetPasswordTask = null;

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = SetPassword2Activity.this;

            // success is null when saving failed with an exception
            if(success != null && success) {
                Toast.makeText(context, R.string.setPasswordSuccess, Toast.LENGTH_LONG).show();
                Snackbar.make(_passwordView, R.string.setPasswordSuccess, 6000).show();

                // FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK clears the existing back
                // stack, including the earlier password screen, and makes the menu the only
                // activity.
                finish();

                //back to menu
                Intent intent = new Intent(SetPassword2Activity.this, MainMenuActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {
                Snackbar.make(_passwordView, R.string.setPasswordFail, 6000).show();
                // Reached for a false or null result, so after an exception the form is also
                // usable again for a retry.
                setEnabled(true);
            }
        }

        @Override
        protected void onCancelled() {
            // Releases the guard and hides progress if the task is cancelled.
            mSetPasswordTask = null;
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }
}

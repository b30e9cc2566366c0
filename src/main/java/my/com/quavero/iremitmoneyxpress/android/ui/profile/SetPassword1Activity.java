/*
 * Makes the user confirm their current password before going to SetPassword2Activity to choose a
 * new one. The check is local: the typed value is compared with the password cached in Prefs, and
 * when nothing is cached the check is skipped. The screen also holds an OTP request path,
 * requestOtp with RequestOtpTask. It validates in the same way, asks ArmasterBLL for a password
 * OTP for the user and reports the outcome in a Snackbar. A non-null mRequestOtpTask blocks a
 * second request until the task finishes or is cancelled.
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

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class SetPassword1Activity extends AppCompatActivity {

    private View _passwordView;
    private ProgressBar _progressBar;
    private EditText _currentPasswordEditText;
    private Button _btnBack;
    private Button _btnNext;

    private String _userId = "";
    private String _currentPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password1);

        _userId = Prefs.getUserUid(this);
        // The cached password is the reference for both checks below; no lookup is made to verify
        // it.
        _currentPassword = Prefs.getUserPwd(this);

        _currentPasswordEditText = (EditText) findViewById(R.id.currentPasswordEditText);
        _passwordView = findViewById(R.id.password_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        ColorStateList csl = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_currentPasswordEditText, csl);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnNext = (Button) findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });
    }

    /**
     * Non-null only while an OTP request is running; cleared in onPostExecute and onCancelled.
     */
    private RequestOtpTask mRequestOtpTask = null;

    private void requestOtp() {
        if (mRequestOtpTask == null) {
            _currentPasswordEditText.setError(null);

            String password = _currentPasswordEditText.getText().toString().trim();

            View focusView = null;
            boolean cancel = false;

            if (TextUtils.isEmpty(password)) {
                _currentPasswordEditText.setError(getString(R.string.currentPasswordEmpty));
                focusView = _currentPasswordEditText;
                cancel = true;
            } else if (!_currentPassword.equals(password)) {
                _currentPasswordEditText.setError(getString(R.string.currentPasswordNotMatch));
                focusView = _currentPasswordEditText;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                // The progress bar is shown here rather than in an onPreExecute, and hidden again
                // when the task ends or is cancelled.
                _progressBar.setVisibility(View.VISIBLE);
                mRequestOtpTask = new RequestOtpTask();
                mRequestOtpTask.execute((Void)null);
            }
        }
    }

    public class RequestOtpTask extends AsyncTask<Void, Void, Boolean> {
        private Exception _exception = null;

        RequestOtpTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(SetPassword1Activity.this);
                String otpResult = armasterBLL.requestPasswordOTP(_userId);
                // Any non-empty OTP result counts as success; an empty string is failure, and an
                // exception leaves success null.
                success = !"".equals(otpResult) ? true : false;
            } catch (Exception e) {
                _exception = e;
            }
            return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so a new request can start once this one has finished.
            mRequestOtpTask = null;

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = SetPassword1Activity.this;

            if(success) {
                Snackbar.make(_passwordView, R.string.requestOtpSuccess, 6000).show();
            } else {
                Snackbar.make(_passwordView, R.string.requestOtpFail, 6000).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Releases the guard on cancellation as well, so requestOtp works again.
            mRequestOtpTask = null;
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    private void next() {
        _currentPasswordEditText.setError(null);

        String password = _currentPasswordEditText.getText().toString().trim();

        View focusView = null;
        boolean cancel = false;

        // 原密码为空时，不用检查
        if(!"".equals(_currentPassword)) {
            // Empty input is checked before mismatch, so at most one error is shown on the field.
            if (TextUtils.isEmpty(password)) {
                _currentPasswordEditText.setError(getString(R.string.currentPasswordEmpty));
                focusView = _currentPasswordEditText;
                cancel = true;
            } else if (!_currentPassword.equals(password)) {
                _currentPasswordEditText.setError(getString(R.string.currentPasswordNotMatch));
                focusView = _currentPasswordEditText;
                cancel = true;
            }
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // No extras are passed; SetPassword2Activity reads the user id from Prefs itself.
            Intent intent = new Intent(this, SetPassword2Activity.class);
            startActivity(intent);
        }
    }
}

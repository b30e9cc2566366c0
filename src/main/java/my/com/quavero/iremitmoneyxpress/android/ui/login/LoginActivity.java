/*
 * Runs the phone-and-password sign-in screen and the background work around it. On creation it
 * reads the stored user id and wires the buttons. It then starts a client-account login, which
 * saves encryption values, a service URL and a device-registration flag to preferences. When both
 * a client-account id and a user id are stored, it also starts a profile lookup that pre-fills the
 * phone field. Login and password reset each validate the inputs, disable the form and run at most
 * one task each, tracked by mAuthTask and mResetPasswordTask. A successful login stores the user
 * id, password and user type, opens the device screen, and starts a PIN lookup that chooses the
 * main menu, a set-password screen or a first-time login screen.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.login;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.clientaccthelper.android.bll.ClientAcctBLL;
import my.com.quavero.clientaccthelper.android.info.ClientAcctInfo;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.bll.UserBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;
import my.com.quavero.iremitmoneyxpress.android.ui.common.device.DeviceActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.invitefriend.InviteFriends1Activity;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.profile.SetPassword1Activity;

/**
 * The inner tasks read and write this activity's fields directly, so _userId, _phone, _trxPin and
 * _isTemporaryPassword are set on worker threads and read later on the main thread in
 * onPostExecute.
 */
public class LoginActivity  extends AppCompatActivity {

    private EditText _phoneEditText;
    private EditText _passwordEditText;
    private Button _btnLogin;
    private Button _btnRegisterNow;
    private TextView _resetPasswordTextView;
    private TextView _licenseByTextView;
    private TextView _appVersionTextView;
    private View _loginFormView;
    private ProgressBar _progressBar;

    /**
     * Non-null while a login runs, so login() does nothing on repeat taps until the task clears
     * this in onPostExecute or onCancelled.
     */
    private UserLoginTask mAuthTask = null;
    /**
     * Works like mAuthTask for resetPassword(): it is non-null while a reset runs and is cleared
     * when the task ends or is cancelled.
     */
    private ResetPasswordTask mResetPasswordTask = null;
    private String _userType = "";
    /**
     * Starts as the stored user id and is replaced by the code returned from a successful login;
     * getProfile and getTrxPin both skip their lookup when it is empty.
     */
    private String _userId = "";
    private String _phone = "";
    /**
     * Filled from the first record's PIN field; an empty value sends the user to the first-time
     * login screen instead of the main menu.
     */
    private String _trxPin = "";
    /**
     * Set by GetTrxPinTask; when true and a PIN exists, the user is sent to SetPassword1Activity
     * rather than the main menu.
     */
    private Boolean _isTemporaryPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Must be read before getProfile() at the end of onCreate, because that method skips the
        // lookup when this id is empty.
        _userId = Prefs.getUserUid(this);

        _phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        _passwordEditText = (EditText) findViewById(R.id.passwordEditText);

        // Both input fields take the button colour as their underline tint, so they match the
        // buttons.
        ColorStateList myColorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_phoneEditText, myColorStateList);
        ViewCompat.setBackgroundTintList(_passwordEditText, myColorStateList);

        _btnLogin = (Button) findViewById(R.id.btnLogin);
        _btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        _btnRegisterNow = (Button) findViewById(R.id.btnRegisterNow);
        _btnRegisterNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //region Register Now
                Intent intent = new Intent(LoginActivity.this, InviteFriends1Activity.class);
                intent.putExtra("registerNow", "Register Now");
                startActivity(intent);
                //endregion
            }
        });

        _resetPasswordTextView = (TextView) findViewById(R.id.resetPasswordTextView);
        _resetPasswordTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        _licenseByTextView = (TextView) findViewById(R.id.licenseByTextView);
        _appVersionTextView = (TextView) findViewById(R.id.appVersionTextView);

        // Only getPackageInfo can throw NameNotFoundException here; the licence label is set
        // first, so it keeps its text even if the version lookup fails.
        try {
            _licenseByTextView.setText("Licensed By :\nFinexus Cards Sdn. Bhd.");
            _appVersionTextView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        _loginFormView = findViewById(R.id.login_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden at start; each task shows it when it begins and hides it when it ends.
        _progressBar.setVisibility(View.INVISIBLE);

        // Both calls only start background tasks and return at once; neither waits for the other,
        // and each checks its own stored-id preconditions.
        loginClientAcct();
        getProfile();
    }

    /**
     * Turns every input of the form on or off together, including focusability in both modes, so
     * nothing can take focus or input while a task runs. Called with false before a login or reset
     * starts, and with true when it finishes or is cancelled.
     */
    private void setEnabled(Boolean value) {
        _phoneEditText.setEnabled(value);
        _passwordEditText.setEnabled(value);
        _btnLogin.setEnabled(value);
        _btnRegisterNow.setEnabled(value);
        _resetPasswordTextView.setEnabled(value);
        _phoneEditText.setFocusable(value);
        _passwordEditText.setFocusable(value);
        _btnLogin.setFocusable(value);
        _btnRegisterNow.setFocusable(value);
        _resetPasswordTextView.setFocusable(value);
        _phoneEditText.setFocusableInTouchMode(value);
        _passwordEditText.setFocusableInTouchMode(value);
        _btnLogin.setFocusableInTouchMode(value);
        _btnRegisterNow.setFocusableInTouchMode(value);
        _resetPasswordTextView.setFocusableInTouchMode(value);
    }

    //region GetProfileTask
    public void getProfile() {
        // Needs both a stored client-account id and a user id; if either is missing, no task runs
        // and the phone field is left as it is.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this)) && !Util.StringIsNullOrEmpty(_userId)) {
            GetProfileTask getProfileTask = new GetProfileTask();
            getProfileTask.execute();
        }
    }

    private class GetProfileTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... strings) {
            List<ArmasterInfo.Armaster> result = null;
            try {
                // Cleared first, so a failed lookup leaves _phone empty rather than holding a
                // value from an earlier run.
                _phone = "";

                ArmasterBLL armasterBLL = new ArmasterBLL(LoginActivity.this);
                // Fetches the records for the stored user id; only the first record is used in
                // onPostExecute, and an empty list changes nothing.
                result = armasterBLL.getArmasterByDbcode(_userId);
            } catch (Exception ex) {
                _exception = ex;
                result = null;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = LoginActivity.this;
            // An exception takes priority and is passed to Common.handleException; the result is
            // null in that case anyway.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                if (!isCancelled() && result != null) {
                    if (result.size() > 0) {
                        ArmasterInfo.Armaster armaster = result.get(0);

                        // Tests the country code and the number joined together, so a record with
                        // only a country code still passes this check; only the number itself goes
                        // into the field.
                        if (!Util.StringIsNullOrEmpty(armaster.phone_country_code.trim() + armaster.phone.trim())) {
                            // Makes sure the number starts with a zero: "123456789" becomes
                            // "0123456789", while "0123456789" is kept as it is.
                            if (armaster.phone.trim().startsWith("0")) {
                                _phone = armaster.phone.trim();
                            } else {
                                _phone = "0" + armaster.phone.trim();
                            }
                        } else {
                            _phone = "";
                        }

                        _phoneEditText.setText(_phone);
                        // The phone number is already filled in, so focus moves straight to the
                        // password.
                        _passwordEditText.requestFocus();
                    }
                }
            }
        }
    }
    //endregion

    //region GetTrxPinTask
    public void getTrxPin() {
        // Uses the same preconditions as getProfile(): both a client-account id and a user id must
        // be stored, or no lookup runs.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this)) && !Util.StringIsNullOrEmpty(_userId)) {
            GetTrxPinTask getTrxPinTask = new GetTrxPinTask();
            getTrxPinTask.execute();
        }
    }

    private class GetTrxPinTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... strings) {
            List<ArmasterInfo.Armaster> result = null;
            try {
                // Both values are reset before the lookup, so an exception leaves them empty and
                // false.
                _trxPin = "";
                _isTemporaryPassword = false;

                ArmasterBLL armasterBLL = new ArmasterBLL(LoginActivity.this);
                result = armasterBLL.getArmasterByDbcode(_userId);
                // A second call on the same helper decides whether the user still has a temporary
                // password.
                _isTemporaryPassword = armasterBLL.isTemporaryPassword(_userId);
            } catch (Exception ex) {
                _exception = ex;
                result = null;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = LoginActivity.this;
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                if (!isCancelled() && result != null) {
                    if (result.size() > 0) {
                        ArmasterInfo.Armaster armaster = result.get(0);
                        // The PIN decides the next screen: empty goes to FirstTimeLogin1Activity;
                        // a set PIN goes to the main menu, or to SetPassword1Activity when the
                        // password is temporary.
                        _trxPin = armaster.mobile_topup_pin.trim();

                        if (!"".equals(_trxPin)) {
                            if (!_isTemporaryPassword) {
                                Intent intent = new Intent(LoginActivity.this, MainMenuActivity.class);
                                intent.putExtra("proceed", "proceed");
                                // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the
                                // target in the back stack and removes the activities above it.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            } else {
                                Intent intent = new Intent(LoginActivity.this, SetPassword1Activity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivity(intent);
                            }
                        } else {
                            Intent intent = new Intent(LoginActivity.this, FirstTimeLogin1Activity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }
    //endregion

    private void login() {
        if (mAuthTask == null) {
            // Errors from an earlier attempt are cleared, so only the current failure is shown.
            _phoneEditText.setError(null);
            _passwordEditText.setError(null);

            String phone = _phoneEditText.getText().toString().trim();
            String password = _passwordEditText.getText().toString().trim();

            View focusView = null;
            boolean cancel = false;

            // The checks stop at the first failure, so at most one field shows an error and focus
            // moves to that field.
            if (TextUtils.isEmpty(phone)) {
                _phoneEditText.setError(getString(R.string.phoneEmpty));
                focusView = _phoneEditText;
                cancel = true;
            } else if (!isPhone10Digits(phone)) {
                _phoneEditText.setError(getString(R.string.phone10Digits));
                focusView = _phoneEditText;
                cancel = true;
            } else if (TextUtils.isEmpty(password)) {
                _passwordEditText.setError(getString(R.string.passwordEmpty));
                focusView = _passwordEditText;
                cancel = true;
            } else if (!isPassword6Digits(password)) {
                _passwordEditText.setError(getString(R.string.password6Digits));
                focusView = _passwordEditText;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                // The form is disabled before the task starts and is re-enabled only in the task's
                // onPostExecute or onCancelled.
                setEnabled(false);
                _progressBar.setVisibility(View.VISIBLE);

                mAuthTask = new UserLoginTask(phone, password);
                mAuthTask.execute((Void) null);
            }
        }
    }

    /**
     * Checks only the length: any six or more characters pass, so "abcdef" passes and "12345"
     * fails.
     */
    private boolean isPassword6Digits(String password) {
        return password.length() >= 6;
    }

    /**
     * Checks only the length: "0123456789" (10 characters) passes and "012345678" (9) fails;
     * letters are not rejected.
     */
    private boolean isPhone10Digits(String phone) {
        return phone.length() >= 10;
    }

    public void loginClientAcct() {
        // Runs only when a client-account id is stored; the password is read from preferences
        // inside the task.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            LoginTask loginTask = new LoginTask();
            loginTask.execute();
        }
    }

    private void resetPassword() {
        if (mResetPasswordTask == null) {
            _phoneEditText.setError(null);
            _passwordEditText.setError(null);

            // Only the phone number is validated for a reset; the password field is ignored.
            String phone = _phoneEditText.getText().toString().trim();

            View focusView = null;
            boolean cancel = false;

            if (TextUtils.isEmpty(phone)) {
                _phoneEditText.setError(getString(R.string.phoneEmpty));
                focusView = _phoneEditText;
                cancel = true;
            } else if (!isPhone10Digits(phone)) {
                _phoneEditText.setError(getString(R.string.phone10Digits));
                focusView = _phoneEditText;
                cancel = true;
            }

            if (cancel) {
                focusView.requestFocus();
            } else {
                setEnabled(false);
                _progressBar.setVisibility(View.VISIBLE);

                mResetPasswordTask = new ResetPasswordTask(phone);
                mResetPasswordTask.execute((Void) null);
            }
        }
    }

    /**
     * Calls loginByPhone on a worker thread. The reply is either a failure message, which is shown
     * to the user, or a user code, which becomes the user id. The result is true for success,
     * false for a failure reply, and null when an exception is thrown.
     */
    public class UserLoginTask extends AsyncTask<Void, Void, Boolean> {
        private final String mPhone;
        private final String mPassword;
        private Exception _exception = null;

        UserLoginTask(String phone, String password) {
            mPhone = phone;
            mPassword = password;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;

            try {
                UserBLL userBLL = new UserBLL(LoginActivity.this);
                String dbcode = userBLL.loginByPhone(mPhone, mPassword);

                // Both are cleared before the reply is checked, so a failed attempt leaves them
                // empty.
                _userType = "";
                _userId = "";

                // The listed failure texts and an empty reply count as failure; any other reply is
                // taken to be the user's code.
                if (
                        "Invalid user phone/password.".equals(dbcode) ||
                        "This phone no. registered under more than 1 user. Not allowed to login.".equals(dbcode) ||
                        "Temporary password is expired.".equals(dbcode) ||
                        "".equals(dbcode)
                ) {
                    result = false;
                    // A false result produces no further action in onPostExecute apart from
                    // re-enabling the form, so this message is the only feedback.
                    Snackbar.make(_loginFormView, dbcode, 6000).show();
                } else {
                    result = true;
                    _userId = dbcode;
                    _userType = userBLL.getUserType(dbcode);
                }
            } catch (Exception ex) {
                _exception = ex;
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mAuthTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = LoginActivity.this;
            // Boolean.TRUE.equals treats the null result from an exception as not successful,
            // without unboxing it.
            if (Boolean.TRUE.equals(success)) {
                Prefs.setUserUid(context, _userId);
                Prefs.setUserPwd(context, mPassword);
                // The type is stored upper-cased and trimmed; for example, " abc " becomes "ABC".
                Prefs.setUserType(context, _userType.toUpperCase().trim());

                Intent intent = new Intent(LoginActivity.this, DeviceActivity.class);
                // NEW_TASK with CLEAR_TOP starts the device screen and removes any activities
                // above an existing instance of it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("showError", false);
                context.startActivity(intent);

                finish();

                // getTrxPin reads the _userId set just above, together with the stored
                // client-account id, before it starts its lookup.
                getTrxPin();
            } else if (_exception != null) {
                Common.handleException(context, _exception);
            }
        }

        @Override
        protected void onCancelled() {
            // Clearing the task here lets another login start after a cancellation, and the form
            // is enabled again.
            mAuthTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks for a password reset by calling the same loginByPhone service with an empty password.
     * Its result uses the same three states as UserLoginTask: true, false, or null on an
     * exception.
     */
    public class ResetPasswordTask extends AsyncTask<Void, Void, Boolean> {
        private final String mPhone;
        private Exception _exception = null;

        ResetPasswordTask(String phone) {
            mPhone = phone;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean result;

            try {
                UserBLL userBLL = new UserBLL(LoginActivity.this);
                // An empty password requests a password reset
                String dbcode = userBLL.loginByPhone(mPhone, "");

                // Only this exact reply counts as success; any other text is shown to the user as
                // it is.
                if ("Reset Password Success".equals(dbcode)) {
                    result = true;
                } else {
                    result = false;
                    Snackbar.make(_loginFormView, dbcode, 6000).show();
                }
            } catch (Exception ex) {
                _exception = ex;
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mResetPasswordTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);

            if (Boolean.TRUE.equals(success)) {
                Snackbar snackbar = Snackbar.make(_loginFormView, R.string.resetPasswordSuccess, 6000);
                // Lets the success message wrap onto up to five lines instead of the text view's
                // default limit.
                TextView _message = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                _message.setMaxLines(5);
                snackbar.show();
            } else if (_exception != null) {
                Common.handleException(LoginActivity.this, _exception);
            }
        }

        @Override
        protected void onCancelled() {
            mResetPasswordTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Logs in the stored client account. On success it saves the encryption values, the service
     * URL, the device-registration flag and the app version name to preferences. Failures are
     * reported through Common.handleException.
     */
    private class LoginTask extends AsyncTask<String, Integer, ClientAcctInfo> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected ClientAcctInfo doInBackground(String... strings) {
            ClientAcctInfo result = null;

            try {
                ClientAcctBLL clientAcctBLL = new ClientAcctBLL();

                // Sends the stored client-account id and password; the first argument is passed as
                // empty and the last as a fixed string.
                result = clientAcctBLL.login("", Prefs.getCaUid(LoginActivity.this), Prefs.getCaPwd(LoginActivity.this), "carserws");
            } catch (Exception ex) {
                _exception = ex;
                result = null;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(ClientAcctInfo result) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = LoginActivity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                if (!isCancelled() && result != null) {
                    Prefs.setCaEncKey(context, result.getEncKey());
                    Prefs.setCaEncIv(context, result.getEncIv());
                    Prefs.setCaEncData(context, result.getEncData());
                    String currentCarserWsUrl = result.getTbsErpWsUrl();
                    // The "_wsver_" placeholder in the URL is replaced with the service version,
                    // with dots turned into underscores; version "1.2" becomes "1_2".
                    currentCarserWsUrl = currentCarserWsUrl.replace("_wsver_", Common.getCarserWsVersion(context).replace(".", "_"));
                    Prefs.setCaCarserWsUrl(context, currentCarserWsUrl);

                    String regDevice = result.getLoginMiscKeyValue("RegDevice");
                    // A missing or empty RegDevice value defaults to "true". Boolean.valueOf then
                    // turns only "true", in any case, into true, so any other text is stored as
                    // false.
                    if (Util.StringIsNullOrEmpty(regDevice)) {
                        regDevice = "true";
                    }

                    Prefs.setCaRegDevice(context, Boolean.valueOf(regDevice));

                    String app_ver_name = Common.getAppVersionName(context);
                    Prefs.setAppVersionName(context, app_ver_name);

                    // Clears the stored GCM registration id after each successful client-account
                    // login.
                    Prefs.setGcmRegId(context, "");
                }
            }
        }
    }

}

/*
 * First step of setting or changing a transaction PIN. On creation, and again when the
 * security-answer screen returns, GetTrxPinTask loads the user's account record and stores its
 * current PIN, security question and answer-attempt count. Whether a current PIN exists decides
 * the title and whether the current-PIN field is shown. RequestOtpTask fetches an OTP and keeps it
 * in _otp. next() checks the typed current PIN and OTP against these stored values on the device
 * and, if they match, opens SetTrxPin2Activity with an action title.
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
import android.widget.TextView;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class SetTrxPin1Activity extends AppCompatActivity {

    /**
     * Non-null only while an OTP request runs; requestOtp returns early in that case, so at most
     * one request is in flight. onPostExecute and onCancelled clear it.
     */
    private RequestOtpTask mRequestOtpTask = null;
    private String _userId = "";
	/**
	 * Empty means no PIN exists yet. This switches the screen into set mode and makes requestOtp
	 * and next skip the current-PIN check.
	 */
	private String _currentTrxPin = "";
    /**
     * Code returned by the last OTP request; next() compares the typed code with it directly.
     */
    private String _otp = "";
    private String _securityQuestion = "";
	/**
	 * Copied from the record; resetTrxPin refuses to continue once this reaches 3.
	 */
	private short _securityAnswerAttempt = 0;

    // UI references.
	private EditText _currentTrxPinEditText;
    private EditText _otpEditText;
    private View _trxPinView;
    private ProgressBar _progressBar;
    private Button _btnBack;
    private Button _btnOtp;
	private Button _btnNext;
    private TextView _resetTrxPinTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_trx_pin1);

		_userId = Prefs.getUserUid(this);

        // Set up the form.
		_currentTrxPinEditText = (EditText) findViewById(R.id.currentTrxPinEditText);
        _otpEditText = (EditText) findViewById(R.id.otpEditText);
        _trxPinView = findViewById(R.id.trx_pin_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
		_progressBar.setVisibility(ProgressBar.INVISIBLE);

		ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
		ViewCompat.setBackgroundTintList(_currentTrxPinEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_otpEditText, colorStateList);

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

        _btnOtp = (Button) findViewById(R.id.btnOtp);
        _btnOtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestOtp();
            }
        });

		// Runs before the reset link is wired; that link reads _securityQuestion and
		// _securityAnswerAttempt, which keep their empty defaults until the task finishes.
		getTrxPin();

		_resetTrxPinTextView = (TextView) findViewById(R.id.resetTrxPinTextView);
		_resetTrxPinTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetTrxPin();
			}
		});

    }

    /**
     * Gated on the values GetTrxPinTask stored. An empty question, or 3 or more attempts, shows a
     * message instead of opening SecurityAnswerAttemptActivity. Example: an attempt count of 2
     * opens the screen; a count of 3 shows the attempts message.
     */
    public void resetTrxPin() {
		if ("".equals(_securityQuestion)) {
			Snackbar.make(_trxPinView, R.string.securityQuestionNotSet, 6000).show();
		}
		else if (_securityAnswerAttempt >= 3) {
			Snackbar.make(_trxPinView, R.string.securityAnswerAttempt3Times, 6000).show();
		}
		else {
			Intent intent = new Intent(SetTrxPin1Activity.this, SecurityAnswerAttemptActivity.class);
			// Request code 1 is the value onActivityResult matches to reload the record.
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The reload happens for any resultCode, so a cancelled answer screen also refreshes the
		// current PIN, question and attempt count.
		switch (requestCode) {
			case 1 :
				getTrxPin();
				break;
		}
	}

	/**
	 * Starts GetTrxPinTask only when Prefs.getCaUid returns a non-empty value; otherwise nothing
	 * is loaded and the fields keep their earlier values.
	 */
	public void getTrxPin() {
		if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
			GetTrxPinTask getTrxPinTask = new GetTrxPinTask();
			getTrxPinTask.execute();
		}
	}

    /**
     * The current PIN is checked only when one exists, and the OTP field is not read here.
     * Example: with a stored PIN of "123456", typing "12345" sets the mismatch error and no
     * request is sent.
     */
    private void requestOtp() {
        if (mRequestOtpTask != null) {
            return;
        }

        // Reset errors.
		_currentTrxPinEditText.setError(null);

        // Store values at the time of the OTP request attempt.
		String currentTrxPin = _currentTrxPinEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

		if (!"".equals(_currentTrxPin)) {
			// Check for a valid current Transaction PIN.
			if (TextUtils.isEmpty(currentTrxPin)) {
				_currentTrxPinEditText.setError(getString(R.string.currentTrxPinEmpty));
				focusView = _currentTrxPinEditText;
				cancel = true;
			}
			else if (!_currentTrxPin.equals(currentTrxPin)) {
				_currentTrxPinEditText.setError(getString(R.string.currentTrxPinNotMatch));
				focusView = _currentTrxPinEditText;
				cancel = true;
			}
		}

        if (cancel) {
            // There was an error; don't attempt OTP request and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
            // Show a progress spinner, and kick off a background task to
            // perform the OTP request.
            _progressBar.setVisibility(ProgressBar.VISIBLE);
            // The field is set before execute, so a second tap during the request hits the early
            // return.
            mRequestOtpTask = new RequestOtpTask();
            mRequestOtpTask.execute((Void) null);
        }
    }

    // Represents an asynchronous OTP request task used to perform the OTP request.
    public class RequestOtpTask extends AsyncTask<Void, Void, Boolean> {

        private Exception _exception = null;

		RequestOtpTask() {}

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = null;

            try {
				// Cleared first, so a failed or throwing request leaves no earlier code that
				// next() could still accept.
				_otp = "";
                ArmasterBLL armasterBLL = new ArmasterBLL(SetTrxPin1Activity.this);
				String otp = armasterBLL.requestOTP(_userId);
				_otp = otp;
				// An empty code counts as failure; if requestOTP throws, success stays null.
				success = "".equals(otp) ? false : true;
            } catch (Exception e) {
                _exception = e;
            }

			return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mRequestOtpTask = null;
            _progressBar.setVisibility(ProgressBar.INVISIBLE);

            // Boolean.TRUE.equals treats null the same as false, so an exception shows the failure
            // message; the stored exception itself is not reported.
            if (Boolean.TRUE.equals(success)) {
                // Success.
                Snackbar.make(_trxPinView, R.string.requestOtpSuccess, 6000).show();
            }
            else {
                // Failure.
                Snackbar.make(_trxPinView, R.string.requestOtpFail, 6000).show();
            }
        }

        @Override
        protected void onCancelled() {
            mRequestOtpTask = null;
            _progressBar.setVisibility(ProgressBar.INVISIBLE);
        }
    }

	// Represents an asynchronous task used to retrieve the current Transaction PIN and security question.
	private class GetTrxPinTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			_progressBar.setVisibility(ProgressBar.VISIBLE);
		}

		@Override
		protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
			List<ArmasterInfo.Armaster> armasters = null;

			try {
				// Reset before the fetch. If the fetch throws or returns no rows, onPostExecute
				// leaves it empty and the screen acts as if no PIN exists.
				_currentTrxPin = "";
				ArmasterBLL armasterBLL = new ArmasterBLL(SetTrxPin1Activity.this);
				armasters = armasterBLL.getArmasterByDbcode(_userId);
			} catch (Exception ex) {
				_exception = ex;
			}

			return armasters;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(final List<ArmasterInfo.Armaster> armasters) {
			_progressBar.setVisibility(ProgressBar.INVISIBLE);

			Context context = SetTrxPin1Activity.this;

			if (_exception != null) {
				// Failure.
				Common.handleException(context, _exception);
			}
			else {
				if (isCancelled()) {
					// Cancelled.
				}
				else {
					// Success.
					if (armasters != null && armasters.size() > 0) {
						// Only the first record is used; any further rows are ignored.
						ArmasterInfo.Armaster armaster = armasters.get(0);

						// Trimmed values are stored, so a PIN made only of spaces counts as none.
						if (!Util.StringIsNullOrEmpty(armaster.mobile_topup_pin.trim())) {
							_currentTrxPin = armaster.mobile_topup_pin.trim();
						}
						else {
							_currentTrxPin = "";
						}

						// Set mode hides the current-PIN field, matching next and requestOtp,
						// which skip that check when _currentTrxPin is empty.
						if ("".equals(_currentTrxPin)) {
							_currentTrxPinEditText.setVisibility(EditText.GONE);
							setTitle(R.string.setTrxPin);
						}
						else
						{
							_currentTrxPinEditText.setVisibility(EditText.VISIBLE);
							setTitle(R.string.changeTrxPin);
						}

						if (!Util.StringIsNullOrEmpty(armaster.security_question.trim())) {
							_securityQuestion = armaster.security_question.trim();
						}
						else {
							_securityQuestion = "";
						}

						_securityAnswerAttempt = armaster.security_answer_attempt;
					}
				}
			}
		}
	}

    /**
     * With a stored PIN the checks run in this order: current PIN empty, current PIN mismatch, OTP
     * empty, OTP mismatch; without one, only the two OTP checks run. The OTP is compared with _otp
     * held in memory, so Next passes only after a successful request in this activity instance.
     * Only the current-PIN field's error is cleared at the start.
     */
    private void next() {
		// Reset errors.
		_currentTrxPinEditText.setError(null);

		// Store values at the time of the next attempt.
		String currentTrxPin = _currentTrxPinEditText.getText().toString().trim();
		String otp = _otpEditText.getText().toString().trim();

		boolean cancel = false;
        View focusView = null;
		
		if (!"".equals(_currentTrxPin)) {
			// Check for a valid current Transaction PIN, if had.
			if (TextUtils.isEmpty(currentTrxPin)) {
				_currentTrxPinEditText.setError(getString(R.string.currentTrxPinEmpty));
				focusView = _currentTrxPinEditText;
				cancel = true;
			}
			else if (!_currentTrxPin.equals(currentTrxPin)) {
				_currentTrxPinEditText.setError(getString(R.string.currentTrxPinNotMatch));
				focusView = _currentTrxPinEditText;
				cancel = true;
			}
			else if (TextUtils.isEmpty(otp)) {
				_otpEditText.setError(getString(R.string.otpEmpty));
				focusView = _otpEditText;
				cancel = true;
			}
			else if (!_otp.equals(otp)) {
				_otpEditText.setError(getString(R.string.otpNotMatch));
				focusView = _otpEditText;
				cancel = true;
			}
		}
		else {
			// Check for a valid OTP.
			if (TextUtils.isEmpty(otp)) {
				_otpEditText.setError(getString(R.string.otpEmpty));
				focusView = _otpEditText;
				cancel = true;
			}
			else if (!_otp.equals(otp)) {
				_otpEditText.setError(getString(R.string.otpNotMatch));
				focusView = _otpEditText;
				cancel = true;
			}
		}

		if (cancel) {
			// There was an error; don't continue and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else {
			// Continue to the new Transaction PIN screen.
			Intent intent = new Intent(this, SetTrxPin2Activity.class);
			// The action is the same string resource used for this screen's title, and
			// SetTrxPin2Activity shows it as its own title.
			if (!"".equals(_currentTrxPin)) {
				intent.putExtra("action", getString(R.string.changeTrxPin));
			}
			else {
				intent.putExtra("action", getString(R.string.setTrxPin));
			}
			// This screen is not finished, so it stays on the back stack beneath the next one.
			startActivity(intent);
		}
	}
}

/*
 * Lets the user set a PIN for a pay mode, identified by a sequence number and card number taken
 * from the launching Intent. onCreate wires the form and buttons, and Confirm runs pinSetup.
 * pinSetup validates the PRN and the new PIN on the device and, if both pass, starts PinSetupTask.
 * The task calls ArmasterBLL.transactionPinSetup off the UI thread with the stored user id,
 * sequence number and card number. It then unlocks the form and reports the outcome, closing the
 * screen only when the result contains "Success".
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class SetPinActivity extends AppCompatActivity {

    // UI references.
    private EditText _prnEditText;
    private EditText _newPinEditText;
    private ImageView _payModeImageView;
    private View _payModeView;
    private ProgressBar _progressBar;
    private Button _btnBack;
    private Button _btnConfirm;

    /**
     * Filled in onCreate from preferences and the Intent extras sequenceNo and cardNo;
     * PinSetupTask reads all three, so they are set before Confirm can be pressed.
     */
    private String _userId = "";
	private String _sequenceNo = "";
	private String _cardNo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pay_mode_pin);

		_userId = Prefs.getUserUid(this);

		// Set up the form.
        _prnEditText = (EditText) findViewById(R.id.prnEditText);
		_newPinEditText = (EditText) findViewById(R.id.newPinEditText);
        _payModeImageView = (ImageView) findViewById(R.id.payModeImageView);
        _payModeView = findViewById(R.id.pay_mode_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
		_progressBar.setVisibility(ProgressBar.INVISIBLE);

        Intent intent = getIntent();
        // getStringExtra returns null if the extra is absent, and that value is what PinSetupTask
        // later hands to the BLL call.
        _sequenceNo = intent.getStringExtra("sequenceNo");
		_cardNo = intent.getStringExtra("cardNo");

		// Both inputs get their background tint from the app's button colour.
		ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_prnEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_newPinEditText, colorStateList);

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
                pinSetup();
            }
        });

    }
	
	/**
	 * The checks form an else-if chain, so at most one field gets an error per attempt, in this
	 * order: PRN empty, PRN length, PIN empty, PIN length. Example: PRN "1234" with an empty PIN
	 * reports only the PRN length error.
	 */
	public void pinSetup() {
		// Reset errors.
		_prnEditText.setError(null);
		_newPinEditText.setError(null);
		
		// Store values at the time of the PIN setup attempt.
		String prn = _prnEditText.getText().toString().trim();
		String newPin = _newPinEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;
		
		// Check for a valid PRN.
		if (TextUtils.isEmpty(prn)) {
			_prnEditText.setError(getString(R.string.prnEmpty));
			focusView = _prnEditText;
			cancel = true;
		}
		else if (!isPrn8Digits(prn)) {
			_prnEditText.setError(getString(R.string.prn8Digits));
			focusView = _prnEditText;
			cancel = true;
		}
		// Check for a valid new PIN.
		else if (TextUtils.isEmpty(newPin)) {
			_newPinEditText.setError(getString(R.string.newPinEmpty));
			focusView = _newPinEditText;
			cancel = true;
		}
		else if (!isNewPinDigits(newPin)) {
			_newPinEditText.setError(getString(R.string.newPin6Digits));
			focusView = _newPinEditText;
			cancel = true;
		}
		
		// focusView is non-null whenever cancel is true, because every branch that sets cancel
		// also sets it.
		if (cancel) {
			// There was an error; don't attempt PIN setup and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else {
			// Show a progress spinner, and kick off a background task to
			// perform the PIN setup.
			setEnabled(false);
			_progressBar.setVisibility(ProgressBar.VISIBLE);
			
			PinSetupTask pinSetupTask = new PinSetupTask();
			// prn and newPin arrive in doInBackground as params[0] and params[1]; this order must
			// match the transactionPinSetup arguments.
			pinSetupTask.execute(prn, newPin);
		}
	}
	
	/**
	 * Compares length only: trimmed text of exactly 8 characters passes, 7 or 9 fails.
	 */
	private boolean isPrn8Digits(String prn) {
		return prn.length() == 8;
	}
	
	/**
	 * Same length-only rule with exactly 6 characters.
	 */
	private boolean isNewPinDigits(String newPin) {
		return newPin.length() == 6;
	}
	
	/**
	 * Switches the enabled state and both focus flags of the two inputs together, and the enabled
	 * state of Confirm; Back is left untouched and stays usable.
	 */
	private void setEnabled(Boolean enabled) {
		_prnEditText.setEnabled(enabled);
		_newPinEditText.setEnabled(enabled);
		_btnConfirm.setEnabled(enabled);
		
		_prnEditText.setFocusable(enabled);
		_newPinEditText.setFocusable(enabled);
		
		_prnEditText.setFocusableInTouchMode(enabled);
		_newPinEditText.setFocusableInTouchMode(enabled);
	}
	
    // Represents an asynchronous PIN setup task used to perform the PIN setup.
    private class PinSetupTask extends AsyncTask<String, Integer, String> {

        /**
         * Set on the background thread when the BLL call throws, and read in onPostExecute to
         * choose the failure path over the returned value.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			
			setEnabled(false);
            _progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
			String pinSetupResult = null;
			
        	try {
        		ArmasterBLL armasterBLL = new ArmasterBLL(SetPinActivity.this);
				// Any exception leaves pinSetupResult null, so onPostExecute decides by _exception
				// rather than by the return value.
				pinSetupResult = armasterBLL.transactionPinSetup(_userId, _sequenceNo, params[0], params[1], _cardNo);
			} catch (Exception ex) {
				_exception = ex;
			}
			
			return pinSetupResult;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(final String pinSetupResult) {
			// The form is unlocked before the result is examined, so every outcome, including
			// errors and unrecognised results, leaves it editable.
			setEnabled(true);
			_progressBar.setVisibility(ProgressBar.INVISIBLE);

            Context context = SetPinActivity.this;

            if (_exception != null) {
                // Failure.
                Common.handleException(context, _exception);
            }
            else {
                if (isCancelled()) {
                    // Cancelled.
                }
                else {
					// The result is matched by substring. Text containing "Success" shows a long
					// toast and a 6000 ms snackbar, then closes the screen. Text containing "Fail"
					// is shown verbatim and the form stays open for another try. Any other text,
					// or null, shows nothing.
					if (pinSetupResult != null) {
						if (pinSetupResult.contains("Success")) {
							Toast.makeText(context, R.string.setPinSuccess, Toast.LENGTH_LONG).show();
							Snackbar.make(_payModeView, R.string.setPinSuccess, 6000).show();
							finish();
						}
						else if (pinSetupResult.contains("Fail")) {
							Snackbar.make(_payModeView, pinSetupResult, 6000).show();
						}
					}
                }
            }
		}
	}
}

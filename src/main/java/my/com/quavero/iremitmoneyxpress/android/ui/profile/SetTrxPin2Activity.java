/*
 * Second step of the transaction PIN flow. The user enters a new PIN twice, and SetTrxPinTask
 * saves it on a background thread with ArmasterBLL.saveAgentMobileTopUpPin. The title comes from
 * the action extra chosen by the previous screen. setTrxPin validates the input on the device,
 * locks the form and starts the task. When the task ends, whether it succeeded or failed, a
 * message is shown and the user is sent to ProfileMenuActivity.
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
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class SetTrxPin2Activity extends AppCompatActivity {

    /**
     * Non-null while a save runs; setTrxPin returns early in that case, and onPostExecute and
     * onCancelled clear it.
     */
    private SetTrxPinTask mSetTrxPinTask = null;
    private String _userId = "";
	private String _action = "";

    // UI references.
	private EditText _newTrxPinEditText;
    private EditText _newTrxPin2EditText;
    private View _trxPinView;
    private ProgressBar _progressBar;
    private Button _btnBack;
	private Button _btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_trx_pin2);

		_userId = Prefs.getUserUid(this);

        // Set up the form.
		_newTrxPinEditText = (EditText) findViewById(R.id.newTrxPinEditText);
		_newTrxPin2EditText = (EditText) findViewById(R.id.newTrxPin2EditText);
        _trxPinView = findViewById(R.id.trx_pin_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
		_progressBar.setVisibility(ProgressBar.INVISIBLE);

		ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_newTrxPinEditText, colorStateList);
		ViewCompat.setBackgroundTintList(_newTrxPin2EditText, colorStateList);

		Intent intent = getIntent();
		// The title text is whatever the previous screen passed as action.
		_action = intent.getStringExtra("action");
		setTitle(_action);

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
				setTrxPin();
			}
		});

    }

	/**
	 * Locks both inputs and both buttons, so the user cannot leave through Back while the save is
	 * pending; focusability is switched, focus-in-touch-mode is not.
	 */
	private void setEnabled(Boolean enabled) {
		_newTrxPinEditText.setEnabled(enabled);
		_newTrxPin2EditText.setEnabled(enabled);

		_btnBack.setEnabled(enabled);
		_btnConfirm.setEnabled(enabled);

		_newTrxPinEditText.setFocusable(enabled);
		_newTrxPin2EditText.setFocusable(enabled);

		_btnBack.setFocusable(enabled);
		_btnConfirm.setFocusable(enabled);
	}

	/**
	 * Checks run in this order: first PIN empty, first PIN length, confirmation empty,
	 * confirmation equal to the first; only the first failure is reported. Example: "123456" and
	 * "123465" fail on the last check.
	 */
	private void setTrxPin() {
		if (mSetTrxPinTask != null) {
			return;
		}
		
		// Reset errors.
		_newTrxPinEditText.setError(null);
		_newTrxPin2EditText.setError(null);

		// Store values at the time of the set Transaction PIN attempt.
		String newTrxPin = _newTrxPinEditText.getText().toString().trim();
		String newTrxPin2 = _newTrxPin2EditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;
		
		// Check for a valid new Transaction PIN.
		if (TextUtils.isEmpty(newTrxPin)) {
			_newTrxPinEditText.setError(getString(R.string.newTrxPinEmpty));
			focusView = _newTrxPinEditText;
			cancel = true;
		}
		else if (!isTrxPin6Digits(newTrxPin)) {
			_newTrxPinEditText.setError(getString(R.string.newTrxPin6Digits));
			focusView = _newTrxPinEditText;
			cancel = true;
		}
		else if (TextUtils.isEmpty(newTrxPin2)) {
			_newTrxPin2EditText.setError(getString(R.string.newTrxPin2Empty));
			focusView = _newTrxPin2EditText;
			cancel = true;
		}
		else if (!newTrxPin.equals(newTrxPin2)) {
			_newTrxPin2EditText.setError(getString(R.string.newTrxPin2NotMatch));
			focusView = _newTrxPin2EditText;
			cancel = true;
		}
		
		if (cancel) {
			// There was an error; don't attempt to set Transaction PIN and focus the first
			// form field with an error.
			focusView.requestFocus();
		}
		else {
			// Show a progress spinner, and kick off a background task to
			// perform the set Transaction PIN attempt.
			setEnabled(false);
            _progressBar.setVisibility(ProgressBar.VISIBLE);
            // The validated PIN reaches the task through its constructor; the confirmation copy is
            // not sent.
            mSetTrxPinTask = new SetTrxPinTask(newTrxPin);
            mSetTrxPinTask.execute((Void) null);
        }
    }

    /**
     * Passes at 6 or more characters: "12345" fails, while "123456" and "1234567" pass.
     */
    private boolean isTrxPin6Digits(String trxPin) {
        return trxPin.length() >= 6;
    }

    // Represents an asynchronous set Transaction PIN task used to perform the set Transaction PIN.
    public class SetTrxPinTask extends AsyncTask<Void, Void, Boolean> {

        private final String mNewTrxPin;
        private Exception _exception = null;

        SetTrxPinTask(String newTrxPin) {
            mNewTrxPin = newTrxPin;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean success = null;
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(SetTrxPin2Activity.this);
                // An exception leaves success null.
                success = armasterBLL.saveAgentMobileTopUpPin(_userId, mNewTrxPin);
            }
	        catch (Exception ex) {
                _exception = ex;
            }

			return success;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            mSetTrxPinTask = null;
			_progressBar.setVisibility(ProgressBar.INVISIBLE);

            Context context = SetTrxPin2Activity.this;

            // Null from an exception falls into the failure branch, and the exception itself is
            // not shown.
            if (Boolean.TRUE.equals(success)) {
                // Success.
				Toast.makeText(context, R.string.setTrxPinSuccess, Toast.LENGTH_LONG).show();
				Snackbar.make(_trxPinView, R.string.setTrxPinSuccess, 6000).show();
            }
            else {
                // Failure.
				Toast.makeText(context, R.string.setTrxPinFail, Toast.LENGTH_LONG).show();
				Snackbar.make(_trxPinView, R.string.setTrxPinFail, 6000).show();
			}

			// Runs for both outcomes. CLEAR_TOP removes activities above an existing
			// ProfileMenuActivity in the task, and SINGLE_TOP lets that existing instance receive
			// the intent instead of being recreated.
			finish();
			Intent intent = new Intent(SetTrxPin2Activity.this, ProfileMenuActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}

        @Override
        protected void onCancelled() {
            mSetTrxPinTask = null;
            _progressBar.setVisibility(ProgressBar.INVISIBLE);
        }
    }
}

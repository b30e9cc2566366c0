/*
 * Collects a card number, secure code and PIN, checks each one by length, and submits them to
 * ArmasterBLL.mpayAddCard on a background thread through AddCardTask. The mAddCardTask field
 * blocks a second submission while one is running and is cleared when the task finishes or is
 * cancelled. While the request runs, setEnabled locks the inputs and the confirm button. On
 * success the screen closes and opens MPayAccountActivity in "mpay2" mode; otherwise it shows a
 * failure message and unlocks the form so the user can retry.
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

public class MPayAddCardActivity extends AppCompatActivity {
    /**
     * This field is non-null only while a request is running; addCard returns early in that case.
     */
    private AddCardTask mAddCardTask = null;

    private String _userId = "";

    private EditText _cardNoEditText;
    private EditText _secureCodeEditText;
    private EditText _cardPinEditText;

    private View _mpayAddCardView;
    private ProgressBar _progressBar;

    private Button _btnBack;
    private Button _btnConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mpay_add_card);

        // The uid is sent with the card details in the add-card request.
        _userId = Prefs.getUserUid(this);

        _cardNoEditText = findViewById(R.id.cardNoEditText);
        _secureCodeEditText = findViewById(R.id.secureCodeEditText);
        _cardPinEditText = findViewById(R.id.cardPinEditText);

        _mpayAddCardView = findViewById(R.id.mpay_add_card_form);
        _progressBar = findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_cardNoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_secureCodeEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_cardPinEditText, colorStateList);

        _btnBack = findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnConfirm = findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addCard();
            }
        });
    }

    /**
     * Toggles the three inputs and the confirm button; the back button stays active throughout.
     */
    private void setEnabled(Boolean enabled) {
        _cardNoEditText.setEnabled(enabled);
        _secureCodeEditText.setEnabled(enabled);
        _cardPinEditText.setEnabled(enabled);
        _btnConfirm.setEnabled(enabled);

        _cardNoEditText.setFocusable(enabled);
        _secureCodeEditText.setFocusable(enabled);
        _cardPinEditText.setFocusable(enabled);

        _cardNoEditText.setFocusableInTouchMode(enabled);
        _secureCodeEditText.setFocusableInTouchMode(enabled);
        _cardPinEditText.setFocusableInTouchMode(enabled);
    }

    private void addCard() {
        if (mAddCardTask != null) {
            return;
        }

        // Errors from an earlier attempt are cleared before validating again.
        _cardNoEditText.setError(null);
        _secureCodeEditText.setError(null);
        _cardPinEditText.setError(null);

        String cardNo = _cardNoEditText.getText().toString().trim();
        String secureCode = _secureCodeEditText.getText().toString().trim();
        String cardPin = _cardPinEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // The checks run in field order and stop at the first failure, so only one error shows at
        // a time; for example, cardNo "123" gets the 4-digit error and the secure code is not
        // checked.
        if (TextUtils.isEmpty(cardNo)) {
            _cardNoEditText.setError(getString(R.string.cardNoEmpty));
            focusView = _cardNoEditText;
            cancel = true;
        }
        else if (!isCardNo4Digits(cardNo)) {
            _cardNoEditText.setError(getString(R.string.cardNo4Digits));
            focusView = _cardNoEditText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(secureCode)) {
            _secureCodeEditText.setError(getString(R.string.secureCodeEmpty));
            focusView = _secureCodeEditText;
            cancel = true;
        }
        else if (!isSecureCode10Digits(secureCode)) {
            _secureCodeEditText.setError(getString(R.string.secureCode10Digits));
            focusView = _secureCodeEditText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(cardPin)) {
            _cardPinEditText.setError(getString(R.string.cardPinEmpty));
            focusView = _cardPinEditText;
            cancel = true;
        }
        else if (!isCardPin6Digits(cardPin)) {
            _cardPinEditText.setError(getString(R.string.cardPin6Digits));
            focusView = _cardPinEditText;
            cancel = true;
        }

        // focusView is set in every branch that sets cancel, so it is non-null here.
        if (cancel) {
            focusView.requestFocus();
        }
        else {
            // Inputs are locked before the task starts, so the values it captured cannot be
            // changed while the request runs.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);

            mAddCardTask = new AddCardTask(cardNo, secureCode, cardPin);
            mAddCardTask.execute((Void) null);
        }
    }

    /**
     * Compares the character count of the trimmed input: "1234" passes, "123" and "12345" fail.
     */
    private boolean isCardNo4Digits(String cardNo) {
        return (cardNo.length() == 4);
    }

    private boolean isSecureCode10Digits(String secureCode) {
        return (secureCode.length() == 10);
    }

    private boolean isCardPin6Digits(String cardPin) {
        return (cardPin.length() == 6);
    }

    /**
     * The inputs are captured at construction on the UI thread, so the worker never reads the
     * views.
     */
    public class AddCardTask extends AsyncTask<Void, Void, Boolean> {
        private Exception _exception = null;

        private final String mCardNo;
        private final String mSecureCode;
        private final String mCardPin;

        AddCardTask(String cardNo, String secureCode, String cardPin) {
            mCardNo = cardNo;
            mSecureCode = secureCode;
            mCardPin = cardPin;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean isOK = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(MPayAddCardActivity.this);

                // The request is sent with the signed-in uid and the three validated values.
                isOK = armasterBLL.mpayAddCard(_userId, mCardNo, mSecureCode, mCardPin);
            }
            catch (Exception ex) {
                // The exception is recorded, but only the returned value decides which branch
                // onPostExecute takes.
                _exception = ex;
            }

            return isOK;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so a new submission is accepted once this one ends.
            mAddCardTask = null;
            setEnabled(false);
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = MPayAddCardActivity.this;
            // success is null when the request threw
            if (Boolean.TRUE.equals(success)) {
                Toast.makeText(context, R.string.addCardSuccess, Toast.LENGTH_LONG).show();
                Snackbar.make(_mpayAddCardView, R.string.addCardSuccess, 6000).show();

                // The account screen opens in "mpay2" mode with an empty second card number; its
                // own GetMPayTask then loads the stored number.
                finish();

                Intent intent = new Intent(MPayAddCardActivity.this, MPayAccountActivity.class);
                intent.putExtra("mpay", "mpay2");
                intent.putExtra("mpayCardNo2", "");
                startActivity(intent);
            } else {
                Snackbar.make(_mpayAddCardView, R.string.addCardFail, 6000).show();
                // The form is unlocked so the user can correct the input and submit again.
                setEnabled(true);
            }
        }

        @Override
        protected void onCancelled() {
            // onPostExecute does not run after cancellation, so the guard, the inputs and the
            // progress bar are reset here instead.
            mAddCardTask = null;
            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }
}

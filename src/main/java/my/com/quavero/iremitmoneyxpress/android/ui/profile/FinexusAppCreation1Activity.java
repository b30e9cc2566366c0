/*
 * Collects the first page of a card application form, checks it, and passes the entered values to
 * FinexusAppCreation2Activity. onCreate binds the views, tints the text fields, fills four
 * spinners from string lists and wires Back to finish() and Next to next(). next() reads every
 * field into the instance fields, then runs an ordered chain of checks that stops at the first
 * failure. If a check fails, it shows an inline error or a Snackbar and focuses that control. If
 * all pass, it pads the expiry month and year and starts the next activity with every value as a
 * string extra.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

import android.content.Intent;
import android.content.res.ColorStateList;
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

import java.util.ArrayList;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class FinexusAppCreation1Activity extends AppCompatActivity {

    private EditText _fullNameEditText;
    private EditText _embossNameEditText;
    private EditText _cardNoEditText;
    private EditText _expiryMonthEditText;
    private EditText _expiryYearEditText;
    private EditText _idNoEditText;
    private EditText _phoneEditText;
    private EditText _emailEditText;
    private Spinner _titleSpinner;
    private Spinner _cardIndicatorSpinner;
    private Spinner _idIndicatorSpinner;
    private Spinner _genderSpinner;
    private ProgressBar _progressBar;
    private View _progressView;
    private View _finexusAppCreationView;
    private Button _btnBack;
    private Button _btnNext;

    /**
     * Each list backs one spinner's ArrayAdapter, and index 0 of each list is the "Please select"
     * placeholder that next() rejects. The lists are filled once in onCreate, so the adapters hold
     * these same lists.
     */
    protected List<String> _titleList = new ArrayList<>();
    protected List<String> _cardIndicatorList = new ArrayList<>();
    protected List<String> _idIndicatorList = new ArrayList<>();
    protected List<String> _genderList = new ArrayList<>();

    private String _userId = "";

    /**
     * These hold the trimmed values from the most recent next() call. Expiry month and year are
     * kept in locals instead, and only their padded, joined form is sent on.
     */
    private String _fullName = "";
    private String _cardNo = "";
    private String _idNo = "";
    private String _phone = "";
    private String _email = "";
    private String _expiryDate = "";
    private String _embossName = "";
    private String _title = "";
    private String _cardIndicator = "";
    private String _idIndicator = "";
    private String _gender = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finexus_app_creation1);

        // The user id is read from Prefs when the screen is created. next() does not add it to the
        // outgoing intent.
        _userId = Prefs.getUserUid(this);
        _fullNameEditText = findViewById(R.id.fullNameEditText);
        _embossNameEditText = findViewById(R.id.embossNameEditText);
        _cardNoEditText = findViewById(R.id.cardNoEditText);
        _expiryMonthEditText = findViewById(R.id.expiryMonthEditText);
        _expiryYearEditText = findViewById(R.id.expiryYearEditText);
        _idNoEditText = findViewById(R.id.idNoEditText);
        _phoneEditText = findViewById(R.id.phoneEditText);
        _emailEditText = findViewById(R.id.emailEditText);
        _titleSpinner = findViewById(R.id.titleSpinner);
        _cardIndicatorSpinner = findViewById(R.id.cardIndicatorSpinner);
        _idIndicatorSpinner = findViewById(R.id.idIndicatorSpinner);
        _genderSpinner = findViewById(R.id.genderSpinner);
        // One ColorStateList built from R.color.colorButton is shared by all eight text fields. It
        // gives their underline backgrounds the button colour.
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_fullNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_embossNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_expiryMonthEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_expiryYearEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_cardNoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_idNoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_phoneEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_emailEditText, colorStateList);

        _finexusAppCreationView = findViewById(R.id.finexus_app_creation_form);
        _progressView = findViewById(R.id.progress_form);
        _progressBar = findViewById(R.id.progressBar);
        // The progress bar starts hidden. Nothing in the form flow shown here makes it visible
        // again.
        _progressBar.setVisibility(View.INVISIBLE);
        _btnBack = findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        _btnNext = findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        // The order of these add() calls sets the spinner positions, so the setSelection indices
        // below depend on it. Index 0 is the placeholder in every list.
        _titleList.add("Please select");
        _titleList.add("Mr");
        _titleList.add("Mrs");
        _titleList.add("Miss");
        _titleList.add("Ms");
        _titleList.add("Tun");
        _titleList.add("Tan Sri");
        _titleList.add("Datuk Seri");
        _titleList.add("Dato");
        _titleList.add("Datuk");
        _titleList.add("Pehin");
        _titleList.add("JP");
        _titleList.add("Dato Paduka");
        _titleList.add("Tengku");
        _cardIndicatorList.add("Please select");
        _cardIndicatorList.add("Principal");
        _cardIndicatorList.add("Supplementary");
        _idIndicatorList.add("Please select");
        _idIndicatorList.add("Police");
        _idIndicatorList.add("Military");
        _idIndicatorList.add("New IC");
        _idIndicatorList.add("Others");
        _idIndicatorList.add("Passport");
        _genderList.add("Please select");
        _genderList.add("Male");
        _genderList.add("Female");

        // The same R.layout.spinner layout is used for the closed spinner and for its dropdown
        // rows.
        ArrayAdapter<String> titleAdapter = new ArrayAdapter<>(this, R.layout.spinner, _titleList);
        titleAdapter.setDropDownViewResource(R.layout.spinner);
        _titleSpinner.setAdapter(titleAdapter);
        _titleSpinner.setSelection(0);
        ArrayAdapter<String> cardIndicatorAdapter = new ArrayAdapter<>(this, R.layout.spinner, _cardIndicatorList);
        cardIndicatorAdapter.setDropDownViewResource(R.layout.spinner);
        _cardIndicatorSpinner.setAdapter(cardIndicatorAdapter);
        // Index 1 is "Principal". Disabling the spinner fixes the card indicator at that value, so
        // the user cannot pick "Please select" and fail its check in next().
        _cardIndicatorSpinner.setSelection(1);
        _cardIndicatorSpinner.setEnabled(false);
        ArrayAdapter<String> idIndicatorAdapter = new ArrayAdapter<>(this, R.layout.spinner, _idIndicatorList);
        idIndicatorAdapter.setDropDownViewResource(R.layout.spinner);
        _idIndicatorSpinner.setAdapter(idIndicatorAdapter);
        _idIndicatorSpinner.setSelection(0);
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<>(this, R.layout.spinner, _genderList);
        genderAdapter.setDropDownViewResource(R.layout.spinner);
        _genderSpinner.setAdapter(genderAdapter);
        _genderSpinner.setSelection(0);
    }

    /**
     * Validates the form and, on success, opens the next step. Because the checks form an else-if
     * chain, at most one error is shown per tap, always for the first failing field in
     * top-to-bottom order.
     */
    private void next() {

        // Reset errors.
        boolean cancel = false;
        View focusView = null;
        _fullNameEditText.setError(null);
        _embossNameEditText.setError(null);
        _expiryMonthEditText.setError(null);
        _expiryYearEditText.setError(null);
        _cardNoEditText.setError(null);
        _idNoEditText.setError(null);
        _phoneEditText.setError(null);
        _emailEditText.setError(null);

        // Store values at the time of the validation attempt.
        _fullName = _fullNameEditText.getText().toString().trim();
        _embossName = _embossNameEditText.getText().toString().trim();
        _cardNo = _cardNoEditText.getText().toString().trim();
        String expiryMonth = _expiryMonthEditText.getText().toString().trim();
        String expiryYear = _expiryYearEditText.getText().toString().trim();
        _idNo = _idNoEditText.getText().toString().trim();
        _phone = _phoneEditText.getText().toString().trim();
        _email = _emailEditText.getText().toString().trim();
        // getSelectedItem() returns the adapter's String for the current position. Every adapter
        // has items and a selection set in onCreate, so toString() has an object to act on.
        _title = _titleSpinner.getSelectedItem().toString().trim();
        _cardIndicator = _cardIndicatorSpinner.getSelectedItem().toString().trim();
        _idIndicator = _idIndicatorSpinner.getSelectedItem().toString().trim();
        _gender = _genderSpinner.getSelectedItem().toString().trim();

        // Spinners cannot show an inline error, so spinner failures use a 6000 ms Snackbar on the
        // form view instead. The spinner is still made the focus target.
        if (TextUtils.isEmpty(_title) || "Please select".equals(_title)) {
            Snackbar.make(_finexusAppCreationView, R.string.titleEmpty, 6000).show();
            focusView = _titleSpinner;
            cancel = true;
        }
        else if (TextUtils.isEmpty(_fullName)) {
            _fullNameEditText.setError(getString(R.string.fullNameEmpty));
            focusView = _fullNameEditText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(_embossName)) {
            _embossNameEditText.setError(getString(R.string.embossNameEmpty));
            focusView = _embossNameEditText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(_cardIndicator) || "Please select".equals(_cardIndicator)) {
            Snackbar.make(_finexusAppCreationView, R.string.cardIndicatorEmpty, 6000).show();
            focusView = _cardIndicatorSpinner;
            cancel = true;
        }
        else if (TextUtils.isEmpty(_cardNo)) {
            _cardNoEditText.setError(getString(R.string.cardNoEmpty));
            focusView = _cardNoEditText;
            cancel = true;
        }
        else if (!isCardNo16Digits(_cardNo)) {
            _cardNoEditText.setError(getString(R.string.cardNo16Digits));
            focusView = _cardNoEditText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(expiryMonth)) {
            _expiryMonthEditText.setError(getString(R.string.expiryMonthEmpty));
            focusView = _expiryMonthEditText;
            cancel = true;
        }
        else if (!isExpiryMonthValid(expiryMonth)) {
            _expiryMonthEditText.setError(getString(R.string.expiryMonthInvalid));
            focusView = _expiryMonthEditText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(expiryYear)) {
            _expiryYearEditText.setError(getString(R.string.expiryYearEmpty));
            focusView = _expiryYearEditText;
            cancel = true;
        }
        else if (!isExpiryYearValid(expiryYear)) {
            _expiryYearEditText.setError(getString(R.string.expiryYearInvalid));
            focusView = _expiryYearEditText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(_idIndicator) || "Please select".equals(_idIndicator)) {
            Snackbar.make(_finexusAppCreationView, R.string.idIndicatorEmpty, 6000).show();
            focusView = _idIndicatorSpinner;
            cancel = true;
        }
        else if (TextUtils.isEmpty(_idNo)) {
            _idNoEditText.setError(getString(R.string.idNoEmpty));
            focusView = _idNoEditText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(_gender) || "Please select".equals(_gender)) {
            Snackbar.make(_finexusAppCreationView, R.string.genderEmpty, 6000).show();
            focusView = _genderSpinner;
            cancel = true;
        }
        else if (TextUtils.isEmpty(_phone)) {
            _phoneEditText.setError(getString(R.string.phoneEmpty));
            focusView = _phoneEditText;
            cancel = true;
        }
        else if (TextUtils.isEmpty(_email)) {
            _emailEditText.setError(getString(R.string.emailEmpty));
            focusView = _emailEditText;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null whenever
        // cancel is true.
        if (cancel) {
            // There was an error; focus on the first form field with an error.
            focusView.requestFocus();
        } else {

            // Pad the expiry date to MM and YYYY.
            if (expiryMonth.length() == 1) {
                expiryMonth = "0" + expiryMonth;
            }

            // The three length checks are exclusive, so at most one of them applies. For example,
            // "7" becomes "2007", "27" becomes "2027" and "123" becomes "2123". A four-character
            // year is left unchanged.
            if (expiryYear.length() == 1) {
                expiryYear = "200" + expiryYear;
            }
            if (expiryYear.length() == 2) {
                expiryYear = "20" + expiryYear;
            }
            if (expiryYear.length() == 3) {
                expiryYear = "2" + expiryYear;
            }

            // Each value goes under its own string key. The next activity must read the same key
            // names to recover them.
            Intent intent = new Intent(this, FinexusAppCreation2Activity.class);
            intent.putExtra("fullName", _fullName);
            intent.putExtra("embossName", _embossName);
            intent.putExtra("cardNo", _cardNo);
            // The expiry is sent as a single MMYYYY string. For example, month "3" and year "27"
            // become "03" + "2027" = "032027".
            intent.putExtra("expiryDate", expiryMonth+expiryYear);
            intent.putExtra("idNo", _idNo);
            intent.putExtra("phone", _phone);
            intent.putExtra("email", _email);
            intent.putExtra("title", _title);
            intent.putExtra("cardIndicator", _cardIndicator);
            intent.putExtra("idIndicator", _idIndicator);
            intent.putExtra("gender", _gender);
            startActivity(intent);
        }
    }

    /**
     * Counts characters only. Whether they are all digits depends on the input the field allows,
     * since this method does not inspect them.
     */
    private boolean isCardNo16Digits(String cardNo) {
        return cardNo.length() == 16;
    }

    /**
     * Accepts months 1 through 12 inclusive. Leading zeros are fine, because "03" parses to 3.
     */
    private boolean isExpiryMonthValid(String expiryMonth) {
        int month = Integer.parseInt(expiryMonth);
        return (month > 0 && month <= 12);
    }

    /**
     * Any positive integer is accepted, so values such as "1999" or "5" pass. The year is not
     * compared with the current date.
     */
    private boolean isExpiryYearValid(String expiryYear) {
        int year = Integer.parseInt(expiryYear);
        return (year > 0);
    }

    /**
     * Switches the input controls on or off together. The card indicator spinner is left out, so
     * it keeps the disabled state set in onCreate.
     */
    private void setEnabled(Boolean enabled) {
        _fullNameEditText.setEnabled(enabled);
        _embossNameEditText.setEnabled(enabled);
        _cardNoEditText.setEnabled(enabled);
        _expiryMonthEditText.setEnabled(enabled);
        _expiryYearEditText.setEnabled(enabled);
        _idNoEditText.setEnabled(enabled);
        _phoneEditText.setEnabled(enabled);
        _emailEditText.setEnabled(enabled);
        _titleSpinner.setEnabled(enabled);
        _idIndicatorSpinner.setEnabled(enabled);
        _genderSpinner.setEnabled(enabled);

        // Setting focusability along with enabled state keeps disabled fields from taking keyboard
        // focus. This includes focus from requestFocus in next().
        _fullNameEditText.setFocusable(enabled);
        _embossNameEditText.setFocusable(enabled);
        _cardNoEditText.setFocusable(enabled);
        _expiryMonthEditText.setFocusable(enabled);
        _expiryYearEditText.setFocusable(enabled);
        _idNoEditText.setFocusable(enabled);
        _phoneEditText.setFocusable(enabled);
        _emailEditText.setFocusable(enabled);
        _titleSpinner.setFocusable(enabled);
        _idIndicatorSpinner.setFocusable(enabled);
        _genderSpinner.setFocusable(enabled);

        // Touch-mode focusability is set separately, because a tap on an EditText can focus it in
        // touch mode even when plain focusability is changed.
        _fullNameEditText.setFocusableInTouchMode(enabled);
        _embossNameEditText.setFocusableInTouchMode(enabled);
        _cardNoEditText.setFocusableInTouchMode(enabled);
        _expiryMonthEditText.setFocusableInTouchMode(enabled);
        _expiryYearEditText.setFocusableInTouchMode(enabled);
        _idNoEditText.setFocusableInTouchMode(enabled);
        _phoneEditText.setFocusableInTouchMode(enabled);
        _emailEditText.setFocusableInTouchMode(enabled);
        _titleSpinner.setFocusableInTouchMode(enabled);
        _idIndicatorSpinner.setFocusableInTouchMode(enabled);
        _genderSpinner.setFocusableInTouchMode(enabled);
    }
}

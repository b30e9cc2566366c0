/*
 * Shows the first page of a customer's KYC form, loads any saved record for the signed-in user,
 * and passes the checked values on to Kyc2Activity. onCreate wires the widgets and the fixed
 * gender and ID-type lists, then starts GetRemittancePinTask and GetKycTask. GetKycTask sets the
 * mode held in _action, "Add" when the user has no record and "View" otherwise, and then starts
 * GetCountryTask to fill the nationality spinner. setEnabled reads _action to make the fields
 * editable or read-only, and the Edit button switches the mode to "Edit" and hides itself. next()
 * validates the form only while that button is hidden, then forwards the field values as intent
 * extras, including values this screen never shows.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.stad.android.common.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.info.CatalogueInfo;
import my.com.quavero.iremitmoneyxpress.android.info.KycInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * Form state is held twice: in the widgets below and in the string fields. next() and GetKycTask
 * copy values into the string fields, from the widgets or from the loaded record. Only the string
 * fields are forwarded to Kyc2Activity, so a value shown on screen but never copied into its field
 * is not passed on.
 */
public class Kyc1Activity extends AppCompatActivity {

    /**
     * Root of the form, used as the anchor view for every Snackbar message that next() shows.
     */
    private View _kycView;

    private EditText _kycIdEditText;
    private EditText _firstNameEditText;
    private EditText _lastNameEditText;
    private EditText _idNoEditText;
    private EditText _phoneCountryCodeEditText;
    private EditText _phoneEditText;
    private Spinner _idTypeSpinner;
    private EditText _passportIssueDateDayEditText;
    private EditText _passportIssueDateMonthEditText;
    private EditText _passportIssueDateYearEditText;
    private EditText _passportExpiryDateDayEditText;
    private EditText _passportExpiryDateMonthEditText;
    private EditText _passportExpiryDateYearEditText;
    private EditText _passportIssuePlaceEditText;
    private Spinner _nationalitySpinner;
    private EditText _birthDateDayEditText;
    private EditText _birthDateMonthEditText;
    private EditText _birthDateYearEditText;
    private Spinner _genderSpinner;

    private Button _btnEdit;
    private Button _btnBack;
    private Button _btnNext;

    private View _progressView;
    private ProgressBar _progressBar;

    /**
     * Stays empty until GetCountryTask fills it, so the nationality lookups in idTypeChange find
     * nothing before the countries arrive. Once it is loaded, index 0 holds the "Please select"
     * placeholder and the country names follow in catalogue order.
     */
    protected List<String> _countryList = new ArrayList<String>();
    /**
     * Filled once in onCreate. The ID-number watcher and GetKycTask find entries here by their
     * exact text, so a loaded gender must match one of these labels to be selected.
     */
    protected List<String> _genderList = new ArrayList<String>();
    /**
     * Filled once in onCreate. GetKycTask selects a saved ID type by exact match against these
     * labels, and the ID-number watcher and next() compare the selected label with the literals
     * "NRIC NO" and "PASSPORT".
     */
    protected List<String> _idTypeList = new ArrayList<String>();

    private String _userId = "";
    /**
     * Holds "" until GetKycTask finishes, then "Add" or "View"; the Edit button changes it to
     * "Edit". setEnabled, the ID-number watcher and the intent sent by next() all depend on it.
     */
    private String _action = "";
    /**
     * Loaded from the record and never shown on this screen; it is forwarded as "kycNo", and
     * GetKycTask's Add branch sets it to "".
     */
    private String _kycNo = "";
    private String _kycId = "";
    private String _firstName = "";
    private String _lastName = "";
    private String _idType = "";
    private String _idNo = "";
    /**
     * Unlike the other strings, this one starts as null. The checks in setEnabled compare it only
     * with "" and "-", so while it is still null they leave the country-code widget unchanged.
     */
    private String _phoneCountryCode;
    private String _phone = "";
    private String _nationality = "";
    private String _birthDate = "";
    private String _birthDateDay = "";
    private String _birthDateMonth = "";
    private String _birthDateYear = "";
    private String _gender = "";
    /**
     * This field and the others down to _expiryDate are filled by GetKycTask and have no widget on
     * this screen. next() forwards them unchanged so that the later pages receive the saved
     * values.
     */
    private String _address = "";
    private String _postcode = "";
    private String _country = "";
    private String _state = "";
    private String _city = "";
    private String _passportIssueDate = "";
    private String _passportIssueDateDay = "";
    private String _passportIssueDateMonth = "";
    private String _passportIssueDateYear = "";
    private String _passportExpiryDate = "";
    private String _passportExpiryDateDay = "";
    private String _passportExpiryDateMonth = "";
    private String _passportExpiryDateYear = "";
    private String _passportIssuePlace = "";
    private String _remittancePurpose = "";
    private String _occupation = "";
    private String _customerType = "";
    private String _employerType = "";
    private String _employerName = "";
    private String _fundSource = "";
    private String _cardNo = "";
    private String _expiryDate = "";
    /**
     * Set by GetRemittancePinTask from the first account record and forwarded as "remittancePin".
     * GetKycTask's Add branch also resets it to "", so its final value depends on which of the two
     * tasks finishes last.
     */
    private String _remittancePin = "";

    /**
     * Builds the screen: finds and tints the views, attaches the listeners, fills the two fixed
     * spinners, locks the form, and then starts the two loads. Calling setEnabled(false) here,
     * while _action is still "", reaches none of its mode branches and only disables the KYC ID
     * field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kyc1);

        // Read once here. Both GetKycTask and GetRemittancePinTask query with this value, and
        // neither task reads the preferences again.
        _userId = Prefs.getUserUid(this);

        _kycIdEditText = (EditText) findViewById(R.id.kycIdEditText);
        _firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
        _lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
        _idNoEditText = (EditText) findViewById(R.id.idNoEditText);
        _phoneCountryCodeEditText = (EditText) findViewById(R.id.phoneCountryCodeEditText);
        _phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        _idTypeSpinner = (Spinner) findViewById(R.id.idTypeSpinner);
        _passportIssueDateDayEditText = (EditText) findViewById(R.id.passportIssueDateDayEditText);
        _passportIssueDateMonthEditText = (EditText) findViewById(R.id.passportIssueDateMonthEditText);
        _passportIssueDateYearEditText = (EditText) findViewById(R.id.passportIssueDateYearEditText);
        _passportExpiryDateDayEditText = (EditText) findViewById(R.id.passportExpiryDateDayEditText);
        _passportExpiryDateMonthEditText = (EditText) findViewById(R.id.passportExpiryDateMonthEditText);
        _passportExpiryDateYearEditText = (EditText) findViewById(R.id.passportExpiryDateYearEditText);
        _passportIssuePlaceEditText = (EditText) findViewById(R.id.passportIssuePlaceEditText);
        _nationalitySpinner = (Spinner) findViewById(R.id.nationalitySpinner);
        _birthDateDayEditText = (EditText) findViewById(R.id.birthDateDayEditText);
        _birthDateMonthEditText = (EditText) findViewById(R.id.birthDateMonthEditText);
        _birthDateYearEditText = (EditText) findViewById(R.id.birthDateYearEditText);
        _genderSpinner = (Spinner) findViewById(R.id.genderSpinner);

        // A single tint, built from the button colour, is applied to every EditText on the form;
        // the spinners are not tinted.
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));

        ViewCompat.setBackgroundTintList(_kycIdEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_firstNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_lastNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_idNoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_phoneCountryCodeEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_phoneEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_passportIssueDateDayEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_passportIssueDateMonthEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_passportIssueDateYearEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_passportExpiryDateDayEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_passportExpiryDateMonthEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_passportExpiryDateYearEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_passportIssuePlaceEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_birthDateDayEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_birthDateMonthEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_birthDateYearEditText, colorStateList);


        _kycView = findViewById(R.id.kyc_form);
        _progressView = findViewById(R.id.progress_form);

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Kept hidden until a task's onPreExecute shows it; each task hides it again in
        // onPostExecute.
        _progressBar.setVisibility(View.INVISIBLE);

        _btnEdit = (Button) findViewById(R.id.btnEdit);
        // Pressing Edit sets _action to "Edit" and hides the button. next() decides whether to
        // validate by checking this button's visibility rather than _action, so hiding it is what
        // turns validation on for the rest of the screen's life.
        _btnEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                _action = "Edit";
                _btnEdit.setVisibility(View.GONE);

                setEnabled(true);
            }
        });

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Closes this page without saving anything or passing any value back.
                finish();

            }
        });

        _btnNext = (Button) findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Validation and navigation are handled entirely in next(); see its checks for
                // what can keep the user on this page.
                next();
            }
        });

        // Fills the birth date and gender from a Malaysian identity number while it is being
        // typed, so the user does not need to enter them separately.
        _idNoEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Runs only in Add mode. In View mode GetKycTask sets _action before it writes the
                // loaded ID, so the loaded text never overwrites the saved birth date. In Add mode
                // the ID is set to "", which is too short to trigger anything.
                if("Add".equals(_action)) {

                    // The ID type is read on each change to the ID number. Choosing "NRIC NO"
                    // after the number has already been typed does not run this code until the
                    // number is edited again.
                    String idType = _idTypeSpinner.getSelectedItem().toString().trim();

                    if("NRIC NO".equals(idType)) {

                        // Dashes and spaces are removed before positions are counted. For example,
                        // "900715-14-5678" becomes "900715145678", so the date digits always sit
                        // at indexes 0 to 5 and the gender digit at index 11.
                        String idNo = editable.toString().replace("-","").replace(" ","").trim();

                        // Once six characters are present, the first two of them digits, the birth
                        // date fields are rewritten on every change to the ID, replacing anything
                        // typed into them by hand.
                        if(idNo.length() >= 6 && TextUtils.isDigitsOnly(idNo.substring(0, 2))) {

                            // Used to choose the century. With a current year of 2024, the digits
                            // "90" give 2024 - 2090 = -66, which is under 11, so the year becomes
                            // 1990. The digits "05" give 2024 - 2005 = 19, so the year becomes
                            // 2005.
                            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

                            // Birth date from the first six digits (YYMMDD)
                            String year = idNo.substring(0,2);
                            int yearValue = Integer.parseInt(year);

                            if((currentYear - (yearValue + 2000)) < 11) {

                                _birthDateYearEditText.setText("19" + idNo.substring(0,2));
                            }
                            else {

                                _birthDateYearEditText.setText("20" + idNo.substring(0,2));
                            }
                            // Month and day are copied exactly as typed, without checking that
                            // they are digits. An impossible value such as "13" is only caught
                            // later, when next() parses the date.
                            _birthDateMonthEditText.setText(idNo.substring(2,4));
                            _birthDateDayEditText.setText(idNo.substring(4,6));
                        }

                        // The twelfth character, when a digit, decides gender. The spinner is set
                        // by looking up the literal "Female" and "Male" entries of _genderList, so
                        // those labels must not change.
                        if(idNo.length() >= 12 && TextUtils.isDigitsOnly(idNo.substring(11, 12))) {

                            // In "900715145678" the character at index 11 is '8', which is even,
                            // so the spinner moves to "Female". If a label is missing from
                            // _genderList, indexOf returns -1 and that value is passed to
                            // setSelection.
                            String gender = idNo.substring(11, 12);

                            int genderValue = Integer.parseInt(gender);

                            // Last digit: even for female, odd for male
                            if((genderValue % 2) == 0) {

                                _genderSpinner.setSelection(_genderList.indexOf("Female"));
                            }
                            else {

                                _genderSpinner.setSelection(_genderList.indexOf("Male"));
                            }
                        }
                    }
                }
            }
        });

        // Re-runs the nationality default each time the ID type changes, including when a
        // selection is applied in code.
        _idTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                idTypeChange();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // The placeholder at index 0 is the initial selection, and next() rejects it as "no gender
        // chosen".
        _genderList.add("Please select");
        _genderList.add("Male");
        _genderList.add("Female");

        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(this,R.layout.spinner, _genderList);
        genderAdapter.setDropDownViewResource(R.layout.spinner);

        _genderSpinner.setAdapter(genderAdapter);
        _genderSpinner.setSelection(0);

        // These labels are compared as literal strings elsewhere in this class ("NRIC NO" in the
        // watcher and idTypeChange, "PASSPORT" in next()), so renaming one changes behaviour, not
        // just the text shown.
        _idTypeList.add("Please select");
        _idTypeList.add("FOREIGN DRIVING LICENSE");
        _idTypeList.add("FOREIGN ID NO");
        _idTypeList.add("MALAYSIAN DRIVING LICENSE");
        _idTypeList.add("NRIC NO");
        _idTypeList.add("OTHER GOV. ISSUED");
        _idTypeList.add("PASSPORT");
        _idTypeList.add("WORK PERMIT");

        ArrayAdapter<String> idTypeAdapter = new ArrayAdapter<String>(this,R.layout.spinner, _idTypeList);
        idTypeAdapter.setDropDownViewResource(R.layout.spinner);

        _idTypeSpinner.setAdapter(idTypeAdapter);
        _idTypeSpinner.setSelection(0);

        // The form stays locked until a load finishes and sets the mode.
        setEnabled(false);

        // Both loads are skipped when Prefs.getCaUid returns null or an empty string. In that case
        // _action stays "", the form stays locked, and the Edit button stays visible, so next()
        // goes forward without any checks.
        getRemittancePin();
        getKyc();
    }

    /**
     * Picks Malaysia as the nationality when the selected ID type is "NRIC NO" and no nationality
     * has been recorded yet.
     */
    private void idTypeChange() {

        String idType = _idTypeSpinner.getSelectedItem().toString().trim();

        // This tests the _nationality field, not the spinner. Only GetKycTask and next() set that
        // field, so in Add mode, before next() has run, a nationality the user picked by hand is
        // replaced when the ID type changes to "NRIC NO".
        if("".equals(_nationality) || "-".equals(_nationality)) {

            if("NRIC NO".equals(idType)) {

                if(_countryList.indexOf("MALAYSIA") >= 0) {

                    _nationalitySpinner.setSelection(_countryList.indexOf("MALAYSIA"));
                }
                // Both spellings are checked because the entries come from the catalogue. If both
                // are present, this later check wins.
                if(_countryList.indexOf("Malaysia") >= 0) {

                    _nationalitySpinner.setSelection(_countryList.indexOf("Malaysia"));
                }
            }
        }
    }

    /**
     * Checks the form one rule at a time and stops at the first failure, which gets an error or
     * Snackbar and the focus. When every check passes, it starts Kyc2Activity with all the values.
     * The checks run only while the Edit button is hidden (Add mode, or after Edit was pressed);
     * otherwise the stored fields are forwarded as loaded.
     */
    private void next() {

        boolean cancel = false;
        View focusView = null;

        // A visible Edit button means View mode or no completed load. In that case the fields
        // below are not re-read from the widgets, and the values GetKycTask stored are sent
        // unchanged.
        if(_btnEdit.getVisibility() == View.GONE) {

            // Errors from an earlier attempt are cleared first, so that only the field that fails
            // in this pass shows a message.
            _firstNameEditText.setError(null);
            _lastNameEditText.setError(null);
            _idNoEditText.setError(null);
            _passportIssueDateDayEditText.setError(null);
            _passportIssueDateMonthEditText.setError(null);
            _passportIssueDateYearEditText.setError(null);
            _passportExpiryDateDayEditText.setError(null);
            _passportExpiryDateMonthEditText.setError(null);
            _passportExpiryDateYearEditText.setError(null);
            _passportIssuePlaceEditText.setError(null);
            _phoneCountryCodeEditText.setError(null);
            _phoneEditText.setError(null);
            _birthDateDayEditText.setError(null);
            _birthDateMonthEditText.setError(null);
            _birthDateYearEditText.setError(null);

            _kycId = _kycIdEditText.getText().toString().trim();
            _firstName = _firstNameEditText.getText().toString().trim();
            _lastName = _lastNameEditText.getText().toString().trim();
            _idType = _idTypeSpinner.getSelectedItem().toString().trim();
            _idNo = _idNoEditText.getText().toString().trim();
            _passportIssueDateDay = _passportIssueDateDayEditText.getText().toString().trim();
            _passportIssueDateMonth = _passportIssueDateMonthEditText.getText().toString().trim();
            _passportIssueDateYear = _passportIssueDateYearEditText.getText().toString().trim();
            // The date is joined in year/month/day order to match the parse pattern used below.
            // For example, "2015", "03" and "09" give "2015/03/09". When the ID type is not a
            // passport the parts are usually empty, and the value becomes "//", which is still
            // forwarded.
            _passportIssueDate = _passportIssueDateYear + "/" + _passportIssueDateMonth + "/" + _passportIssueDateDay;
            _passportExpiryDateDay = _passportExpiryDateDayEditText.getText().toString().trim();
            _passportExpiryDateMonth = _passportExpiryDateMonthEditText.getText().toString().trim();
            _passportExpiryDateYear = _passportExpiryDateYearEditText.getText().toString().trim();
            _passportExpiryDate = _passportExpiryDateYear + "/" + _passportExpiryDateMonth + "/" + _passportExpiryDateDay;
            _passportIssuePlace = _passportIssuePlaceEditText.getText().toString().trim();
            _phoneCountryCode = _phoneCountryCodeEditText.getText().toString().trim();
            _phone = _phoneEditText.getText().toString().trim();
            // A country list not loaded yet reads back as "" and is refused below.
            _nationality = Objects.toString(_nationalitySpinner.getSelectedItem(), "").trim();
            _birthDateDay = _birthDateDayEditText.getText().toString().trim();
            _birthDateMonth = _birthDateMonthEditText.getText().toString().trim();
            _birthDateYear = _birthDateYearEditText.getText().toString().trim();
            _birthDate = _birthDateYear + "/" + _birthDateMonth + "/" + _birthDateDay;
            _gender = _genderSpinner.getSelectedItem().toString().trim();

            // Spinners have no setError, so the spinner checks report through a Snackbar shown for
            // 6000 ms instead. Every failing branch sets both cancel and focusView, and the final
            // step relies on that.
            if (TextUtils.isEmpty(_firstName)) {

                _firstNameEditText.setError(getString(R.string.firstNameEmpty));
                focusView = _firstNameEditText;
                cancel = true;
            }
            else if (TextUtils.isEmpty(_lastName)) {

                _lastNameEditText.setError(getString(R.string.lastNameEmpty));
                focusView = _lastNameEditText;
                cancel = true;
            }
            else if(TextUtils.isEmpty(_idType) || "Please select".equals(_idType)) {

                Snackbar.make(_kycView, R.string.idTypeEmpty, 6000).show();
                focusView = _idTypeSpinner;
                cancel = true;
            }
            else if (TextUtils.isEmpty(_idNo)) {

                _idNoEditText.setError(getString(R.string.idNoEmpty));
                focusView = _idNoEditText;
                cancel = true;
            }

            // Each passport block below runs only if nothing has failed so far, so at most one
            // problem is reported per press of Next.
            if("PASSPORT".equals(_idType) && !cancel) {

                if (TextUtils.isEmpty(_passportIssueDateDay)) {

                    _passportIssueDateDayEditText.setError(getString(R.string.passportIssueDateDayEmpty));
                    focusView = _passportIssueDateDayEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_passportIssueDateMonth)) {

                    _passportIssueDateMonthEditText.setError(getString(R.string.passportIssueDateMonthEmpty));
                    focusView = _passportIssueDateMonthEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_passportIssueDateYear)) {

                    _passportIssueDateYearEditText.setError(getString(R.string.passportIssueDateYearEmpty));
                    focusView = _passportIssueDateYearEditText;
                    cancel = true;
                }
                else if(!TextUtils.isEmpty(_passportIssueDateDay) && !TextUtils.isEmpty(_passportIssueDateMonth) && !TextUtils.isEmpty(_passportIssueDateYear)){

                    // Strict parsing rejects dates that do not exist. For example, "2023/02/30"
                    // and "2023/13/01" fail here, where lenient parsing would roll them over into
                    // a later date.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    df.setLenient(false);

                    try{
                        df.parse(_passportIssueDate);
                    }
                    catch (ParseException e){

                        Snackbar.make(_kycView, R.string.passportIssueDateInvalid, 6000).show();
                        // Focus goes to the day field even when the month or year is the part that
                        // made the date invalid.
                        focusView = _passportIssueDateDayEditText;
                        cancel = true;
                    }
                }
            }

            if("PASSPORT".equals(_idType) && !cancel) {

                if (TextUtils.isEmpty(_passportExpiryDateDay)) {

                    _passportExpiryDateDayEditText.setError(getString(R.string.passportExpiryDateDayEmpty));
                    focusView = _passportExpiryDateDayEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_passportExpiryDateMonth)) {

                    _passportExpiryDateMonthEditText.setError(getString(R.string.passportExpiryDateMonthEmpty));
                    focusView = _passportExpiryDateMonthEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_passportExpiryDateYear)) {

                    _passportExpiryDateYearEditText.setError(getString(R.string.passportExpiryDateYearEmpty));
                    focusView = _passportExpiryDateYearEditText;
                    cancel = true;
                }
                else if(!TextUtils.isEmpty(_passportExpiryDateDay) && !TextUtils.isEmpty(_passportExpiryDateMonth) && !TextUtils.isEmpty(_passportExpiryDateYear)){

                    // Same strict check as for the issue date. The code does not compare the
                    // expiry date with the issue date or with today.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    df.setLenient(false);

                    try{
                        df.parse(_passportExpiryDate);
                    }
                    catch (ParseException e){

                        Snackbar.make(_kycView, R.string.passportExpiryDateInvalid, 6000).show();
                        focusView = _passportExpiryDateDayEditText;
                        cancel = true;
                    }
                }
            }

            if("PASSPORT".equals(_idType) && !cancel) {

                if (TextUtils.isEmpty(_passportIssuePlace)) {

                    _passportIssuePlaceEditText.setError(getString(R.string.passportIssuePlaceEmpty));
                    focusView = _passportIssuePlaceEditText;
                    cancel = true;
                }
            }

            // These checks apply to every ID type, and they run only after the name, ID and
            // passport checks have passed.
            if(!cancel) {

                if (TextUtils.isEmpty(_phoneCountryCode)) {

                    _phoneCountryCodeEditText.setError(getString(R.string.phoneCountryCodeEmpty));
                    focusView = _phoneCountryCodeEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_phone)) {

                    _phoneEditText.setError(getString(R.string.phoneEmpty));
                    focusView = _phoneEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_nationality) || "Please select".equals(_nationality)) {

                    Snackbar.make(_kycView, R.string.nationalityEmpty, 6000).show();
                    focusView = _nationalitySpinner;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_birthDateDay)) {

                    _birthDateDayEditText.setError(getString(R.string.birthDateDayEmpty));
                    focusView = _birthDateDayEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_birthDateMonth)) {

                    _birthDateMonthEditText.setError(getString(R.string.birthDateMonthEmpty));
                    focusView = _birthDateMonthEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_birthDateYear)) {

                    _birthDateYearEditText.setError(getString(R.string.birthDateYearEmpty));
                    focusView = _birthDateYearEditText;
                    cancel = true;
                }
                else if(!TextUtils.isEmpty(_birthDateDay) && !TextUtils.isEmpty(_birthDateMonth) && !TextUtils.isEmpty(_birthDateYear)){

                    // Strict parse of the joined birth date. For example, "1990/02/29" fails
                    // because 1990 was not a leap year, while "1992/02/29" passes.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    df.setLenient(false);

                    try{
                        df.parse(_birthDate);
                    }
                    catch (ParseException e){

                        Snackbar.make(_kycView, R.string.birthDateInvalid, 6000).show();
                        focusView = _birthDateDayEditText;
                        cancel = true;
                    }
                }
            }
            // Gender is checked last, so a missing gender is reported only when every other field
            // is valid.
            if (!cancel) {

                if (TextUtils.isEmpty(_gender) || "Please select".equals(_gender)) {

                    Snackbar.make(_kycView, R.string.genderEmpty, 6000).show();
                    focusView = _genderSpinner;
                    cancel = true;
                }
            }
        }

        // Here focusView is never null, because every branch that sets cancel also assigns it.
        if(cancel) {

            focusView.requestFocus();

        }
        else {

            // Extras are read by name on the next page, so the keys below must stay in step with
            // Kyc2Activity.
            Intent intent = new Intent(this, Kyc2Activity.class);

            intent.putExtra("action", _action);
            intent.putExtra("kycNo", _kycNo);
            // The "System generated" placeholder shown on a new record is sent as an empty ID.
            if("System generated".equals(_kycId)) _kycId = "";
            intent.putExtra("kycId", _kycId);
            intent.putExtra("firstName", _firstName);
            intent.putExtra("lastName", _lastName);
            intent.putExtra("idType", _idType);
            // The ID number is always sent under the "passportNo" key, whatever ID type is
            // selected.
            intent.putExtra("passportNo", _idNo);
            intent.putExtra("phoneCountryCode", _phoneCountryCode);
            intent.putExtra("phone", _phone);
            intent.putExtra("nationality", _nationality);

            // The birth date is sent both as its parts and in its joined "yyyy/MM/dd" form. The
            // passport dates are sent only in their joined form.
            intent.putExtra("birthDateMonth", _birthDateMonth);
            intent.putExtra("birthDateDay", _birthDateDay);
            intent.putExtra("birthDateYear", _birthDateYear);
            intent.putExtra("birthDate", _birthDate);
            intent.putExtra("gender", _gender);
            intent.putExtra("address", _address);
            intent.putExtra("postcode", _postcode);
            intent.putExtra("country", _country);
            intent.putExtra("state", _state);
            intent.putExtra("city", _city);

            intent.putExtra("passportIssueDate", _passportIssueDate);
            intent.putExtra("passportExpiryDate", _passportExpiryDate);
            intent.putExtra("passportIssuePlace", _passportIssuePlace);
            intent.putExtra("remittancePurpose", _remittancePurpose);
            intent.putExtra("occupation", _occupation);
            intent.putExtra("customerType", _customerType);
            intent.putExtra("employerType", _employerType);
            intent.putExtra("employerName", _employerName);
            intent.putExtra("fundSource", _fundSource);
            intent.putExtra("cardNo", _cardNo);
            intent.putExtra("expiryDate", _expiryDate);
            intent.putExtra("remittancePin", _remittancePin);

            startActivity(intent);

        }
    }

    /**
     * Applies the mode stored in _action to every input. "Add" makes the fields enabled and
     * focusable. "Edit" and "View" make them disabled and not focusable. Any other value,
     * including the initial "", leaves them unchanged. The KYC ID field is disabled in every mode.
     */
    private void setEnabled(Boolean enabled) {

        // The KYC ID field is never editable; it shows either the loaded ID or the "System
        // generated" placeholder.
        _kycIdEditText.setEnabled(false);

        if ("Add".equals(_action)) {

            _firstNameEditText.setEnabled(true);
            _lastNameEditText.setEnabled(true);
            _idTypeSpinner.setEnabled(true);
            _idNoEditText.setEnabled(true);
            _passportIssueDateDayEditText.setEnabled(true);
            _passportIssueDateMonthEditText.setEnabled(true);
            _passportIssueDateYearEditText.setEnabled(true);
            _passportExpiryDateDayEditText.setEnabled(true);
            _passportExpiryDateMonthEditText.setEnabled(true);
            _passportExpiryDateYearEditText.setEnabled(true);
            _passportIssuePlaceEditText.setEnabled(true);

            // When no country code is stored ("" or "-"), the default from resources is filled in.
            // A null value is not matched, so nothing is written over the widget.
            if ("".equals(_phoneCountryCode) || "-".equals(_phoneCountryCode)) {

                _phoneCountryCodeEditText.setText(R.string.phoneCountryCode);
            }

            _phoneCountryCodeEditText.setEnabled(true);
            _phoneEditText.setEnabled(true);
            _nationalitySpinner.setEnabled(true);
            _birthDateDayEditText.setEnabled(true);
            _birthDateMonthEditText.setEnabled(true);
            _birthDateYearEditText.setEnabled(true);
            _genderSpinner.setEnabled(true);

            _firstNameEditText.setFocusable(true);
            _lastNameEditText.setFocusable(true);
            _idTypeSpinner.setFocusable(true);
            _idNoEditText.setFocusable(true);
            _passportIssueDateDayEditText.setFocusable(true);
            _passportIssueDateMonthEditText.setFocusable(true);
            _passportIssueDateYearEditText.setFocusable(true);
            _passportExpiryDateDayEditText.setFocusable(true);
            _passportExpiryDateMonthEditText.setFocusable(true);
            _passportExpiryDateYearEditText.setFocusable(true);
            _passportIssuePlaceEditText.setFocusable(true);
            _phoneCountryCodeEditText.setFocusable(true);
            _phoneEditText.setFocusable(true);
            _nationalitySpinner.setFocusable(true);
            _birthDateDayEditText.setFocusable(true);
            _birthDateMonthEditText.setFocusable(true);
            _birthDateYearEditText.setFocusable(true);
            _genderSpinner.setFocusable(true);

            _firstNameEditText.setFocusableInTouchMode(true);
            _lastNameEditText.setFocusableInTouchMode(true);
            _idTypeSpinner.setFocusableInTouchMode(true);
            _idNoEditText.setFocusableInTouchMode(true);
            _passportIssueDateDayEditText.setFocusableInTouchMode(true);
            _passportIssueDateMonthEditText.setFocusableInTouchMode(true);
            _passportIssueDateYearEditText.setFocusableInTouchMode(true);
            _passportExpiryDateDayEditText.setFocusableInTouchMode(true);
            _passportExpiryDateMonthEditText.setFocusableInTouchMode(true);
            _passportExpiryDateYearEditText.setFocusableInTouchMode(true);
            _passportIssuePlaceEditText.setFocusableInTouchMode(true);
            _phoneCountryCodeEditText.setFocusableInTouchMode(true);
            _phoneEditText.setFocusableInTouchMode(true);
            _nationalitySpinner.setFocusableInTouchMode(true);
            _birthDateDayEditText.setFocusableInTouchMode(true);
            _birthDateMonthEditText.setFocusableInTouchMode(true);
            _birthDateYearEditText.setFocusableInTouchMode(true);
            _genderSpinner.setFocusableInTouchMode(true);
        }
        else if ("Edit".equals(_action)) {

            _firstNameEditText.setEnabled(false);
            _lastNameEditText.setEnabled(false);
            _idTypeSpinner.setEnabled(false);
            _idNoEditText.setEnabled(false);
            _passportIssueDateDayEditText.setEnabled(false);
            _passportIssueDateMonthEditText.setEnabled(false);
            _passportIssueDateYearEditText.setEnabled(false);
            _passportExpiryDateDayEditText.setEnabled(false);
            _passportExpiryDateMonthEditText.setEnabled(false);
            _passportExpiryDateYearEditText.setEnabled(false);
            _passportIssuePlaceEditText.setEnabled(false);

            if ("".equals(_phoneCountryCode) || "-".equals(_phoneCountryCode)) {

                _phoneCountryCodeEditText.setText(R.string.phoneCountryCode);
            }

            _phoneCountryCodeEditText.setEnabled(false);
            _phoneEditText.setEnabled(false);
            _nationalitySpinner.setEnabled(false);
            _birthDateDayEditText.setEnabled(false);
            _birthDateMonthEditText.setEnabled(false);
            _birthDateYearEditText.setEnabled(false);
            _genderSpinner.setEnabled(false);

            _firstNameEditText.setFocusable(false);
            _lastNameEditText.setFocusable(false);
            _idTypeSpinner.setFocusable(false);
            _idNoEditText.setFocusable(false);
            _passportIssueDateDayEditText.setFocusable(false);
            _passportIssueDateMonthEditText.setFocusable(false);
            _passportIssueDateYearEditText.setFocusable(false);
            _passportExpiryDateDayEditText.setFocusable(false);
            _passportExpiryDateMonthEditText.setFocusable(false);
            _passportExpiryDateYearEditText.setFocusable(false);
            _passportIssuePlaceEditText.setFocusable(false);
            _phoneCountryCodeEditText.setFocusable(false);
            _phoneEditText.setFocusable(false);
            _nationalitySpinner.setFocusable(false);
            _birthDateDayEditText.setFocusable(false);
            _birthDateMonthEditText.setFocusable(false);
            _birthDateYearEditText.setFocusable(false);
            _genderSpinner.setFocusable(false);

            _firstNameEditText.setFocusableInTouchMode(false);
            _lastNameEditText.setFocusableInTouchMode(false);
            _idTypeSpinner.setFocusableInTouchMode(false);
            _idNoEditText.setFocusableInTouchMode(false);
            _passportIssueDateDayEditText.setFocusableInTouchMode(false);
            _passportIssueDateMonthEditText.setFocusableInTouchMode(false);
            _passportIssueDateYearEditText.setFocusableInTouchMode(false);
            _passportExpiryDateDayEditText.setFocusableInTouchMode(false);
            _passportExpiryDateMonthEditText.setFocusableInTouchMode(false);
            _passportExpiryDateYearEditText.setFocusableInTouchMode(false);
            _passportIssuePlaceEditText.setFocusableInTouchMode(false);
            _phoneCountryCodeEditText.setFocusableInTouchMode(false);
            _phoneEditText.setFocusableInTouchMode(false);
            _nationalitySpinner.setFocusableInTouchMode(false);
            _birthDateDayEditText.setFocusableInTouchMode(false);
            _birthDateMonthEditText.setFocusableInTouchMode(false);
            _birthDateYearEditText.setFocusableInTouchMode(false);
            _genderSpinner.setFocusableInTouchMode(false);
        }
        else if ("View".equals(_action)) {

            _firstNameEditText.setEnabled(false);
            _lastNameEditText.setEnabled(false);
            _idTypeSpinner.setEnabled(false);
            _idNoEditText.setEnabled(false);
            _passportIssueDateDayEditText.setEnabled(false);
            _passportIssueDateMonthEditText.setEnabled(false);
            _passportIssueDateYearEditText.setEnabled(false);
            _passportExpiryDateDayEditText.setEnabled(false);
            _passportExpiryDateMonthEditText.setEnabled(false);
            _passportExpiryDateYearEditText.setEnabled(false);
            _passportIssuePlaceEditText.setEnabled(false);

            if ("".equals(_phoneCountryCode) || "-".equals(_phoneCountryCode)) {

                _phoneCountryCodeEditText.setText(R.string.phoneCountryCode);
            }

            _phoneCountryCodeEditText.setEnabled(false);
            _phoneEditText.setEnabled(false);
            _nationalitySpinner.setEnabled(false);
            _birthDateDayEditText.setEnabled(false);
            _birthDateMonthEditText.setEnabled(false);
            _birthDateYearEditText.setEnabled(false);
            _genderSpinner.setEnabled(false);

            _firstNameEditText.setFocusable(false);
            _lastNameEditText.setFocusable(false);
            _idTypeSpinner.setFocusable(false);
            _idNoEditText.setFocusable(false);
            _passportIssueDateDayEditText.setFocusable(false);
            _passportIssueDateMonthEditText.setFocusable(false);
            _passportIssueDateYearEditText.setFocusable(false);
            _passportExpiryDateDayEditText.setFocusable(false);
            _passportExpiryDateMonthEditText.setFocusable(false);
            _passportExpiryDateYearEditText.setFocusable(false);
            _passportIssuePlaceEditText.setFocusable(false);
            _phoneCountryCodeEditText.setFocusable(false);
            _phoneEditText.setFocusable(false);
            _nationalitySpinner.setFocusable(false);
            _birthDateDayEditText.setFocusable(false);
            _birthDateMonthEditText.setFocusable(false);
            _birthDateYearEditText.setFocusable(false);
            _genderSpinner.setFocusable(false);

            _firstNameEditText.setFocusableInTouchMode(false);
            _lastNameEditText.setFocusableInTouchMode(false);
            _idTypeSpinner.setFocusableInTouchMode(false);
            _idNoEditText.setFocusableInTouchMode(false);
            _passportIssueDateDayEditText.setFocusableInTouchMode(false);
            _passportIssueDateMonthEditText.setFocusableInTouchMode(false);
            _passportIssueDateYearEditText.setFocusableInTouchMode(false);
            _passportExpiryDateDayEditText.setFocusableInTouchMode(false);
            _passportExpiryDateMonthEditText.setFocusableInTouchMode(false);
            _passportExpiryDateYearEditText.setFocusableInTouchMode(false);
            _passportIssuePlaceEditText.setFocusableInTouchMode(false);
            _phoneCountryCodeEditText.setFocusableInTouchMode(false);
            _phoneEditText.setFocusableInTouchMode(false);
            _nationalitySpinner.setFocusableInTouchMode(false);
            _birthDateDayEditText.setFocusableInTouchMode(false);
            _birthDateMonthEditText.setFocusableInTouchMode(false);
            _birthDateYearEditText.setFocusableInTouchMode(false);
            _genderSpinner.setFocusableInTouchMode(false);
        }
    }

    /**
     * Starts the country load only when a CA UID is stored. GetKycTask calls this after it has set
     * _nationality, so that GetCountryTask can restore the saved nationality.
     */
    public void getCountry() {

        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {

            GetCountryTask getCountryTask = new GetCountryTask();
            getCountryTask.execute("");
        }
    }

    /**
     * Called from onCreate before getKyc, under the same stored-UID condition.
     */
    public void getRemittancePin() {

        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {

            GetRemittancePinTask getRemittancePinTask = new GetRemittancePinTask();
            getRemittancePinTask.execute();
        }
    }

    /**
     * Loads the user's KYC record and, through GetKycTask, decides whether the screen is in Add or
     * View mode.
     */
    public void getKyc() {

        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {

            GetKycTask getKycTask = new GetKycTask();
            getKycTask.execute();
        }
    }

    /**
     * Fetches the user's KYC records in the background and fills both the string fields and the
     * widgets from them. An empty list gives a blank Add form, and a non-empty list shows its
     * first record read-only. Both outcomes then start the country load.
     */
    private class GetKycTask extends AsyncTask<String, Integer, List<KycInfo.Kyc>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The form is locked while the load runs.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<KycInfo.Kyc> doInBackground(String... params) {

            List<KycInfo.Kyc> kycList = null;

            try {

                KycBLL kycBLL = new KycBLL(Kyc1Activity.this);
                // Searched by the stored user ID. The result can hold several records, and only
                // the first one is used.
                kycList = kycBLL.searchKYCByUserId(_userId);

            }
            catch (Exception ex) {
                // Any failure is kept so that onPostExecute can report it on the UI thread. In
                // that case the method returns null, and the mode is not set.
                _exception = ex;
            }

            return kycList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<KycInfo.Kyc> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = Kyc1Activity.this;

            // On a failure the error is reported, _action stays as it was, and the form keeps
            // whatever lock state it had.
            if (_exception != null) {
                Common.handleException(context, _exception);
            }
            else if (!isCancelled() && result != null) {

                // No record exists, so the screen becomes an empty Add form.
                if(result.size() <= 0) {

                    _action = "Add";

                    // Called after _action is set to "Add", so the fields become editable.
                    // setEnabled reads only _action, not its argument.
                    setEnabled(true);

                    _kycNo = "";
                    _kycId = "";
                    _firstName = "";
                    _lastName = "";
                    _idType = "";
                    _idNo = "";
                    _phoneCountryCode = "";
                    _phone = "";
                    _nationality = "";
                    _birthDate = "";
                    _birthDateDay = "";
                    _birthDateMonth = "";
                    _birthDateYear = "";
                    _gender = "";
                    _address = "";
                    _postcode = "";
                    _country = "";
                    _state = "";
                    _city = "";
                    _passportIssueDate = "";
                    _passportExpiryDate = "";
                    _passportIssuePlace = "";
                    _remittancePurpose = "";
                    _occupation = "";
                    _customerType = "";
                    _employerType = "";
                    _employerName = "";
                    _fundSource = "";
                    _cardNo = "";
                    _expiryDate = "";
                    _remittancePin = "";

                    // This placeholder is replaced with an empty ID in next() before it is sent.
                    _kycIdEditText.setText("System generated");
                    _firstNameEditText.setText(_firstName);
                    _lastNameEditText.setText(_lastName);
                    _idTypeSpinner.setSelection(0);
                    _idNoEditText.setText(_idNo);

                    if(_passportIssueDate.length() == 10) {

                        _passportIssueDateYearEditText.setText(_passportIssueDate.substring(0, 4));
                        _passportIssueDateMonthEditText.setText(_passportIssueDate.substring(5, 7));
                        _passportIssueDateDayEditText.setText(_passportIssueDate.substring(8, 10));
                    }

                    if(_passportExpiryDate.length() == 10) {

                        _passportExpiryDateYearEditText.setText(_passportExpiryDate.substring(0, 4));
                        _passportExpiryDateMonthEditText.setText(_passportExpiryDate.substring(5, 7));
                        _passportExpiryDateDayEditText.setText(_passportExpiryDate.substring(8, 10));
                    }

                    _passportIssuePlaceEditText.setText(_passportIssuePlace);
                    _phoneCountryCodeEditText.setText(_phoneCountryCode);

                    // The field was just cleared, so the default country code from resources is
                    // always filled in here.
                    if("".equals(_phoneCountryCode) || "-".equals(_phoneCountryCode)) {

                        _phoneCountryCodeEditText.setText(R.string.phoneCountryCode);
                    }

                    _phoneEditText.setText(_phone);
                    _nationalitySpinner.setSelection(0);
                    _birthDateDayEditText.setText(_birthDateDay);
                    _birthDateMonthEditText.setText(_birthDateMonth);
                    _birthDateYearEditText.setText(_birthDateYear);

                    _genderSpinner.setSelection(0);

                    // Hiding the button makes next() validate on every press while in Add mode.
                    _btnEdit.setVisibility(View.GONE);

                    // Started only after _nationality has been cleared, so the country list opens
                    // on its placeholder. idTypeChange can then still apply the Malaysia default.
                    getCountry();
                }
                else {

                    // Only the first record fills the form.
                    KycInfo.Kyc kycObject = result.get(0);

                    // The mode is set to "View" before any text is written, which keeps the
                    // ID-number watcher from overwriting the loaded birth date and gender.
                    _action = "View";

                    setEnabled(false);

                    // For every record field below, trim() is called before the emptiness check,
                    // so each field must be non-null. A blank value is stored as "".
                    if (!Util.StringIsNullOrEmpty(kycObject.kyc_no.trim())) {

                        _kycNo = kycObject.kyc_no.trim();
                    }
                    else {

                        _kycNo = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.kyc_id.trim())) {

                        _kycId = kycObject.kyc_id.trim();
                    }
                    else {

                        _kycId = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.first_name.trim())) {

                        _firstName = kycObject.first_name.trim();
                    }
                    else {

                        _firstName = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.last_name.trim())) {

                        _lastName = kycObject.last_name.trim();
                    }
                    else {

                        _lastName = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.id_type.trim())) {

                        _idType = kycObject.id_type.trim();
                    }
                    else {

                        _idType = "";
                    }

                    // The record's passport number fills _idNo, whatever the record's ID type.
                    if (!Util.StringIsNullOrEmpty(kycObject.passport_no.trim())) {

                        _idNo = kycObject.passport_no.trim();
                    }
                    else {

                        _idNo = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.phone_country_code.trim())) {

                        _phoneCountryCode = kycObject.phone_country_code.trim();
                    }
                    else {

                        _phoneCountryCode = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.phone.trim())) {

                        _phone = kycObject.phone.trim();
                    }
                    else {

                        _phone = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.nationality.trim())) {

                        _nationality = kycObject.nationality.trim();
                    }
                    else {

                        _nationality = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.birth_date_string.trim())) {

                        _birthDate = kycObject.birth_date_string.trim();
                    }
                    else {

                        _birthDate = "";
                    }

                    // The date string is assumed to have the year at index 0 to 3, the month at 5
                    // to 6 and the day at 8 to 9. For example, "1990-07-15" gives the day "15",
                    // the month "07" and the year "1990". The separator characters are not
                    // checked.
                    if (!Util.StringIsNullOrEmpty(kycObject.birth_date_string.trim())) {

                        _birthDateDay = kycObject.birth_date_string.trim().substring(8, 10);
                    }
                    else {

                        _birthDateDay = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.birth_date_string.trim())) {

                        _birthDateMonth = kycObject.birth_date_string.trim().substring(5, 7);
                    }
                    else {

                        _birthDateMonth = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.birth_date_string.trim())) {

                        _birthDateYear = kycObject.birth_date_string.trim().substring(0, 4);
                    }
                    else {

                        _birthDateYear = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.gender.trim())) {

                        _gender = kycObject.gender.trim();
                    }
                    else {

                        _gender = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.add.trim())) {

                        _address = kycObject.add.trim();
                    }
                    else {

                        _address = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.postcode.trim())) {

                        _postcode = kycObject.postcode.trim();
                    }
                    else {

                        _postcode = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.country.trim())) {

                        _country = kycObject.country.trim();
                    }
                    else {

                        _country = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.state.trim())) {

                        _state = kycObject.state.trim();
                    }
                    else {

                        _state = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.city.trim())) {

                        _city = kycObject.city.trim();
                    }
                    else {

                        _city = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.passport_issue_date_string.trim())) {

                        _passportIssueDate = kycObject.passport_issue_date_string.trim();
                    }
                    else {

                        _passportIssueDate = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.passport_expiry_date_string.trim())) {

                        _passportExpiryDate = kycObject.passport_expiry_date_string.trim();
                    }
                    else {

                        _passportExpiryDate = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.passport_issue_country.trim())) {

                        _passportIssuePlace = kycObject.passport_issue_country.trim();
                    }
                    else {

                        _passportIssuePlace = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.remittance_purpose.trim())) {

                        _remittancePurpose = kycObject.remittance_purpose.trim();
                    }
                    else {

                        _remittancePurpose = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.occupation.trim())) {

                        _occupation = kycObject.occupation.trim();
                    }
                    else {

                        _occupation = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.customer_type.trim())) {

                        _customerType = kycObject.customer_type.trim();
                    }
                    else {

                        _customerType = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.employer_type.trim())) {

                        _employerType = kycObject.employer_type.trim();
                    }
                    else {

                        _employerType = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.employer_name.trim())) {

                        _employerName = kycObject.employer_name.trim();
                    }
                    else {

                        _employerName = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.fund_source.trim())) {

                        _fundSource = kycObject.fund_source.trim();
                    }
                    else {

                        _fundSource = "";
                    }

                    // _cardNo and _expiryDate are filled from the record's wallet ID and wallet
                    // expiry fields, which this screen only passes on.
                    if (!Util.StringIsNullOrEmpty(kycObject.finexus_wallet_id.trim())) {

                        _cardNo = kycObject.finexus_wallet_id.trim();
                    }
                    else {

                        _cardNo = "";
                    }

                    if (!Util.StringIsNullOrEmpty(kycObject.finexus_wallet_expdt.trim())) {

                        _expiryDate = kycObject.finexus_wallet_expdt.trim();
                    }
                    else {

                        _expiryDate = "";
                    }

                    // An empty KYC ID is shown as the same placeholder used for a new record.
                    if("".equals(_kycId)) {

                        _kycIdEditText.setText("System generated");
                    }
                    else {

                        _kycIdEditText.setText(_kycId);
                    }

                    _firstNameEditText.setText(_firstName);
                    _lastNameEditText.setText(_lastName);
                    // Needs an exact match with a label in _idTypeList. A saved type that is not
                    // in the list gives indexOf -1.
                    _idTypeSpinner.setSelection(_idTypeList.indexOf(_idType));
                    _idNoEditText.setText(_idNo);

                    // Only 10-character strings are split, in the same positions as the birth
                    // date. For example, "2018/05/21" gives 2018, 05 and 21. Any other length
                    // leaves the three date widgets as they were.
                    if(_passportIssueDate.length() == 10) {

                        _passportIssueDateYearEditText.setText(_passportIssueDate.substring(0, 4));
                        _passportIssueDateMonthEditText.setText(_passportIssueDate.substring(5, 7));
                        _passportIssueDateDayEditText.setText(_passportIssueDate.substring(8, 10));
                    }

                    if(_passportExpiryDate.length() == 10) {

                        _passportExpiryDateYearEditText.setText(_passportExpiryDate.substring(0, 4));
                        _passportExpiryDateMonthEditText.setText(_passportExpiryDate.substring(5, 7));
                        _passportExpiryDateDayEditText.setText(_passportExpiryDate.substring(8, 10));
                    }

                    _passportIssuePlaceEditText.setText(_passportIssuePlace);
                    _phoneCountryCodeEditText.setText(_phoneCountryCode);
                    _phoneEditText.setText(_phone);
                    // Set to the placeholder for now. GetCountryTask selects the saved nationality
                    // once the country list has loaded.
                    _nationalitySpinner.setSelection(0);
                    _birthDateDayEditText.setText(_birthDateDay);
                    _birthDateMonthEditText.setText(_birthDateMonth);
                    _birthDateYearEditText.setText(_birthDateYear);

                    // Needs the saved gender to be exactly "Male", "Female" or "Please select".
                    _genderSpinner.setSelection(_genderList.indexOf(_gender));

                    // Showing Edit keeps next() from validating until the user presses Edit.
                    _btnEdit.setVisibility(View.VISIBLE);

                    getCountry();
                }
            }
        }
    }

    /**
     * Fetches the user's account records and keeps the first record's remittance top-up PIN in
     * _remittancePin, for next() to forward.
     */
    private class GetRemittancePinTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Like GetKycTask, this locks the form and shows the shared progress bar while it
            // runs.
            setEnabled(false);
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {

            List<ArmasterInfo.Armaster> armasterList = null;

            try {

                // Cleared before the lookup, so a failed lookup leaves no earlier PIN behind.
                _remittancePin = "";

                ArmasterBLL armasterBLL = new ArmasterBLL(Kyc1Activity.this);
                // The user's ID is passed as the lookup key for getArmasterByDbcode.
                armasterList = armasterBLL.getArmasterByDbcode(_userId);

            }
            catch (Exception ex) {
                _exception = ex;
            }

            return armasterList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {

            // setEnabled runs again with whatever _action holds at this moment. If GetKycTask has
            // already finished, its mode is applied again. If not, _action is still "" and only
            // the KYC ID field is touched.
            setEnabled(true);

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = Kyc1Activity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            }
            else if (!isCancelled() && result != null) {

                // An empty list leaves the PIN as "". A null list without an error changes nothing
                // here.
                if (result.size() <= 0) {

                    _remittancePin = "";
                }
                else {

                    ArmasterInfo.Armaster armasterObject = result.get(0);

                    // trim() is called before the null-or-empty test, so the PIN field must be
                    // non-null.
                    if (!Util.StringIsNullOrEmpty(armasterObject.remittance_topup_pin.trim())) {

                        _remittancePin = armasterObject.remittance_topup_pin.trim();
                    }
                    else {

                        _remittancePin = "";
                    }
                }
            }
        }
    }

    /**
     * Loads the country names into the nationality spinner and then re-selects _nationality if it
     * is in the list. It must run after GetKycTask has set _nationality, so that the saved value
     * is restored.
     */
    private class GetCountryTask extends AsyncTask<String, Integer, List<CatalogueInfo.Catalogue>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Unlike the other two tasks, this one only shows the progress bar and does not lock
            // the form.
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<CatalogueInfo.Catalogue> doInBackground(String... params) {

            List<CatalogueInfo.Catalogue> countryList = null;

            try {

                KycBLL kycBLL = new KycBLL(Kyc1Activity.this);

                // The catalogue is requested with the code "CTY" and three empty arguments. Each
                // returned entry's value becomes one spinner entry.
                countryList = kycBLL.getCatalogue("CTY", "", "", "");

            }
            catch (Exception ex) {
                _exception = ex;
            }

            return countryList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CatalogueInfo.Catalogue> result) {
            super.onPostExecute(result);

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = Kyc1Activity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            }
            else {

                // The list is reset and reseeded here, on the UI thread that reads it, so a
                // repeated load does not duplicate entries and the placeholder stays first.
                _countryList.clear();
                _countryList.add("Please select");

                if(result.size() > 0){

                    for(int i = 0; i < result.size(); i++) {

                        CatalogueInfo.Catalogue catalogueObject = result.get(i);
                        // Null entries are skipped, and the others are added in the order they
                        // were returned.
                        if(catalogueObject != null) {

                            _countryList.add(catalogueObject.value);
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(Kyc1Activity.this,R.layout.spinner, _countryList);
                adapter.setDropDownViewResource(R.layout.spinner);

                // A new adapter is set each time, so the spinner always reflects the list as it
                // was just rebuilt.
                _nationalitySpinner.setAdapter(adapter);
                _nationalitySpinner.setSelection(0);

                // A saved nationality is selected only if the catalogue has an entry with exactly
                // the same text. Otherwise the placeholder stays selected, and next() will refuse
                // it.
                if (!"".equals(_nationality) && !"-".equals(_nationality)) {

                    if(_countryList.indexOf(_nationality) >= 0) _nationalitySpinner.setSelection(_countryList.indexOf(_nationality));
                }
            }
        }
    }
}

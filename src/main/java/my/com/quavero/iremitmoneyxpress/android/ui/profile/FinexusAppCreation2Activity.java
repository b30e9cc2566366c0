/*
 * Collects a second page of applicant details (birth date and place, nationality, a
 * permanent-resident answer, visa expiry and a mailing address) and passes them on together with
 * the values received from the previous screen. onCreate wires the views, fills the PR spinner
 * locally and starts the country lookup. The mailing country and state spinners' listeners then
 * chain getState and getCity, and each runs an AsyncTask against KycBLL that rebuilds the shared
 * list behind the next spinner. Every list puts a "Please select" placeholder first, which next()
 * treats as no choice. next() validates in a fixed order, stops at the first failure, and
 * otherwise starts FinexusAppCreation3Activity with every field as an extra.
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
import java.util.List;
import java.util.Objects;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.CatalogueInfo;
import my.com.quavero.iremitmoneyxpress.android.info.CityInfo;
import my.com.quavero.iremitmoneyxpress.android.info.StateInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * The string fields below are refreshed from the views only when next() runs, so they hold the
 * form as it stood at the last tap of the Next button.
 */
public class FinexusAppCreation2Activity extends AppCompatActivity {

    private Button _btnBack;
    private Button _btnNext;
    private Spinner _nationalitySpinner;
    private Spinner _prStatusSpinner;
    /**
     * Made visible by each lookup task's onPreExecute and hidden again in its onPostExecute; it
     * starts invisible.
     */
    private ProgressBar _progressBar;

    private EditText _birthDateDayEditText;
    private EditText _birthDateMonthEditText;
    private EditText _birthDateYearEditText;
    private EditText _birthPlaceEditText;
    private EditText _visaExpDateDayEditText;
    private EditText _visaExpDateMonthEditText;
    private EditText _visaExpDateYearEditText;
    private EditText _mailAdd1EditText;
    private EditText _mailAdd2EditText;
    private EditText _mailAdd3EditText;
    private EditText _mailAdd4EditText;
    private EditText _postcodeEditText;

    private Spinner _mailCountrySpinner;
    private Spinner _mailStateSpinner;
    private Spinner _mailTownSpinner;

    /**
     * Anchor for the Snackbar messages that report spinner and whole-date errors, which have no
     * single text field to show an inline error on.
     */
    private View _finexusAppCreationView;
    private View _progressView;

    /**
     * Backs both the nationality and the mailing country spinner through one shared adapter. It
     * stays empty until the country lookup runs, and getState and getCity check its size before
     * reading the country spinner.
     */
    protected List<String> _countryList = new ArrayList<String>();
    /**
     * Fixed entries built in onCreate; the displayed text itself, "Yes" or "No", is what gets
     * forwarded as prStatus.
     */
    protected List<String> _prStatusList = new ArrayList<String>();

    /**
     * Replaced wholesale by getState and GetStateTask, always with the placeholder first, and a
     * fresh adapter is put over it each time; _mailTownList below is handled the same way by
     * getCity and GetCityTask.
     */
    protected List<String> _mailStateList = new ArrayList<String>();
    protected List<String> _mailTownList = new ArrayList<String>();

    private String _userId = "";

    /**
     * Filled from the incoming intent and forwarded unchanged; getStringExtra returns null for a
     * missing extra, which then replaces the empty default.
     */
    private String _fullName = "";
    private String _cardNo = "";
    private String _idNo = "";
    private String _phone = "";
    private String _email = "";
    private String _title = "";
    private String _cardIndicator = "";
    private String _idIndicator = "";
    private String _gender = "";
    /**
     * Composed by next() from the three entered parts as year/month/day, without zero padding.
     */
    private String _birthDate = "";
    private String _birthDateDay = "";
    private String _birthDateMonth = "";
    private String _birthDateYear = "";
    private String _birthPlace = "";
    private String _visaExpDate = "";
    private String _visaExpDateDay = "";
    private String _visaExpDateMonth = "";
    private String _visaExpDateYear = "";
    private String _mailAdd1 = "";
    private String _mailAdd2 = "";
    private String _mailAdd3 = "";
    private String _mailAdd4 = "";
    private String _postcode = "";
    private String _nationality = "";
    private String _prStatus = "";
    private String _mailCountry = "";
    private String _mailState = "";
    private String _mailTown = "";
    private String _embossName = "";
    private String _expiryDate = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_finexus_app_creation2);

        _userId = Prefs.getUserUid(this);

        _birthDateDayEditText = (EditText) findViewById(R.id.birthDateDayEditText);
        _birthDateMonthEditText = (EditText) findViewById(R.id.birthDateMonthEditText);
        _birthDateYearEditText = (EditText) findViewById(R.id.birthDateYearEditText);
        _birthPlaceEditText = (EditText) findViewById(R.id.birthPlaceEditText);
        _visaExpDateDayEditText = (EditText) findViewById(R.id.visaExpDateDayEditText);
        _visaExpDateMonthEditText = (EditText) findViewById(R.id.visaExpDateMonthEditText);
        _visaExpDateYearEditText = (EditText) findViewById(R.id.visaExpDateYearEditText);
        _mailAdd1EditText = (EditText) findViewById(R.id.mailAdd1EditText);
        _mailAdd2EditText = (EditText) findViewById(R.id.mailAdd2EditText);
        _mailAdd3EditText = (EditText) findViewById(R.id.mailAdd3EditText);
        _mailAdd4EditText = (EditText) findViewById(R.id.mailAdd4EditText);
        _postcodeEditText = (EditText) findViewById(R.id.postcodeEditText);

        _nationalitySpinner = (Spinner) findViewById(R.id.nationalitySpinner);
        _prStatusSpinner = (Spinner) findViewById(R.id.prStatusSpinner);

        _mailCountrySpinner = (Spinner) findViewById(R.id.mailCountrySpinner);
        _mailStateSpinner = (Spinner) findViewById(R.id.mailStateSpinner);
        _mailTownSpinner = (Spinner) findViewById(R.id.mailTownSpinner);

        // One tint built from the button colour is applied to every text field's background.
        ColorStateList csl = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_birthDateDayEditText, csl);
        ViewCompat.setBackgroundTintList(_birthDateMonthEditText, csl);
        ViewCompat.setBackgroundTintList(_birthDateYearEditText, csl);
        ViewCompat.setBackgroundTintList(_birthPlaceEditText, csl);
        ViewCompat.setBackgroundTintList(_visaExpDateDayEditText, csl);
        ViewCompat.setBackgroundTintList(_visaExpDateMonthEditText, csl);
        ViewCompat.setBackgroundTintList(_visaExpDateYearEditText, csl);
        ViewCompat.setBackgroundTintList(_mailAdd1EditText, csl);
        ViewCompat.setBackgroundTintList(_mailAdd2EditText, csl);
        ViewCompat.setBackgroundTintList(_mailAdd3EditText, csl);
        ViewCompat.setBackgroundTintList(_mailAdd4EditText, csl);
        ViewCompat.setBackgroundTintList(_postcodeEditText, csl);

        _finexusAppCreationView = findViewById(R.id.finexus_app_creation_form);
        _progressView = findViewById(R.id.progress_form);

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Kept invisible until a lookup task starts.
        _progressBar.setVisibility(View.INVISIBLE);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Back only closes this screen, so nothing entered here is carried back to the
                // previous one.
                finish();
            }
        });

        _btnNext = (Button) findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                next();
            }
        });

        // The first screen's values are copied now so next() can pass them on once this page is
        // filled.
        Intent intent = getIntent();
        _fullName = intent.getStringExtra("fullName");
        _embossName = intent.getStringExtra("embossName");
        _cardNo = intent.getStringExtra("cardNo");
        _expiryDate = intent.getStringExtra("expiryDate");
        _idNo = intent.getStringExtra("idNo");
        _phone = intent.getStringExtra("phone");
        _email = intent.getStringExtra("email");
        _title = intent.getStringExtra("title");
        _cardIndicator = intent.getStringExtra("cardIndicator");
        _idIndicator = intent.getStringExtra("idIndicator");
        _gender = intent.getStringExtra("gender");

        // Placeholder at index 0 plus the two answers; leaving the placeholder selected makes
        // next() reject the form.
        _prStatusList.add("Please select");
        _prStatusList.add("Yes");
        _prStatusList.add("No");

        ArrayAdapter<String> prStatusAdapter = new ArrayAdapter<String>(this, R.layout.spinner, _prStatusList);
        prStatusAdapter.setDropDownViewResource(R.layout.spinner);

        _prStatusSpinner.setAdapter(prStatusAdapter);
        _prStatusSpinner.setSelection(0);

        // The result arrives on the UI thread, so it cannot land before onCreate returns and the
        // listeners below are attached.
        getCountry();

        _mailCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Any change of mailing country, including a return to the placeholder, either
                // reloads or clears the state and town lists.
                getState();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        _mailStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // A state change reloads or clears the town list. The nationality spinner shares
                // the country list but has no listener, so it drives no other spinner.
                getCity();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }

    /**
     * Validates in four groups: birth date, then birth place, nationality and PR status, then visa
     * expiry for a non-Malaysian nationality, then the mailing address. Each later group runs only
     * while cancel is still false, so only the first failing field is reported and focused.
     */
    private void next() {
        boolean cancel = false;
        View focusView = null;

        // Clears only the inline errors this method can set, so a stale error from an earlier tap
        // disappears. The optional address lines never get one.
        _birthDateDayEditText.setError(null);
        _birthDateMonthEditText.setError(null);
        _birthDateYearEditText.setError(null);
        _birthPlaceEditText.setError(null);
        _visaExpDateDayEditText.setError(null);
        _visaExpDateMonthEditText.setError(null);
        _visaExpDateYearEditText.setError(null);
        _mailAdd1EditText.setError(null);
        _postcodeEditText.setError(null);

        _birthDateDay = _birthDateDayEditText.getText().toString().trim();
        _birthDateMonth = _birthDateMonthEditText.getText().toString().trim();
        _birthDateYear = _birthDateYearEditText.getText().toString().trim();
        // Example: day "5", month "3" and year "1990" give "1990/3/5".
        _birthDate = _birthDateYear + "/" + _birthDateMonth + "/" + _birthDateDay;
        _birthPlace = _birthPlaceEditText.getText().toString().trim();
        _visaExpDateDay = _visaExpDateDayEditText.getText().toString().trim();
        _visaExpDateMonth = _visaExpDateMonthEditText.getText().toString().trim();
        _visaExpDateYear = _visaExpDateYearEditText.getText().toString().trim();
        // When the visa parts are left empty this becomes "//", and it is still forwarded as
        // visaExpDate whenever the visa check is skipped.
        _visaExpDate = _visaExpDateYear + "/" + _visaExpDateMonth + "/" + _visaExpDateDay;
        _mailAdd1 = _mailAdd1EditText.getText().toString().trim();
        _mailAdd2 = _mailAdd2EditText.getText().toString().trim();
        _mailAdd3 = _mailAdd3EditText.getText().toString().trim();
        _mailAdd4 = _mailAdd4EditText.getText().toString().trim();
        _postcode = _postcodeEditText.getText().toString().trim();

        // Spinner values are taken as displayed text, so a placeholder selection reads back as
        // "Please select" and is rejected below. A list not loaded yet reads back as "".
        _nationality = Objects.toString(_nationalitySpinner.getSelectedItem(), "").trim();
        // There is no null fallback here because the PR list is filled in onCreate and never
        // emptied, so a selection always exists.
        _prStatus = _prStatusSpinner.getSelectedItem().toString().trim();

        // The "" fallback covers a spinner that has no adapter yet. That happens when the lookups
        // were skipped because Prefs.getCaUid returned nothing, or when a lookup failed.
        _mailCountry = Objects.toString(_mailCountrySpinner.getSelectedItem(), "").trim();
        _mailState = Objects.toString(_mailStateSpinner.getSelectedItem(), "").trim();
        _mailTown = Objects.toString(_mailTownSpinner.getSelectedItem(), "").trim();

        // The empty checks run day, month, year in that order, so with several blank parts the
        // error lands on the first one.
        if (TextUtils.isEmpty(_birthDateDay)) {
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
        // Check for a valid birth date
        else if (!TextUtils.isEmpty(_birthDateDay) && !TextUtils.isEmpty(_birthDateMonth) && !TextUtils.isEmpty(_birthDateYear)) {
            // Non-lenient parsing rejects impossible dates. For example, "1990/2/31" throws
            // ParseException instead of rolling over to March, so the Snackbar is shown and focus
            // goes to the day field. Single-digit parts such as "1990/3/5" still parse, because
            // slashes separate the fields.
            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            df.setLenient(false);
            try {
                df.parse(_birthDate);
            } catch(ParseException ex){
                Snackbar.make(_finexusAppCreationView, R.string.birthDateInvalid, 6000).show();
                focusView = _birthDateDayEditText;
                cancel = true;
            }
        }

        // Reached with cancel false only when the birth date passed every check above.
        if (!cancel) {
            if (TextUtils.isEmpty(_birthPlace)) {
                _birthPlaceEditText.setError(getString(R.string.birthPlaceEmpty));
                focusView = _birthPlaceEditText;
                cancel = true;
            }
            else if (TextUtils.isEmpty(_nationality) || "Please select".equals(_nationality)) {
                Snackbar.make(_finexusAppCreationView, R.string.nationalityEmpty, 6000).show();
                focusView = _nationalitySpinner;
                cancel = true;
            }
            else if (TextUtils.isEmpty(_prStatus) || "Please select".equals(_prStatus)) {
                Snackbar.make(_finexusAppCreationView, R.string.prStatusEmpty, 6000).show();
                focusView = _prStatusSpinner;
                cancel = true;
            }
        }

        // Visa expiry is required only when the upper-cased nationality is not "MALAYSIA":
        // "Malaysia" skips it and any other country needs it. With an unloaded list _nationality
        // is "", but that was already rejected above, so cancel is set and this block does
        // nothing.
        if (!"MALAYSIA".equals(_nationality.toUpperCase().trim())) {
            if (!cancel) {
                if (TextUtils.isEmpty(_visaExpDateDay)) {
                    _visaExpDateDayEditText.setError(getString(R.string.visaExpDateDayEmpty));
                    focusView = _visaExpDateDayEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_visaExpDateMonth)) {
                    _visaExpDateMonthEditText.setError(getString(R.string.visaExpDateMonthEmpty));
                    focusView = _visaExpDateMonthEditText;
                    cancel = true;
                }
                else if (TextUtils.isEmpty(_visaExpDateYear)) {
                    _visaExpDateYearEditText.setError(getString(R.string.visaExpDateYearEmpty));
                    focusView = _visaExpDateYearEditText;
                    cancel = true;
                }
                // Check for a valid visa expiry date
                else if (!TextUtils.isEmpty(_visaExpDateDay) && !TextUtils.isEmpty(_visaExpDateMonth) && !TextUtils.isEmpty(_visaExpDateYear)) {
                    // Same non-lenient yyyy/MM/dd check as the birth date; for example,
                    // "2030/13/01" fails on month 13.
                    SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
                    df.setLenient(false);
                    try {
                        df.parse(_visaExpDate);
                    } catch(ParseException ex){
                        Snackbar.make(_finexusAppCreationView, R.string.visaExpDateInvalid, 6000).show();
                        focusView = _visaExpDateDayEditText;
                        cancel = true;
                    }
                }
            }
        }

        // The first address line and the postcode are required, while address lines two to four
        // are optional and never checked.
        if (!cancel) {
            if (TextUtils.isEmpty(_mailAdd1)) {
                _mailAdd1EditText.setError(getString(R.string.mailAdd1Empty));
                focusView = _mailAdd1EditText;
                cancel = true;
            }
            else if (TextUtils.isEmpty(_postcode)) {
                _postcodeEditText.setError(getString(R.string.mailPostcodeEmpty));
                focusView = _postcodeEditText;
                cancel = true;
            }
            else if (TextUtils.isEmpty(_mailCountry) || "Please select".equals(_mailCountry)) {
                Snackbar.make(_finexusAppCreationView, R.string.mailCountryEmpty, 6000).show();
                focusView = _mailCountrySpinner;
                cancel = true;
            }
            else if (TextUtils.isEmpty(_mailState) || "Please select".equals(_mailState)) {
                Snackbar.make(_finexusAppCreationView, R.string.mailStateEmpty, 6000).show();
                focusView = _mailStateSpinner;
                cancel = true;
            }
            else if (TextUtils.isEmpty(_mailTown) || "Please select".equals(_mailTown)) {
                Snackbar.make(_finexusAppCreationView, R.string.mailTownEmpty, 6000).show();
                focusView = _mailTownSpinner;
                cancel = true;
            }
        }

        // Every branch that sets cancel also sets focusView, so it is non-null here.
        if (cancel) {
            focusView.requestFocus();
        }
        else {
            // The eleven received values keep the keys they were read under in onCreate. The
            // values entered here are added as plain strings, with dates in the composed
            // year/month/day form.
            Intent intent = new Intent(this, FinexusAppCreation3Activity.class);
            intent.putExtra("fullName", _fullName);
            intent.putExtra("embossName", _embossName);
            intent.putExtra("cardNo", _cardNo);
            intent.putExtra("expiryDate", _expiryDate);
            intent.putExtra("idNo", _idNo);
            intent.putExtra("phone", _phone);
            intent.putExtra("email", _email);
            intent.putExtra("title", _title);
            intent.putExtra("cardIndicator", _cardIndicator);
            intent.putExtra("idIndicator", _idIndicator);
            intent.putExtra("gender", _gender);

            intent.putExtra("birthDate", _birthDate);
            intent.putExtra("birthPlace", _birthPlace);
            intent.putExtra("visaExpDate", _visaExpDate);
            intent.putExtra("mailAdd1", _mailAdd1);
            intent.putExtra("mailAdd2", _mailAdd2);
            intent.putExtra("mailAdd3", _mailAdd3);
            intent.putExtra("mailAdd4", _mailAdd4);
            intent.putExtra("postcode", _postcode);
            intent.putExtra("nationality", _nationality);
            intent.putExtra("prStatus", _prStatus);
            intent.putExtra("mailCountry", _mailCountry);
            intent.putExtra("mailState", _mailState);
            intent.putExtra("mailTown", _mailTown);

            // finish() is not called, so this screen stays on the back stack and returning shows
            // the form as it was left.
            startActivity(intent);
        }
    }

    /**
     * Enables or disables all input fields and spinners of the form.
     */
    private void setEnabled(Boolean enabled) {

        _birthDateDayEditText.setEnabled(enabled);
        _birthDateMonthEditText.setEnabled(enabled);
        _birthDateYearEditText.setEnabled(enabled);
        _birthPlaceEditText.setEnabled(enabled);
        _visaExpDateDayEditText.setEnabled(enabled);
        _visaExpDateMonthEditText.setEnabled(enabled);
        _visaExpDateYearEditText.setEnabled(enabled);
        _mailAdd1EditText.setEnabled(enabled);
        _mailAdd2EditText.setEnabled(enabled);
        _mailAdd3EditText.setEnabled(enabled);
        _mailAdd4EditText.setEnabled(enabled);
        _postcodeEditText.setEnabled(enabled);

        _visaExpDateYearEditText.setEnabled(enabled);

        _nationalitySpinner.setEnabled(enabled);
        _prStatusSpinner.setEnabled(enabled);

        _mailCountrySpinner.setEnabled(enabled);
        _mailStateSpinner.setEnabled(enabled);
        _mailTownSpinner.setEnabled(enabled);

        // Focusability is switched together with the enabled state, so a disabled field can take
        // focus neither through keyboard navigation nor by touch.
        _birthDateDayEditText.setFocusable(enabled);
        _birthDateMonthEditText.setFocusable(enabled);
        _birthDateYearEditText.setFocusable(enabled);
        _birthPlaceEditText.setFocusable(enabled);
        _visaExpDateDayEditText.setFocusable(enabled);
        _visaExpDateMonthEditText.setFocusable(enabled);
        _visaExpDateYearEditText.setFocusable(enabled);
        _mailAdd1EditText.setFocusable(enabled);
        _mailAdd2EditText.setFocusable(enabled);
        _mailAdd3EditText.setFocusable(enabled);
        _mailAdd4EditText.setFocusable(enabled);
        _postcodeEditText.setFocusable(enabled);

        _nationalitySpinner.setFocusable(enabled);
        _prStatusSpinner.setFocusable(enabled);

        _mailCountrySpinner.setFocusable(enabled);
        _mailStateSpinner.setFocusable(enabled);
        _mailTownSpinner.setFocusable(enabled);

        _birthDateDayEditText.setFocusableInTouchMode(enabled);
        _birthDateMonthEditText.setFocusableInTouchMode(enabled);
        _birthDateYearEditText.setFocusableInTouchMode(enabled);
        _birthPlaceEditText.setFocusableInTouchMode(enabled);
        _visaExpDateDayEditText.setFocusableInTouchMode(enabled);
        _visaExpDateMonthEditText.setFocusableInTouchMode(enabled);
        _visaExpDateYearEditText.setFocusableInTouchMode(enabled);
        _mailAdd1EditText.setFocusableInTouchMode(enabled);
        _mailAdd2EditText.setFocusableInTouchMode(enabled);
        _mailAdd3EditText.setFocusableInTouchMode(enabled);
        _mailAdd4EditText.setFocusableInTouchMode(enabled);
        _postcodeEditText.setFocusableInTouchMode(enabled);

        _nationalitySpinner.setFocusableInTouchMode(enabled);
        _prStatusSpinner.setFocusableInTouchMode(enabled);

        _mailCountrySpinner.setFocusableInTouchMode(enabled);
        _mailStateSpinner.setFocusableInTouchMode(enabled);
        _mailTownSpinner.setFocusableInTouchMode(enabled);
    }


    /**
     * Does nothing when Prefs.getCaUid gives null or empty. In that case the nationality and
     * address spinners never get an adapter, and next() later sees "" for them. The single empty
     * argument is not read by GetCountryTask.
     */
    public void getCountry() {
        if (Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            return;
        }
        else {
            GetCountryTask task = new GetCountryTask();
            task.execute(new String[]{""});
        }
    }

    /**
     * The country is read only once _countryList has entries, because a spinner without an adapter
     * returns null from getSelectedItem. A blank or placeholder country resets both state and town
     * to the placeholder alone, so no state or town from an earlier country can remain. Any real
     * country is handed to GetStateTask instead.
     */
    public void getState() {
        if (Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            return;
        }
        else {
            String country = "";
            if (_countryList.size() > 0) {
                country = _mailCountrySpinner.getSelectedItem().toString().trim();
            }
            if ("".equals(country) || "Please select".equals(country)) {
                _mailStateList.clear();
                _mailStateList.add("Please select");
                ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this, R.layout.spinner, _mailStateList);
                stateAdapter.setDropDownViewResource(R.layout.spinner);
                _mailStateSpinner.setAdapter(stateAdapter);
                _mailStateSpinner.setSelection(0);

                _mailTownList.clear();
                _mailTownList.add("Please select");
                ArrayAdapter<String> mailTownAdapter = new ArrayAdapter<String>(this, R.layout.spinner, _mailTownList);
                mailTownAdapter.setDropDownViewResource(R.layout.spinner);
                _mailTownSpinner.setAdapter(mailTownAdapter);
                _mailTownSpinner.setSelection(0);
            }
            else {
                GetStateTask task = new GetStateTask();
                task.execute(new String[]{country});
            }
        }
    }

    /**
     * Needs both a country and a state, read with the same size guards as getState. For example, a
     * chosen country with the state still on "Please select" leaves the town list holding only the
     * placeholder.
     */
    public void getCity() {
        if (Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            return;
        }
        else {
            String country = "";
            if (_countryList.size() > 0) {
                country = _mailCountrySpinner.getSelectedItem().toString().trim();
            }
            String state = "";
            if (_mailStateList.size() > 0) {
                state = _mailStateSpinner.getSelectedItem().toString().trim();
            }
            if ("".equals(country) || "Please select".equals(country) || "".equals(state) || "Please select".equals(state)) {
                _mailTownList.clear();
                _mailTownList.add("Please select");
                ArrayAdapter<String> mailTownAdapter = new ArrayAdapter<String>(this, R.layout.spinner, _mailTownList);
                mailTownAdapter.setDropDownViewResource(R.layout.spinner);
                _mailTownSpinner.setAdapter(mailTownAdapter);
                _mailTownSpinner.setSelection(0);
            }
            else {
                GetCityTask task = new GetCityTask();
                task.execute(new String[]{country, state});
            }
        }
    }

    /**
     * Fetches the country catalogue off the UI thread. On success it puts one adapter on both the
     * nationality and the mailing country spinner, so their entries always match.
     */
    private class GetCountryTask extends AsyncTask<String, Integer, List<CatalogueInfo.Catalogue>>
    {
        private Exception _exception = null;

        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        protected List<CatalogueInfo.Catalogue> doInBackground(String... params) {
            try {
                KycBLL bll = new KycBLL(FinexusAppCreation2Activity.this);
                // Resetting to the placeholder before the fetch keeps "Please select" at index 0
                // and prevents entries from being appended twice if the task runs again.
                _countryList.clear();
                _countryList.add("Please select");
                return bll.getCatalogue("CTY", "", "", "");
            }
            catch (Exception ex) {

                // The failure is kept for onPostExecute, which runs on the UI thread and reports
                // it instead of reading the null result.
                _exception = ex;

                return null;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(final List<CatalogueInfo.Catalogue> result) {
            super.onPostExecute(result);

            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = FinexusAppCreation2Activity.this;

            // On failure the spinners keep whatever adapter they had, which on the first load is
            // none.
            if (_exception != null) {
                Common.handleException(context, _exception);
            }
            else {
                // Each catalogue item's value becomes the displayed text. Null items are skipped,
                // but duplicates are not filtered, unlike in the state and town lists.
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        CatalogueInfo.Catalogue item = result.get(i);
                        if (item != null) {
                            _countryList.add(item.value);
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner, _countryList);
                adapter.setDropDownViewResource(R.layout.spinner);

                // Both spinners start on the placeholder, so the mailing country selection gives
                // getState a placeholder country until the user picks one.
                _nationalitySpinner.setAdapter(adapter);
                _nationalitySpinner.setSelection(0);

                _mailCountrySpinner.setAdapter(adapter);
                _mailCountrySpinner.setSelection(0);
            }
        }
    }

    /**
     * Loads the states of the country passed in params[0] and replaces the state spinner's list
     * with them.
     */
    private class GetStateTask extends AsyncTask<String, Integer, List<StateInfo.State>>
    {
        private Exception _exception = null;

        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        protected List<StateInfo.State> doInBackground(String... params) {
            try {
                KycBLL bll = new KycBLL(FinexusAppCreation2Activity.this);
                return bll.getState(params[0]);
            }
            catch (Exception ex) {

                // Stored and then handed to Common.handleException in onPostExecute; the state
                // spinner keeps its previous list.
                _exception = ex;

                return null;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(final List<StateInfo.State> result) {
            super.onPostExecute(result);

            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = FinexusAppCreation2Activity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            }
            else {
                // The list behind the shown spinner is rebuilt here, on the UI thread.
                _mailStateList.clear();
                _mailStateList.add("Please select");
                // Names are de-duplicated and null items skipped; for example, results A, A, B
                // give "Please select", A, B.
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        StateInfo.State item = result.get(i);
                        if (item != null) {
                            if (!_mailStateList.contains(item.name)) {
                                _mailStateList.add(item.name);
                            }
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner, _mailStateList);
                adapter.setDropDownViewResource(R.layout.spinner);

                // Selection returns to the placeholder, so the user must pick a state again after
                // any country change before next() accepts the form.
                _mailStateSpinner.setAdapter(adapter);
                _mailStateSpinner.setSelection(0);
            }
        }
    }

    /**
     * Loads the towns for country params[0] and state params[1], and rebuilds the town spinner in
     * the same way GetStateTask rebuilds the state spinner.
     */
    private class GetCityTask extends AsyncTask<String, Integer, List<CityInfo.City>>
    {
        private Exception _exception = null;

        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        protected List<CityInfo.City> doInBackground(String... params) {
            try {
                KycBLL bll = new KycBLL(FinexusAppCreation2Activity.this);
                return bll.getCity(params[0], params[1]);
            }
            catch (Exception ex) {

                _exception = ex;

                return null;
            }
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected void onPostExecute(final List<CityInfo.City> result) {
            super.onPostExecute(result);

            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = FinexusAppCreation2Activity.this;

            // On failure the town list is left as it was, which may still hold the towns loaded
            // for an earlier state.
            if (_exception != null) {
                Common.handleException(context, _exception);
            }
            else {
                _mailTownList.clear();
                _mailTownList.add("Please select");
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        CityInfo.City item = result.get(i);
                        if (item != null) {
                            // Duplicate town names are dropped, keeping the first occurrence, so
                            // the list order follows the lookup result.
                            if (!_mailTownList.contains(item.name)) {
                                _mailTownList.add(item.name);
                            }
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.spinner, _mailTownList);
                adapter.setDropDownViewResource(R.layout.spinner);

                // Selection goes back to the placeholder, so next() rejects the town until the
                // user picks one from the new list.
                _mailTownSpinner.setAdapter(adapter);
                _mailTownSpinner.setSelection(0);
            }
        }
    }

}

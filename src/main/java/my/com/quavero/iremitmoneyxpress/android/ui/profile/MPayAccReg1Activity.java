/*
 * Collects a user's identity and address details in a form, checks them one field at a time, and
 * sends them to a registration call on a background thread. In onCreate the activity binds the
 * widgets and reads the user id from Prefs. When Prefs.getCaUid is non-empty, it also starts two
 * tasks that fill the nationality and state spinners, each list headed by a "Please select" entry.
 * Confirm runs next(), which copies the trimmed input into the string fields and stops at the
 * first failing check. If every check passes, next() locks the form, shows the shared progress bar
 * and starts MPayAccRegTask, which reads those same fields. On a successful reply the activity
 * closes and opens MPayAccountActivity; any other non-empty reply is shown in a snackbar.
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.stad.android.common.util.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.CatalogueInfo;
import my.com.quavero.iremitmoneyxpress.android.info.StateInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class MPayAccReg1Activity extends AppCompatActivity {

    // UI references.
    private EditText _fullNameEditText;
    private EditText _passportNoEditText;
    private EditText _emailEditText;
    private EditText _phoneEditText;
    private Spinner _nationalitySpinner;
    private EditText _birthDateDayEditText;
    private EditText _birthDateMonthEditText;
    private EditText _birthDateYearEditText;
    private EditText _addressEditText;
    private EditText _postcodeEditText;
    private EditText _cityEditText;
    private EditText _motherMaidenNameEditText;
    private Spinner _stateSpinner;
    private ProgressBar _progressBar;
    private View _mpayAccRegView;
    private View _progressView;
    /**
     * Holds the registration task while it runs. Both onPostExecute and onCancelled set it back to
     * null.
     */
    private MPayAccRegTask mpayAccRegTask = null;
    private Button _btnBack;
    private Button _btnConfirm;

    // country & state
    protected List<String> _countryList = new ArrayList<>();
    protected List<String> _stateList = new ArrayList<>();

    /**
     * _userId comes from Prefs in onCreate. The other strings hold the trimmed form values that
     * next() copies in, and MPayAccRegTask reads them on its background thread.
     */
    private String _userId = "";
    private String _fullName = "";
    private String _passportNo = "";
    private String _email = "";
    private String _phone = "";
    private String _nationality = "";
    private String _birthDateDay = "";
    private String _birthDateMonth = "";
    private String _birthDateYear = "";
    /**
     * Holds two forms in turn. During checking it is "year/month/day" exactly as typed, e.g.
     * "1990/3/5". Before sending it is rewritten to the compact padded form, "19900305".
     */
    private String _birthDate = "";
    private String _address = "";
    private String _postcode = "";
    private String _city = "";
    private String _motherMaidenName = "";
    private String _state = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mpay_acc_reg1);

        // Read once here and passed as the first argument of the registration call.
        _userId = Prefs.getUserUid(this);

        // Set up the mpay 1 form.
        _fullNameEditText = (EditText)findViewById(R.id.fullNameEditText);
        _passportNoEditText = (EditText)findViewById(R.id.passportNoEditText);
        _emailEditText = (EditText)findViewById(R.id.emailEditText);
        _phoneEditText = (EditText)findViewById(R.id.phoneEditText);
        _nationalitySpinner = (Spinner)findViewById(R.id.nationalitySpinner);
        _birthDateDayEditText = (EditText)findViewById(R.id.birthDateDayEditText);
        _birthDateMonthEditText = (EditText)findViewById(R.id.birthDateMonthEditText);
        _birthDateYearEditText = (EditText)findViewById(R.id.birthDateYearEditText);
        _addressEditText = (EditText)findViewById(R.id.addressEditText);
        _postcodeEditText = (EditText)findViewById(R.id.postcodeEditText);
        _cityEditText = (EditText)findViewById(R.id.cityEditText);
        _motherMaidenNameEditText = (EditText)findViewById(R.id.motherMaidenNameEditText);
        _stateSpinner = (Spinner)findViewById(R.id.stateSpinner);

        // The same colorButton tint goes on every EditText; the two spinners are left untinted.
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_fullNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_passportNoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_emailEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_phoneEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_birthDateDayEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_birthDateMonthEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_birthDateYearEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_addressEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_postcodeEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_cityEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_motherMaidenNameEditText, colorStateList);

        _mpayAccRegView = findViewById(R.id.mpay_acc_reg_form);
        _progressView = findViewById(R.id.progress_form);
        _progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Starts hidden. It is shown by each task's onPreExecute and by next(), and hidden again
        // when each task ends.
        _progressBar.setVisibility(View.INVISIBLE);

        _btnBack = (Button)findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only closes the activity; nothing is sent.
                finish();
            }
        });

        _btnConfirm = (Button)findViewById(R.id.btnConfirm);
        _btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                next();
            }
        });

        // Both loads run at the same time, and each one fills its own spinner only when its task
        // finishes.
        getCountry();
        getState();
    }

    /**
     * Turns enabled, focusable and focusable-in-touch-mode on or off together for every input and
     * the confirm button. While the registration task runs, the form cannot be edited or submitted
     * twice. The Back button is not touched.
     */
    private void setEnabled(Boolean b) {

        _fullNameEditText.setEnabled(b);
        _passportNoEditText.setEnabled(b);
        _emailEditText.setEnabled(b);
        _phoneEditText.setEnabled(b);
        _nationalitySpinner.setEnabled(b);
        _birthDateDayEditText.setEnabled(b);
        _birthDateMonthEditText.setEnabled(b);
        _birthDateYearEditText.setEnabled(b);
        _addressEditText.setEnabled(b);
        _postcodeEditText.setEnabled(b);
        _cityEditText.setEnabled(b);
        _motherMaidenNameEditText.setEnabled(b);
        _stateSpinner.setEnabled(b);
        _btnConfirm.setEnabled(b);

        _fullNameEditText.setFocusable(b);
        _passportNoEditText.setFocusable(b);
        _emailEditText.setFocusable(b);
        _phoneEditText.setFocusable(b);
        _nationalitySpinner.setFocusable(b);
        _birthDateDayEditText.setFocusable(b);
        _birthDateMonthEditText.setFocusable(b);
        _birthDateYearEditText.setFocusable(b);
        _addressEditText.setFocusable(b);
        _postcodeEditText.setFocusable(b);
        _cityEditText.setFocusable(b);
        _motherMaidenNameEditText.setFocusable(b);
        _stateSpinner.setFocusable(b);
        _btnConfirm.setFocusable(b);

        _fullNameEditText.setFocusableInTouchMode(b);
        _passportNoEditText.setFocusableInTouchMode(b);
        _emailEditText.setFocusableInTouchMode(b);
        _phoneEditText.setFocusableInTouchMode(b);
        _nationalitySpinner.setFocusableInTouchMode(b);
        _birthDateDayEditText.setFocusableInTouchMode(b);
        _birthDateMonthEditText.setFocusableInTouchMode(b);
        _birthDateYearEditText.setFocusableInTouchMode(b);
        _addressEditText.setFocusableInTouchMode(b);
        _postcodeEditText.setFocusableInTouchMode(b);
        _cityEditText.setFocusableInTouchMode(b);
        _motherMaidenNameEditText.setFocusableInTouchMode(b);
        _stateSpinner.setFocusableInTouchMode(b);
        _btnConfirm.setFocusableInTouchMode(b);
    }

    /**
     * Starts the country load only when the stored CA uid is non-empty. Otherwise the nationality
     * spinner gets no adapter. Its selected item is then null, Objects.toString turns that into
     * "", and next() reports nationalityEmpty.
     */
    public void getCountry() {

        String caId = Prefs.getCaUid(this);

        if(!Util.StringIsNullOrEmpty(caId)) {

            GetCountryTask getCountryTask = new GetCountryTask();
            // The "" argument is ignored by doInBackground.
            getCountryTask.execute("");
        }
    }

    public void getState() {

        String caId = Prefs.getCaUid(this);

        if(!Util.StringIsNullOrEmpty(caId)) {

            GetStateTask getStateTask = new GetStateTask();
            getStateTask.execute();
        }
    }

    private void next() {

        // Reset errors.
        _fullNameEditText.setError(null);
        _passportNoEditText.setError(null);
        _emailEditText.setError(null);
        _phoneEditText.setError(null);
        _birthDateDayEditText.setError(null);
        _birthDateMonthEditText.setError(null);
        _birthDateYearEditText.setError(null);
        _addressEditText.setError(null);
        _postcodeEditText.setError(null);
        _cityEditText.setError(null);
        _motherMaidenNameEditText.setError(null);

        // Store values at the time of the form.
        _fullName = _fullNameEditText.getText().toString().trim();
        _passportNo = _passportNoEditText.getText().toString().trim();
        _email = _emailEditText.getText().toString().trim();
        _phone = _phoneEditText.getText().toString().trim();
        // The "" default covers a spinner that has no adapter or no selection.
        _nationality = Objects.toString(_nationalitySpinner.getSelectedItem(), "").trim();
        _birthDateDay = _birthDateDayEditText.getText().toString().trim();
        _birthDateMonth = _birthDateMonthEditText.getText().toString().trim();
        _birthDateYear = _birthDateYearEditText.getText().toString().trim();
        // Built without padding, only so the date check below can parse it.
        _birthDate = _birthDateYear + "/" + _birthDateMonth + "/" + _birthDateDay;
        _address = _addressEditText.getText().toString().trim();
        _postcode = _postcodeEditText.getText().toString().trim();
        _city = _cityEditText.getText().toString().trim();
        _motherMaidenName = _motherMaidenNameEditText.getText().toString().trim();
        _state = Objects.toString(_stateSpinner.getSelectedItem(), "").trim();

        boolean cancel = false;
        View focusView = null;

        // Validate fullName
        if (TextUtils.isEmpty(_fullName)) {

            _fullNameEditText.setError(getString(R.string.fullNameEmpty));
            focusView = _fullNameEditText;
            cancel = true;
        }
        // Validate passportNo
        else if (TextUtils.isEmpty(_passportNo)) {

            _passportNoEditText.setError(getString(R.string.passportNoEmpty));
            focusView = _passportNoEditText;
            cancel = true;
        }
        // Validate email address
        else if (TextUtils.isEmpty(_email)) {

            _emailEditText.setError(getString(R.string.emailEmpty));
            focusView = _emailEditText;
            cancel = true;
        }
        // Validate phone
        else if (TextUtils.isEmpty(_phone)) {

            _phoneEditText.setError(getString(R.string.phoneEmpty));
            focusView = _phoneEditText;
            cancel = true;
        }
        // Validate nationality
        else if (TextUtils.isEmpty(_nationality) || "Please select".equals(_nationality)) {

            // Spinners have no setError, so a 6000 ms snackbar reports this error instead.
            Snackbar.make(_mpayAccRegView, R.string.nationalityEmpty, 6000).show();
            focusView = _nationalitySpinner;
            cancel = true;
        }
        // Validate birthDate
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
        else if (!TextUtils.isEmpty(_birthDateDay) && !TextUtils.isEmpty(_birthDateMonth) && !TextUtils.isEmpty(_birthDateYear)) {

            SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd");
            // Non-lenient parsing rejects impossible dates. For example, "2001/2/30" throws
            // instead of rolling over into March.
            df.setLenient(false);

            try {

                df.parse(_birthDate);
            }
            catch (ParseException e){//if not valid, it will throw ParseException

                Snackbar.make(_mpayAccRegView, R.string.birthDateInvalid, 6000).show();
                // Every invalid-date case sends focus to the day field, whichever part is wrong.
                focusView = _birthDateDayEditText;
                cancel = true;
            }
        }

        // The address group runs only if the identity and date group passed, so at most one error
        // is reported per press.
        if(!cancel) {

            // Validate address
            if (TextUtils.isEmpty(_address)) {

                _addressEditText.setError(getString(R.string.addressEmpty));
                focusView = _addressEditText;
                cancel = true;
            }
            // Validate postcode
            else if (TextUtils.isEmpty(_postcode)) {

                _postcodeEditText.setError(getString(R.string.postcodeEmpty));
                focusView = _postcodeEditText;
                cancel = true;
            }
            // Validate state
            else if (TextUtils.isEmpty(_state) || "Please select".equals(_state)) {

                Snackbar.make(_mpayAccRegView, R.string.stateEmpty, 6000).show();
                focusView = _stateSpinner;
                cancel = true;
            }
            // Validate city
            else if (TextUtils.isEmpty(_city)) {

                _cityEditText.setError(getString(R.string.mpayCityEmpty));
                focusView = _cityEditText;
                cancel = true;
            }
            // Validate motherMaidenName
            else if (TextUtils.isEmpty(_motherMaidenName)) {

                _motherMaidenNameEditText.setError(getString(R.string.motherMaidenNameEmpty));
                focusView = _motherMaidenNameEditText;
                cancel = true;
            }
        }

        // focusView is never null here, because every branch that sets cancel also sets focusView.
        if (cancel) {

            // There was an error; don't attempt registration and focus the first form field with an error.
            focusView.requestFocus();
        }
        else {

            // Pads a single-digit month or day to two digits, e.g. month "3" becomes "03" and day
            // "5" becomes "05". The year is used as typed.
            if(_birthDateMonth.length() == 1) {

                _birthDateMonth = "0" + _birthDateMonth;
            }

            if(_birthDateDay.length() == 1) {

                _birthDateDay = "0" + _birthDateDay;
            }

            // Replaces the slash form with the compact yyyyMMdd string that the registration call
            // receives, e.g. "19900305".
            _birthDate = _birthDateYear + _birthDateMonth + _birthDateDay;

            // The form is locked before the task starts, so the fields the task reads cannot
            // change during the call.
            setEnabled(false);

            // Show a progress bar UI.
            _progressBar.setVisibility(View.VISIBLE);

            mpayAccRegTask = new MPayAccRegTask();
            // The task takes no parameters and instead reads the instance fields set above, so
            // those fields must be filled before execute.
            mpayAccRegTask.execute((Void) null);
        }
    }

    /**
     * Sends the registration and handles the reply. A reply equal to "REGISTRATION SUCCESSFUL." in
     * any letter case counts as success. Any other non-empty reply is shown to the user. The form
     * is unlocked again once the call ends, whatever its outcome.
     */
    public class MPayAccRegTask extends AsyncTask<Void, Void, String> {

        /**
         * Set on the background thread if the call throws. onPostExecute checks it before it looks
         * at the reply.
         */
        private Exception _exception = null;

        @Override
        protected String doInBackground(Void... params) {

            String message = null;

            try {

                ArmasterBLL _armasterBLL = new ArmasterBLL(MPayAccReg1Activity.this);
                // Form values are passed in this order, followed by the literal trailing arguments
                // as written.
                message = _armasterBLL.mpayAccReg(_userId, _fullName, _nationality, _passportNo, _email, _phone,
                        _birthDate, _address, _state, _city, _postcode, _motherMaidenName, "imagefile.jpg", "imagefile", "1", "1", "1");
            }
            catch(Exception e) {

                _exception = e;
            }

            return message;
        }

        @Override
        protected void onPostExecute(final String result) {

            // Clears the reference and unlocks the form before the outcome is handled, so every
            // path leaves the form usable.
            mpayAccRegTask = null;

            setEnabled(true);
            // Hide the progress bar UI.
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = MPayAccReg1Activity.this;

            // An exception takes precedence. In that case the reply was never assigned, so only
            // Common.handleException runs.
            if(_exception != null) {

                Common.handleException(context, _exception);
            }
            else if(!isCancelled()) {

                final String MPAY_ACC_REG_SUCCESS_MESSAGE = "REGISTRATION SUCCESSFUL.";

                // Upper-casing the reply makes the comparison ignore letter case, e.g.
                // "Registration successful." matches.
                if(MPAY_ACC_REG_SUCCESS_MESSAGE.equals(result.toUpperCase())) {

                    Toast.makeText(context, R.string.mpayAccRegSuccess, Toast.LENGTH_LONG).show();
                    Snackbar.make(_mpayAccRegView, R.string.mpayAccRegSuccess, 6000).show();

                    // Finishing first removes this form from the back stack, so leaving the
                    // account screen does not return here.
                    finish();
                    Intent intent = new Intent(MPayAccReg1Activity.this, MPayAccountActivity.class);
                    intent.putExtra("mpay", "mpay1");
                    startActivity(intent);
                }
                else if(!"".equals(result)) {

                    Snackbar.make(_mpayAccRegView, result, 6000).show();
                }
            }
        }

        @Override
        protected void onCancelled() {

            // Restores the form the same way onPostExecute does, but shows no message.
            mpayAccRegTask = null;

            setEnabled(true);
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fetches the state list for "MALAYSIA" through KycBLL and puts it into the state spinner with
     * "Please select" first.
     */
    private class GetStateTask extends AsyncTask<String, Integer, List<StateInfo.State>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<StateInfo.State> doInBackground(String... strings) {

            List<StateInfo.State> stateList = null;

            try {

                KycBLL _kycBLL = new KycBLL(MPayAccReg1Activity.this);

                // The list is reset and given its header on the background thread, before the
                // fetch. If the fetch throws, the header is still added, but no adapter is set
                // because onPostExecute takes the exception path.
                _stateList.clear();
                _stateList.add("Please select");

                stateList = _kycBLL.getState("MALAYSIA");
            }
            catch(Exception e) {

                _exception = e;
            }

            return stateList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<StateInfo.State> result) {

            super.onPostExecute(result);

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = MPayAccReg1Activity.this;

            if(_exception != null) {

                Common.handleException(context, _exception);
            }
            else {

                // With an empty result only the header remains. Inside the loop, null records are
                // skipped, and a name already in the list is not added again.
                if (result.size() > 0) {

                    for (int i = 0; i < result.size(); i++) {

                        StateInfo.State record = result.get(i);

                        if (record != null) {

                            if(!_stateList.contains(record.name)) {

                                _stateList.add(record.name);
                            }
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MPayAccReg1Activity.this, R.layout.spinner, _stateList);
                adapter.setDropDownViewResource(R.layout.spinner);
                _stateSpinner.setAdapter(adapter);
                // Selects the header, which next() rejects until the user picks a real state.
                _stateSpinner.setSelection(0);
            }
        }
    }

    /**
     * Fetches the country catalogue through KycBLL and puts each record's value into the
     * nationality spinner, after "Please select".
     */
    private class GetCountryTask extends AsyncTask<String, Integer, List<CatalogueInfo.Catalogue>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<CatalogueInfo.Catalogue> doInBackground(String... strings) {

            List<CatalogueInfo.Catalogue> catalogueList = null;

            try {

                KycBLL _kycBLL = new KycBLL(MPayAccReg1Activity.this);

                _countryList.clear();
                // As with states, the list is cleared and given its header before the fetch, so
                // running the task again does not repeat the header.
                _countryList.add("Please select");

                // "CTY" is passed with three empty strings as the remaining arguments.
                catalogueList = _kycBLL.getCatalogue("CTY", "", "", "");
            }
            catch(Exception e) {

                _exception = e;
            }

            return catalogueList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CatalogueInfo.Catalogue> result) {

            super.onPostExecute(result);

            _progressBar.setVisibility(View.INVISIBLE);

            Context context = MPayAccReg1Activity.this;

            if(_exception != null) {

                Common.handleException(context, _exception);
            }
            else {

                if (result.size() > 0) {

                    for (int i = 0; i < result.size(); i++) {

                        CatalogueInfo.Catalogue record = result.get(i);

                        if (record != null) {

                            // Null records are skipped. Unlike the state list, values are not
                            // checked for duplicates, so a repeated value appears twice.
                            _countryList.add(record.value);
                        }
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MPayAccReg1Activity.this, R.layout.spinner, _countryList);
                adapter.setDropDownViewResource(R.layout.spinner);
                _nationalitySpinner.setAdapter(adapter);
                // Starts on the header entry, so nationality must be picked before next() passes.
                _nationalitySpinner.setSelection(0);
            }
        }
    }
}

/*
 * Runs the first step of a beneficiary form. It shows the name, address and phone fields plus
 * remit-country and relationship spinners, checks them, and passes them to Beneficiary2Activity.
 * onCreate copies every value from the launching intent into the string fields and fills the
 * widgets. It then starts two background tasks that load the country and relationship lists into
 * the spinners and reselect the values the intent supplied. With action "View" the form is
 * read-only until Edit is pressed, and next() checks input only once the Edit button is gone.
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
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.stad.android.common.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.CatalogueInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class Beneficiary1Activity extends AppCompatActivity {
    private String _userId = "";
    private String _action = "";
    private String _kycId = "";
    private String _kycNo = "";
    private String _beneficiarySno = "";
    private String _beneficiaryFirstName = "";
    private String _beneficiaryMiddleName = "";
    private String _beneficiaryLastName = "";
    private String _beneficiaryFullName = "";
    private String _beneficiaryAddress = "";
    private String _beneficiaryPhone = "";
    private String _remitCountry = "";
    private String _relationship = "";
    /**
     * Bank, payment, agent, customer and ID values are never shown on this screen; they are copied
     * from the incoming intent and passed on unchanged by next().
     */
    private String _bankName = "";
    private String _bankAcctNo = "";
    private String _bankAcctHolderName = "";
    private String _paymentMode = "";
    private String _payoutAgentID = "";
    private String _locationID = "";
    private String _bankBranch = "";
    private String _bankBranchID = "";
    private String _bankID = "";
    private String _agentName = "";
    private String _customerType = "";
    private String _employerType = "";
    private String _agentAddress = "";
    private String _idType = "";
    private String _idNo = "";

    private EditText _beneficiarySnoEditText;
    private EditText _firstNameEditText;
    private EditText _middleNameEditText;
    private EditText _lastNameEditText;
    private EditText _addressEditText;
    private EditText _phoneEditText;
    private Spinner _countrySpinner;
    private Spinner _relationshipSpinner;
    private Button _btnEdit;
    private Button _btnNext;
    private Button _btnBack;

    private View _beneficiaryView;
    private View _progressView;
    private ProgressBar _progressBar;

    /**
     * Spinner backing lists; each load task rebuilds its list with "Please select" at index 0 as a
     * placeholder that next() refuses.
     */
    protected List<String> _countryList = new ArrayList<String>();
    protected List<String> _relationshipList = new ArrayList<String>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beneficiary1);

        _userId = Prefs.getUserUid(this);

        _beneficiarySnoEditText = (EditText) findViewById(R.id.beneficiarySnoEditText);
        _firstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
        _middleNameEditText = (EditText) findViewById(R.id.middleNameEditText);
        _lastNameEditText = (EditText) findViewById(R.id.lastNameEditText);
        _addressEditText = (EditText) findViewById(R.id.addressEditText);
        _phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        _countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
        _relationshipSpinner = (Spinner) findViewById(R.id.relationshipSpinner);

        // The same button colour is applied as the underline tint of every text field, including
        // the read-only serial field.
        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_beneficiarySnoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_firstNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_middleNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_lastNameEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_addressEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_phoneEditText, colorStateList);

        _beneficiaryView = findViewById(R.id.beneficiary_form);
        _progressView = findViewById(R.id.progress_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden until a catalogue task starts; each task shows it in onPreExecute and hides it
        // again in onPostExecute.
        _progressBar.setVisibility(View.INVISIBLE);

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

        _btnEdit = (Button) findViewById(R.id.btnEdit);
        _btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding Edit is what next() tests to decide whether to check input, so the action
                // change, the hiding and the unlocking belong together.
                _action = "Edit";
                _btnEdit.setVisibility(View.GONE);
                setEnabled(true);
            }
        });

        // Locks the form before the action is known; the branch below then sets the final state.
        setEnabled(false);

        Intent intent = getIntent();
        // getStringExtra returns null for a missing extra, so any of these fields can become null
        // instead of keeping its "" default.
        _action = intent.getStringExtra("action");
        _kycId = intent.getStringExtra("kycId");
        _kycNo = intent.getStringExtra("kycNo");
        _beneficiarySno = intent.getStringExtra("beneficiarySno");
        _beneficiaryFirstName = intent.getStringExtra("beneficiaryFirstName");
        _beneficiaryMiddleName = intent.getStringExtra("beneficiaryMiddleName");
        _beneficiaryLastName = intent.getStringExtra("beneficiaryLastName");
        _beneficiaryAddress = intent.getStringExtra("beneficiaryAddress");
        _beneficiaryPhone = intent.getStringExtra("beneficiaryPhone");
        _remitCountry = intent.getStringExtra("remitCountry");
        _relationship = intent.getStringExtra("relationship");
        _bankName = intent.getStringExtra("bankName");
        _bankAcctNo = intent.getStringExtra("bankAcctNo");
        _bankAcctHolderName = intent.getStringExtra("bankAcctHolderName");
        _paymentMode = intent.getStringExtra("paymentMode");
        _payoutAgentID = intent.getStringExtra("payoutAgentID");
        _locationID = intent.getStringExtra("locationID");
        _bankBranch = intent.getStringExtra("bankBranch");
        _bankBranchID = intent.getStringExtra("bankBranchID");
        _bankID = intent.getStringExtra("bankID");
        _agentName = intent.getStringExtra("agentName");
        _agentAddress = intent.getStringExtra("agentAddress");
        _customerType = intent.getStringExtra("customerType");
        _employerType = intent.getStringExtra("employerType");
        _idType = intent.getStringExtra("idType");
        _idNo = intent.getStringExtra("idNo");

        // Only the exact action "View" keeps the form locked with Edit visible; any other value,
        // null included, unlocks it and hides Edit so that next() checks input.
        if ("View".equals(_action)) {
            setEnabled(false);
        } else {
            setEnabled(true);
            _btnEdit.setVisibility(View.GONE);
        }

        // "" or "-" means no serial exists yet, so placeholder text is shown; _beneficiarySno
        // itself is still passed on as received.
        if ("".equals(_beneficiarySno) || "-".equals(_beneficiarySno)) {
            _beneficiarySnoEditText.setText("System generated");
        } else {
            _beneficiarySnoEditText.setText(_beneficiarySno);
        }
        _firstNameEditText.setText(_beneficiaryFirstName);
        _middleNameEditText.setText(_beneficiaryMiddleName);
        _lastNameEditText.setText(_beneficiaryLastName);
        _addressEditText.setText(_beneficiaryAddress);
        _phoneEditText.setText(_beneficiaryPhone);

        // Runs after the fields above are filled, so _remitCountry and _relationship already hold
        // the intent values that the tasks reselect when their lists arrive.
        getCountry();
        getRelationship();
    }

    /**
     * Checks input when the form is editable, then starts Beneficiary2Activity with every field;
     * on a failed check it stays here and moves focus to the offending widget.
     */
    private void next() {
        boolean cancel = false;
        View focusView = null;

        // When Edit is still visible (view mode), the intent values are passed on without reading
        // or checking the widgets.
        if (_btnEdit.getVisibility() == View.GONE) {
            _firstNameEditText.setError(null);
            _middleNameEditText.setError(null);
            _lastNameEditText.setError(null);
            _addressEditText.setError(null);
            _phoneEditText.setError(null);

            _beneficiaryFirstName = _firstNameEditText.getText().toString().trim();
            _beneficiaryMiddleName = _middleNameEditText.getText().toString().trim();
            _beneficiaryLastName = _lastNameEditText.getText().toString().trim();
            _beneficiaryAddress = _addressEditText.getText().toString().trim();
            _beneficiaryPhone = _phoneEditText.getText().toString().trim();
            // A catalogue not loaded yet reads back as "" and is refused below.
            _remitCountry = Objects.toString(_countrySpinner.getSelectedItem(), "").trim();
            _relationship = Objects.toString(_relationshipSpinner.getSelectedItem(), "").trim();

            // Stops at the first failure, in field order; the middle name is optional. Example:
            // first name "Ali" with an empty last name sets only the last-name error and focuses
            // that field, and address, phone and spinners are not checked.
            if (TextUtils.isEmpty(_beneficiaryFirstName)) {
                _firstNameEditText.setError(getString(R.string.firstNameEmpty));
                focusView = _firstNameEditText;
                cancel = true;
            } else if (TextUtils.isEmpty(_beneficiaryLastName)) {
                _lastNameEditText.setError(getString(R.string.lastNameEmpty));
                focusView = _lastNameEditText;
                cancel = true;
            } else if (TextUtils.isEmpty(_beneficiaryAddress)) {
                _addressEditText.setError(getString(R.string.addressEmpty));
                focusView = _addressEditText;
                cancel = true;
            } else if (TextUtils.isEmpty(_beneficiaryPhone)) {
                _phoneEditText.setError(getString(R.string.phoneEmpty));
                focusView = _phoneEditText;
                cancel = true;
            } else if (TextUtils.isEmpty(_remitCountry) || "Please select".equals(_remitCountry)) {
                Snackbar.make(_beneficiaryView, R.string.remitCountryEmpty, 6000).show();
                focusView = _countrySpinner;
                cancel = true;
            } else if (TextUtils.isEmpty(_relationship) || "Please select".equals(_relationship)) {
                Snackbar.make(_beneficiaryView, R.string.relationshipEmpty, 6000).show();
                focusView = _relationshipSpinner;
                cancel = true;
            }
        }

        if (cancel) {
            // Every branch that sets cancel also sets focusView, so it is non-null here.
            focusView.requestFocus();
        } else {
            // All values are forwarded under the same extra keys they were read with, so the next
            // screen receives the untouched bank, agent and ID fields too.
            Intent intent = new Intent(Beneficiary1Activity.this, Beneficiary2Activity.class);
            intent.putExtra("action", _action);
            intent.putExtra("kycId", _kycId);
            intent.putExtra("kycNo", _kycNo);
            intent.putExtra("beneficiarySno", _beneficiarySno);
            intent.putExtra("beneficiaryFirstName", _beneficiaryFirstName);
            intent.putExtra("beneficiaryMiddleName", _beneficiaryMiddleName);
            intent.putExtra("beneficiaryLastName", _beneficiaryLastName);
            intent.putExtra("beneficiaryAddress", _beneficiaryAddress);
            intent.putExtra("beneficiaryPhone", _beneficiaryPhone);
            intent.putExtra("remitCountry", _remitCountry);
            intent.putExtra("relationship", _relationship);
            intent.putExtra("bankName", _bankName);
            intent.putExtra("bankAcctNo", _bankAcctNo);
            intent.putExtra("bankAcctHolderName", _bankAcctHolderName);
            intent.putExtra("paymentMode", _paymentMode);
            intent.putExtra("payoutAgentID", _payoutAgentID);
            intent.putExtra("locationID", _locationID);
            intent.putExtra("bankBranch", _bankBranch);
            intent.putExtra("bankBranchID", _bankBranchID);
            intent.putExtra("bankID", _bankID);
            intent.putExtra("agentName", _agentName);
            intent.putExtra("agentAddress", _agentAddress);
            intent.putExtra("customerType", _customerType);
            intent.putExtra("employerType", _employerType);
            intent.putExtra("idType", _idType);
            intent.putExtra("idNo", _idNo);
            startActivity(intent);
        }
    }

    /**
     * Toggles the enabled and focusable states together so that a locked field cannot take focus
     * by tap or keyboard. The serial field is forced to false whatever status is, so it never
     * becomes editable.
     */
    private void setEnabled(Boolean status) {
        _beneficiarySnoEditText.setEnabled(false);
        _firstNameEditText.setEnabled(status);
        _middleNameEditText.setEnabled(status);
        _lastNameEditText.setEnabled(status);
        _addressEditText.setEnabled(status);
        _phoneEditText.setEnabled(status);
        _countrySpinner.setEnabled(status);
        _relationshipSpinner.setEnabled(status);
        _beneficiarySnoEditText.setFocusable(false);
        _firstNameEditText.setFocusable(status);
        _middleNameEditText.setFocusable(status);
        _lastNameEditText.setFocusable(status);
        _addressEditText.setFocusable(status);
        _phoneEditText.setFocusable(status);
        _countrySpinner.setFocusable(status);
        _relationshipSpinner.setFocusable(status);
        _beneficiarySnoEditText.setFocusableInTouchMode(false);
        _firstNameEditText.setFocusableInTouchMode(status);
        _middleNameEditText.setFocusableInTouchMode(status);
        _lastNameEditText.setFocusableInTouchMode(status);
        _addressEditText.setFocusableInTouchMode(status);
        _phoneEditText.setFocusableInTouchMode(status);
        _countrySpinner.setFocusableInTouchMode(status);
        _relationshipSpinner.setFocusableInTouchMode(status);
    }

    /**
     * Loads only when Prefs.getCaUid is non-empty; otherwise the spinner gets no adapter, its
     * selection reads back as "" in next(), and the country check fails.
     */
    public void getCountry() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(Beneficiary1Activity.this))) {
            GetCountryTask getCountryTask = new GetCountryTask();
            getCountryTask.execute("");
        }
    }

    /**
     * Same condition as getCountry; with no stored value the relationship spinner stays empty and
     * next() refuses it.
     */
    public void getRelationship() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(Beneficiary1Activity.this))) {
            GetRelationshipTask getRelationshipTask = new GetRelationshipTask();
            getRelationshipTask.execute("");
        }
    }

    /**
     * Fetches the "CTY" catalogue off the UI thread and fills the country spinner on it; an error
     * is held in _exception and reported after the work finishes.
     */
    private class GetCountryTask extends AsyncTask<String, Integer, List<CatalogueInfo.Catalogue>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<CatalogueInfo.Catalogue> doInBackground(String... params) {
            List<CatalogueInfo.Catalogue> items = null;

            try {
                KycBLL kycBLL = new KycBLL(Beneficiary1Activity.this);
                // Clearing before the fetch makes every run start from just the placeholder, so
                // reloading never duplicates entries.
                _countryList.clear();
                _countryList.add("Please select");
                // Requests the catalogue keyed "CTY" with the other three arguments empty.
                items = kycBLL.getCatalogue("CTY", "", "", "");
            } catch (Exception ex) {
                // On failure items stays null; onPostExecute checks _exception first, so result is
                // not read in that case.
                _exception = ex;
            }
            return items;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CatalogueInfo.Catalogue> result) {
            super.onPostExecute(result);
            _progressBar.setVisibility(View.INVISIBLE);

            Context ctx = Beneficiary1Activity.this;
            // Common.handleException reports the error, and the spinner keeps whatever adapter it
            // had, or none.
            if (_exception != null) {
                Common.handleException(ctx, _exception);
            } else {
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        CatalogueInfo.Catalogue item = result.get(i);
                        // Null catalogue entries are skipped, so list positions match only the
                        // non-null values.
                        if (item != null) {
                            _countryList.add(item.value);
                        }
                    }
                }
                // The same spinner layout serves both the closed view and the drop-down rows.
                ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(Beneficiary1Activity.this, R.layout.spinner, _countryList);
                countryAdapter.setDropDownViewResource(R.layout.spinner);
                _countrySpinner.setAdapter(countryAdapter);
                // Starts on the placeholder and moves only if the intent value is found. Example:
                // with list ["Please select", "A", "B"] and _remitCountry "B", indexOf gives 2 and
                // the spinner shows "B". A value not in the list leaves index 0, so an editing
                // user must choose again.
                _countrySpinner.setSelection(0);
                if (!"".equals(_remitCountry) && !"-".equals(_remitCountry)) {
                    int countryIndex = _countryList.indexOf(_remitCountry);
                    if (countryIndex >= 0) {
                        _countrySpinner.setSelection(_countryList.indexOf(_remitCountry));
                    }
                }
            }
        }
    }

    /**
     * Follows the same steps as GetCountryTask, but for the "REL" catalogue, _relationshipList and
     * the relationship spinner.
     */
    private class GetRelationshipTask extends AsyncTask<String, Integer, List<CatalogueInfo.Catalogue>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<CatalogueInfo.Catalogue> doInBackground(String... params) {
            List<CatalogueInfo.Catalogue> items = null;

            try {
                KycBLL kycBLL = new KycBLL(Beneficiary1Activity.this);
                // Rebuilt from the placeholder on every run, so repeated loads do not stack
                // entries.
                _relationshipList.clear();
                _relationshipList.add("Please select");
                // Requests the catalogue keyed "REL" with the other three arguments empty.
                items = kycBLL.getCatalogue("REL", "", "", "");
            } catch (Exception ex) {
                // The error is kept for onPostExecute, which runs on the UI thread and can show
                // it.
                _exception = ex;
            }
            return items;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CatalogueInfo.Catalogue> result) {
            super.onPostExecute(result);
            _progressBar.setVisibility(View.INVISIBLE);

            Context ctx = Beneficiary1Activity.this;
            // On error the relationship spinner is left as it was, and next() refuses it while it
            // reads back as empty or as the placeholder.
            if (_exception != null) {
                Common.handleException(ctx, _exception);
            } else {
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        CatalogueInfo.Catalogue item = result.get(i);
                        if (item != null) {
                            _relationshipList.add(item.value);
                        }
                    }
                }
                ArrayAdapter<String> relationshipAdapter = new ArrayAdapter<String>(Beneficiary1Activity.this, R.layout.spinner, _relationshipList);
                relationshipAdapter.setDropDownViewResource(R.layout.spinner);
                _relationshipSpinner.setAdapter(relationshipAdapter);
                _relationshipSpinner.setSelection(0);
                // Reselects the relationship passed in the intent. "", "-" and values missing from
                // the list, including null because indexOf then gives -1, all leave the
                // placeholder at index 0.
                if (!"".equals(_relationship) && !"-".equals(_relationship)) {
                    int relationshipIndex = _relationshipList.indexOf(_relationship);
                    if (relationshipIndex >= 0) {
                        _relationshipSpinner.setSelection(_relationshipList.indexOf(_relationship));
                    }
                }
            }
        }
    }
}

/*
 * Runs the second step of the KYC form, where the user enters address, remittance profile and card
 * details, then either saves the record or passes it on to Kyc3Activity. onCreate reads every
 * field of the record from the launching intent and sets up the inputs for the given action
 * ("Add", "Edit" or "View"). getKyc then copies those values into the widgets and starts
 * background loads of the country, remittance purpose, occupation and fund source catalogues. Each
 * loader fills a shared list with a "Please select" head plus the fetched values, binds it to its
 * spinner and reselects the value from the intent. Choosing a country starts a state load in the
 * same way. next() reads the widgets back into the same fields, validates them one at a time and
 * builds an MMYYYY expiry date; for Edit it runs RegisterKycTask, and for Add it forwards every
 * field to Kyc3Activity.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.stad.android.common.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.CatalogueInfo;
import my.com.quavero.iremitmoneyxpress.android.info.StateInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * The string fields hold the record being edited. They start as intent extras and are overwritten
 * from the widgets in next() before the record is saved or forwarded, so the intent values only
 * decide what is shown first.
 */
public class Kyc2Activity extends AppCompatActivity {

	/**
	 * Root form view used as the anchor for every Snackbar on this screen.
	 */
	private View _kycView;
	private Button _btnBack, _btnNext;
	/**
	 * The order must match the indices getKyc selects: index 0 is the placeholder and 1 to 7
	 * follow this order, so inserting or moving an entry means changing those indices too.
	 */
	private static final String[] _customerTypeList = { "Please select", "Company Employee", "Dependent", "Non-Resident", "Permanent Resident", "Resident", "Student Visa", "Training" };
	/**
	 * Index 0 is the placeholder; getKyc selects 1 to 3 for the three values in this order.
	 */
	private static final String[] _employerTypeList = { "Please select", "Employed", "Self-Employed", "Unemployed" };
	/**
	 * Every field starts as "" but is replaced in onCreate by an intent extra, which is null when
	 * the launching intent leaves that key out.
	 */
	private String _action = "", _userId = "", _kycNo = "", _kycId = "", _firstName = "", _lastName = "", _passportNo = "", _phoneCountryCode = "", _phone = "", _nationality = "", _birthDate = "", _gender = "",
			_idType = "", _address = "", _postcode = "", _country = "", _state = "", _city = "", _passportIssueDate = "", _passportExpiryDate = "", _passportIssuePlace = "", _remittancePurpose = "", _occupation = "",
			_customerType = "", _employerType = "", _employerName = "", _fundSource = "", _cardNo = "", _expiryDate = "", _remittancePin = "";
	private EditText _addressEditText, _postcodeEditText, _cityEditText, _employerNameEditText, _cardNoEditText, _expiryMonthEditText, _expiryYearEditText;
	private Spinner _countrySpinner, _stateSpinner, _remittancePurposeSpinner, _occupationSpinner, _customerTypeSpinner, _employerTypeSpinner, _fundSourceSpinner;
	private View _progressView;
	private ProgressBar _progressBar;
	/**
	 * Non-null while a save is running. next() starts a RegisterKycTask only when this is null,
	 * and both onPostExecute and onCancelled set it back to null.
	 */
	private RegisterKycTask mRegisterKycTask = null;
	/**
	 * Spinner contents shared between the loader tasks and the UI. Once a loader has filled a
	 * list, index 0 is the "Please select" placeholder. The intent value is found in these lists
	 * by exact, case-sensitive match to restore a selection.
	 */
	protected List<String> _remittancePurposeList = new ArrayList<String>(), _occupationList = new ArrayList<String>(), _fundSourceList = new ArrayList<String>(), _countryList = new ArrayList<String>(), _stateList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those calls return null.
		setContentView(R.layout.activity_kyc2);

		// User id from preferences; RegisterKycTask is the only code here that sends it.
		_userId = Prefs.getUserUid(Kyc2Activity.this);
		_addressEditText = (EditText) findViewById(R.id.addressEditText);
		_postcodeEditText = (EditText) findViewById(R.id.postcodeEditText);
		_countrySpinner = (Spinner) findViewById(R.id.countrySpinner);
		_stateSpinner = (Spinner) findViewById(R.id.stateSpinner);
		_cityEditText = (EditText) findViewById(R.id.cityEditText);
		_remittancePurposeSpinner = (Spinner) findViewById(R.id.remittancePurposeSpinner);
		_occupationSpinner = (Spinner) findViewById(R.id.occupationSpinner);
		_customerTypeSpinner = (Spinner) findViewById(R.id.customerTypeSpinner);
		_employerTypeSpinner = (Spinner) findViewById(R.id.employerTypeSpinner);
		_employerNameEditText = (EditText) findViewById(R.id.employerNameEditText);
		_fundSourceSpinner = (Spinner) findViewById(R.id.fundSourceSpinner);
		_cardNoEditText = (EditText) findViewById(R.id.cardNoEditText);
		_expiryMonthEditText = (EditText) findViewById(R.id.expiryMonthEditText);
		_expiryYearEditText = (EditText) findViewById(R.id.expiryYearEditText);
		_progressView = findViewById(R.id.progress_form);
		_progressBar = (ProgressBar) findViewById(R.id.progressBar);

		// All seven text inputs get one tint, taken from the button colour resource.
		ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
		ViewCompat.setBackgroundTintList(_addressEditText, colorStateList);
		ViewCompat.setBackgroundTintList(_postcodeEditText, colorStateList);
		ViewCompat.setBackgroundTintList(_cityEditText, colorStateList);
		ViewCompat.setBackgroundTintList(_employerNameEditText, colorStateList);
		ViewCompat.setBackgroundTintList(_cardNoEditText, colorStateList);
		ViewCompat.setBackgroundTintList(_expiryMonthEditText, colorStateList);
		ViewCompat.setBackgroundTintList(_expiryYearEditText, colorStateList);

		// Kept only as the Snackbar anchor; the form itself is never hidden here.
		_kycView = findViewById(R.id.kyc_form);
		// Hidden until a catalogue load or a save starts. Each task shows it in onPreExecute or
		// next() and hides it when it finishes.
		_progressBar.setVisibility(View.INVISIBLE);

		_btnBack = (Button) findViewById(R.id.btnBack);
		_btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back just closes this screen, so nothing entered here is kept; on the Add path
				// the earlier step keeps its own values.
				Kyc2Activity.this.finish();
			}
		});
		_btnNext = (Button) findViewById(R.id.btnNext);
		_btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Validation, padding of the expiry date and the Edit or Add branch all happen in
				// next().
				next();
			}
		});

		// All extras are read before setEnabled and getKyc run below, because both use _action and
		// the field values taken here.
		Intent intent = getIntent();
		_action = intent.getStringExtra("action");
		_kycNo = intent.getStringExtra("kycNo");
		_kycId = intent.getStringExtra("kycId");
		_firstName = intent.getStringExtra("firstName");
		_lastName = intent.getStringExtra("lastName");
		_idType = intent.getStringExtra("idType");
		_passportNo = intent.getStringExtra("passportNo");
		_phoneCountryCode = intent.getStringExtra("phoneCountryCode");
		_phone = intent.getStringExtra("phone");
		_nationality = intent.getStringExtra("nationality");
		_birthDate = intent.getStringExtra("birthDate");
		_gender = intent.getStringExtra("gender");
		_address = intent.getStringExtra("address");
		_postcode = intent.getStringExtra("postcode");
		_country = intent.getStringExtra("country");
		_state = intent.getStringExtra("state");
		_city = intent.getStringExtra("city");
		_passportIssueDate = intent.getStringExtra("passportIssueDate");
		_passportExpiryDate = intent.getStringExtra("passportExpiryDate");
		_passportIssuePlace = intent.getStringExtra("passportIssuePlace");
		_remittancePurpose = intent.getStringExtra("remittancePurpose");
		_occupation = intent.getStringExtra("occupation");
		_customerType = intent.getStringExtra("customerType");
		_employerType = intent.getStringExtra("employerType");
		_employerName = intent.getStringExtra("employerName");
		_fundSource = intent.getStringExtra("fundSource");
		_cardNo = intent.getStringExtra("cardNo");
		_expiryDate = intent.getStringExtra("expiryDate");
		_remittancePin = intent.getStringExtra("remittancePin");

		// Every change of country, including the selection the country loader makes after binding
		// its list, reloads the state list for the newly selected country.
		_countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
				getState();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});

		_remittancePurposeSpinner.setSelection(0);
		_occupationSpinner.setSelection(0);
		_customerTypeSpinner.setSelection(0);
		_employerTypeSpinner.setSelection(0);
		_fundSourceSpinner.setSelection(0);

		// The customer type and employer type lists are fixed, so they are bound here without a
		// fetch, and getKyc can select their entries by index straight away.
		ArrayAdapter<String> customerTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner, _customerTypeList);
		customerTypeAdapter.setDropDownViewResource(R.layout.spinner);
		_customerTypeSpinner.setAdapter(customerTypeAdapter);

		ArrayAdapter<String> employerTypeAdapter = new ArrayAdapter<String>(this, R.layout.spinner, _employerTypeList);
		employerTypeAdapter.setDropDownViewResource(R.layout.spinner);
		_employerTypeSpinner.setAdapter(employerTypeAdapter);

		// For View the inputs are locked and Next is hidden, so next() cannot be reached from the
		// button. For any other action Next is shown.
		if ("View".equals(_action)) {
			setEnabled(false);
			_btnNext.setVisibility(View.GONE);
		} else {
			setEnabled(true);
			_btnNext.setVisibility(View.VISIBLE);
		}
		// Must run after the adapters above are bound and the country listener is set, so the
		// fixed spinners can be selected by index and the country load can trigger a state load.
		getKyc();
	}

	/**
	 * Reads every widget back into the record fields, validates them, then saves (Edit) or moves
	 * on (Add). Each of the three check groups is an else-if chain, and a group runs only when the
	 * groups before it passed, so the user sees one error at a time, in form order. When _action
	 * is View, no checks run.
	 */
	private void next() {
		boolean cancel = false;
		View focusView = null;
		// Reset errors.
		_addressEditText.setError(null);
		_postcodeEditText.setError(null);
		_employerNameEditText.setError(null);
		_cardNoEditText.setError(null);
		_expiryMonthEditText.setError(null);
		_expiryYearEditText.setError(null);

		// Store values at the time of the add attempt.
		_address = _addressEditText.getText().toString().trim();
		// Text fields are trimmed, so input made only of spaces counts as empty.
		_postcode = _postcodeEditText.getText().toString().trim();
		// A catalogue not loaded yet reads back as "" and is refused below.
		_country = Objects.toString(_countrySpinner.getSelectedItem(), "").trim();
		_state = Objects.toString(_stateSpinner.getSelectedItem(), "").trim();
		_city = _cityEditText.getText().toString().trim();
		_remittancePurpose = Objects.toString(_remittancePurposeSpinner.getSelectedItem(), "").trim();
		_occupation = Objects.toString(_occupationSpinner.getSelectedItem(), "").trim();
		// These two spinners always have adapters from onCreate with a non-empty list, so
		// getSelectedItem is not null here and toString is called directly.
		_customerType = _customerTypeSpinner.getSelectedItem().toString().trim();
		_employerType = _employerTypeSpinner.getSelectedItem().toString().trim();
		_employerName = _employerNameEditText.getText().toString().trim();
		_fundSource = Objects.toString(_fundSourceSpinner.getSelectedItem(), "").trim();
		_cardNo = _cardNoEditText.getText().toString().trim();
		// The expiry parts stay local; they are joined into _expiryDate only after validation
		// passes.
		String expiryMonth = _expiryMonthEditText.getText().toString().trim();
		String expiryYear = _expiryYearEditText.getText().toString().trim();
		// Cleared so that, after a failed check, the field does not hold a date left over from the
		// intent.
		_expiryDate = "";

		// View skips every check below.
		if (!"View".equals(_action)) {
			if (TextUtils.isEmpty(_address)) {
				_addressEditText.setError(getString(R.string.addressEmpty));
				focusView = _addressEditText;
				cancel = true;
			} else if (TextUtils.isEmpty(_postcode)) {
				_postcodeEditText.setError(getString(R.string.postcodeEmpty));
				focusView = _postcodeEditText;
				cancel = true;
			} else if (TextUtils.isEmpty(_country) || "Please select".equals(_country)) {
				Snackbar.make(_kycView, R.string.countryEmpty, 6000).show();
				focusView = _countrySpinner;
				cancel = true;
			} else if (TextUtils.isEmpty(_state) || "Please select".equals(_state)) {
				Snackbar.make(_kycView, R.string.stateEmpty, 6000).show();
				focusView = _stateSpinner;
				cancel = true;
			} else if (TextUtils.isEmpty(_city)) {
				_cityEditText.setError(getString(R.string.cityEmpty));
				focusView = _cityEditText;
				cancel = true;
			}

			// Runs only when the address group passed, so the remittance profile is checked after
			// the address.
			if (!cancel) {
				if (TextUtils.isEmpty(_remittancePurpose) || "Please select".equals(_remittancePurpose)) {
					Snackbar.make(_kycView, R.string.remittancePurposeEmpty, 6000).show();
					focusView = _remittancePurposeSpinner;
					cancel = true;
				} else if (TextUtils.isEmpty(_occupation) || "Please select".equals(_occupation)) {
					Snackbar.make(_kycView, R.string.occupationEmpty, 6000).show();
					focusView = _occupationSpinner;
					cancel = true;
				} else if (TextUtils.isEmpty(_customerType) || "Please select".equals(_customerType)) {
					Snackbar.make(_kycView, R.string.customerTypeEmpty, 6000).show();
					focusView = _customerTypeSpinner;
					cancel = true;
				} else if (TextUtils.isEmpty(_employerType) || "Please select".equals(_employerType)) {
					Snackbar.make(_kycView, R.string.employerTypeEmpty, 6000).show();
					focusView = _employerTypeSpinner;
					cancel = true;
				} else if (TextUtils.isEmpty(_employerName)) {
					_employerNameEditText.setError(getString(R.string.employerNameEmpty));
					focusView = _employerNameEditText;
					cancel = true;
				} else if (TextUtils.isEmpty(_fundSource) || "Please select".equals(_fundSource)) {
					Snackbar.make(_kycView, R.string.fundSourceEmpty, 6000).show();
					focusView = _fundSourceSpinner;
					cancel = true;
				}
			}

			// The card checks run last. isExpiryMonthValid and isExpiryYearValid use
			// Integer.parseInt, so these boxes are expected to hold digits; a non-numeric value
			// throws NumberFormatException.
			if (!cancel) {
				if (TextUtils.isEmpty(_cardNo)) {
					_cardNoEditText.setError(getString(R.string.felmoCardNoEmpty));
					focusView = _cardNoEditText;
					cancel = true;
				} else if (!isCardNo16Digits(_cardNo)) {
					_cardNoEditText.setError(getString(R.string.cardNo16Digits));
					focusView = _cardNoEditText;
					cancel = true;
				} else if (TextUtils.isEmpty(expiryMonth)) {
					_expiryMonthEditText.setError(getString(R.string.expiryMonthEmpty));
					focusView = _expiryMonthEditText;
					cancel = true;
				} else if (!isExpiryMonthValid(expiryMonth)) {
					_expiryMonthEditText.setError(getString(R.string.expiryMonthInvalid));
					focusView = _expiryMonthEditText;
					cancel = true;
				} else if (TextUtils.isEmpty(expiryYear)) {
					_expiryYearEditText.setError(getString(R.string.expiryYearEmpty));
					focusView = _expiryYearEditText;
					cancel = true;
				} else if (!isExpiryYearValid(expiryYear)) {
					_expiryYearEditText.setError(getString(R.string.expiryYearInvalid));
					focusView = _expiryYearEditText;
					cancel = true;
				}
			}
		}

		if (cancel) {
			// There was an error; don't attempt registration and focus the first form field with an error.
			focusView.requestFocus();
		} else {
			setEnabled(false);
			// In Edit the bar stays visible until RegisterKycTask finishes; in Add it is hidden
			// again right after the next screen starts.
			_progressBar.setVisibility(View.VISIBLE);

			// Pads the date to MMYYYY. Month "7" becomes "07"; year "7" becomes "2007", "27"
			// becomes "2027" and "123" becomes "2123"; a four-digit year is kept as entered. With
			// month "7" and year "27" the stored date is "072027".
			if (expiryMonth.length() == 1) {
				expiryMonth = "0" + expiryMonth;
			}
			if (expiryYear.length() == 1) {
				expiryYear = "200" + expiryYear;
			}
			if (expiryYear.length() == 2) {
				expiryYear = "20" + expiryYear;
			}
			if (expiryYear.length() == 3) {
				expiryYear = "2" + expiryYear;
			}
			// getKyc splits this six-character form again when the screen is reopened with it.
			_expiryDate = expiryMonth + expiryYear;

			// Edit saves straight from this screen. A second tap while the save runs does nothing,
			// because mRegisterKycTask is still set.
			if ("Edit".equals(_action)) {
				if (mRegisterKycTask == null) {
					mRegisterKycTask = new RegisterKycTask();
					mRegisterKycTask.execute((Void) null);
				}
			} else if ("Add".equals(_action)) {
				Intent intent = new Intent(Kyc2Activity.this, Kyc3Activity.class);
				intent.putExtra("action", _action);
				intent.putExtra("kycNo", _kycNo);
				// The placeholder id text is replaced by an empty id before it is forwarded.
				if ("System generated".equals(_kycId)) {
					_kycId = "";
				}
				intent.putExtra("kycId", _kycId);
				intent.putExtra("firstName", _firstName);
				intent.putExtra("lastName", _lastName);
				intent.putExtra("idType", _idType);
				intent.putExtra("passportNo", _passportNo);
				intent.putExtra("phoneCountryCode", _phoneCountryCode);
				intent.putExtra("phone", _phone);
				intent.putExtra("nationality", _nationality);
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
				// Forwarded in the padded MMYYYY form built above.
				intent.putExtra("expiryDate", _expiryDate);
				intent.putExtra("remittancePin", _remittancePin);
				startActivity(intent);
				// Hidden at once, because nothing runs in the background on the Add path.
				_progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Counts characters, not digits.
	 */
	private boolean isCardNo16Digits(String cardNo) {
		return cardNo.length() == 16;
	}

	/**
	 * Accepts 1 to 12: "07" parses to 7 and passes, while "00" and "13" fail.
	 */
	private boolean isExpiryMonthValid(String expiryMonth) {
		int exp = Integer.parseInt(expiryMonth);
		return (exp > 0 && exp <= 12);
	}

	/**
	 * Any positive number passes; "0" or "00" fails.
	 */
	private boolean isExpiryYearValid(String expiryYear) {
		int exp = Integer.parseInt(expiryYear);
		return (exp > 0);
	}

	private boolean isTrxPin6Digits(String trxPin) {
		return trxPin.length() >= 6;
	}

	/**
	 * Sets the enabled, focusable and focusable-in-touch-mode flags of all fourteen inputs
	 * together, chosen by _action. Add and Edit turn all three on, View turns all three off, and
	 * any other action changes nothing.
	 */
	private void setEnabled(Boolean enabled) {
		if ("Add".equals(_action)) {
			_addressEditText.setEnabled(true);
			_postcodeEditText.setEnabled(true);
			_countrySpinner.setEnabled(true);
			_stateSpinner.setEnabled(true);
			_cityEditText.setEnabled(true);
			_remittancePurposeSpinner.setEnabled(true);
			_occupationSpinner.setEnabled(true);
			_customerTypeSpinner.setEnabled(true);
			_employerTypeSpinner.setEnabled(true);
			_employerNameEditText.setEnabled(true);
			_fundSourceSpinner.setEnabled(true);
			_cardNoEditText.setEnabled(true);
			_expiryMonthEditText.setEnabled(true);
			_expiryYearEditText.setEnabled(true);
			_addressEditText.setFocusable(true);
			_postcodeEditText.setFocusable(true);
			_countrySpinner.setFocusable(true);
			_stateSpinner.setFocusable(true);
			_cityEditText.setFocusable(true);
			_remittancePurposeSpinner.setFocusable(true);
			_occupationSpinner.setFocusable(true);
			_customerTypeSpinner.setFocusable(true);
			_employerTypeSpinner.setFocusable(true);
			_employerNameEditText.setFocusable(true);
			_fundSourceSpinner.setFocusable(true);
			_cardNoEditText.setFocusable(true);
			_expiryMonthEditText.setFocusable(true);
			_expiryYearEditText.setFocusable(true);
			_addressEditText.setFocusableInTouchMode(true);
			_postcodeEditText.setFocusableInTouchMode(true);
			_countrySpinner.setFocusableInTouchMode(true);
			_stateSpinner.setFocusableInTouchMode(true);
			_cityEditText.setFocusableInTouchMode(true);
			_remittancePurposeSpinner.setFocusableInTouchMode(true);
			_occupationSpinner.setFocusableInTouchMode(true);
			_customerTypeSpinner.setFocusableInTouchMode(true);
			_employerTypeSpinner.setFocusableInTouchMode(true);
			_employerNameEditText.setFocusableInTouchMode(true);
			_fundSourceSpinner.setFocusableInTouchMode(true);
			_cardNoEditText.setFocusableInTouchMode(true);
			_expiryMonthEditText.setFocusableInTouchMode(true);
			_expiryYearEditText.setFocusableInTouchMode(true);
		} else if ("Edit".equals(_action)) {
			_addressEditText.setEnabled(true);
			_postcodeEditText.setEnabled(true);
			_countrySpinner.setEnabled(true);
			_stateSpinner.setEnabled(true);
			_cityEditText.setEnabled(true);
			_remittancePurposeSpinner.setEnabled(true);
			_occupationSpinner.setEnabled(true);
			_customerTypeSpinner.setEnabled(true);
			_employerTypeSpinner.setEnabled(true);
			_employerNameEditText.setEnabled(true);
			_fundSourceSpinner.setEnabled(true);
			_cardNoEditText.setEnabled(true);
			_expiryMonthEditText.setEnabled(true);
			_expiryYearEditText.setEnabled(true);
			_addressEditText.setFocusable(true);
			_postcodeEditText.setFocusable(true);
			_countrySpinner.setFocusable(true);
			_stateSpinner.setFocusable(true);
			_cityEditText.setFocusable(true);
			_remittancePurposeSpinner.setFocusable(true);
			_occupationSpinner.setFocusable(true);
			_customerTypeSpinner.setFocusable(true);
			_employerTypeSpinner.setFocusable(true);
			_employerNameEditText.setFocusable(true);
			_fundSourceSpinner.setFocusable(true);
			_cardNoEditText.setFocusable(true);
			_expiryMonthEditText.setFocusable(true);
			_expiryYearEditText.setFocusable(true);
			_addressEditText.setFocusableInTouchMode(true);
			_postcodeEditText.setFocusableInTouchMode(true);
			_countrySpinner.setFocusableInTouchMode(true);
			_stateSpinner.setFocusableInTouchMode(true);
			_cityEditText.setFocusableInTouchMode(true);
			_remittancePurposeSpinner.setFocusableInTouchMode(true);
			_occupationSpinner.setFocusableInTouchMode(true);
			_customerTypeSpinner.setFocusableInTouchMode(true);
			_employerTypeSpinner.setFocusableInTouchMode(true);
			_employerNameEditText.setFocusableInTouchMode(true);
			_fundSourceSpinner.setFocusableInTouchMode(true);
			_cardNoEditText.setFocusableInTouchMode(true);
			_expiryMonthEditText.setFocusableInTouchMode(true);
			_expiryYearEditText.setFocusableInTouchMode(true);
		} else if ("View".equals(_action)) {
			_addressEditText.setEnabled(false);
			_postcodeEditText.setEnabled(false);
			_countrySpinner.setEnabled(false);
			_stateSpinner.setEnabled(false);
			_cityEditText.setEnabled(false);
			_remittancePurposeSpinner.setEnabled(false);
			_occupationSpinner.setEnabled(false);
			_customerTypeSpinner.setEnabled(false);
			_employerTypeSpinner.setEnabled(false);
			_employerNameEditText.setEnabled(false);
			_fundSourceSpinner.setEnabled(false);
			_cardNoEditText.setEnabled(false);
			_expiryMonthEditText.setEnabled(false);
			_expiryYearEditText.setEnabled(false);
			_addressEditText.setFocusable(false);
			_postcodeEditText.setFocusable(false);
			_countrySpinner.setFocusable(false);
			_stateSpinner.setFocusable(false);
			_cityEditText.setFocusable(false);
			_remittancePurposeSpinner.setFocusable(false);
			_occupationSpinner.setFocusable(false);
			_customerTypeSpinner.setFocusable(false);
			_employerTypeSpinner.setFocusable(false);
			_employerNameEditText.setFocusable(false);
			_fundSourceSpinner.setFocusable(false);
			_cardNoEditText.setFocusable(false);
			_expiryMonthEditText.setFocusable(false);
			_expiryYearEditText.setFocusable(false);
			_addressEditText.setFocusableInTouchMode(false);
			_postcodeEditText.setFocusableInTouchMode(false);
			_countrySpinner.setFocusableInTouchMode(false);
			_stateSpinner.setFocusableInTouchMode(false);
			_cityEditText.setFocusableInTouchMode(false);
			_remittancePurposeSpinner.setFocusableInTouchMode(false);
			_occupationSpinner.setFocusableInTouchMode(false);
			_customerTypeSpinner.setFocusableInTouchMode(false);
			_employerTypeSpinner.setFocusableInTouchMode(false);
			_employerNameEditText.setFocusableInTouchMode(false);
			_fundSourceSpinner.setFocusableInTouchMode(false);
			_cardNoEditText.setFocusableInTouchMode(false);
			_expiryMonthEditText.setFocusableInTouchMode(false);
			_expiryYearEditText.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Starts the country load only when the id read through Prefs.getCaUid is non-empty. Otherwise
	 * the spinner keeps no adapter and next() reads its value as empty. The other catalogue
	 * loaders use the same gate.
	 */
	public void getCountry() {
		if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(Kyc2Activity.this))) {
			GetCountryTask getCountryTask = new GetCountryTask();
			getCountryTask.execute("");
		}
	}

	/**
	 * Called from the country listener. Fetches states for a real country; with no country list,
	 * no selection or the placeholder, it binds a state list holding only the placeholder, so a
	 * state from an earlier country cannot stay selected.
	 */
	public void getState() {
		if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(Kyc2Activity.this))) {
			String country = "";
			// Reading the selection only when the list has entries avoids calling toString on a
			// null selected item.
			if (_countryList.size() > 0) {
				country = _countrySpinner.getSelectedItem().toString().trim();
			}
			if (!"".equals(country) && !"Please select".equals(country)) {
				GetStateTask getStateTask = new GetStateTask();
				getStateTask.execute(country);
			} else {
				_stateList.clear();
				_stateList.add("Please select");
				ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(this, R.layout.spinner, _stateList);
				stateAdapter.setDropDownViewResource(R.layout.spinner);
				_stateSpinner.setAdapter(stateAdapter);
				_stateSpinner.setSelection(0);
				if (!"".equals(_state) && !"-".equals(_state)) {
					if (_stateList.indexOf(_state) >= 0) {
						_stateSpinner.setSelection(_stateList.indexOf(_state));
					}
				}
			}
		}
	}

	/**
	 * Copies the intent values into the text fields and fixed spinners, then starts the four
	 * catalogue loads. The catalogue-backed spinners get their saved values later, when each load
	 * finishes.
	 */
	public void getKyc() {
		_addressEditText.setText(_address);
		_postcodeEditText.setText(_postcode);
		_cityEditText.setText(_city);
		_employerNameEditText.setText(_employerName);
		_cardNoEditText.setText(_cardNo);
		// Only a six-character date is split, as MMYYYY: "072027" gives month "07" and year "27",
		// the last two year digits, which next() widens back to "2027". Any other length leaves
		// both boxes empty.
		if (!Util.StringIsNullOrEmpty(_expiryDate.trim())) {
			if (_expiryDate.length() == 6) {
				_expiryMonthEditText.setText(_expiryDate.trim().substring(0, 2));
				_expiryYearEditText.setText(_expiryDate.trim().substring(4, 6));
			} else {
				_expiryMonthEditText.setText("");
				_expiryYearEditText.setText("");
			}
		} else {
			_expiryMonthEditText.setText("");
			_expiryYearEditText.setText("");
		}

		// Indices follow _customerTypeList: "Resident" selects 5. Any value not in the list, null
		// included, falls back to the placeholder at 0. The match is exact, so "Resident" does not
		// match "Non-Resident".
		if ("Company Employee".equals(_customerType)) {
			_customerTypeSpinner.setSelection(1);
		} else if ("Dependent".equals(_customerType)) {
			_customerTypeSpinner.setSelection(2);
		} else if ("Non-Resident".equals(_customerType)) {
			_customerTypeSpinner.setSelection(3);
		} else if ("Permanent Resident".equals(_customerType)) {
			_customerTypeSpinner.setSelection(4);
		} else if ("Resident".equals(_customerType)) {
			_customerTypeSpinner.setSelection(5);
		} else if ("Student Visa".equals(_customerType)) {
			_customerTypeSpinner.setSelection(6);
		} else if ("Training".equals(_customerType)) {
			_customerTypeSpinner.setSelection(7);
		} else {
			_customerTypeSpinner.setSelection(0);
		}

		// Same mapping against _employerTypeList: "Self-Employed" selects 2, and anything else
		// selects 0.
		if ("Employed".equals(_employerType)) {
			_employerTypeSpinner.setSelection(1);
		} else if ("Self-Employed".equals(_employerType)) {
			_employerTypeSpinner.setSelection(2);
		} else if ("Unemployed".equals(_employerType)) {
			_employerTypeSpinner.setSelection(3);
		} else {
			_employerTypeSpinner.setSelection(0);
		}

		// Each load runs as its own AsyncTask and restores its own saved value when it completes;
		// no step here depends on the order in which they finish.
		getCountry();
		getRemittancePurpose();
		getOccupation();
		getFundSource();
	}

	public void getRemittancePurpose() {
		if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(Kyc2Activity.this))) {
			GetRemittancePurposeTask getRemittancePurposeTask = new GetRemittancePurposeTask();
			getRemittancePurposeTask.execute("");
		}
	}

	public void getOccupation() {
		if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(Kyc2Activity.this))) {
			GetOccupationTask getOccupationTask = new GetOccupationTask();
			getOccupationTask.execute("");
		}
	}

	public void getFundSource() {
		if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(Kyc2Activity.this))) {
			GetFundSourceTask getFundSourceTask = new GetFundSourceTask();
			getFundSourceTask.execute("");
		}
	}

	/**
	 * Loads the fund source catalogue and binds it to _fundSourceSpinner. GetOccupationTask,
	 * GetRemittancePurposeTask and GetCountryTask follow the same shape, each with its own
	 * catalogue code, list and spinner.
	 */
	private class GetFundSourceTask extends AsyncTask<String, Integer, List<CatalogueInfo.Catalogue>> {
		/**
		 * Set by doInBackground when the fetch throws; onPostExecute then reports it instead of
		 * rebinding the spinner.
		 */
		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<CatalogueInfo.Catalogue> doInBackground(String... params) {
			List<CatalogueInfo.Catalogue> result = null;
			try {
				KycBLL kycBLL = new KycBLL(Kyc2Activity.this);
				// The list is reset to its placeholder head before the fetch, so a repeated load
				// does not append to an earlier result.
				_fundSourceList.clear();
				_fundSourceList.add("Please select");
				// The fetch runs off the UI thread; the catalogue code passed first chooses which
				// catalogue KycBLL returns.
				result = kycBLL.getCatalogue("SOF", "", "", "");
			} catch (Exception e) {
				_exception = e;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(List<CatalogueInfo.Catalogue> result) {
			super.onPostExecute(result);
			_progressBar.setVisibility(View.INVISIBLE);
			Context context = Kyc2Activity.this;
			// On failure the list holds only its placeholder, but the spinner keeps whatever
			// adapter it had before.
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else {
				if (result.size() > 0) {
					for (int i = 0; i < result.size(); i++) {
						CatalogueInfo.Catalogue item = result.get(i);
						// Null entries are skipped; values are added in the order returned, with
						// no de-duplication.
						if (item != null) {
							_fundSourceList.add(item.value);
						}
					}
				}
				// A new adapter is built on each load and replaces whatever the spinner showed
				// before.
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(Kyc2Activity.this, R.layout.spinner, _fundSourceList);
				adapter.setDropDownViewResource(R.layout.spinner);
				_fundSourceSpinner.setAdapter(adapter);
				// Falls back to the placeholder, then selects the intent value only when it is
				// neither "" nor "-" and is found in the list. A value fetched first sits at index
				// 1 and is selected there.
				_fundSourceSpinner.setSelection(0);
				if (!"".equals(_fundSource) && !"-".equals(_fundSource)) {
					if (_fundSourceList.indexOf(_fundSource) >= 0) {
						_fundSourceSpinner.setSelection(_fundSourceList.indexOf(_fundSource));
					}
				}
			}
		}
	}

	/**
	 * Same steps as GetFundSourceTask, for the occupation catalogue and _occupationSpinner.
	 */
	private class GetOccupationTask extends AsyncTask<String, Integer, List<CatalogueInfo.Catalogue>> {
		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<CatalogueInfo.Catalogue> doInBackground(String... params) {
			List<CatalogueInfo.Catalogue> result = null;
			try {
				KycBLL kycBLL = new KycBLL(Kyc2Activity.this);
				// Reset before the fetch so a reload starts again from the placeholder.
				_occupationList.clear();
				_occupationList.add("Please select");
				result = kycBLL.getCatalogue("OCC", "", "", "");
			} catch (Exception e) {
				_exception = e;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(List<CatalogueInfo.Catalogue> result) {
			super.onPostExecute(result);
			_progressBar.setVisibility(View.INVISIBLE);
			Context context = Kyc2Activity.this;
			// A failure is passed to Common.handleException, and the spinner is left unchanged.
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else {
				if (result.size() > 0) {
					for (int i = 0; i < result.size(); i++) {
						CatalogueInfo.Catalogue item = result.get(i);
						if (item != null) {
							_occupationList.add(item.value);
						}
					}
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(Kyc2Activity.this, R.layout.spinner, _occupationList);
				adapter.setDropDownViewResource(R.layout.spinner);
				_occupationSpinner.setAdapter(adapter);
				// The saved occupation is restored only when it is found in the freshly loaded
				// list.
				_occupationSpinner.setSelection(0);
				if (!"".equals(_occupation) && !"-".equals(_occupation)) {
					if (_occupationList.indexOf(_occupation) >= 0) {
						_occupationSpinner.setSelection(_occupationList.indexOf(_occupation));
					}
				}
			}
		}
	}

	/**
	 * Same steps as GetFundSourceTask, for the remittance purpose catalogue and
	 * _remittancePurposeSpinner.
	 */
	private class GetRemittancePurposeTask extends AsyncTask<String, Integer, List<CatalogueInfo.Catalogue>> {
		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<CatalogueInfo.Catalogue> doInBackground(String... params) {
			List<CatalogueInfo.Catalogue> result = null;
			try {
				KycBLL kycBLL = new KycBLL(Kyc2Activity.this);
				// Reset before the fetch so a reload starts again from the placeholder.
				_remittancePurposeList.clear();
				_remittancePurposeList.add("Please select");
				result = kycBLL.getCatalogue("POR", "", "", "");
			} catch (Exception e) {
				_exception = e;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(List<CatalogueInfo.Catalogue> result) {
			super.onPostExecute(result);
			_progressBar.setVisibility(View.INVISIBLE);
			Context context = Kyc2Activity.this;
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else {
				if (result.size() > 0) {
					for (int i = 0; i < result.size(); i++) {
						CatalogueInfo.Catalogue item = result.get(i);
						if (item != null) {
							_remittancePurposeList.add(item.value);
						}
					}
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(Kyc2Activity.this, R.layout.spinner, _remittancePurposeList);
				adapter.setDropDownViewResource(R.layout.spinner);
				_remittancePurposeSpinner.setAdapter(adapter);
				// The saved purpose is restored only when it is found in the freshly loaded list;
				// otherwise the placeholder stays selected.
				_remittancePurposeSpinner.setSelection(0);
				if (!"".equals(_remittancePurpose) && !"-".equals(_remittancePurpose)) {
					if (_remittancePurposeList.indexOf(_remittancePurpose) >= 0) {
						_remittancePurposeSpinner.setSelection(_remittancePurposeList.indexOf(_remittancePurpose));
					}
				}
			}
		}
	}

	/**
	 * Loads the states of the country passed in params[0] and binds them to _stateSpinner. Unlike
	 * the catalogue loaders, it resets its list in onPostExecute rather than before the fetch.
	 */
	private class GetStateTask extends AsyncTask<String, Integer, List<StateInfo.State>> {
		private Exception _exception = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			_progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<StateInfo.State> doInBackground(String... params) {
			List<StateInfo.State> result = null;
			try {
				KycBLL kycBLL = new KycBLL(Kyc2Activity.this);
				// params[0] is the trimmed country name chosen in getState.
				result = kycBLL.getState(params[0]);
			} catch (Exception e) {
				_exception = e;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(List<StateInfo.State> result) {
			super.onPostExecute(result);
			_progressBar.setVisibility(View.INVISIBLE);
			Context context = Kyc2Activity.this;
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else {
				// The list is reset to its "Please select" head here, on the UI thread that shows
				// it. Without this, a reload would append to the entries from an earlier country.
				_stateList.clear();
				_stateList.add("Please select");
				if (result.size() > 0) {
					for (int i = 0; i < result.size(); i++) {
						StateInfo.State item = result.get(i);
						if (item != null) {
							// Names repeated in the result are kept once, at their first position.
							if (!_stateList.contains(item.name)) {
							    _stateList.add(item.name);
                            }
						}
					}
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(Kyc2Activity.this, R.layout.spinner, _stateList);
				adapter.setDropDownViewResource(R.layout.spinner);
				_stateSpinner.setAdapter(adapter);
				// Restores the intent state only when it is in the new list. After the user
				// switches country, a state from the old country is not found, so the placeholder
				// stays selected.
				_stateSpinner.setSelection(0);
				if (!"".equals(_state) && !"-".equals(_state)) {
					if (_stateList.indexOf(_state) >= 0) {
						_stateSpinner.setSelection(_stateList.indexOf(_state));
					}
				}
			}
		}
	}

	/**
	 * Loads the country catalogue. Binding it and selecting a country makes the country listener
	 * run getState, so the state list follows the country chosen here.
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
			List<CatalogueInfo.Catalogue> result = null;
			try {
				KycBLL kycBLL = new KycBLL(Kyc2Activity.this);
				_countryList.clear();
				_countryList.add("Please select");
				// The catalogue code chooses the country list KycBLL returns.
				result = kycBLL.getCatalogue("CTY", "", "", "");
			} catch (Exception e) {
				_exception = e;
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(List<CatalogueInfo.Catalogue> result) {
			super.onPostExecute(result);
			_progressBar.setVisibility(View.INVISIBLE);
			Context context = Kyc2Activity.this;
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else {
				if (result.size() > 0) {
					for (int i = 0; i < result.size(); i++) {
						CatalogueInfo.Catalogue item = result.get(i);
						if (item != null) {
							_countryList.add(item.value);
						}
					}
				}
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(Kyc2Activity.this, R.layout.spinner, _countryList);
				adapter.setDropDownViewResource(R.layout.spinner);
				_countrySpinner.setAdapter(adapter);
				_countrySpinner.setSelection(0);
				// A saved country found in the list is selected. A saved country that is present
				// but not in the list leaves the placeholder. With no saved country ("" or "-"),
				// Malaysia is chosen if the list holds it in either spelling.
				if (!"".equals(_country) && !"-".equals(_country)) {
					if (_countryList.indexOf(_country) >= 0) {
						_countrySpinner.setSelection(_countryList.indexOf(_country));
					}
				} else {
					// Checked before the mixed-case form, so when both spellings exist the
					// mixed-case entry ends up selected.
					if (_countryList.indexOf("MALAYSIA") >= 0) {
						_countrySpinner.setSelection(_countryList.indexOf("MALAYSIA"));
					}
					if (_countryList.indexOf("Malaysia") >= 0) {
						_countrySpinner.setSelection(_countryList.indexOf("Malaysia"));
					}
				}
			}
		}
	}

	/**
	 * Saves the record in Edit mode through KycBLL.registerKYCIR, then leaves the screen if the
	 * save succeeds.
	 */
	public class RegisterKycTask extends AsyncTask<Void, Void, String> {
		private Exception _exception = null;

		public RegisterKycTask() {
		}

		@Override
		protected String doInBackground(Void... params) {
			String result = null;
			try {
				KycBLL kycBLL = new KycBLL(Kyc2Activity.this);
				// Sends the record fields plus a combined name made from the first and last name
				// joined by one space, so "Ali" and "Tan" give "Ali Tan". _expiryDate is in the
				// MMYYYY form built by next().
				result = kycBLL.registerKYCIR(_userId, _kycNo, _kycId, _firstName, "", _lastName, _firstName + " " + _lastName, _gender, _address, _city, _state, _country, _postcode, _phoneCountryCode, _phone, _idType, _passportNo, _passportIssuePlace, _passportIssueDate, _passportExpiryDate, _nationality, _birthDate, _remittancePurpose, null, null, _occupation, _customerType, _employerName, _employerType, _fundSource, _cardNo, _expiryDate, _remittancePin, null);
			} catch (Exception e) {
				_exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			// Cleared first, so another save can start after this one returns.
			mRegisterKycTask = null;
			setEnabled(false);
			_progressBar.setVisibility(View.INVISIBLE);
			Context context = Kyc2Activity.this;
			// A thrown exception is reported through Common.handleException, and the form stays
			// open.
			if (_exception != null) {
				Common.handleException(context, _exception);
			} else if (!isCancelled()) {
				// An empty string counts as a failure, and the form stays open for a retry. Any
				// other result, null included, takes the success branch.
				if ("".equals(result)) {
					Toast.makeText(context, R.string.registerKycFail, Toast.LENGTH_LONG).show();
					Snackbar.make(_kycView, R.string.registerKycFail, 6000).show();
				} else if (!"".equals(result)) {
					Toast.makeText(context, R.string.registerKycSuccess, Toast.LENGTH_LONG).show();
					Snackbar.make(_kycView, R.string.registerKycSuccess, 6000).show();

					// A saved record closes this screen and opens the menu; after a failure it stays
					// for a retry. FLAG_ACTIVITY_NEW_TASK with FLAG_ACTIVITY_CLEAR_TASK empties the
					// back stack, so Back from the menu cannot return to the KYC screens.
					Kyc2Activity.this.finish();
					Intent intent = new Intent(Kyc2Activity.this, RemittanceMenuActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					Kyc2Activity.this.startActivity(intent);
				}
			}
		}

		@Override
		protected void onCancelled() {
			// Cleared so that next() can start a new save; the progress bar is hidden as it is on
			// completion.
			mRegisterKycTask = null;
			setEnabled(true);
			_progressBar.setVisibility(View.INVISIBLE);
		}
	}
}

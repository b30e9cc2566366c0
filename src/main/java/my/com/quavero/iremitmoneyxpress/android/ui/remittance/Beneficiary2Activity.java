/*
 * Extras fill the state fields first. setSpinner then selects the saved payment mode and ID type,
 * adding a stored value that a fixed list lacks. Picking a payment mode runs getAgent and
 * GetAgentTask, whose result rebuilds the agent spinner and reselects the saved agent by its ids;
 * picking an agent copies that row's ids, names and address into the fields. save() copies the
 * widgets into the same fields, validates them and starts RegisterBeneficiaryTask, which sends all
 * of them to registerBeneficiaryIR and, on true, reopens BeneficiaryListActivity. Both tasks
 * report exceptions through Common.handleException.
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
import android.widget.TextView;
import android.widget.Toast;

import com.stad.android.common.util.Util;

import java.util.ArrayList;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.AgentInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * Second page of the beneficiary form: payment mode, payout agent or bank, account number and the
 * beneficiary's ID. Save registers the whole beneficiary and returns to the receiver list. In
 * "View" mode every field is read-only and Save is hidden.
 */
public class Beneficiary2Activity extends AppCompatActivity {
    /**
     * State of the whole beneficiary. It is filled from the extras, updated when an agent is
     * picked and when save() reads the widgets, and sent field by field to registerBeneficiaryIR.
     * getExtra keeps every one non-null.
     */
    private String _userId = "", _action = "", _kycId = "", _kycNo = "", _beneficiarySno = "", _beneficiaryFirstName = "", _beneficiaryMiddleName = "", _beneficiaryLastName = "",
            _beneficiaryAddress = "", _beneficiaryPhone = "", _remitCountry = "", _relationship = "", _bankName = "", _bankAcctNo = "", _paymentMode = "", _payoutAgentID = "",
            _locationID = "", _bankBranch = "", _bankBranchID = "", _bankID = "", _agentName = "", _agentAddress = "", _idType = "", _idNo = "";
    /** Payment mode of the agent list on screen, so a repeated selection does not reload it. */
    private String _agentPaymentMode = "";

    private Spinner _paymentModeSpinner, _agentSpinner, _idTypeSpinner;
    private EditText _bankAcctNoEditText, _idNoEditText;
    private TextView _agentDetailTextView;
    private Button _btnBack, _btnSave;
    private View _beneficiaryView;
    private ProgressBar _progressBar;
    /**
     * Non-null while a save runs, and save() returns at once then; both task callbacks reset it.
     */
    private RegisterBeneficiaryTask mRegisterBeneficiaryTask = null;

    /** Index 0 of each list is the "Please select" placeholder. Payment modes are a fixed list. */
    protected List<String> _paymentModeList = new ArrayList<String>(), _idTypeList = new ArrayList<String>(), _agentNameList = new ArrayList<String>();
    /**
     * Holds the loaded agents without the placeholder, so spinner position i shows
     * _agentList.get(i - 1). With three agents, position 2 is the second row.
     */
    protected List<AgentInfo.Agent> _agentList = new ArrayList<AgentInfo.Agent>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beneficiary2);

        // Sent as the first argument of registerBeneficiaryIR.
        _userId = Prefs.getUserUid(this);

        _paymentModeSpinner = (Spinner) findViewById(R.id.paymentModeSpinner);
        _agentSpinner = (Spinner) findViewById(R.id.agentSpinner);
        _idTypeSpinner = (Spinner) findViewById(R.id.idTypeSpinner);
        _bankAcctNoEditText = (EditText) findViewById(R.id.bankAcctNoEditText);
        _idNoEditText = (EditText) findViewById(R.id.idNoEditText);
        _agentDetailTextView = (TextView) findViewById(R.id.agentDetailTextView);

        ColorStateList colorStateList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_bankAcctNoEditText, colorStateList);
        ViewCompat.setBackgroundTintList(_idNoEditText, colorStateList);

        _beneficiaryView = findViewById(R.id.beneficiary_form);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        _btnSave = (Button) findViewById(R.id.btnSave);
        _btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // In "Add" mode Beneficiary1Activity passes only the name, address, phone, country and
        // relationship, so every other extra is null and is read as "".
        Intent intent = getIntent();
        _action = getExtra(intent, "action");
        _kycId = getExtra(intent, "kycId");
        _kycNo = getExtra(intent, "kycNo");
        _beneficiarySno = getExtra(intent, "beneficiarySno");
        _beneficiaryFirstName = getExtra(intent, "beneficiaryFirstName");
        _beneficiaryMiddleName = getExtra(intent, "beneficiaryMiddleName");
        _beneficiaryLastName = getExtra(intent, "beneficiaryLastName");
        _beneficiaryAddress = getExtra(intent, "beneficiaryAddress");
        _beneficiaryPhone = getExtra(intent, "beneficiaryPhone");
        _remitCountry = getExtra(intent, "remitCountry");
        _relationship = getExtra(intent, "relationship");
        _bankName = getExtra(intent, "bankName");
        _bankAcctNo = getExtra(intent, "bankAcctNo");
        _paymentMode = getExtra(intent, "paymentMode");
        _payoutAgentID = getExtra(intent, "payoutAgentID");
        _locationID = getExtra(intent, "locationID");
        _bankBranch = getExtra(intent, "bankBranch");
        _bankBranchID = getExtra(intent, "bankBranchID");
        _bankID = getExtra(intent, "bankID");
        _agentName = getExtra(intent, "agentName");
        _agentAddress = getExtra(intent, "agentAddress");
        _idType = getExtra(intent, "idType");
        _idNo = getExtra(intent, "idNo");

        _paymentModeList.add("Please select");
        _paymentModeList.add("Bank Transfer");
        _paymentModeList.add("Cash Pickup");
        // Selects the saved payment mode; in Add mode it is "", so the placeholder is selected.
        setSpinner(_paymentModeSpinner, _paymentModeList, _paymentMode);

        // The same ID types as the sender's KYC (Kyc1Activity).
        _idTypeList.add("Please select");
        _idTypeList.add("FOREIGN DRIVING LICENSE");
        _idTypeList.add("FOREIGN ID NO");
        _idTypeList.add("MALAYSIAN DRIVING LICENSE");
        _idTypeList.add("NRIC NO");
        _idTypeList.add("OTHER GOV. ISSUED");
        _idTypeList.add("PASSPORT");
        _idTypeList.add("WORK PERMIT");
        setSpinner(_idTypeSpinner, _idTypeList, _idType);

        // Until GetAgentTask finishes, the agent spinner offers only the placeholder, so a saved
        // agent is visible only through showAgentDetail.
        _agentNameList.add("Please select");
        setSpinner(_agentSpinner, _agentNameList, "");

        _bankAcctNoEditText.setText(_bankAcctNo);
        _idNoEditText.setText(_idNo);
        // Shows the saved agent from the extras before any list is loaded.
        showAgentDetail();

        // Each payment mode has its own agents and banks, so a new mode reloads the agent list.
        _paymentModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner also reports its initial selection once laid out, so a saved payment
                // mode loads its agents when the screen opens.
                getAgent();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        // The placeholder keeps the current values, so View mode still shows the saved agent when
        // it is missing from the loaded list.
        _agentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the placeholder and changes nothing; every other position maps to
                // the _agentList entry one lower.
                if (i > 0 && i <= _agentList.size()) {
                    AgentInfo.Agent agent = _agentList.get(i - 1);
                    // Values are stored trimmed so that a later reload of the list, which compares
                    // trimmed row values with these fields, reselects this row.
                    _payoutAgentID = agent.payout_agent_id.trim();
                    _locationID = agent.locationid.trim();
                    _bankBranchID = agent.bank_branchid.trim();
                    _bankID = agent.bankid.trim();
                    _bankBranch = agent.branch.trim();
                    _agentName = agent.agent.trim();
                    _agentAddress = agent.address.trim();
                    // A row with a bank id is a bank; its name is also the beneficiary's bank.
                    _bankName = "".equals(_bankID) ? "" : _agentName;
                    showAgentDetail();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // View mode locks every input and hides Save; Back stays usable.
        boolean enabled = !"View".equals(_action);
        _paymentModeSpinner.setEnabled(enabled);
        _agentSpinner.setEnabled(enabled);
        _idTypeSpinner.setEnabled(enabled);
        _bankAcctNoEditText.setEnabled(enabled);
        _idNoEditText.setEnabled(enabled);
        _bankAcctNoEditText.setFocusable(enabled);
        _idNoEditText.setFocusable(enabled);
        _bankAcctNoEditText.setFocusableInTouchMode(enabled);
        _idNoEditText.setFocusableInTouchMode(enabled);
        _btnSave.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    /**
     * Maps a missing extra to "" so that the fields and the equality checks below never meet null.
     */
    private String getExtra(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        return value == null ? "" : value;
    }

    /**
     * Sets the adapter and selects the given value. A stored value missing from a fixed list is
     * added to it, so a saved beneficiary is still shown as it is.
     */
    private void setSpinner(Spinner spinner, List<String> list, String value) {
        // Adds a value missing from the list, except "" and "-", changing the list passed in. For
        // idType "ARMY ID" the list gains it at index 8 and it is selected. For "", indexOf gives
        // -1, so Math.max selects the placeholder.
        if (!"".equals(value) && !"-".equals(value) && list.indexOf(value) < 0) {
            list.add(value);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner, list);
        adapter.setDropDownViewResource(R.layout.spinner);
        spinner.setAdapter(adapter);
        spinner.setSelection(Math.max(list.indexOf(value), 0));
    }

    private void showAgentDetail() {
        // Shows name, branch and address on three lines; empty parts leave blank lines.
        _agentDetailTextView.setText(_agentName + "\n" + _bankBranch + "\n" + _agentAddress);
    }

    /**
     * Starts an agent load for the selected payment mode. It skips the placeholder, the mode whose
     * list is already loaded, and the case where no CA uid is stored.
     */
    public void getAgent() {
        String paymentMode = _paymentModeSpinner.getSelectedItem().toString();
        if (_paymentModeSpinner.getSelectedItemPosition() > 0 && !paymentMode.equals(_agentPaymentMode)
                && !Util.StringIsNullOrEmpty(Prefs.getCaUid(Beneficiary2Activity.this))) {
            // Recorded before the task starts, so selecting the same mode again does not start a
            // second load.
            _agentPaymentMode = paymentMode;
            GetAgentTask getAgentTask = new GetAgentTask();
            getAgentTask.execute(paymentMode);
        }
    }

    /**
     * Reads the widgets into the state fields, validates them in order, and starts
     * RegisterBeneficiaryTask. The fields are updated even when a check fails.
     */
    private void save() {
        if (mRegisterBeneficiaryTask != null) {
            return;
        }
        _bankAcctNoEditText.setError(null);
        _idNoEditText.setError(null);

        // Spinner text is stored as shown, so payment mode and ID type are sent as the visible
        // labels, for example "Cash Pickup".
        _paymentMode = _paymentModeSpinner.getSelectedItem().toString().trim();
        _bankAcctNo = _bankAcctNoEditText.getText().toString().trim();
        _idType = _idTypeSpinner.getSelectedItem().toString().trim();
        _idNo = _idNoEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Checks stop at the first failure. The account number is needed only when the payout goes
        // to a bank (the chosen row has a bank id).
        if (_paymentModeSpinner.getSelectedItemPosition() <= 0) {
            // Spinners have no error text, so their failures appear in a Snackbar for 6000 ms;
            // text fields use setError.
            Snackbar.make(_beneficiaryView, R.string.paymentModeEmpty, 6000).show();
            focusView = _paymentModeSpinner;
            cancel = true;
        } else if (_agentSpinner.getSelectedItemPosition() <= 0) {
            Snackbar.make(_beneficiaryView, R.string.agentEmpty, 6000).show();
            focusView = _agentSpinner;
            cancel = true;
        } else if (!"".equals(_bankID) && TextUtils.isEmpty(_bankAcctNo)) {
            _bankAcctNoEditText.setError(getString(R.string.bankAcctNoEmpty));
            focusView = _bankAcctNoEditText;
            cancel = true;
        } else if (_idTypeSpinner.getSelectedItemPosition() <= 0) {
            Snackbar.make(_beneficiaryView, R.string.idTypeEmpty, 6000).show();
            focusView = _idTypeSpinner;
            cancel = true;
        } else if (TextUtils.isEmpty(_idNo)) {
            _idNoEditText.setError(getString(R.string.idNoEmpty));
            focusView = _idNoEditText;
            cancel = true;
        }

        // The first failing widget takes focus. Without a stored CA uid, a valid form is not saved
        // and no message appears.
        if (cancel) {
            focusView.requestFocus();
        } else if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(Beneficiary2Activity.this))) {
            // Only the progress bar is shown; the form stays enabled, and the task field blocks a
            // second save.
            _progressBar.setVisibility(View.VISIBLE);
            mRegisterBeneficiaryTask = new RegisterBeneficiaryTask();
            mRegisterBeneficiaryTask.execute((Void) null);
        }
    }

    /**
     * Loads the payout agents (or banks) for the chosen payment mode and the beneficiary's
     * country, and reselects the saved one.
     */
    private class GetAgentTask extends AsyncTask<String, Integer, List<AgentInfo.Agent>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<AgentInfo.Agent> doInBackground(String... params) {
            // Stays null after an exception; onPostExecute then reports the exception and keeps
            // the current list.
            List<AgentInfo.Agent> items = null;
            try {
                KycBLL kycBLL = new KycBLL(Beneficiary2Activity.this);
                // params[0] is the payment mode label chosen in getAgent.
                items = kycBLL.getAgent(params[0], _remitCountry);
            } catch (Exception ex) {
                _exception = ex;
            }
            return items;
        }

        @Override
        protected void onPostExecute(List<AgentInfo.Agent> result) {
            super.onPostExecute(result);
            _progressBar.setVisibility(View.INVISIBLE);

            Context ctx = Beneficiary2Activity.this;
            if (_exception != null) {
                Common.handleException(ctx, _exception);
            } else if (result != null) {
                // Fresh lists replace the old ones so the agent listener's position mapping uses
                // this result. Null rows are skipped, keeping both lists aligned.
                _agentList = new ArrayList<AgentInfo.Agent>();
                _agentNameList = new ArrayList<String>();
                _agentNameList.add("Please select");
                // Stays 0, the placeholder, when no row matches the saved agent; the listener then
                // leaves the saved values in place.
                int selected = 0;
                for (AgentInfo.Agent item : result) {
                    if (item != null) {
                        _agentList.add(item);
                        String branch = item.branch.trim();
                        // The label is the agent alone, or "agent - branch" when a branch is set,
                        // e.g. "Agent A - Central".
                        _agentNameList.add(item.agent.trim() + ("".equals(branch) ? "" : " - " + branch));
                        // A row matches the saved agent only when payout agent id, location id and
                        // bank branch id all agree; the last match wins.
                        if (item.payout_agent_id.trim().equals(_payoutAgentID) && item.locationid.trim().equals(_locationID)
                                && item.bank_branchid.trim().equals(_bankBranchID)) {
                            // _agentList.size() after the add equals this row's spinner position,
                            // because the placeholder sits at 0.
                            selected = _agentList.size();
                        }
                    }
                }
                ArrayAdapter<String> agentAdapter = new ArrayAdapter<String>(ctx, R.layout.spinner, _agentNameList);
                agentAdapter.setDropDownViewResource(R.layout.spinner);
                _agentSpinner.setAdapter(agentAdapter);
                // Selecting a row fires the agent listener, which copies that row into the state
                // fields.
                _agentSpinner.setSelection(selected);
            }
        }
    }

    /**
     * Registers the beneficiary (new when beneficiarySno is empty, otherwise an update). True means
     * saved: the receiver list is opened again so it reloads and shows the beneficiary.
     */
    public class RegisterBeneficiaryTask extends AsyncTask<Void, Void, Boolean> {
        private Exception _exception = null;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Stays null after an exception; null and false both count as a failed save.
            Boolean result = null;
            try {
                KycBLL kycBLL = new KycBLL(Beneficiary2Activity.this);
                // Joins the parts with single spaces and drops an empty middle name: A, "", C
                // gives "A C", and A, B, C gives "A B C".
                String fullName = _beneficiaryFirstName + ("".equals(_beneficiaryMiddleName) ? "" : " " + _beneficiaryMiddleName) + " " + _beneficiaryLastName;
                result = kycBLL.registerBeneficiaryIR(_userId, _kycNo, _kycId, _beneficiarySno, _beneficiaryFirstName, _beneficiaryMiddleName, _beneficiaryLastName, fullName,
                        _beneficiaryAddress, _remitCountry, _beneficiaryPhone, _relationship, _paymentMode, _bankName, _bankBranch, _bankBranchID, _bankID, _bankAcctNo,
                        _agentName, _agentAddress, _locationID, _payoutAgentID, _idType, _idNo);
            } catch (Exception ex) {
                _exception = ex;
            }
            return result;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Reset first so a failed save can be retried.
            mRegisterBeneficiaryTask = null;
            _progressBar.setVisibility(View.INVISIBLE);
            Context context = Beneficiary2Activity.this;
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                // result is a Boolean, so the null check comes before unboxing.
                if (result != null && result) {
                    Toast.makeText(context, R.string.registerBeneficiarySuccess, Toast.LENGTH_LONG).show();
                    // CLEAR_TOP closes the beneficiary pages above an open list and recreates
                    // it (a list that closed itself for an automatic Add is started anew); it
                    // reloads the beneficiaries in onCreate.
                    Beneficiary2Activity.this.finish();
                    Intent intent = new Intent(context, BeneficiaryListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("action", "Receiver List");
                    startActivity(intent);
                } else {
                    // Failure is reported twice, as a Toast and a Snackbar, and the form stays
                    // filled for another try.
                    Toast.makeText(context, R.string.registerBeneficiaryFail, Toast.LENGTH_LONG).show();
                    Snackbar.make(_beneficiaryView, R.string.registerBeneficiaryFail, 6000).show();
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Restores the state onPostExecute would, since a cancelled task does not call it.
            mRegisterBeneficiaryTask = null;
            _progressBar.setVisibility(View.INVISIBLE);
        }
    }
}

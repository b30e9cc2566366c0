/*
 * Lists the beneficiaries of the user id stored in Prefs. A tap opens Beneficiary1Activity or
 * SendMoney1Activity, depending on the "action" extra. On creation two background lookups run
 * through KycBLL: one finds the user's KYC record and keeps its id and number in fields, and the
 * other fetches the beneficiary rows for the adapter. The add button first asks KycBLL whether the
 * beneficiary limit is exceeded, and opens Beneficiary1Activity in Add mode only if it is not. If
 * no KYC record exists, the screen hands over to Kyc1Activity; if no beneficiaries exist, it may
 * open the Add screen by itself.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.KycInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

/**
 * The tasks below are inner classes, so their onPostExecute methods read and write this activity's
 * fields directly on the UI thread.
 */
public class BeneficiaryListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    /**
     * Hidden at start and shown by either lookup when it returns an empty list.
     */
    protected TextView _noRecordFoundTextView;
    /**
     * Starts the limit check; BeneficiaryListAdapter switches its visibility as rows are rendered.
     */
    protected Button _btnAdd;

    protected ListView _beneficiaryListView;

    /**
     * Read from Prefs in onCreate and passed to every KycBLL call.
     */
    private String _userId = "";
    /**
     * Only "Receiver List" is tested; equals is called on the literal, so any other value,
     * including null, sends taps to SendMoney1Activity.
     */
    private String _action = "";
    /**
     * Empty until GetKycTask delivers a record; while empty, neither the add button nor
     * GetBeneficiaryTask's automatic path can open the Add screen.
     */
    private String _kycId = "";
    /**
     * Set together with _kycId from the same first KYC record; sent to the limit check and to the
     * Add screen.
     */
    private String _kycNo = "";
    /**
     * Written from Prefs when a tap leads to SendMoney1Activity.
     */
    private String _userCountry = "";
    /**
     * Set true when no KYC record is found, so GetBeneficiaryTask does not also open the Add
     * screen while Kyc1Activity is being launched.
     */
    private Boolean _duplicatePrompt = false;

    /**
     * Each task's onPreExecute makes this visible and its onPostExecute hides it; onItemClick
     * treats visible as busy and ignores taps.
     */
    private ProgressBar _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beneficiary_list);
        _userId = Prefs.getUserUid(this);

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _beneficiaryListView = (ListView) findViewById(R.id.beneficiaryListView);
        _noRecordFoundTextView = (TextView) findViewById(R.id.noRecordFoundTextView);
        _btnAdd = (Button) findViewById(R.id.btnAdd);

        // INVISIBLE keeps the bar's layout space, unlike the GONE used for the empty-state text.
        _progressBar.setVisibility(View.INVISIBLE);
        _noRecordFoundTextView.setVisibility(View.GONE);

        // Null when the caller set no "action" extra, which routes taps to SendMoney1Activity.
        _action = getIntent().getStringExtra("action");

        _beneficiaryListView.setOnItemClickListener(this);

        _btnAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                getBeneficiaryLimit();
            }
        });

        // Both lookups start here; GetBeneficiaryTask's empty-list branch reads _kycId and
        // _duplicatePrompt, so its automatic Add launch depends on GetKycTask having already
        // delivered its result.
        getKyc();
        getBeneficiary();
    }

    /**
     * Runs GetKycTask only when Prefs.getCaUid returns a non-empty value; otherwise nothing
     * happens and _kycId stays empty.
     */
    public void getKyc() {
        String caId = Prefs.getCaUid(this);
        if (!Util.StringIsNullOrEmpty(caId)) {
            GetKycTask getKycTask = new GetKycTask();
            getKycTask.execute();
        }
    }

    /**
     * Same guard as getKyc; without a value the list stays empty and the no-record text stays
     * hidden.
     */
    public void getBeneficiary() {
        String caId = Prefs.getCaUid(this);
        if (!Util.StringIsNullOrEmpty(caId)) {
            GetBeneficiaryTask getBeneficiaryTask = new GetBeneficiaryTask();
            getBeneficiaryTask.execute();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are dropped while any task shows the progress bar, for example before the KYC id is
        // known.
        if (_progressBar.getVisibility() != View.VISIBLE) {
            // Get our ListView.
            ListView listView = (ListView)findViewById(R.id.beneficiaryListView);

            // Get the position's item.
            KycInfo.Kyc kyc = (KycInfo.Kyc)listView.getItemAtPosition(position);

            // Every tap sends action "View" with the whole record flattened into string extras.
            // For example, _action "Receiver List" opens Beneficiary1Activity, while any other
            // value or null opens SendMoney1Activity.
            Intent intent = null;

            // View Beneficiary
            if ("Receiver List".equals(_action)) {
                intent = new Intent(this, Beneficiary1Activity.class);
            } else {
                intent = new Intent(this, SendMoney1Activity.class);
                _userCountry = Prefs.getUserCountry(this);
            }
            intent.putExtra("action", "View");
            // Each value is trimmed before sending; several extra keys differ from the Kyc field
            // names, such as address carrying add, cardNo carrying finexus_wallet_id and
            // expiryDate carrying finexus_wallet_expdt.
            intent.putExtra("kycId", kyc.kyc_id.trim());
            intent.putExtra("kycNo", kyc.kyc_no.trim());
            intent.putExtra("firstName", kyc.first_name.trim());
            intent.putExtra("middleName", kyc.middle_name.trim());
            intent.putExtra("lastName", kyc.last_name.trim());
            intent.putExtra("fullName", kyc.fullname.trim());
            intent.putExtra("idType", kyc.id_type.trim());
            intent.putExtra("passportNo", kyc.passport_no.trim());
            intent.putExtra("phoneCountryCode", kyc.phone_country_code.trim());
            intent.putExtra("phone", kyc.phone.trim());
            intent.putExtra("nationality", kyc.nationality.trim());
            intent.putExtra("birthDate", kyc.birth_date_string.trim());
            intent.putExtra("gender", kyc.gender.trim());
            intent.putExtra("address", kyc.add.trim());
            intent.putExtra("postcode", kyc.postcode.trim());
            intent.putExtra("country", kyc.country.trim());
            intent.putExtra("state", kyc.state.trim());
            intent.putExtra("city", kyc.city.trim());
            intent.putExtra("passportIssueDate", kyc.passport_issue_date_string.trim());
            intent.putExtra("passportExpiryDate", kyc.passport_expiry_date_string.trim());
            intent.putExtra("passportIssuePlace", kyc.passport_issue_country.trim());
            intent.putExtra("remittancePurpose", kyc.remittance_purpose.trim());
            intent.putExtra("occupation", kyc.occupation.trim());
            intent.putExtra("employerName", kyc.employer_name.trim());
            intent.putExtra("fundSource", kyc.fund_source.trim());
            intent.putExtra("cardNo", kyc.finexus_wallet_id.trim());
            intent.putExtra("expiryDate", kyc.finexus_wallet_expdt.trim());
            // From here on, each beneficiary, bank, agent and customer value is trimmed and falls
            // back to an empty string when the trimmed text is empty, so receivers get "" rather
            // than whitespace.
            String beneficiarySno = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_sno.trim()))
                beneficiarySno = kyc.beneficiary_sno.trim();
            intent.putExtra("beneficiarySno", beneficiarySno);
            String beneficiaryFirstName = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_firstname.trim()))
                beneficiaryFirstName = kyc.beneficiary_firstname.trim();
            intent.putExtra("beneficiaryFirstName", beneficiaryFirstName);
            String beneficiaryMiddleName = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_middlename.trim()))
                beneficiaryMiddleName = kyc.beneficiary_middlename.trim();
            intent.putExtra("beneficiaryMiddleName", beneficiaryMiddleName);
            String beneficiaryLastName = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_lastname.trim()))
                beneficiaryLastName = kyc.beneficiary_lastname.trim();
            intent.putExtra("beneficiaryLastName", beneficiaryLastName);
            String beneficiaryFullName = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_fullname.trim()))
                beneficiaryFullName = kyc.beneficiary_fullname.trim();
            intent.putExtra("beneficiaryFullName", beneficiaryFullName);
            String beneficiaryAddress = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_add.trim()))
                beneficiaryAddress = kyc.beneficiary_add.trim();
            intent.putExtra("beneficiaryAddress", beneficiaryAddress);
            String beneficiaryPhone = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_phone.trim()))
                beneficiaryPhone = kyc.beneficiary_phone.trim();
            intent.putExtra("beneficiaryPhone", beneficiaryPhone);
            String remitCountry = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_nationality.trim()))
                remitCountry = kyc.beneficiary_nationality.trim();
            // Filled from the beneficiary's nationality, the same value the list row shows in its
            // country column.
            intent.putExtra("remitCountry", remitCountry);
            String relationship = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_relationship.trim()))
                relationship = kyc.beneficiary_relationship.trim();
            intent.putExtra("relationship", relationship);
            String bankName = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_bank_name.trim()))
                bankName = kyc.beneficiary_bank_name.trim();
            intent.putExtra("bankName", bankName);
            String bankAcctNo = "";
            if (!Util.StringIsNullOrEmpty(kyc.bank_acct_no.trim()))
                bankAcctNo = kyc.bank_acct_no.trim();
            intent.putExtra("bankAcctNo", bankAcctNo);
            String bankAcctHolderName = "";
            if (!Util.StringIsNullOrEmpty(kyc.bank_acct_name.trim()))
                bankAcctHolderName = kyc.bank_acct_name.trim();
            intent.putExtra("bankAcctHolderName", bankAcctHolderName);
            String paymentMode = "";
            if (!Util.StringIsNullOrEmpty(kyc.payment_mode.trim()))
                paymentMode = kyc.payment_mode.trim();
            intent.putExtra("paymentMode", paymentMode);
            String payoutAgentID = "";
            if (!Util.StringIsNullOrEmpty(kyc.payout_agent_id.trim()))
                payoutAgentID = kyc.payout_agent_id.trim();
            intent.putExtra("payoutAgentID", payoutAgentID);
            String locationID = "";
            if (!Util.StringIsNullOrEmpty(kyc.locationid.trim()))
                locationID = kyc.locationid.trim();
            intent.putExtra("locationID", locationID);
            String bankBranch = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_bank_branch.trim()))
                bankBranch = kyc.beneficiary_bank_branch.trim();
            intent.putExtra("bankBranch", bankBranch);
            String bankBranchID = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_bank_branch_id.trim()))
                bankBranchID = kyc.beneficiary_bank_branch_id.trim();
            intent.putExtra("bankBranchID", bankBranchID);
            String bankID = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_bank_id.trim()))
                bankID = kyc.beneficiary_bank_id.trim();
            intent.putExtra("bankID", bankID);
            String agentName = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_agent_name.trim()))
                agentName = kyc.beneficiary_agent_name.trim();
            intent.putExtra("agentName", agentName);
            String agentAddress = "";
            if (!Util.StringIsNullOrEmpty(kyc.address.trim()))
                agentAddress = kyc.address.trim();
            // Comes from kyc.address, not kyc.add, which was already sent above under "address".
            intent.putExtra("agentAddress", agentAddress);
            String customerType = "";
            if (!Util.StringIsNullOrEmpty(kyc.customer_type.trim()))
                customerType = kyc.customer_type.trim();
            intent.putExtra("customerType", customerType);
            String employerType = "";
            if (!Util.StringIsNullOrEmpty(kyc.employer_type.trim()))
                employerType = kyc.employer_type.trim();
            intent.putExtra("employerType", employerType);
            String idType = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_id_type.trim()))
                idType = kyc.beneficiary_id_type.trim();
            intent.putExtra("idType", idType);
            String idNo = "";
            if (!Util.StringIsNullOrEmpty(kyc.beneficiary_ic_no.trim()))
                idNo = kyc.beneficiary_ic_no.trim();
            intent.putExtra("idNo", idNo);
            startActivity(intent);
        }
    }

    /**
     * Uses the same Prefs guard as the lookups; an empty _kycId (KYC lookup not yet delivered, or
     * no record) shows kycIdEmpty and runs no check.
     */
    public void getBeneficiaryLimit() {
        String caId = Prefs.getCaUid(this);
        if (!Util.StringIsNullOrEmpty(caId)) {
            if ("".equals(_kycId)) {
                Toast.makeText(this, R.string.kycIdEmpty, Toast.LENGTH_LONG).show();
            } else {
                GetBeneficiaryLimitTask getBeneficiaryLimitTask = new GetBeneficiaryLimitTask();
                getBeneficiaryLimitTask.execute();
            }
        }
    }

    /**
     * Asks KycBLL whether the user already has the most beneficiaries allowed for _kycNo; true
     * means the limit is exceeded.
     */
    private class GetBeneficiaryLimitTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask makes background writes
         * visible to onPostExecute.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Stays null when the call throws, so onPostExecute can tell a failure apart from a
            // false answer.
            Boolean result = null;
            try {
                KycBLL kycBll = new KycBLL(BeneficiaryListActivity.this);
                result = kycBll.isExceedBeneficiaryLimit(_userId, _kycNo);
            } catch (Exception ex) {
                _exception = ex;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            _progressBar.setVisibility(View.INVISIBLE);
            Context context = BeneficiaryListActivity.this;
            // An exception takes precedence; a cancelled task, or a null result without an
            // exception, does nothing.
            if (_exception != null)
                Common.handleException(context, _exception);
            else if (!isCancelled() && result != null) {
                // The result is non-null here because of the check above, so unboxing cannot fail;
                // true shows exceedBeneficiaryLimit.
                if (result) {
                    Toast.makeText(context, R.string.exceedBeneficiaryLimit, Toast.LENGTH_LONG).show();
                } else if (result == false) {
                    // Opens the Add screen with an empty beneficiarySno and the stored KYC id and
                    // number; unlike GetBeneficiaryTask's automatic launch, this activity is not
                    // finished, so back returns to the list.
                    Intent intent = new Intent(BeneficiaryListActivity.this, Beneficiary1Activity.class);
                    intent.putExtra("action", "Add");
                    intent.putExtra("beneficiarySno", "");
                    intent.putExtra("kycId", _kycId);
                    intent.putExtra("kycNo", _kycNo);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * Adapter over the list returned by searchKYC; each row shows one beneficiary's serial number,
     * full name and nationality.
     */
    private class BeneficiaryListAdapter extends ArrayAdapter<KycInfo.Kyc> {

        private int _layoutResourceId;
        /**
         * The same list is passed to super; getCount and getView read it directly.
         */
        private List<KycInfo.Kyc> _beneficiaryList;

        public BeneficiaryListAdapter(Context mContext, int layoutResourceId, List<KycInfo.Kyc> beneficiaryList) {
            super(mContext, layoutResourceId, beneficiaryList);
            _layoutResourceId = layoutResourceId;
            _beneficiaryList = beneficiaryList;
        }

        @Override
        public int getCount() {
            return _beneficiaryList.size();
        }

        @Override
        public long getItemId(int position) {
            // Ids come from the element's hashCode rather than from its position.
            return _beneficiaryList.get(position).hashCode();
        }

        /**
         * Reuses convertView when the ListView recycles a row and inflates a new one otherwise;
         * attachToRoot is false so the ListView adds the row itself.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(_layoutResourceId, parent, false);
            }

            //Set data to controls
            KycInfo.Kyc beneficiary = _beneficiaryList.get(position);
            if (beneficiary != null) {
                // The add button follows whichever row was rendered last: a non-null item shows it
                // and a null item hides it.
                _btnAdd.setVisibility(View.VISIBLE);

                // Row views are looked up on every call rather than cached in a holder.
                TextView beneficiarySnoTextView = (TextView) row.findViewById(R.id.beneficiarySnoTextView);
                beneficiarySnoTextView.setText(beneficiary.beneficiary_sno.trim());

                TextView fullNameTextView = (TextView) row.findViewById(R.id.fullNameTextView);
                fullNameTextView.setText(beneficiary.beneficiary_fullname.trim());

                TextView countryTextView = (TextView) row.findViewById(R.id.countryTextView);
                countryTextView.setText(beneficiary.beneficiary_nationality.trim());
            } else {
                _btnAdd.setVisibility(View.GONE);
            }

            return row;
        }
    }

    /**
     * Fetches the beneficiary rows for _userId through searchKYC and binds them to the list; when
     * there are none, it may jump straight to the Add screen.
     */
    private class GetBeneficiaryTask extends AsyncTask<String, Integer, List<KycInfo.Kyc>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<KycInfo.Kyc> doInBackground(String... params) {
            List<KycInfo.Kyc> result = null;
            try {
                KycBLL kycBll = new KycBLL(BeneficiaryListActivity.this);
                result = kycBll.searchKYC(_userId);
            } catch (Exception ex) {
                _exception = ex;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<KycInfo.Kyc> result) {
            _progressBar.setVisibility(View.INVISIBLE);
            Context context = BeneficiaryListActivity.this;
            if (_exception != null)
                Common.handleException(context, _exception);
            else if (!isCancelled() && result != null) {
                // For an empty list the no-record text is shown in every case, before the
                // automatic launch is considered.
                if (result.size() <= 0) {
                    _noRecordFoundTextView.setVisibility(View.VISIBLE);
                    // Opens the Add screen and finishes only when a KYC id is known and GetKycTask
                    // did not find zero records. Example: _kycId "K1" with _duplicatePrompt false
                    // launches Beneficiary1Activity with action "Add", while an empty _kycId
                    // leaves the user on the empty list.
                    if (!"".equals(_kycId) && !_duplicatePrompt) {
                        Intent intent = new Intent(BeneficiaryListActivity.this, Beneficiary1Activity.class);
                        intent.putExtra("action", "Add");
                        intent.putExtra("beneficiarySno", "");
                        intent.putExtra("kycId", _kycId);
                        intent.putExtra("kycNo", _kycNo);
                        startActivity(intent);
                        finish();
                    }
                } else {
                    // Each completed task builds a new adapter from its result, replacing any
                    // earlier one.
                    int layoutResourceId = R.layout.activity_beneficiary_list_item;
                    BeneficiaryListAdapter beneficiaryListAdapter = new BeneficiaryListAdapter(BeneficiaryListActivity.this, layoutResourceId, result);
                    _beneficiaryListView.setAdapter(beneficiaryListAdapter);
                }
            }
        }
    }

    /**
     * Looks up the user's KYC records through searchKYCByUserId; the first record supplies _kycId
     * and _kycNo, and none at all sends the user to Kyc1Activity.
     */
    private class GetKycTask extends AsyncTask<String, Integer, List<KycInfo.Kyc>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<KycInfo.Kyc> doInBackground(String... params) {
            List<KycInfo.Kyc> result = null;
            try {
                KycBLL kycBll = new KycBLL(BeneficiaryListActivity.this);
                result = kycBll.searchKYCByUserId(_userId);
            } catch (Exception ex) {
                _exception = ex;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<KycInfo.Kyc> result) {
            _progressBar.setVisibility(View.INVISIBLE);
            Context context = BeneficiaryListActivity.this;
            if (_exception != null)
                Common.handleException(context, _exception);
            else if (!isCancelled() && result != null) {
                if (result.size() <= 0) {
                    _noRecordFoundTextView.setVisibility(View.VISIBLE);
                    // Set before finishing, so a GetBeneficiaryTask result that arrives afterwards
                    // skips its own automatic Add launch.
                    _duplicatePrompt = true;
                    Intent intent = new Intent(BeneficiaryListActivity.this, Kyc1Activity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // Only the first record is used; any later records are ignored.
                    KycInfo.Kyc kyc = result.get(0);
                    // A null first element leaves _kycId and _kycNo empty, so the add button keeps
                    // showing kycIdEmpty.
                    if (kyc != null) {
                        _kycId = kyc.kyc_id.trim();
                        _kycNo = kyc.kyc_no.trim();
                    }
                }
            }
        }
    }

}

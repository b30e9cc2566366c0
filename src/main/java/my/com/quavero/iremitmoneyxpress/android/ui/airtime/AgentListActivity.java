/*
 * Lets the user search their agents and pick one for an airtime transfer. onCreate binds the views
 * and then calls getAgent. getAgent starts a GetAgentTask with the trimmed search text, and the
 * task queries ArmasterBLL off the UI thread with the stored user uid and that keyword.
 * onPostExecute then reports an exception, shows the no-record text, or installs an
 * AgentListAdapter over the results. The progress bar doubles as a busy flag: onItemClick ignores
 * taps while it is visible, and any other tap opens TransferAirtimeActivity with the chosen
 * agent's details as extras.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.airtime;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.stad.android.common.util.Util;

import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class AgentListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    protected EditText _searchEditText;
    protected ImageButton _searchButton;
    protected ListView _agentListView;
    protected TextView _noRecordFoundTextView;
    private ProgressBar _progressBar;

    /**
     * Read once in onCreate and used by every GetAgentTask as the first query argument.
     */
    private String _userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agent_list);

        _userId = Prefs.getUserUid(this);

        _searchEditText = (EditText) findViewById(R.id.searchEditText);
        _searchButton = (ImageButton) findViewById(R.id.searchButton);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _agentListView = (ListView) findViewById(R.id.agentListView);
        _noRecordFoundTextView = (TextView) findViewById(R.id.noRecordFoundTextView);

        // INVISIBLE rather than GONE keeps the bar's layout space; its visibility is also what
        // onItemClick checks to tell whether a search is running.
        _progressBar.setVisibility(View.INVISIBLE);
        _noRecordFoundTextView.setVisibility(View.GONE);

        _agentListView.setOnItemClickListener(this);
        _searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAgent();
            }
        });

        // Runs a first search with the current search box text, so the list is filled on open
        // without pressing search.
        getAgent();
    }

    /**
     * No search starts when Util.StringIsNullOrEmpty reports the value from Prefs.getCaUid as null
     * or empty; the list then stays as it was. Each call builds a new task, because an AsyncTask
     * instance can only be executed once.
     */
    public void getAgent(){
        if(!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))){
            String keyword = _searchEditText.getText().toString().trim();
            GetAgentTask getAgentTask = new GetAgentTask();
            getAgentTask.execute(keyword);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored while a search is running, since the list may be about to be replaced.
        if(_progressBar.getVisibility() != View.VISIBLE){
            ListView listView = (ListView) findViewById(R.id.agentListView);
            ArmasterInfo.Armaster agent = (ArmasterInfo.Armaster) listView.getItemAtPosition(position);

            Intent intent = new Intent(this, TransferAirtimeActivity.class);
            intent.putExtra("fullName", agent.name.trim());
            intent.putExtra("nickName", agent.nick_name.trim());
            // Country code and number are joined as stored, while the row shows both trimmed; for
            // example "60" and "123456789" give "60123456789".
            intent.putExtra("phone", agent.phone_country_code + agent.phone);
            intent.putExtra("dbcode", agent.dbcode);
            startActivity(intent);
        }
    }

    /**
     * Binds each agent to a row layout, reusing recycled rows and writing the phone, full name and
     * nickname into them.
     */
    private class AgentListAdapter extends ArrayAdapter<ArmasterInfo.Armaster> {

        private int _layoutResourceId;
        private List<ArmasterInfo.Armaster> _agentList;

        public AgentListAdapter(Context context, int layoutResourceId, List<ArmasterInfo.Armaster> agentList) {
            super(context, layoutResourceId, agentList);
            _layoutResourceId = layoutResourceId;
            _agentList = agentList;
        }

        @Override
        public int getCount() {
            return _agentList.size();
        }

        @Override
        public long getItemId(int position) {
            // The id comes from the item's hashCode rather than from its position.
            return _agentList.get(position).hashCode();

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // Inflates only when the list offers no recycled row; passing false lets the ListView
            // attach the row itself.
            if(row == null){
                LayoutInflater li = LayoutInflater.from(getContext());
                row = li.inflate(_layoutResourceId, parent, false);
            }

            ArmasterInfo.Armaster agent = _agentList.get(position);
            // A null entry leaves a recycled row showing whatever it held before.
            if(agent != null){
                TextView phoneTextView = (TextView) row.findViewById(R.id.phoneTextView);
                phoneTextView.setText(agent.phone_country_code.trim() + agent.phone.trim());

                TextView fullNameTextView = (TextView) row.findViewById(R.id.fullNameTextView);
                fullNameTextView.setText(agent.name.trim());

                TextView nickNameTextView = (TextView) row.findViewById(R.id.nickNameTextView);
                nickNameTextView.setText(agent.nick_name.trim());
            }

            return row;
        }
    }

    private class GetAgentTask extends AsyncTask<String,Integer,List<ArmasterInfo.Armaster>> {

        /**
         * Set on the background thread and read in onPostExecute, which runs after doInBackground
         * finishes, so a failure reaches the UI thread.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            try{
                ArmasterBLL bll = new ArmasterBLL(AgentListActivity.this);
                // params[0] is the keyword passed by getAgent; any exception is stored and the
                // result becomes null.
                return bll.getArmasterBySponsorCode(_userId, params[0]);
            } catch (Exception e){
                _exception = e;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context context = AgentListActivity.this;

            // A failure takes precedence; a cancelled task or a null result leaves the list
            // unchanged.
            if(_exception != null){
                Common.handleException(context, _exception);
            }
            else if(!isCancelled() && result != null){
                // An empty result shows the no-record text and clears an earlier search's agents.
                if(result.size() <= 0){
                    _noRecordFoundTextView.setVisibility(View.VISIBLE);
                    Common.clearListView(_agentListView);
                } else {
                    _noRecordFoundTextView.setVisibility(View.GONE);
                    int layoutResourceId = R.layout.activity_agent_list_item;
                    AgentListAdapter agentListAdapter = new AgentListAdapter(AgentListActivity.this, layoutResourceId, result);
                    _agentListView.setAdapter(agentListAdapter);
                }
            }
        }
    }

}

/*
 * Lists the most recent outbox messages for the device and highlights those that arrived since the
 * list was last opened. onCreate finishes at once with a toast when the account has device
 * registration turned off. Otherwise it opens the device screen if no push registration id is
 * stored, and still starts the search. getNotificationList checks connectivity, copies the
 * pending-message count from preferences into _notiPendCount, and runs GetNotificationListTask.
 * That task's onPostExecute resets the stored count to zero and hands the list to
 * NotificationListAdapter, which reads _notiPendCount while drawing, so the highlight outlives the
 * reset of the preference.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.stad.android.common.net.NetUtil;
import com.stad.android.common.util.Util;

import java.text.SimpleDateFormat;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.MsgOutboxBLL;
import my.com.quavero.iremitmoneyxpress.android.info.MsgOutboxInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;
import my.com.quavero.iremitmoneyxpress.android.ui.common.device.DeviceActivity;

public class NotificationListActivity extends AppCompatActivity {

    protected ListView _notificationListView;
    protected ProgressBar _searchProgressBar;
    protected TextView _noRecordFoundTextView;
    /**
     * Copy of the pending count taken before the search; the adapter highlights positions below
     * it. Example: 3 pending highlights rows 0, 1 and 2.
     */
    protected int _notiPendCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_list);

        this._notificationListView = (ListView) findViewById(R.id.notificationListView);
        this._searchProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        this._noRecordFoundTextView = (TextView) findViewById(R.id.noRecordFoundTextView);
        this._searchProgressBar.setVisibility(View.INVISIBLE);
        this._noRecordFoundTextView.setVisibility(View.GONE);

        // With device registration off the activity finishes and no search runs.
        if (!Prefs.getCaRegDevice(NotificationListActivity.this)) {
            // notification not available
            Toast.makeText(NotificationListActivity.this, R.string.notificationNotAvailable, Toast.LENGTH_LONG).show();
            finish();
        } else {
            // check if device registered
            if (Util.StringIsNullOrEmpty(Prefs.getGcmRegId(NotificationListActivity.this))) {
                // The device screen is opened with showError set, but onCreate still goes on to
                // search, so the list loads behind it.
                Intent intent = new Intent(NotificationListActivity.this, DeviceActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("showError", true);
                startActivity(intent);
            }

            getNotificationList();
        }
    }

    public void getNotificationList() {
        // With no connection of any kind only a toast is shown, and the stored pending count is
        // kept for the next visit.
        if (!NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY)) {
            Toast.makeText(NotificationListActivity.this, R.string.notificationSearchNoConnection, Toast.LENGTH_LONG).show();
        } else {
            // get notification pending count
            this._notiPendCount = Prefs.getNotiPendCount(NotificationListActivity.this);

            // search notifications
            GetNotificationListTask getNotificationListTask = new GetNotificationListTask();
            getNotificationListTask.execute();
        }
    }

    public void onListItemClick(ListView parent, View view, int position, long id) {

    }

    /*
     * #############################
     * Task to get notification list
	 * #############################
	 */
    private class GetNotificationListTask extends AsyncTask<String, Integer, List<MsgOutboxInfo.MsgOutbox>> {

        /**
         * Holds an exception thrown in doInBackground so that onPostExecute, on the UI thread, can
         * report it.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // show progress
            _searchProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<MsgOutboxInfo.MsgOutbox> doInBackground(String... params) {
            List<MsgOutboxInfo.MsgOutbox> result = null;

            try {
                // get sent messages
                Context context = NotificationListActivity.this;
                // MsgOutboxBLL asks for at most 50 "sent" records.
                result = new MsgOutboxBLL(context).getLastMsgOutbox();
            } catch (Exception ex) {
                this._exception = ex;
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onPostExecute(List<MsgOutboxInfo.MsgOutbox> result) {
            Common.clearListView(_notificationListView);
            _searchProgressBar.setVisibility(View.INVISIBLE);
            Context context = NotificationListActivity.this;

            // Outcomes are checked in order: exception, cancellation, null result, empty list,
            // then display. Only the last resets the stored pending count, so after a failed or
            // empty search the pending messages are still counted next time.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (this.isCancelled()) {
                Toast.makeText(context, R.string.notificationSearchCancelMessage, Toast.LENGTH_LONG).show();
            } else if (result == null) {
                Toast.makeText(context, R.string.notificationSearchNullMessage, Toast.LENGTH_LONG).show();
            } else if (result.size() <= 0) {
                // An empty list shows the no-record text rather than a toast.
                _noRecordFoundTextView.setVisibility(View.VISIBLE);
            } else {
                // clear pending
                Prefs.setNotiPendCount(context, 0);

                // attach to adapter
                int listItemResId = R.layout.activity_notification_list_item;
                // _notiPendCount was captured before the task ran, so resetting the preference
                // just above does not remove the highlight from these rows.
                NotificationListAdapter notificationListAdapter = new NotificationListAdapter(NotificationListActivity.this, listItemResId, result);
                _notificationListView.setAdapter(notificationListAdapter);
            }
        }
    }

    /*
     * ###############################
     * Display the notification list
	 * ###############################
	 */
    private class NotificationListAdapter extends ArrayAdapter<MsgOutboxInfo.MsgOutbox> {
        /**
         * The same list passed to the superclass; getCount, getItemId and getView index it
         * directly.
         */
        private List<MsgOutboxInfo.MsgOutbox> _notificationList;
        private int _layoutResourceId;

        public NotificationListAdapter(Context context, int layoutResourceId, List<MsgOutboxInfo.MsgOutbox> notificationList) {
            super(context, layoutResourceId, notificationList);
            this._layoutResourceId = layoutResourceId;
            this._notificationList = notificationList;
        }

        @Override
        public int getCount() {
            return _notificationList.size();
        }

        @Override
        public long getItemId(int position) {
            // The row id is derived from the record's hashCode rather than from its position.
            return this._notificationList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;

            // A null convertView means no row can be reused, so a new one is inflated without
            // attaching it to parent; the list view attaches it itself.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(_layoutResourceId, parent, false);
            }

            // get message
            MsgOutboxInfo.MsgOutbox msgOutboxItem = _notificationList.get(position);
            // A null entry returns the row unchanged, either freshly inflated or as last drawn.
            if (msgOutboxItem != null) {

                // get message text
                TextView messageTextView = (TextView) row.findViewById(R.id.messageTextView);
                messageTextView.setText(msgOutboxItem.send_msg.trim());

                String inDateStr = "";
                if (msgOutboxItem.in_date != null) {
                    // The pattern gives two-digit day, two-digit month and four-digit year
                    // separated by dashes; in_time is appended after a space.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
                    inDateStr = formatter.format(msgOutboxItem.in_date);
                }

                if (!Util.StringIsNullOrEmpty(inDateStr)) {
                    // get in date
                    TextView inDateTimeTextView = (TextView) row.findViewById(R.id.inDateTimeTextView);
                    inDateTimeTextView.setText(inDateStr + " " + msgOutboxItem.in_time.trim());
                } else {
                    // a recycled row keeps no earlier message's date
                    ((TextView) row.findViewById(R.id.inDateTimeTextView)).setText("");
                }

                // The first rows, as many as were pending, are highlighted, however often a row
                // is drawn; a recycled row loses the highlight when it shows an older message.
                if (position < _notiPendCount) {
                    // change background color
                    row.findViewById(R.id.notificationImageView).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                    row.findViewById(R.id.notificationViewGroup).setBackgroundColor(getResources().getColor(R.color.colorPrimaryDark));
                } else {
                    row.findViewById(R.id.notificationImageView).setBackgroundColor(Color.TRANSPARENT);
                    row.findViewById(R.id.notificationViewGroup).setBackgroundColor(Color.TRANSPARENT);
                }
            }

            return row;
        }
    }
}

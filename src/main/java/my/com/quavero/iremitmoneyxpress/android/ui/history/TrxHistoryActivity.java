/*
 * Lists the signed-in user's send transactions between two dates handed in by the launching
 * Intent. onCreate stores the dates and the user id, hides both the progress bar and the
 * empty-list message, then starts a background query through KycBLL. The query runs only when
 * Prefs holds a CaUid. When it returns, a non-empty list is bound to the ListView through
 * TrxListAdapter, which formats each transaction into one row. An empty list reveals the no-record
 * message, and a thrown exception goes to Common.handleException.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.history;

import android.content.Context;
import android.content.Intent;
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

import com.stad.android.common.util.Util;

import java.text.SimpleDateFormat;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.SendTransactionInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class TrxHistoryActivity extends AppCompatActivity {

    /**
     * Stays empty until an adapter is set after a non-empty query result.
     */
    protected ListView _trxHistoryListView;         // Transaction history
    protected TextView _noRecordFoundTextView;


    private ProgressBar _progressBar;

    /**
     * Sent to KycBLL as the user filter for the history lookup.
     */
    private String _userId = "";

    /**
     * Strings in "year/month/day" form from the search screen, passed unchanged to KycBLL; null if
     * the extra is missing.
     */
    private String _dateFrom = "";

    private String _dateTo = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_trx_history_list);

        // retrieve user Id for the history lookup

        this._userId = Prefs.getUserUid(TrxHistoryActivity.this);

        this._progressBar = (ProgressBar) this.findViewById(R.id.progressBar);

        this._trxHistoryListView = (ListView) this.findViewById(R.id.trxHistoryListView);       // Transaction history
        this._noRecordFoundTextView = (TextView) this.findViewById(R.id.noRecordFoundTextView);

        // Both views start hidden; only the task's outcome decides which one, if any, becomes
        // visible.
        this._progressBar.setVisibility(View.INVISIBLE);
        this._noRecordFoundTextView.setVisibility(View.GONE);

        Intent intent = this.getIntent();
        this._dateFrom = intent.getStringExtra("dateFrom");
        this._dateTo = intent.getStringExtra("dateTo");

        this.getTrxHistory();
    }

    public void getTrxHistory() {

        // Without a CaUid no query runs, and the screen stays blank with neither list nor message.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetTrxHistoryTask getTrxHistoryTask = new GetTrxHistoryTask();
            getTrxHistoryTask.execute();
        }
    }

    private class GetTrxHistoryTask extends AsyncTask<String, Integer, List<SendTransactionInfo.SendTransaction>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Shown on the main thread before the background work starts; onPostExecute hides it
            // first, whatever the outcome.
            TrxHistoryActivity.this._progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<SendTransactionInfo.SendTransaction> doInBackground(String... params) {

            List<SendTransactionInfo.SendTransaction> result = null;

            try {

                KycBLL kycBLL = new KycBLL(TrxHistoryActivity.this);
                // The third argument is always empty and the last is the fixed "ALL"; only the
                // dates and the user id vary.
                result = kycBLL.getSendTransactionByDateKeyword(TrxHistoryActivity.this._dateFrom, TrxHistoryActivity.this._dateTo, "", TrxHistoryActivity.this._userId, "ALL");

            } catch (Exception e) {
                this._exception = e;
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<SendTransactionInfo.SendTransaction> result) {

            TrxHistoryActivity.this._progressBar.setVisibility(View.INVISIBLE);
            final Context context = TrxHistoryActivity.this;

            if (this._exception != null) {
                // exception
                Common.handleException(context, this._exception);
            } else {
                if (!isCancelled()) {

                    // A null result with no exception shows neither the list nor the no-record
                    // message.
                    if (result != null) {

                        if (result.size() <= 0) {

                            TrxHistoryActivity.this._noRecordFoundTextView.setVisibility(View.VISIBLE);

                        } else {

                            final int layoutResourceId = R.layout.activity_trx_history_list_item;
                            // The adapter receives the result list itself, so rows reflect exactly
                            // what the query returned, in its order.
                            TrxListAdapter trxListAdapter = new TrxListAdapter(TrxHistoryActivity.this, layoutResourceId, result);
                            TrxHistoryActivity.this._trxHistoryListView.setAdapter(trxListAdapter);
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps its own reference to the list it was given, and getCount and getView read from that
     * reference rather than from the base class.
     */
    private class TrxListAdapter extends ArrayAdapter<SendTransactionInfo.SendTransaction> {

        public TrxListAdapter(Context context, int textViewResourceId, List<SendTransactionInfo.SendTransaction> trxHistoryList) {

            super(context, textViewResourceId, trxHistoryList);

            // getView inflates this layout whenever there is no recycled row to reuse.
            this._layoutResourceId = textViewResourceId;
            this._trxHistoryList = trxHistoryList;
        }

        private int _layoutResourceId;
        private List<SendTransactionInfo.SendTransaction> _trxHistoryList;

        @Override
        public int getCount() {

            return this._trxHistoryList.size();
        }

        @Override
        public long getItemId(int position) {

            // Row ids come from each element's hashCode, not from its position.
            return this._trxHistoryList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled rows are reused as they are, so every text view below is set on each call,
            // including the "-" fallbacks, to keep text from an earlier row out.
            View view = convertView;

            if (view == null) {

                // no view to re-use, create new

                LayoutInflater inflater = LayoutInflater.from(this.getContext());
                view = inflater.inflate(_layoutResourceId, parent, false);
            }

            // get data item for this position

            SendTransactionInfo.SendTransaction trxHistoryItem = _trxHistoryList.get(position);

            // prepare listitem

            if (trxHistoryItem != null) {

                // prepare view

                TextView receiptNoTextView = (TextView) view.findViewById(R.id.receiptNoTextView);
                // %10s left-pads with spaces, which are then turned into zeros: ID 4521 becomes
                // "0000004521"; IDs with more than ten digits are not cut.
                receiptNoTextView.setText(String.format("%10s", Integer.toString(trxHistoryItem.ID)).replace(' ', '0'));

                // "hh:mma" is a 12-hour clock with an AM/PM marker, so 14:05 shows as "02:05PM"
                // under an English default locale.
                SimpleDateFormat createDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mma");
                TextView trxDateTextView = (TextView) view.findViewById(R.id.trxDateTextView);
                trxDateTextView.setText(createDateFormat.format(trxHistoryItem.create_date));

                TextView receiverNameTextView = (TextView) view.findViewById(R.id.receiverNameTextView);
                // Both name parts are trimmed and joined with a single space.
                receiverNameTextView.setText(trxHistoryItem.receiver_first_name.trim() + " " + trxHistoryItem.receiver_last_name.trim());

                TextView remitAmountTextView = (TextView) view.findViewById(R.id.remitAmountTextView);
                // The remit-amount view shows the balance field, and the next view shows
                // remit_amount; both use two decimals, so 1500.5 appears as "1500.50".
                remitAmountTextView.setText(String.format("%.2f", trxHistoryItem.balance));

                TextView tlAmountTextView = (TextView) view.findViewById(R.id.tlAmountTextView);
                tlAmountTextView.setText(String.format("%.2f", trxHistoryItem.remit_amount));

                TextView trxStatusTextView = (TextView) view.findViewById(R.id.trxStatusTextView);
                trxStatusTextView.setText(trxHistoryItem.send_status.trim());

                TextView paymentStatusTextView = (TextView) view.findViewById(R.id.paymentStatusTextView);
                paymentStatusTextView.setText(trxHistoryItem.payment_status.trim());

                TextView fpxTxnTimeTextView = (TextView) view.findViewById(R.id.fpxTxnTimeTextView);
                // trim() runs before the emptiness check, so these FPX fields must be non-null; a
                // blank or whitespace-only value shows "-".
                if (!Util.StringIsNullOrEmpty(trxHistoryItem.fpx_fpxTxnTime.trim())) {
                    fpxTxnTimeTextView.setText(trxHistoryItem.fpx_fpxTxnTime.trim());
                } else {
                    fpxTxnTimeTextView.setText("-");
                }

                TextView fpxOrderNoTextView = (TextView) view.findViewById(R.id.fpxOrderNoTextView);
                // Same blank-to-"-" rule for the seller order number.
                if (!Util.StringIsNullOrEmpty(trxHistoryItem.fpx_sellerOrderNo.trim())) {
                    fpxOrderNoTextView.setText(trxHistoryItem.fpx_sellerOrderNo.trim());
                } else {
                    fpxOrderNoTextView.setText("-");
                }

                TextView fpxTrxIdTextView = (TextView) view.findViewById(R.id.fpxTrxIdTextView);
                // Same rule for the FPX transaction id.
                if (!Util.StringIsNullOrEmpty(trxHistoryItem.fpx_fpxTxnId.trim())) {
                    fpxTrxIdTextView.setText(trxHistoryItem.fpx_fpxTxnId.trim());
                } else {
                    fpxTrxIdTextView.setText("-");
                }

                TextView fpxBankNameTextView = (TextView) view.findViewById(R.id.fpxBankNameTextView);
                // Same rule for the buyer bank name.
                if (!Util.StringIsNullOrEmpty(trxHistoryItem.fpx_buyerBankName.trim())) {
                    fpxBankNameTextView.setText(trxHistoryItem.fpx_buyerBankName.trim());
                } else {
                    fpxBankNameTextView.setText("-");
                }
            }

            // If the list element is null, the row comes back with whatever text it last held.
            return view;
        }
    }
}

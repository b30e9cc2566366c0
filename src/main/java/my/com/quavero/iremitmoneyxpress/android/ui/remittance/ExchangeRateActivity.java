/*
 * Fetches a list of exchange rates in the background and shows them in a ListView, one row per
 * rate. onCreate loads the layout and hides both the progress bar and the empty-list message. It
 * then calls getExchangeRate, which starts GetExchangeRateTask only when a CA uid is stored in
 * Prefs. The task shows the progress bar and loads the list through KycBLL off the main thread.
 * When it finishes, it either passes a caught exception to Common.handleException, shows the
 * empty-list message, or installs an ExchangeRateListAdapter that fills each row with a flag
 * image, names, the rate and a timestamp.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.stad.android.common.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.KycBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ExchangeRateInfo.ExchangeRate;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class ExchangeRateActivity extends AppCompatActivity {
    protected ListView _exchangeRateListView;
    protected TextView _noRecordFoundTextView;

    private ProgressBar _progressBar;
    private String _userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exchange_rate_list);

        _userId = Prefs.getUserUid(ExchangeRateActivity.this);

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _exchangeRateListView = (ListView) findViewById(R.id.exchangeRateListView);
        _noRecordFoundTextView = (TextView) findViewById(R.id.noRecordFoundTextView);

        _progressBar.setVisibility(View.INVISIBLE);
        _noRecordFoundTextView.setVisibility(View.GONE);

        getExchangeRate();
    }

    /**
     * When the stored CA uid is null or empty, no task runs, so the progress bar and the
     * empty-list message both stay hidden and the list stays blank.
     */
    public void getExchangeRate() {
        if(!Util.StringIsNullOrEmpty(Prefs.getCaUid(ExchangeRateActivity.this))) {
            GetExchangeRateTask getExchangeRateTask = new GetExchangeRateTask();
            getExchangeRateTask.execute();
        }
    }

    /**
     * Keeps its own reference to the list it is given and answers getCount and each row lookup
     * from that list.
     */
    private class ExchangeRateListAdapter extends ArrayAdapter<ExchangeRate> {
        private int _layoutResourceId;
        private List<ExchangeRate> _exchangeRateList;

        public ExchangeRateListAdapter(Context context, int layoutResourceId, List<ExchangeRate> objects) {
            super(context, layoutResourceId, objects);

            _layoutResourceId = layoutResourceId;
            _exchangeRateList = objects;
        }

        @Override
        public int getCount() {
            return _exchangeRateList.size();
        }

        @Override
        public long getItemId(int position) {
            // The item id comes from the element's hashCode rather than from its position.
            return _exchangeRateList.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when the ListView supplies one and inflates the item layout
            // only when it is null, so every view below is set again on each call to replace the
            // previous item's values.
            View row = convertView;

            if(row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(_layoutResourceId, parent, false);
            }

            ExchangeRate exchangeRateInfo = _exchangeRateList.get(position);

            // A null element skips all binding and returns the row as it is.
            if(exchangeRateInfo != null) {
                String thumbnailImageFile = "";

                // The photo field may hold several lines. It is split on CRLF, LF or CR, and the
                // first line that begins with the marker gives the image path with the marker
                // removed. When no line matches, the empty string is passed to the image loader.
                if(!Util.StringIsNullOrEmpty(exchangeRateInfo.country_photo_filename)) {
                    String imageUriStr = "[t0ImageUri]";
                    String [] imagePathArr = exchangeRateInfo.country_photo_filename.split("\r?\n|\r");

                    for(int i=0; i<imagePathArr.length; i++) {
                        if(imagePathArr[i].startsWith(imageUriStr)) {
                            thumbnailImageFile = imagePathArr[i].substring(imageUriStr.length());
                            break;
                        }
                    }
                }

                ImageView countryPhotoView = (ImageView)row.findViewById(R.id.countryPhotoView);
                ImageLoader.getInstance().displayImage(thumbnailImageFile, countryPhotoView);

                TextView countryTextView = (TextView) row.findViewById(R.id.countryTextView);
                countryTextView.setText(exchangeRateInfo.name);

                TextView currencyTextView = (TextView) row.findViewById(R.id.currencyTextView);
                currencyTextView.setText(exchangeRateInfo.currency_desc);

                TextView currencyCodeTextView = (TextView) row.findViewById(R.id.currencyCodeTextView);
                currencyCodeTextView.setText(exchangeRateInfo.currency);

                TextView exchangeRateTextView = (TextView) row.findViewById(R.id.exchangeRateTextView);
                // The rate string is parsed as a double and shown with four decimals, so "3.25"
                // becomes "3.2500". A non-numeric value makes Double.valueOf throw
                // NumberFormatException.
                exchangeRateTextView.setText(String.format("%.4f", Double.valueOf(exchangeRateInfo.sell_cur_rate)));

                // Shows the device's current time at the moment the row is bound, not a time read
                // from the rate record. The format is day-month-year with a 12-hour clock and an
                // AM/PM marker.
                SimpleDateFormat rateAsAtDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mma");
                TextView rateAsAtTextView = (TextView) row.findViewById(R.id.rateAsAtTextView);
                rateAsAtTextView.setText(rateAsAtDateFormat.format(Calendar.getInstance().getTime()));
            }

            return row;
        }
    }

    private class GetExchangeRateTask extends AsyncTask<String, Integer, List<ExchangeRate>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Made visible here on the main thread before doInBackground runs; onPostExecute hides
            // it again.
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ExchangeRate> doInBackground(String... strings) {
            // Stays null if getAllExchangeRate throws. The exception is kept in _exception so that
            // onPostExecute can report it on the main thread.
            List<ExchangeRate> exchangeRateList = null;

            try {
                KycBLL kycBLL = new KycBLL(ExchangeRateActivity.this);
                exchangeRateList = kycBLL.getAllExchangeRate("");
            } catch (Exception ex) {
                _exception = ex;
            }

            return exchangeRateList;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final List<ExchangeRate> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            Context baseContext = ExchangeRateActivity.this;

            // An exception takes priority over the result. A null result with no exception leaves
            // the list and the message untouched, and an empty list shows the no-record text.
            if(_exception != null) {
                Common.handleException(baseContext, _exception);
            } else if(!isCancelled()) {
                if (result != null) {
                    if(result.size() <= 0) {
                        _noRecordFoundTextView.setVisibility(View.VISIBLE);
                    } else {
                        int layoutResourceId = R.layout.activity_exchange_rate_list_item;
                        ExchangeRateListAdapter exchangeRateListAdapter = new ExchangeRateListAdapter(ExchangeRateActivity.this, layoutResourceId, result);
                        _exchangeRateListView.setAdapter(exchangeRateListAdapter);
                    }
                }
            }
        }
    }
}

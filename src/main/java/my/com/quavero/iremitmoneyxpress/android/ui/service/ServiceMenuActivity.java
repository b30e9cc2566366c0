/*
 * Shows a three-by-three grid of service tiles, each an image and a label, filled from a list that
 * TelcoBLL.getAllService returns for the stored user id. onCreate binds the views and sets up the
 * image loader before it starts the fetch. GetTelcoTask fetches the list off the UI thread, then
 * writes list entries 0 to 8 into the tiles in row-major order, row 1 first. It also stores each
 * entry's image URI, name and account number in per-tile fields. The click listeners read those
 * same fields and open BillPayment1Activity with them as extras, but only for a tile whose label
 * shows non-blank text.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.stad.android.common.util.Util;

import java.io.File;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.TelcoBLL;
import my.com.quavero.iremitmoneyxpress.android.info.TelcoCommInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class ServiceMenuActivity extends AppCompatActivity {

    /**
     * Tile views are named by row then column, so 11 is top-left, 13 is top-right and 33 is
     * bottom-right; each tile has one ImageView and one TextView.
     */
    private ImageView _menu11ImageView;
    private TextView _menu11TextView;
    private ImageView _menu12ImageView;
    private TextView _menu12TextView;
    private ImageView _menu13ImageView;
    private TextView _menu13TextView;
    private ImageView _menu21ImageView;
    private TextView _menu21TextView;
    private ImageView _menu22ImageView;
    private TextView _menu22TextView;
    private ImageView _menu23ImageView;
    private TextView _menu23TextView;
    private ImageView _menu31ImageView;
    private TextView _menu31TextView;
    private ImageView _menu32ImageView;
    private TextView _menu32TextView;
    private ImageView _menu33ImageView;
    private TextView _menu33TextView;

    /**
     * Visible only while GetTelcoTask runs: shown in onPreExecute and hidden again in
     * onPostExecute.
     */
    private ProgressBar _progressBar;
    /**
     * Read from Prefs once in onCreate and passed to TelcoBLL.getAllService by the background
     * task.
     */
    private String _userId = "";

    /**
     * Per-tile details sent as extras when a tile is tapped. Empty until onPostExecute copies a
     * non-blank value from the matching list entry, and cleared again at the start of each fetch.
     */
    private String _telcoAcctNo11 = "";
    private String _telcoImageUri11 = "";
    private String _telcoName11 = "";
    private String _telcoAcctNo12 = "";
    private String _telcoImageUri12 = "";
    private String _telcoName12 = "";
    private String _telcoAcctNo13 = "";
    private String _telcoImageUri13 = "";
    private String _telcoName13 = "";
    private String _telcoAcctNo21 = "";
    private String _telcoImageUri21 = "";
    private String _telcoName21 = "";
    private String _telcoAcctNo22 = "";
    private String _telcoImageUri22 = "";
    private String _telcoName22 = "";
    private String _telcoAcctNo23 = "";
    private String _telcoImageUri23 = "";
    private String _telcoName23 = "";
    private String _telcoAcctNo31 = "";
    private String _telcoImageUri31 = "";
    private String _telcoName31 = "";
    private String _telcoAcctNo32 = "";
    private String _telcoImageUri32 = "";
    private String _telcoName32 = "";
    private String _telcoAcctNo33 = "";
    private String _telcoImageUri33 = "";
    private String _telcoName33 = "";

    /**
     * Lifecycle order matters here: every view must be found and the image loader set up before
     * getTelco runs, because the task's onPostExecute writes into these views and calls
     * displayImage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The findViewById calls below depend on this layout already being set; without it they
        // would return null and the casts and listener setup would fail.
        setContentView(R.layout.activity_service_menu);

        // Captured before the fetch starts, so the background task reads a value already fixed on
        // the UI thread.
        _userId = Prefs.getUserUid(this);

        _menu11ImageView = (ImageView)findViewById(R.id.menu11ImageView);
        _menu12ImageView = (ImageView)findViewById(R.id.menu12ImageView);
        _menu13ImageView = (ImageView)findViewById(R.id.menu13ImageView);
        _menu21ImageView = (ImageView)findViewById(R.id.menu21ImageView);
        _menu22ImageView = (ImageView)findViewById(R.id.menu22ImageView);
        _menu23ImageView = (ImageView)findViewById(R.id.menu23ImageView);
        _menu31ImageView = (ImageView)findViewById(R.id.menu31ImageView);
        _menu32ImageView = (ImageView)findViewById(R.id.menu32ImageView);
        _menu33ImageView = (ImageView)findViewById(R.id.menu33ImageView);

        _menu11TextView = (TextView)findViewById(R.id.menu11TextView);
        _menu12TextView = (TextView)findViewById(R.id.menu12TextView);
        _menu13TextView = (TextView)findViewById(R.id.menu13TextView);
        _menu21TextView = (TextView)findViewById(R.id.menu21TextView);
        _menu22TextView = (TextView)findViewById(R.id.menu22TextView);
        _menu23TextView = (TextView)findViewById(R.id.menu23TextView);
        _menu31TextView = (TextView)findViewById(R.id.menu31TextView);
        _menu32TextView = (TextView)findViewById(R.id.menu32TextView);
        _menu33TextView = (TextView)findViewById(R.id.menu33TextView);

        _progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // Hidden at start; it is shown only if getTelco actually starts a task.
        _progressBar.setVisibility(View.INVISIBLE);

        // Universal Image Loader has to be set up with a configuration before displayImage is
        // called. That call is made in onPostExecute and in getCompanyImageShow.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // A tap does nothing while the label is blank after trimming. onPostExecute sets a label
        // only from a non-blank name, so only tiles filled with a named entry open the payment
        // screen. The three extras are whatever the tile's fields hold at tap time.
        _menu11ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu11TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri11);
                    intent.putExtra("telcoName", _telcoName11);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo11);
                    startActivity(intent);
                }
            }
        });

        // The label opens the same screen with the same extras as its image, so the whole tile is
        // tappable.
        _menu11TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu11TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri11);
                    intent.putExtra("telcoName", _telcoName11);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo11);
                    startActivity(intent);
                }
            }
        });

        // Top-middle tile, fed by list index 1; same rule: a blank label means no navigation.
        _menu12ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu12TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri12);
                    intent.putExtra("telcoName", _telcoName12);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo12);
                    startActivity(intent);
                }
            }
        });

        // Label twin of the top-middle image listener.
        _menu12TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu12TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri12);
                    intent.putExtra("telcoName", _telcoName12);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo12);
                    startActivity(intent);
                }
            }
        });

        // Top-right tile, fed by list index 2.
        _menu13ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu13TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri13);
                    intent.putExtra("telcoName", _telcoName13);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo13);
                    startActivity(intent);
                }
            }
        });

        // Label twin of the top-right image listener.
        _menu13TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu13TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri13);
                    intent.putExtra("telcoName", _telcoName13);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo13);
                    startActivity(intent);
                }
            }
        });

        // Middle-left tile, fed by list index 3, the first entry of the second row.
        _menu21ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu21TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri21);
                    intent.putExtra("telcoName", _telcoName21);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo21);
                    startActivity(intent);
                }
            }
        });

        // Label twin of the middle-left image listener.
        _menu21TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu21TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri21);
                    intent.putExtra("telcoName", _telcoName21);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo21);
                    startActivity(intent);
                }
            }
        });

        // Centre tile, fed by list index 4.
        _menu22ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu22TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri22);
                    intent.putExtra("telcoName", _telcoName22);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo22);
                    startActivity(intent);
                }
            }
        });

        // Label twin of the centre image listener.
        _menu22TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu22TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri22);
                    intent.putExtra("telcoName", _telcoName22);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo22);
                    startActivity(intent);
                }
            }
        });

        // Middle-right tile, fed by list index 5.
        _menu23ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu23TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri23);
                    intent.putExtra("telcoName", _telcoName23);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo23);
                    startActivity(intent);
                }
            }
        });

        // Label twin of the middle-right image listener.
        _menu23TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu23TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri23);
                    intent.putExtra("telcoName", _telcoName23);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo23);
                    startActivity(intent);
                }
            }
        });

        // Bottom-left tile, fed by list index 6, the first entry of the third row.
        _menu31ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu31TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri31);
                    intent.putExtra("telcoName", _telcoName31);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo31);
                    startActivity(intent);
                }
            }
        });

        // Label twin of the bottom-left image listener.
        _menu31TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu31TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri31);
                    intent.putExtra("telcoName", _telcoName31);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo31);
                    startActivity(intent);
                }
            }
        });

        // Bottom-middle tile, fed by list index 7.
        _menu32ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu32TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri32);
                    intent.putExtra("telcoName", _telcoName32);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo32);
                    startActivity(intent);
                }
            }
        });

        // Label twin of the bottom-middle image listener.
        _menu32TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu32TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri32);
                    intent.putExtra("telcoName", _telcoName32);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo32);
                    startActivity(intent);
                }
            }
        });

        // Bottom-right tile, fed by list index 8, the last entry the grid can show.
        _menu33ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu33TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri33);
                    intent.putExtra("telcoName", _telcoName33);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo33);
                    startActivity(intent);
                }
            }
        });

        // Label twin of the bottom-right image listener.
        _menu33TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!"".equals(_menu33TextView.getText().toString().trim())) {
                    Intent intent = new Intent(ServiceMenuActivity.this, BillPayment1Activity.class);
                    intent.putExtra("telcoImageUri", _telcoImageUri33);
                    intent.putExtra("telcoName", _telcoName33);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo33);
                    startActivity(intent);
                }
            }
        });

        // Called last so the listeners and views are ready before any result can arrive.
        getTelco();
    }

    /**
     * Puts an image into the given view, trying the loader's caches first so that a cached picture
     * can be set directly without a new load.
     */
    private void getCompanyImageShow(String imageUri, ImageView imageView) {
        if (Util.StringIsNullOrEmpty(imageUri)) {
            ImageLoader.getInstance().displayImage(imageUri, imageView);
        } else {
            // Looks up the memory cache; it can hold more than one bitmap for the same URI, and
            // the first one found is used.
            List<Bitmap> imageMemCache = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
            if (imageMemCache == null || imageMemCache.isEmpty()) {
                // On a memory miss it tries the disk cache and decodes the file directly on the
                // calling thread.
                File imageFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
                if (imageFile != null && imageFile.exists()) {
                    Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    imageView.setImageBitmap(imageBitmap);
                } else {
                    // On a miss in both caches it hands the URI to the loader, which loads the
                    // image into the view.
                    ImageLoader.getInstance().displayImage(imageUri, imageView);
                }
            } else {
                imageView.setImageBitmap(imageMemCache.get(0));
            }
        }
    }

    /**
     * The fetch starts only when Prefs holds a non-empty CA uid. Otherwise no task runs, the
     * progress bar stays hidden and every tile keeps its layout content. Each call creates a fresh
     * task, because an AsyncTask instance can be executed only once.
     */
    public void getTelco() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetTelcoTask getTelcoTask = new GetTelcoTask();
            getTelcoTask.execute();
        }
    }


    /**
     * Takes no parameters (execute() is called with none), reports no progress, and yields the
     * fetched list, or null if the fetch threw.
     */
    private class GetTelcoTask extends AsyncTask<String, Integer, List<TelcoCommInfo.TelcoComm>> {

        /**
         * Set in doInBackground when the fetch throws and read in onPostExecute. Any error
         * handling that touches the UI then runs on the UI thread, not in the background.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the bar is visible for the whole
            // fetch.
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<TelcoCommInfo.TelcoComm> doInBackground(String... parms) {
            // Stays null if clearing or fetching throws, and onPostExecute then takes the error
            // branch.
            List<TelcoCommInfo.TelcoComm> telcoCommList = null;

            try {
                // Clears all 27 per-tile strings before fetching, so each stored detail comes from
                // the current result or stays empty.
                _telcoAcctNo11 = "";
                _telcoImageUri11 = "";
                _telcoName11 = "";
                _telcoAcctNo12 = "";
                _telcoImageUri12 = "";
                _telcoName12 = "";
                _telcoAcctNo13 = "";
                _telcoImageUri13 = "";
                _telcoName13 = "";
                _telcoAcctNo21 = "";
                _telcoImageUri21 = "";
                _telcoName21 = "";
                _telcoAcctNo22 = "";
                _telcoImageUri22 = "";
                _telcoName22 = "";
                _telcoAcctNo23 = "";
                _telcoImageUri23 = "";
                _telcoName23 = "";
                _telcoAcctNo31 = "";
                _telcoImageUri31 = "";
                _telcoName31 = "";
                _telcoAcctNo32 = "";
                _telcoImageUri32 = "";
                _telcoName32 = "";
                _telcoAcctNo33 = "";
                _telcoImageUri33 = "";
                _telcoName33 = "";

                // The BLL is built with the activity as its context and is called on the
                // background thread; getAllService is keyed by the user id read in onCreate.
                TelcoBLL telcoBLL = new TelcoBLL(ServiceMenuActivity.this);
                telcoCommList = telcoBLL.getAllService(_userId);
            } catch (Exception ex) {
                _exception = ex;
            }

            return telcoCommList;
        }

        /**
         * Adds nothing beyond the base call; nothing in this task publishes progress.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<TelcoCommInfo.TelcoComm> telcoCommList) {
            // Hidden first so that the bar disappears in every outcome: error, cancellation, empty
            // list or success.
            _progressBar.setVisibility(View.INVISIBLE);
            Context context = ServiceMenuActivity.this;

            // On error the grid is left untouched and the exception goes to Common.handleException
            // with the activity as its context.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                // A cancelled task does not write into the tiles.
                if (!isCancelled()) {
                    // A null or empty list leaves every tile as it was. For a list of size n, the
                    // blocks below fill tiles for indexes 0 to min(n, 9) - 1 in row-major order.
                    // With 5 entries, for example, the checks for sizes above 0 to 4 pass, filling
                    // 11, 12, 13, 21 and 22 while 23, 31, 32 and 33 stay as they were. Entries
                    // past index 8 are never shown.
                    if ((telcoCommList != null) && telcoCommList.size() > 0) {
                        if (telcoCommList.size() > 0) {
                            // Index 0 goes to the top-left tile.
                            TelcoCommInfo.TelcoComm telcoComm = telcoCommList.get(0);
                            // Each of the three values is checked on its own after trimming. The
                            // image is shown and its URI stored only when the URI is non-blank, so
                            // an entry with a blank URI leaves the tile's image view as it was.
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_image_uri.trim())) {
                                ImageLoader.getInstance().displayImage(telcoComm.telco_image_uri.trim(), _menu11ImageView);
                                _telcoImageUri11 = telcoComm.telco_image_uri.trim();
                            }
                            // Setting the label is what makes this tile respond to taps, since the
                            // click listeners test the label text, not the stored name.
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_name.trim())) {
                                _menu11TextView.setText(telcoComm.telco_name.trim());
                                _telcoName11 = telcoComm.telco_name.trim();
                            }
                            // The account number is only stored for the extras, never shown. A
                            // blank one leaves _telcoAcctNo11 empty, as it was after the reset.
                            if (!Util.StringIsNullOrEmpty(telcoComm.acct_no.trim())) {
                                _telcoAcctNo11 = telcoComm.acct_no.trim();
                            }
                        }

                        if (telcoCommList.size() > 1) {
                            // Index 1 goes to the top-middle tile, with the same per-value rules
                            // as index 0.
                            TelcoCommInfo.TelcoComm telcoComm = telcoCommList.get(1);
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_image_uri.trim())) {
                                ImageLoader.getInstance().displayImage(telcoComm.telco_image_uri.trim(), _menu12ImageView);
                                _telcoImageUri12 = telcoComm.telco_image_uri.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_name.trim())) {
                                _menu12TextView.setText(telcoComm.telco_name.trim());
                                _telcoName12 = telcoComm.telco_name.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.acct_no.trim())) {
                                _telcoAcctNo12 = telcoComm.acct_no.trim();
                            }
                        }

                        if (telcoCommList.size() > 2) {
                            // Index 2 goes to the top-right tile, which completes the first row.
                            TelcoCommInfo.TelcoComm telcoComm = telcoCommList.get(2);
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_image_uri.trim())) {
                                ImageLoader.getInstance().displayImage(telcoComm.telco_image_uri.trim(), _menu13ImageView);
                                _telcoImageUri13 = telcoComm.telco_image_uri.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_name.trim())) {
                                _menu13TextView.setText(telcoComm.telco_name.trim());
                                _telcoName13 = telcoComm.telco_name.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.acct_no.trim())) {
                                _telcoAcctNo13 = telcoComm.acct_no.trim();
                            }
                        }

                        if (telcoCommList.size() > 3) {
                            // Index 3 starts the second row in the middle-left tile. For example,
                            // a list of exactly 4 entries fills the whole first row and only this
                            // tile of the second row.
                            TelcoCommInfo.TelcoComm telcoComm = telcoCommList.get(3);
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_image_uri.trim())) {
                                ImageLoader.getInstance().displayImage(telcoComm.telco_image_uri.trim(), _menu21ImageView);
                                _telcoImageUri21 = telcoComm.telco_image_uri.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_name.trim())) {
                                _menu21TextView.setText(telcoComm.telco_name.trim());
                                _telcoName21 = telcoComm.telco_name.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.acct_no.trim())) {
                                _telcoAcctNo21 = telcoComm.acct_no.trim();
                            }
                        }

                        if (telcoCommList.size() > 4) {
                            // Index 4 goes to the centre tile.
                            TelcoCommInfo.TelcoComm telcoComm = telcoCommList.get(4);
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_image_uri.trim())) {
                                ImageLoader.getInstance().displayImage(telcoComm.telco_image_uri.trim(), _menu22ImageView);
                                _telcoImageUri22 = telcoComm.telco_image_uri.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_name.trim())) {
                                _menu22TextView.setText(telcoComm.telco_name.trim());
                                _telcoName22 = telcoComm.telco_name.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.acct_no.trim())) {
                                _telcoAcctNo22 = telcoComm.acct_no.trim();
                            }
                        }

                        if (telcoCommList.size() > 5) {
                            // Index 5 goes to the middle-right tile, which completes the second
                            // row.
                            TelcoCommInfo.TelcoComm telcoComm = telcoCommList.get(5);
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_image_uri.trim())) {
                                ImageLoader.getInstance().displayImage(telcoComm.telco_image_uri.trim(), _menu23ImageView);
                                _telcoImageUri23 = telcoComm.telco_image_uri.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_name.trim())) {
                                _menu23TextView.setText(telcoComm.telco_name.trim());
                                _telcoName23 = telcoComm.telco_name.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.acct_no.trim())) {
                                _telcoAcctNo23 = telcoComm.acct_no.trim();
                            }
                        }

                        if (telcoCommList.size() > 6) {
                            // Index 6 starts the third row in the bottom-left tile.
                            TelcoCommInfo.TelcoComm telcoComm = telcoCommList.get(6);
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_image_uri.trim())) {
                                ImageLoader.getInstance().displayImage(telcoComm.telco_image_uri.trim(), _menu31ImageView);
                                _telcoImageUri31 = telcoComm.telco_image_uri.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_name.trim())) {
                                _menu31TextView.setText(telcoComm.telco_name.trim());
                                _telcoName31 = telcoComm.telco_name.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.acct_no.trim())) {
                                _telcoAcctNo31 = telcoComm.acct_no.trim();
                            }
                        }

                        if (telcoCommList.size() > 7) {
                            // Index 7 goes to the bottom-middle tile.
                            TelcoCommInfo.TelcoComm telcoComm = telcoCommList.get(7);
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_image_uri.trim())) {
                                ImageLoader.getInstance().displayImage(telcoComm.telco_image_uri.trim(), _menu32ImageView);
                                _telcoImageUri32 = telcoComm.telco_image_uri.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_name.trim())) {
                                _menu32TextView.setText(telcoComm.telco_name.trim());
                                _telcoName32 = telcoComm.telco_name.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.acct_no.trim())) {
                                _telcoAcctNo32 = telcoComm.acct_no.trim();
                            }
                        }

                        if (telcoCommList.size() > 8) {
                            // Index 8 goes to the bottom-right tile. For example, with 12 entries
                            // this is the last block that runs, so indexes 9 to 11 are never
                            // shown.
                            TelcoCommInfo.TelcoComm telcoComm = telcoCommList.get(8);
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_image_uri.trim())) {
                                ImageLoader.getInstance().displayImage(telcoComm.telco_image_uri.trim(), _menu33ImageView);
                                _telcoImageUri33 = telcoComm.telco_image_uri.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.telco_name.trim())) {
                                _menu33TextView.setText(telcoComm.telco_name.trim());
                                _telcoName33 = telcoComm.telco_name.trim();
                            }
                            if (!Util.StringIsNullOrEmpty(telcoComm.acct_no.trim())) {
                                _telcoAcctNo33 = telcoComm.acct_no.trim();
                            }
                        }
                    }
                }
            }
        }
    }
}

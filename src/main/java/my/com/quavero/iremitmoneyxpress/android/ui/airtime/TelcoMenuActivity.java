/*
 * Shows a fixed three-by-three grid of telcos and opens TelcoPackageMenuActivity for the one the
 * user taps. onCreate binds the nine logo and nine label views and gives each a click listener. It
 * then calls getTelco, which starts GetTelcoTask only when Prefs holds a non-empty CA uid. The
 * task clears the thirty-six per-cell strings and fetches the list through TelcoBLL.getAllTelco
 * with the user uid; onPostExecute copies up to nine entries, in list order, into the cells row by
 * row. The listeners read those per-cell strings, and a tap does nothing until the cell's label
 * holds non-blank text.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.airtime;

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

/**
 * Each cell is named by a row digit then a column digit: 11, 12 and 13 form the top row and 33 is
 * bottom right. List entry i lands in row i / 3 + 1, column i % 3 + 1, so index 4 gives row 2,
 * column 2, which is cell 22.
 */
public class TelcoMenuActivity extends AppCompatActivity {
    /**
     * Hidden in onCreate, shown in GetTelcoTask.onPreExecute and hidden again at the start of
     * onPostExecute, whether the fetch failed or not.
     */
    private ProgressBar _progressBar;

    /**
     * Logo views of the nine cells. onPostExecute fills them through ImageLoader, and tapping a
     * logo does the same as tapping the label below it.
     */
    private ImageView _menu11ImageView, _menu12ImageView, _menu13ImageView, _menu21ImageView, _menu22ImageView, _menu23ImageView, _menu31ImageView, _menu32ImageView, _menu33ImageView;
    /**
     * Name labels of the nine cells. Their trimmed text is what every click listener tests before
     * it starts the next screen, so a blank label makes its cell inert.
     */
    private TextView _menu11TextView, _menu12TextView, _menu13TextView, _menu21TextView, _menu22TextView, _menu23TextView, _menu31TextView, _menu32TextView, _menu33TextView;

    /**
     * Read from Prefs in onCreate before the task can start, and passed to TelcoBLL.getAllTelco
     * when doInBackground runs.
     */
    private String _userId = "";

    /**
     * The four values for cell 11 that its listeners put into the Intent. They start empty, are
     * reset to empty in doInBackground and are then set only from non-empty trimmed fields, so a
     * blank field in the fetched entry reaches the next screen as an empty string.
     */
    private String _telcoAcctNo11 = "", _telcoImageUri11 = "", _telcoName11 = "", _telcoPrepaidAccessMenu11 = "";
    /**
     * Cells 12 through 33 follow the same pattern, one line of four strings per cell, matching the
     * view fields above.
     */
    private String _telcoAcctNo12 = "", _telcoImageUri12 = "", _telcoName12 = "", _telcoPrepaidAccessMenu12 = "";
    private String _telcoAcctNo13 = "", _telcoImageUri13 = "", _telcoName13 = "", _telcoPrepaidAccessMenu13 = "";
    private String _telcoAcctNo21 = "", _telcoImageUri21 = "", _telcoName21 = "", _telcoPrepaidAccessMenu21 = "";
    private String _telcoAcctNo22 = "", _telcoImageUri22 = "", _telcoName22 = "", _telcoPrepaidAccessMenu22 = "";
    private String _telcoAcctNo23 = "", _telcoImageUri23 = "", _telcoName23 = "", _telcoPrepaidAccessMenu23 = "";
    private String _telcoAcctNo31 = "", _telcoImageUri31 = "", _telcoName31 = "", _telcoPrepaidAccessMenu31 = "";
    private String _telcoAcctNo32 = "", _telcoImageUri32 = "", _telcoName32 = "", _telcoPrepaidAccessMenu32 = "";
    private String _telcoAcctNo33 = "", _telcoImageUri33 = "", _telcoName33 = "", _telcoPrepaidAccessMenu33 = "";

    // ----------------------------------------------------------------------
    // Activity method(s)
    // ----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telco_menu);

        // Read before the task can start, because doInBackground passes this field to getAllTelco.
        _userId = Prefs.getUserUid(this);

        // Each ID must name a view in activity_telco_menu. A missing ID leaves the field null, and
        // the setOnClickListener call below then throws. An ID of a different view type fails at
        // the cast.
        _menu11ImageView = (ImageView) findViewById(R.id.menu11ImageView);
        _menu12ImageView = (ImageView) findViewById(R.id.menu12ImageView);
        _menu13ImageView = (ImageView) findViewById(R.id.menu13ImageView);
        _menu21ImageView = (ImageView) findViewById(R.id.menu21ImageView);
        _menu22ImageView = (ImageView) findViewById(R.id.menu22ImageView);
        _menu23ImageView = (ImageView) findViewById(R.id.menu23ImageView);
        _menu31ImageView = (ImageView) findViewById(R.id.menu31ImageView);
        _menu32ImageView = (ImageView) findViewById(R.id.menu32ImageView);
        _menu33ImageView = (ImageView) findViewById(R.id.menu33ImageView);

        _menu11TextView = (TextView) findViewById(R.id.menu11TextView);
        _menu12TextView = (TextView) findViewById(R.id.menu12TextView);
        _menu13TextView = (TextView) findViewById(R.id.menu13TextView);
        _menu21TextView = (TextView) findViewById(R.id.menu21TextView);
        _menu22TextView = (TextView) findViewById(R.id.menu22TextView);
        _menu23TextView = (TextView) findViewById(R.id.menu23TextView);
        _menu31TextView = (TextView) findViewById(R.id.menu31TextView);
        _menu32TextView = (TextView) findViewById(R.id.menu32TextView);
        _menu33TextView = (TextView) findViewById(R.id.menu33TextView);

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Kept hidden until GetTelcoTask starts, so no spinner shows when getTelco skips the
        // fetch.
        _progressBar.setVisibility(View.INVISIBLE);

        // Initialises the shared ImageLoader instance with default settings. This has to happen
        // before getTelco, because onPostExecute calls displayImage on the same instance.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        // Opens the package menu only when cell 11's label has non-blank text. Before the fetch
        // completes, or when the first entry had no name, the tap does nothing.
        _menu11ImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tests the label rather than _telcoName11. The two agree only because
                // onPostExecute sets both from the same trimmed value.
                if (!"".equals(_menu11TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    // Sends all four stored values for the cell under fixed keys, so the receiving
                    // activity gets the same key set for every cell.
                    intent.putExtra("telcoImageUri", _telcoImageUri11);
                    intent.putExtra("telcoName", _telcoName11);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo11);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu11);

                    startActivity(intent);
                }
            }
        });

        // Listener on the label of the same cell, identical to the logo listener, so either view
        // starts the same screen with the same extras.
        _menu11TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu11TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri11);
                    intent.putExtra("telcoName", _telcoName11);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo11);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu11);

                    startActivity(intent);
                }
            }
        });

        // Cell 12 holds the second list entry (index 1) and reads only the *12 fields.
        _menu12ImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu12TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri12);
                    intent.putExtra("telcoName", _telcoName12);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo12);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu12);

                    startActivity(intent);
                }
            }
        });

        // Label listener for cell 12, guarded by the same label text as the logo above.
        _menu12TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu12TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri12);
                    intent.putExtra("telcoName", _telcoName12);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo12);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu12);

                    startActivity(intent);
                }
            }
        });

        // Cell 13 ends the top row and holds index 2.
        _menu13ImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu13TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri13);
                    intent.putExtra("telcoName", _telcoName13);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo13);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu13);

                    startActivity(intent);
                }
            }
        });

        // Label listener for cell 13, with the same guard and extras as its logo.
        _menu13TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu13TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri13);
                    intent.putExtra("telcoName", _telcoName13);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo13);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu13);

                    startActivity(intent);
                }
            }
        });

        // Cell 21 starts the middle row and holds index 3.
        _menu21ImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu21TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri21);
                    intent.putExtra("telcoName", _telcoName21);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo21);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu21);

                    startActivity(intent);
                }
            }
        });

        // Label listener for cell 21.
        _menu21TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu21TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri21);
                    intent.putExtra("telcoName", _telcoName21);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo21);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu21);

                    startActivity(intent);
                }
            }
        });

        // Cell 22, the centre, holds index 4 (4 / 3 = 1 gives the second row and 4 % 3 = 1 gives
        // the second column).
        _menu22ImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu22TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri22);
                    intent.putExtra("telcoName", _telcoName22);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo22);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu22);

                    startActivity(intent);
                }
            }
        });

        // Label listener for cell 22.
        _menu22TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu22TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri22);
                    intent.putExtra("telcoName", _telcoName22);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo22);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu22);

                    startActivity(intent);
                }
            }
        });

        // Cell 23 ends the middle row and holds index 5.
        _menu23ImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu23TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri23);
                    intent.putExtra("telcoName", _telcoName23);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo23);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu23);

                    startActivity(intent);
                }
            }
        });

        // Label listener for cell 23.
        _menu23TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu23TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri23);
                    intent.putExtra("telcoName", _telcoName23);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo23);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu23);

                    startActivity(intent);
                }
            }
        });

        // Cell 31 starts the bottom row and holds index 6.
        _menu31ImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu31TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri31);
                    intent.putExtra("telcoName", _telcoName31);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo31);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu31);

                    startActivity(intent);
                }
            }
        });

        // Label listener for cell 31.
        _menu31TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu31TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri31);
                    intent.putExtra("telcoName", _telcoName31);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo31);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu31);

                    startActivity(intent);
                }
            }
        });

        // Cell 32 holds index 7.
        _menu32ImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu32TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri32);
                    intent.putExtra("telcoName", _telcoName32);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo32);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu32);

                    startActivity(intent);
                }
            }
        });

        // Label listener for cell 32.
        _menu32TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu32TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri32);
                    intent.putExtra("telcoName", _telcoName32);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo32);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu32);

                    startActivity(intent);
                }
            }
        });

        // Cell 33 is the last cell and holds index 8. Entries after it have no cell and never
        // appear.
        _menu33ImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu33TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri33);
                    intent.putExtra("telcoName", _telcoName33);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo33);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu33);

                    startActivity(intent);
                }
            }
        });

        // Label listener for cell 33.
        _menu33TextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!"".equals(_menu33TextView.getText().toString().trim())) {
                    Intent intent = new Intent(TelcoMenuActivity.this, TelcoPackageMenuActivity.class);

                    intent.putExtra("telcoImageUri", _telcoImageUri33);
                    intent.putExtra("telcoName", _telcoName33);
                    intent.putExtra("telcoAcctNo", _telcoAcctNo33);
                    intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu33);

                    startActivity(intent);
                }
            }
        });

        // Called last, so every listener is attached and the loader is initialised before the
        // task's result can arrive on the UI thread.
        getTelco();
    }

    // Shows the image from the memory cache, then the disc cache, else loads it through the image loader.
    private void getCompanyImageShow(String imageUri, ImageView companyImageView) {
        // A null or empty URI goes straight to displayImage, with no cache lookup.
        if (Util.StringIsNullOrEmpty(imageUri)) {
            ImageLoader.getInstance().displayImage(imageUri, companyImageView);
        } else {
            // Looks up the bitmaps the loader already holds in memory for this URI. When several
            // are cached, the first in the list is the one shown.
            List<Bitmap> imageMemCache = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());

            if (imageMemCache == null || imageMemCache.isEmpty()) {
                // When memory has no bitmap, falls back to the file the loader stored on disc for
                // this URI.
                File imageFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());

                // A disc entry counts only when its file still exists.
                if (imageFile != null && imageFile.exists()) {
                    // Decodes on the calling thread at full size, with no scaling to the view. If
                    // the file can't be decoded, decodeFile returns null and the view is cleared.
                    Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

                    companyImageView.setImageBitmap(imageBitmap);
                } else {
                    // Neither cache holds the image, so the loader fetches and displays it itself.
                    ImageLoader.getInstance().displayImage(imageUri, companyImageView);
                }
            } else {
                // Memory hit: shows the cached bitmap directly and skips the disc and the network.
                companyImageView.setImageBitmap(imageMemCache.get(0));
            }
        }
    }

    public void getTelco() {
        // Fetches only when Prefs returns a non-empty CA uid. Otherwise no task runs, the spinner
        // stays hidden and each cell keeps what the layout gave it.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            // Creates a new task on each call, since an AsyncTask instance can be executed only
            // once.
            GetTelcoTask getTelcoTask = new GetTelcoTask();
            getTelcoTask.execute();
        }
    }

    // ----------------------------------------------------------------------
    // AsyncTask class(es)
    // ----------------------------------------------------------------------

    private class GetTelcoTask extends AsyncTask<String, Integer, List<TelcoCommInfo.TelcoComm>> {
        /**
         * Set when the fetch throws. onPostExecute checks it first, so an error is reported
         * through Common.handleException and no cell is filled.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, which is why the spinner can be shown
            // here.
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<TelcoCommInfo.TelcoComm> doInBackground(String... strings) {
            // Stays null if getAllTelco throws, and the saved exception then tells onPostExecute
            // which branch to take.
            List<TelcoCommInfo.TelcoComm> result = null;

            try {
                // Clears every per-cell string before the fetch, so a later run doesn't pass an
                // earlier list's values for cells the new list doesn't reach. Only these strings
                // are reset; the labels and images keep what they showed.
                _telcoAcctNo11 = "";
                _telcoImageUri11 = "";
                _telcoName11 = "";
                _telcoPrepaidAccessMenu11 = "";
                _telcoAcctNo12 = "";
                _telcoImageUri12 = "";
                _telcoName12 = "";
                _telcoPrepaidAccessMenu12 = "";
                _telcoAcctNo13 = "";
                _telcoImageUri13 = "";
                _telcoName13 = "";
                _telcoPrepaidAccessMenu13 = "";
                _telcoAcctNo21 = "";
                _telcoImageUri21 = "";
                _telcoName21 = "";
                _telcoPrepaidAccessMenu21 = "";
                _telcoAcctNo22 = "";
                _telcoImageUri22 = "";
                _telcoName22 = "";
                _telcoPrepaidAccessMenu22 = "";
                _telcoAcctNo23 = "";
                _telcoImageUri23 = "";
                _telcoName23 = "";
                _telcoPrepaidAccessMenu23 = "";
                _telcoAcctNo31 = "";
                _telcoImageUri31 = "";
                _telcoName31 = "";
                _telcoPrepaidAccessMenu31 = "";
                _telcoAcctNo32 = "";
                _telcoImageUri32 = "";
                _telcoName32 = "";
                _telcoPrepaidAccessMenu32 = "";
                _telcoAcctNo33 = "";
                _telcoImageUri33 = "";
                _telcoName33 = "";
                _telcoPrepaidAccessMenu33 = "";

                // Built with the activity as its context. The call below runs on this background
                // thread.
                TelcoBLL telcoBll = new TelcoBLL(TelcoMenuActivity.this);

                // Fetches the telco list for the stored user uid. Any exception is caught and kept
                // rather than thrown, so a failure still ends in onPostExecute.
                result = telcoBll.getAllTelco(_userId);
            } catch (Exception e) {
                _exception = e;
            }

            // Returns null on failure, or the list as getAllTelco gave it.
            return result;
        }

        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<TelcoCommInfo.TelcoComm> result) {
            // Hidden before either branch, so the spinner goes away after a success, a failure or
            // an empty list.
            _progressBar.setVisibility(View.INVISIBLE);

            // An error takes precedence: no cell is filled, not even partly.
            if (_exception != null) {
                Common.handleException(TelcoMenuActivity.this, _exception);
            } else if (!isCancelled() && result != null && result.size() > 0) {
                if (result.size() > 0) {
                    // Index 0 fills cell 11. Each field is trimmed, and only a non-empty result
                    // updates the view and the stored string. For example, a name of "  Alpha " is
                    // shown and stored as "Alpha", while "   " leaves the label and _telcoName11
                    // as they were.
                    TelcoCommInfo.TelcoComm telcoComm1 = result.get(0);

                    if (!Util.StringIsNullOrEmpty(telcoComm1.telco_image_uri.trim())) {
                        // Hands the URI to the loader, which fetches and sets the logo
                        // asynchronously. The same trimmed URI is stored for the Intent.
                        ImageLoader.getInstance().displayImage(telcoComm1.telco_image_uri.trim(), _menu11ImageView);

                        _telcoImageUri11 = telcoComm1.telco_image_uri.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm1.telco_name.trim())) {
                        // Setting this label is what lets cell 11 pass its listeners' guard.
                        _menu11TextView.setText(telcoComm1.telco_name.trim());

                        _telcoName11 = telcoComm1.telco_name.trim();
                    }

                    // The account number and prepaid access menu have no view on this screen. They
                    // are stored only to be sent as extras.
                    if (!Util.StringIsNullOrEmpty(telcoComm1.acct_no.trim())) {
                        _telcoAcctNo11 = telcoComm1.acct_no.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm1.prepaid_access_menu.trim())) {
                        _telcoPrepaidAccessMenu11 = telcoComm1.prepaid_access_menu.trim();
                    }
                }

                // Index 1 fills cell 12, with the same per-field rules as cell 11.
                if (result.size() > 1) {
                    TelcoCommInfo.TelcoComm telcoComm2 = result.get(1);

                    if (!Util.StringIsNullOrEmpty(telcoComm2.telco_image_uri.trim())) {
                        ImageLoader.getInstance().displayImage(telcoComm2.telco_image_uri.trim(), _menu12ImageView);

                        _telcoImageUri12 = telcoComm2.telco_image_uri.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm2.telco_name.trim())) {
                        // A non-blank name here enables cell 12.
                        _menu12TextView.setText(telcoComm2.telco_name.trim());

                        _telcoName12 = telcoComm2.telco_name.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm2.acct_no.trim())) {
                        _telcoAcctNo12 = telcoComm2.acct_no.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm2.prepaid_access_menu.trim())) {
                        _telcoPrepaidAccessMenu12 = telcoComm2.prepaid_access_menu.trim();
                    }
                }

                // Index 2 fills cell 13, the end of the top row.
                if (result.size() > 2) {
                    TelcoCommInfo.TelcoComm telcoComm3 = result.get(2);

                    if (!Util.StringIsNullOrEmpty(telcoComm3.telco_image_uri.trim())) {
                        ImageLoader.getInstance().displayImage(telcoComm3.telco_image_uri.trim(), _menu13ImageView);

                        _telcoImageUri13 = telcoComm3.telco_image_uri.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm3.telco_name.trim())) {
                        _menu13TextView.setText(telcoComm3.telco_name.trim());

                        _telcoName13 = telcoComm3.telco_name.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm3.acct_no.trim())) {
                        _telcoAcctNo13 = telcoComm3.acct_no.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm3.prepaid_access_menu.trim())) {
                        _telcoPrepaidAccessMenu13 = telcoComm3.prepaid_access_menu.trim();
                    }
                }

                // Index 3 fills cell 21, the start of the middle row.
                if (result.size() > 3) {
                    TelcoCommInfo.TelcoComm telcoComm4 = result.get(3);

                    if (!Util.StringIsNullOrEmpty(telcoComm4.telco_image_uri.trim())) {
                        ImageLoader.getInstance().displayImage(telcoComm4.telco_image_uri.trim(), _menu21ImageView);

                        _telcoImageUri21 = telcoComm4.telco_image_uri.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm4.telco_name.trim())) {
                        _menu21TextView.setText(telcoComm4.telco_name.trim());

                        _telcoName21 = telcoComm4.telco_name.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm4.acct_no.trim())) {
                        _telcoAcctNo21 = telcoComm4.acct_no.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm4.prepaid_access_menu.trim())) {
                        _telcoPrepaidAccessMenu21 = telcoComm4.prepaid_access_menu.trim();
                    }
                }

                // Index 4 fills the centre cell 22.
                if (result.size() > 4) {
                    TelcoCommInfo.TelcoComm telcoComm5 = result.get(4);

                    if (!Util.StringIsNullOrEmpty(telcoComm5.telco_image_uri.trim())) {
                        ImageLoader.getInstance().displayImage(telcoComm5.telco_image_uri.trim(), _menu22ImageView);

                        _telcoImageUri22 = telcoComm5.telco_image_uri.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm5.telco_name.trim())) {
                        _menu22TextView.setText(telcoComm5.telco_name.trim());

                        _telcoName22 = telcoComm5.telco_name.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm5.acct_no.trim())) {
                        _telcoAcctNo22 = telcoComm5.acct_no.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm5.prepaid_access_menu.trim())) {
                        _telcoPrepaidAccessMenu22 = telcoComm5.prepaid_access_menu.trim();
                    }
                }

                // Index 5 fills cell 23, the end of the middle row.
                if (result.size() > 5) {
                    TelcoCommInfo.TelcoComm telcoComm6 = result.get(5);

                    if (!Util.StringIsNullOrEmpty(telcoComm6.telco_image_uri.trim())) {
                        ImageLoader.getInstance().displayImage(telcoComm6.telco_image_uri.trim(), _menu23ImageView);

                        _telcoImageUri23 = telcoComm6.telco_image_uri.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm6.telco_name.trim())) {
                        _menu23TextView.setText(telcoComm6.telco_name.trim());

                        _telcoName23 = telcoComm6.telco_name.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm6.acct_no.trim())) {
                        _telcoAcctNo23 = telcoComm6.acct_no.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm6.prepaid_access_menu.trim())) {
                        _telcoPrepaidAccessMenu23 = telcoComm6.prepaid_access_menu.trim();
                    }
                }

                // Index 6 fills cell 31, the start of the bottom row.
                if (result.size() > 6) {
                    TelcoCommInfo.TelcoComm telcoComm7 = result.get(6);

                    if (!Util.StringIsNullOrEmpty(telcoComm7.telco_image_uri.trim())) {
                        ImageLoader.getInstance().displayImage(telcoComm7.telco_image_uri.trim(), _menu31ImageView);

                        _telcoImageUri31 = telcoComm7.telco_image_uri.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm7.telco_name.trim())) {
                        _menu31TextView.setText(telcoComm7.telco_name.trim());

                        _telcoName31 = telcoComm7.telco_name.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm7.acct_no.trim())) {
                        _telcoAcctNo31 = telcoComm7.acct_no.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm7.prepaid_access_menu.trim())) {
                        _telcoPrepaidAccessMenu31 = telcoComm7.prepaid_access_menu.trim();
                    }
                }

                // Index 7 fills cell 32.
                if (result.size() > 7) {
                    TelcoCommInfo.TelcoComm telcoComm8 = result.get(7);

                    if (!Util.StringIsNullOrEmpty(telcoComm8.telco_image_uri.trim())) {
                        ImageLoader.getInstance().displayImage(telcoComm8.telco_image_uri.trim(), _menu32ImageView);

                        _telcoImageUri32 = telcoComm8.telco_image_uri.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm8.telco_name.trim())) {
                        _menu32TextView.setText(telcoComm8.telco_name.trim());

                        _telcoName32 = telcoComm8.telco_name.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm8.acct_no.trim())) {
                        _telcoAcctNo32 = telcoComm8.acct_no.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm8.prepaid_access_menu.trim())) {
                        _telcoPrepaidAccessMenu32 = telcoComm8.prepaid_access_menu.trim();
                    }
                }

                // Index 8 fills cell 33. In a list longer than nine entries, the remaining items
                // are ignored.
                if (result.size() > 8) {
                    TelcoCommInfo.TelcoComm telcoComm9 = result.get(8);

                    if (!Util.StringIsNullOrEmpty(telcoComm9.telco_image_uri.trim())) {
                        ImageLoader.getInstance().displayImage(telcoComm9.telco_image_uri.trim(), _menu33ImageView);

                        _telcoImageUri33 = telcoComm9.telco_image_uri.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm9.telco_name.trim())) {
                        // A non-blank name here enables the last cell, 33.
                        _menu33TextView.setText(telcoComm9.telco_name.trim());

                        _telcoName33 = telcoComm9.telco_name.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm9.acct_no.trim())) {
                        _telcoAcctNo33 = telcoComm9.acct_no.trim();
                    }

                    if (!Util.StringIsNullOrEmpty(telcoComm9.prepaid_access_menu.trim())) {
                        _telcoPrepaidAccessMenu33 = telcoComm9.prepaid_access_menu.trim();
                    }
                }
            }
        }
    }
}

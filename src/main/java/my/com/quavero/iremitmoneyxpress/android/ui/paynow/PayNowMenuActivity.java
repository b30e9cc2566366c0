/*
 * Offers two actions: scanning a merchant's barcode to start a payment, or showing the user's own
 * id as a code for others to scan. A scan result returns through onActivityResult, which stores
 * the contents in _merchantCode. If the code is non-empty and a company uid is saved in
 * preferences, getMerchant runs GetMerchantTask. That task looks the code up off the UI thread
 * while the progress bar shows. On a match it opens PayNow1Activity with the code and trimmed
 * name; otherwise it shows a toast or hands the error to Common.handleException.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.paynow;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.stad.android.common.util.Util;
import com.stad.android.ui.barcode.BarcodeScanHelper;
import com.stad.android.ui.barcode.BarcodeScanResult;

import java.io.File;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class PayNowMenuActivity extends AppCompatActivity {

    private ImageView _menu11ImageView;
    private ImageView _menu12ImageView;
    private TextView _menu11TextView;
    private TextView _menu12TextView;
    private String _userId = "";
    /**
     * Written on the UI thread by onActivityResult before the task starts, then read by the
     * background lookup and passed on as an intent extra.
     */
    private String _merchantCode = "";
    private String _merchantName = "";
    private ProgressBar _progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_now_menu);

        _progressBar= (ProgressBar)findViewById(R.id.progressBar);
        _progressBar.setVisibility(ProgressBar.INVISIBLE);

        _userId = Prefs.getUserUid(this);
        _menu11ImageView = (ImageView) findViewById(R.id.menu11ImageView);
        _menu12ImageView = (ImageView) findViewById(R.id.menu12ImageView);
        _menu11TextView = (TextView) findViewById(R.id.menu11TextView);
        _menu12TextView = (TextView) findViewById(R.id.menu12TextView);
        // Menu 11's image and its label both start the same scan, so either one is a tap target.
        _menu11ImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scan();
            }
        });
        _menu11TextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                scan();
            }
        });
        // Menu 12's image and label both give the user id to the helper's shareText, with
        // ENCODE_SHOW_CONTENTS set to false.
        _menu12ImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BarcodeScanHelper helper = new BarcodeScanHelper(PayNowMenuActivity.this);
                helper.addExtra("ENCODE_SHOW_CONTENTS", false);
                helper.shareText(_userId);
            }
        });
        _menu12TextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                BarcodeScanHelper helper = new BarcodeScanHelper(PayNowMenuActivity.this);
                helper.addExtra("ENCODE_SHOW_CONTENTS", false);
                helper.shareText(_userId);
            }
        });

    }

    public void scan() {
        BarcodeScanHelper helper = new BarcodeScanHelper(this);
        // The scan runs in another activity; its outcome comes back only through onActivityResult
        // below.
        helper.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A null parse result gets the no-result toast and nothing else happens.
        BarcodeScanResult result = BarcodeScanHelper.parseActivityResult(requestCode, resultCode, intent);
        if (result == null) {
            Toast.makeText(this, getString(R.string.barcodeScanNoResultMessage), Toast.LENGTH_SHORT).show();
        }
        else {
            String contents = result.getContents();
            // The code is stored before it is validated, so an empty scan clears any previous
            // merchant code and also shows the invalid-merchant toast.
            _merchantCode = contents;
            if (TextUtils.isEmpty(_merchantCode)) {
                Toast.makeText(this, R.string.invalidMerchant, Toast.LENGTH_LONG).show();
                return;
            }
            else {
                getMerchant();
            }
        }
    }

    /**
     * Uses the cheapest source first: a bitmap already in the memory cache, then a file in the
     * disc cache decoded directly, and only then a full ImageLoader load. When the uri is null or
     * empty, it skips the caches and passes the uri straight to displayImage. If several cached
     * bitmaps match, the first one is used.
     */
    private void getCompanyImageShow(final String uri, ImageView iv) {
        // Bitmap mem cache -> disc cache -> file loader
        if (Util.StringIsNullOrEmpty(uri)) {
            ImageLoader.getInstance().displayImage(uri, iv);
        } else {
            List<Bitmap> biListMem = MemoryCacheUtil.findCachedBitmapsForImageUri(uri, ImageLoader.getInstance().getMemoryCache());
            if (biListMem != null && !biListMem.isEmpty()) {
                iv.setImageBitmap(biListMem.get(0));
            } else {
                File imageFile = DiscCacheUtil.findInCache(uri,
                        ImageLoader.getInstance().getDiscCache());
                if (imageFile != null && imageFile.exists()) {
                    Bitmap bm = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    iv.setImageBitmap(bm);
                } else {
                    ImageLoader.getInstance().displayImage(uri, iv);
                }
            }
        }
    }
    /**
     * Looks up the scanned merchant code when a company is logged in.
     */
    public void getMerchant() {

        // With no company uid saved, the lookup is skipped without any message to the user.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            //Create a new Async task
            GetMerchantTask getMerchantTask = new GetMerchantTask();
            getMerchantTask.execute();
        }
    }

    /**
     * doInBackground only queries and records any failure. All UI work (the progress bar, toasts,
     * navigation) happens in onPreExecute and onPostExecute on the UI thread. A new task is made
     * for each scan, so a failure stored in _exception never carries over.
     */
    private class GetMerchantTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            //Sets the loading animation to Visible
            super.onPreExecute();
            _progressBar.setVisibility(ProgressBar.VISIBLE);

        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... query) {
            List<ArmasterInfo.Armaster> results = null;

            try {
                ArmasterBLL bll = new ArmasterBLL(PayNowMenuActivity.this);
                results = bll.getArmasterByDbcode(_merchantCode);
            } catch (Exception ex) {
                // Views can't be touched from the background thread, so the exception is kept here
                // and reported in onPostExecute.
                _exception = ex;
            }
            return results;
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> result) {
            //Set loading top Progress bar to InVisible
            _progressBar.setVisibility(ProgressBar.INVISIBLE);
            final Context context = PayNowMenuActivity.this;

            // An error takes priority over any result, and a cancelled task or a null result with
            // no error does nothing beyond hiding the progress bar.
            if (_exception != null) {
                Common.handleException(context, _exception);
            }
            else {
                if (!isCancelled()) {
                    if (result != null) {
                        // An empty list means the code matched no merchant. Otherwise only the
                        // first match is used, and its name is trimmed before it is shown
                        // downstream.
                        if (result.size() <= 0) {
                            Toast.makeText(context, R.string.invalidMerchant, Toast.LENGTH_LONG).show();
                        }
                        else {
                            ArmasterInfo.Armaster merchantFound = result.get(0);
                            _merchantName = merchantFound.name.trim();

                            Intent intent = new Intent(context, PayNow1Activity.class);
                            intent.putExtra("merchantCode", _merchantCode);
                            intent.putExtra("merchantName",_merchantName);
                            startActivity(intent);
                        }
                    }
                }
            }
        }
    }
}

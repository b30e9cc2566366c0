/*
 * Lets the user pick a pay mode from a menu. On selection, it reads the signed-in user's account
 * record on a background thread and opens the next screen based on what that record holds. Tapping
 * the menu item's image or its label calls getFinexus, which starts GetFinexusTask only when a
 * stored CA uid is non-empty; getMPay uses the same gate for GetMPayTask. Both tasks share the
 * activity's _progressBar, showing it before their work and hiding it after. Both read _userId,
 * which onCreate loads from Prefs before any task can start, and each inspects only the first
 * record of its result list.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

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
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.stad.android.common.util.Util;

import java.io.File;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class PayModeMenuActivity extends AppCompatActivity {

    /**
     * User id read from Prefs in onCreate and passed to every lookup; the empty default holds only
     * until onCreate runs.
     */
    private String _userId = "";
    /**
     * Receives the card info string that GetMPayTask fetches on its worker thread, before the
     * record lookup in the same try block.
     */
    private String _mpayCardInfo = "";
    private String _userCountry = "";

    private ProgressBar _progressBar;
    private ImageView _menu11ImageView;
    private TextView _menu11TextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_mode_menu);

        _userId = Prefs.getUserUid(this);

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden at start; each task shows it in onPreExecute and hides it again in onPostExecute.
        _progressBar.setVisibility(View.INVISIBLE);

        _menu11ImageView = (ImageView) findViewById(R.id.menu11ImageView);

        _menu11TextView = (TextView) findViewById(R.id.menu11TextView);

        // The image and the label share the same handler, so tapping either one starts the same
        // lookup.
        _menu11ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFinexus();
            }
        });

        _menu11TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFinexus();
            }
        });
    }

    public void getFinexus() {
        // The gate checks the CA uid, but the task itself queries by _userId; when the CA uid is
        // null or empty, the tap does nothing and shows no message.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(PayModeMenuActivity.this))) {

            GetFinexusTask getFinexusTask = new GetFinexusTask();
            getFinexusTask.execute();
        }
    }

    public void getMPay() {
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(PayModeMenuActivity.this))) {

            GetMPayTask getMPayTask = new GetMPayTask();
            getMPayTask.execute();
        }
    }

    /**
     * For a non-empty URI, checks the loader's memory cache first, then its disk cache, and asks
     * ImageLoader to fetch the image only when both miss. A disk hit is decoded synchronously with
     * BitmapFactory on the calling thread.
     */
    private void getCompanyImageShow(String imageUri, ImageView imageView) {
        if (Util.StringIsNullOrEmpty(imageUri)) {
            ImageLoader.getInstance().displayImage(imageUri, imageView);
        } else {
            List<Bitmap> imageMemCache = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
            if (imageMemCache == null || imageMemCache.isEmpty()) {
                File imageFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
                if (imageFile != null && imageFile.exists()) {
                    Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    imageView.setImageBitmap(imageBitmap);
                } else {
                    ImageLoader.getInstance().displayImage(imageUri, imageView);
                }
            } else {
                // When the memory cache holds more than one bitmap for the URI, the first in the
                // list is used.
                imageView.setImageBitmap(imageMemCache.get(0));
            }
        }
    }

    /**
     * Runs two lookups on a worker thread and opens the account screen only if the first record
     * carries both a card number and an id.
     */
    private class GetMPayTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
        /**
         * Set on the worker thread and read in onPostExecute; AsyncTask orders those two steps, so
         * the value written in the background is visible there.
         */
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            List<ArmasterInfo.Armaster> result = null;
            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(PayModeMenuActivity.this);
                // The card info call comes first, so if it throws, the record lookup is skipped
                // and result stays null; onPostExecute then reports the exception instead.
                _mpayCardInfo = armasterBLL.getFelmoMPayCard(_userId);
                result = armasterBLL.getArmasterByDbcode(_userId);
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
        protected void onPostExecute(final List<ArmasterInfo.Armaster> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = PayModeMenuActivity.this;

            // An exception takes precedence over any result: it is passed to
            // Common.handleException and no navigation happens.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                if (!isCancelled()) {
                    // A null or empty list leaves the screen as it is and shows no toast; only a
                    // non-empty list reaches the card checks.
                    if (result != null && result.size() > 0) {
                        ArmasterInfo.Armaster armasterInfo = result.get(0);

                        // Both the card number and the id must be non-empty after trimming. For
                        // example, a card of "  " with an id of "A1" trims to "" and "A1", so the
                        // toast shows instead of the account screen.
                        if (!Util.StringIsNullOrEmpty(armasterInfo.mpay_card_no.trim()) &&
                                !Util.StringIsNullOrEmpty(armasterInfo.mpay_id.trim())) {

                            Intent intent = new Intent(PayModeMenuActivity.this, MPayAccountActivity.class);
                            // Besides the fixed "mpay" tag, the extras pass the first and second
                            // card numbers with their tokens, each trimmed.
                            intent.putExtra("mpay", "mpay1");
                            intent.putExtra("mpayId", armasterInfo.mpay_id.trim());
                            intent.putExtra("mpayCardNo1", armasterInfo.mpay_card_no.trim());
                            intent.putExtra("mpayCardNoToken1", armasterInfo.mpay_card_no_token.trim());
                            intent.putExtra("mpayCardNo2", armasterInfo.mpay_card_no2.trim());
                            intent.putExtra("mpayCardNoToken2", armasterInfo.mpay_card_no_token2.trim());

                            PayModeMenuActivity.this.startActivity(intent);

                        } else {
                            Toast.makeText(context, R.string.noRecordFound, Toast.LENGTH_LONG).show();
                        }

                    }
                }
            }
        }
    }

    /**
     * Looks up the user's record and picks the next screen by whether it holds a wallet id.
     */
    private class GetFinexusTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {
            List<ArmasterInfo.Armaster> result = null;
            try {

                ArmasterBLL armasterBLL = new ArmasterBLL(PayModeMenuActivity.this);
                result = armasterBLL.getArmasterByDbcode(_userId);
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
        protected void onPostExecute(final List<ArmasterInfo.Armaster> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = PayModeMenuActivity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else {
                if (!isCancelled()) {
                    if (result != null && result.size() > 0) {
                        ArmasterInfo.Armaster armasterInfo = result.get(0);

                        // A non-empty trimmed wallet id opens SetPayModeActivity; otherwise
                        // FinexusAppCreation1Activity opens. Both intents carry the same payMode
                        // extra, so only the target screen tells the two cases apart.
                        if (!Util.StringIsNullOrEmpty(armasterInfo.finexus_wallet_id.trim())) {

                            Intent intent = new Intent(PayModeMenuActivity.this, SetPayModeActivity.class);
                            intent.putExtra("payMode", "FINEXUS VISA PREPAID");

                            PayModeMenuActivity.this.startActivity(intent);
                        }
                        else
                        {
                            Intent intent = new Intent(PayModeMenuActivity.this, FinexusAppCreation1Activity.class);
                            intent.putExtra("payMode", "FINEXUS VISA PREPAID");

                            PayModeMenuActivity.this.startActivity(intent);
                        }

                    }
                }
            }
        }
    }
}

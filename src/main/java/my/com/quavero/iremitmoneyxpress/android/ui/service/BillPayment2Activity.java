/*
 * Second step of bill payment: shows the chosen telco image and the phone number, fetches the
 * service charge for the telco and shows the resulting amount. onCreate reads five extras, shows
 * the image through a cache lookup and, when a CA uid is stored, starts GetServiceChargeTask. The
 * task calls TelcoBLL in the background, and onPostExecute formats the first charge as either a
 * flat RM amount or a percentage added to the package price. Next forwards the same five extras
 * unchanged to BillPayment3Activity.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.stad.android.common.util.Util;

import java.io.File;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.TelcoBLL;
import my.com.quavero.iremitmoneyxpress.android.info.BillPaymentChargeInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;

public class BillPayment2Activity extends AppCompatActivity {

    /**
     * These five values come from the starting intent and are passed on unchanged to
     * BillPayment3Activity; any missing extra is null.
     */
    private String _telcoImageUri = "";
    private String _telcoName = "";
    private String _telcoAcctNo = "";
    private String _telcoPackage = "";
    private String _phone = "";
    private Button _btnBack, _btnNext;
    private TextView _acctNoTextView, _servChrgTextView, _amountTextView;
    private ProgressBar _progressBar;
    private String _userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill_payment2);

        _userId = Prefs.getUserUid(this);

        _btnBack = (Button)findViewById(R.id.btnBack);
        _btnNext = (Button)findViewById(R.id.btnNext);
        _acctNoTextView = (TextView)findViewById(R.id.acctNoTextView);

        _servChrgTextView = (TextView)findViewById(R.id.servChrgTextView);
        _amountTextView = (TextView)findViewById(R.id.amountTextView);
        _progressBar = (ProgressBar)findViewById(R.id.progressBar);

        _progressBar.setVisibility(View.INVISIBLE);

        Intent intent = this.getIntent();
        ImageView mainImageView = (ImageView)findViewById(R.id.mainImageView);
        _telcoImageUri = intent.getStringExtra("telcoImageUri");
        _telcoName = intent.getStringExtra("telcoName");
        _telcoAcctNo = intent.getStringExtra("telcoAcctNo");
        _telcoPackage = intent.getStringExtra("telcoPackage");
        _phone = intent.getStringExtra("phone");

        getImageShow(_telcoImageUri, mainImageView);

        _btnBack = (Button)findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnNext = (Button)findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BillPayment2Activity.this, BillPayment3Activity.class);
                intent.putExtra("telcoImageUri", _telcoImageUri);
                intent.putExtra("telcoName", _telcoName);
                intent.putExtra("telcoAcctNo", _telcoAcctNo);
                intent.putExtra("telcoPackage", _telcoPackage);
                intent.putExtra("phone", _phone);
                startActivity(intent);
            }
        });

        // The account field shows the phone extra, not the telco account number.
        _acctNoTextView.setText(_phone);
        getServiceCharge();
    }

    /**
     * Tries the image loader's memory cache first, then its disk cache, and falls back to a normal
     * load through ImageLoader.
     */
    private void getImageShow(String imageUri, ImageView imageView) {
        // A null or empty URI skips the cache lookups and goes straight to displayImage.
        if (Util.StringIsNullOrEmpty(imageUri)) {
            ImageLoader.getInstance().displayImage(imageUri, imageView);
        } else {
            // More than one cached size can exist for a URI; the first one found is used.
            List<Bitmap> bmp = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
            if (bmp != null && !bmp.isEmpty())
                imageView.setImageBitmap(bmp.get(0));
            else {
                File imageFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
                if (imageFile != null && imageFile.exists()) {
                    // The cached file is decoded at full size on the UI thread.
                    final Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    imageView.setImageBitmap(imageBitmap);
                } else {
                    ImageLoader.getInstance().displayImage(imageUri, imageView);
                }
            }
        }
    }

    public void getServiceCharge() {
        // With no CA uid the task never runs, and the charge and amount views keep their layout
        // text.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetServiceChargeTask getServiceChargeTask = new GetServiceChargeTask();
            getServiceChargeTask.execute();
        }
    }

    private class GetServiceChargeTask extends AsyncTask<String, Integer, List<BillPaymentChargeInfo.BillPaymentCharge>> {
        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<BillPaymentChargeInfo.BillPaymentCharge> doInBackground(final String... params) {
            List<BillPaymentChargeInfo.BillPaymentCharge> list = null;

            try {
                TelcoBLL telcoBLL = new TelcoBLL(BillPayment2Activity.this);
                // On an exception list stays null; onPostExecute then reports the stored
                // exception.
                list = telcoBLL.getBillPaymentChargeByTelco(_telcoName);
            } catch (final Exception ex) {
                _exception = ex;
            }

            return list;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(final List<BillPaymentChargeInfo.BillPaymentCharge> result) {
            _progressBar.setVisibility(View.INVISIBLE);

            final Context context = BillPayment2Activity.this;

            // An exception takes precedence, and a null result without one leaves the views
            // untouched.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() && result != null) {
                // With no charge record, the charge line is hidden and the package text is shown
                // as it is.
                if (result.size() <= 0) {
                    _servChrgTextView.setText("");
                    _servChrgTextView.setVisibility(View.GONE);
                    _amountTextView.setText("Amount : " + _telcoPackage);
                } else if (result.size() > 0) {
                    BillPaymentChargeInfo.BillPaymentCharge billPaymentCharge = result.get(0);
                    if (billPaymentCharge != null) {
                        // The unit is upper-cased and trimmed before comparing, so "rm " matches
                        // "RM". A unit that is neither "RM" nor "%" leaves both views unchanged.
                        if (!"".equals(billPaymentCharge.serv_chrg_uom.toUpperCase().trim())) {
                            if ("RM".equals(billPaymentCharge.serv_chrg_uom.toUpperCase().trim())) {
                                // String.format uses the device's default locale, so the decimal
                                // separator may be a comma.
                                _servChrgTextView.setText("Service Charge : RM"+String.format("%.2f", billPaymentCharge.tl_serv_chrg));
                                // For example, package "RM 30" becomes 30.0; plus a charge of 1.5
                                // gives 31.5, shown as "Nett Amount : RM31.50". Package text with
                                // anything besides "RM" and a number makes parseDouble throw here.
                                Double nettAmount = Double.parseDouble(_telcoPackage.replace("RM", "").trim()) + billPaymentCharge.tl_serv_chrg;
                                _amountTextView.setText("Nett Amount : RM"+String.format("%.2f", nettAmount));
                                _servChrgTextView.setVisibility(View.VISIBLE);
                            }
                            else if ("%".equals(billPaymentCharge.serv_chrg_uom.toUpperCase().trim())) {
                                _servChrgTextView.setText("Service Charge : "+String.format("%.2f", billPaymentCharge.tl_serv_chrg)+"%");
                                // package amount plus the percentage charge on it
                                Double nettAmount = (Double.parseDouble(_telcoPackage.replace("RM", "").trim()) * (100 + billPaymentCharge.tl_serv_chrg)) / 100;
                                // With package "RM50" and a charge of 2, the sum is 50 × 102 / 100
                                // = 51.0, shown as RM51.00.
                                _amountTextView.setText("Nett Amount : RM"+String.format("%.2f", nettAmount));
                                _servChrgTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // An empty unit is treated the same as having no charge record.
                            _servChrgTextView.setText("");
                            _servChrgTextView.setVisibility(View.GONE);
                            _amountTextView.setText("Amount : " + _telcoPackage);
                        }
                    }
                }
            }
        }
    }
}

/*
 * Confirmation step of the airtime top-up: shows the telco image, the phone number and the
 * package, then on Next forwards the same six extras to AirtimeTopup3Activity. Back only finishes
 * this activity. No value is edited on this screen.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.airtime;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class AirtimeTopup2Activity extends AppCompatActivity {

    private TextView _phoneTextView;
    private TextView _packageTextView;
    private ProgressBar _progressBar;

    private Button _btnBack;
    private Button _btnNext;

    private String _telcoImageUri = "";
    private String _telcoName = "";
    private String _telcoAcctNo = "";
    private String _telcoPrepaidAccessMenu = "";
    private String _telcoPackage = "";
    private String _phone = "";
    private String _userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airtime_topup2);

        _userId = Prefs.getUserUid(this);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnNext = (Button) findViewById(R.id.btnNext);

        _phoneTextView = (TextView) findViewById(R.id.phoneTextView);
        _packageTextView = (TextView) findViewById(R.id.packageTextView);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);
        ImageView mainImageView = (ImageView) findViewById(R.id.mainImageView);

        // When AirtimeTopup1Activity starts this screen, the phone here has already been trimmed
        // and stripped of hyphens and spaces.
        Intent intent = getIntent();
        _telcoImageUri = intent.getStringExtra("telcoImageUri");
        _telcoName = intent.getStringExtra("telcoName");
        _telcoAcctNo = intent.getStringExtra("telcoAcctNo");
        _telcoPrepaidAccessMenu = intent.getStringExtra("telcoPrepaidAccessMenu");
        _telcoPackage = intent.getStringExtra("telcoPackage");
        _phone = intent.getStringExtra("phone");

        getImageShow(_telcoImageUri, mainImageView);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnNext = (Button) findViewById(R.id.btnNext);
        // Nothing is validated or changed here; each extra is passed on under the same key it
        // arrived with, so the next step reads the same names.
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(AirtimeTopup2Activity.this, AirtimeTopup3Activity.class);
                intent2.putExtra("telcoImageUri", _telcoImageUri);
                intent2.putExtra("telcoName", _telcoName);
                intent2.putExtra("telcoAcctNo", _telcoAcctNo);
                intent2.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
                intent2.putExtra("telcoPackage", _telcoPackage);
                intent2.putExtra("phone", _phone);
                startActivity(intent2);
            }
        });

        // The phone and package are shown as received, without reformatting.
        _phoneTextView.setText(_phone);
        _packageTextView.setText(_telcoPackage);
    }

    /**
     * Uses the same lookup order as AirtimeTopup1Activity: memory cache first, then the disk-cache
     * file, then ImageLoader's own load. A null or empty url skips both caches.
     */
    private void getImageShow(String url, ImageView iv) {
        if (Util.StringIsNullOrEmpty(url)) {
            ImageLoader.getInstance().displayImage(url, iv);
        }
        else {
            List<Bitmap> bmps = MemoryCacheUtil.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache());
            if (bmps != null && !bmps.isEmpty()) {
                iv.setImageBitmap(bmps.get(0));
            } else {
                File f = DiscCacheUtil.findInCache(url, ImageLoader.getInstance().getDiscCache());
                // A disk-cache entry is used only if its file exists; decodeFile is called without
                // options, so it reads the image at full size.
                if (f != null && f.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                    iv.setImageBitmap(bmp);
                } else {
                    ImageLoader.getInstance().displayImage(url, iv);
                }
            }
        }
    }

}

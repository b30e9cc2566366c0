/*
 * Shows a telco's logo and a set of fixed top-up buttons, and passes the telco details it was
 * started with on to the next airtime screen. onCreate reads four string extras from the launching
 * Intent into fields and loads the logo through getImageShow. It then wires each button. The six
 * fixed-amount buttons open AirtimeTopup1Activity with those four extras plus the button's own
 * label. The Other button opens AirtimeTopupAmountActivity with only the four extras. The fields
 * are filled once in onCreate and only read later by the click listeners, so the listeners depend
 * on onCreate having set them first.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.stad.android.common.util.Util;

import java.io.File;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class TelcoPackageMenuActivity extends AppCompatActivity {
    private ProgressBar _progressBar;
    private Button _btnRM5;
    private Button _btnRM10;
    private Button _btnRM15;
    private Button _btnRM30;
    private Button _btnRM50;
    private Button _btnRM100;
    private Button _btnOther;
    /**
     * Telco details taken from the launching Intent. The empty-string defaults are overwritten in
     * onCreate, and getStringExtra returns null for any extra the caller left out, so these can
     * end up null rather than empty.
     */
    private String _telcoImageUri = "";
    private String _telcoName = "";
    private String _telcoAcctNo = "";
    private String _telcoPrepaidAccessMenu = "";
    private String _userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telco_package_menu);

        _userId = Prefs.getUserUid(this);

        _btnRM5 = (Button) findViewById(R.id.btnRM5);
        _btnRM10 = (Button) findViewById(R.id.btnRM10);
        _btnRM15 = (Button) findViewById(R.id.btnRM15);
        _btnRM30 = (Button) findViewById(R.id.btnRM30);
        _btnRM50 = (Button) findViewById(R.id.btnRM50);
        _btnRM100 = (Button) findViewById(R.id.btnRM100);
        _btnOther = (Button) findViewById(R.id.btnOther);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // The bar starts hidden, and none of the button handlers here show it, since each one only
        // starts another activity.
        _progressBar.setVisibility(View.INVISIBLE);

        ImageView mainImageView = (ImageView) findViewById(R.id.mainImageView);
        Intent intent = getIntent();
        _telcoImageUri = intent.getStringExtra("telcoImageUri");
        _telcoName = intent.getStringExtra("telcoName");
        _telcoAcctNo = intent.getStringExtra("telcoAcctNo");
        _telcoPrepaidAccessMenu = intent.getStringExtra("telcoPrepaidAccessMenu");

        // Must run after the extras are read, because it is handed the image URI just taken from
        // the Intent.
        getImageShow(_telcoImageUri, mainImageView);

        _btnRM5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TelcoPackageMenuActivity.this, AirtimeTopup1Activity.class);
                intent.putExtra("telcoImageUri", _telcoImageUri);
                intent.putExtra("telcoName", _telcoName);
                intent.putExtra("telcoAcctNo", _telcoAcctNo);
                intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
                // The package value is the button's visible label with all spaces removed, so a
                // label shown as "RM 5" is sent as "RM5". Changing the layout text therefore
                // changes the value the next screen receives.
                intent.putExtra("telcoPackage", _btnRM5.getText().toString().trim().replace(" ", ""));
                startActivity(intent);
            }
        });
        _btnRM10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TelcoPackageMenuActivity.this, AirtimeTopup1Activity.class);
                intent.putExtra("telcoImageUri", _telcoImageUri);
                intent.putExtra("telcoName", _telcoName);
                intent.putExtra("telcoAcctNo", _telcoAcctNo);
                intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
                intent.putExtra("telcoPackage", _btnRM10.getText().toString().trim().replace(" ", ""));
                startActivity(intent);
            }
        });
        _btnRM15.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TelcoPackageMenuActivity.this, AirtimeTopup1Activity.class);
                intent.putExtra("telcoImageUri", _telcoImageUri);
                intent.putExtra("telcoName", _telcoName);
                intent.putExtra("telcoAcctNo", _telcoAcctNo);
                intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
                intent.putExtra("telcoPackage", _btnRM15.getText().toString().trim().replace(" ", ""));
                startActivity(intent);
            }
        });
        _btnRM30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TelcoPackageMenuActivity.this, AirtimeTopup1Activity.class);
                intent.putExtra("telcoImageUri", _telcoImageUri);
                intent.putExtra("telcoName", _telcoName);
                intent.putExtra("telcoAcctNo", _telcoAcctNo);
                intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
                intent.putExtra("telcoPackage", _btnRM30.getText().toString().trim().replace(" ", ""));
                startActivity(intent);
            }
        });
        _btnRM50.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TelcoPackageMenuActivity.this, AirtimeTopup1Activity.class);
                intent.putExtra("telcoImageUri", _telcoImageUri);
                intent.putExtra("telcoName", _telcoName);
                intent.putExtra("telcoAcctNo", _telcoAcctNo);
                intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
                intent.putExtra("telcoPackage", _btnRM50.getText().toString().trim().replace(" ", ""));
                startActivity(intent);
            }
        });
        _btnRM100.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TelcoPackageMenuActivity.this, AirtimeTopup1Activity.class);
                intent.putExtra("telcoImageUri", _telcoImageUri);
                intent.putExtra("telcoName", _telcoName);
                intent.putExtra("telcoAcctNo", _telcoAcctNo);
                intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
                intent.putExtra("telcoPackage", _btnRM100.getText().toString().trim().replace(" ", ""));
                startActivity(intent);
            }
        });
        _btnOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the fixed-amount buttons, no telcoPackage extra is sent here; choosing
                // the amount is left to AirtimeTopupAmountActivity.
                Intent intent = new Intent(TelcoPackageMenuActivity.this, AirtimeTopupAmountActivity.class);
                intent.putExtra("telcoImageUri", _telcoImageUri);
                intent.putExtra("telcoName", _telcoName);
                intent.putExtra("telcoAcctNo", _telcoAcctNo);
                intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
                startActivity(intent);
            }
        });
        this.setTitle(_telcoName);
    }

    /**
     * Puts the image for the given URI into the view, trying sources from cheapest to dearest. It
     * first uses a bitmap held in the image loader's memory cache, then a file in its disc cache
     * decoded right here, and only then falls back to a normal displayImage request that loads
     * asynchronously. All lookups go through ImageLoader.getInstance(), so the loader must already
     * be initialised when this screen opens.
     */
    private void getImageShow(String telcoImageUri, ImageView imageView) {
        // A null or empty URI skips both cache lookups and goes straight to displayImage, leaving
        // the outcome to the image loader.
        if (Util.StringIsNullOrEmpty(telcoImageUri)) {
            ImageLoader.getInstance().displayImage(telcoImageUri, imageView);
        }
        else {
            List<Bitmap> imageMemCache = MemoryCacheUtil.findCachedBitmapsForImageUri(telcoImageUri, ImageLoader.getInstance().getMemoryCache());
            // More than one cached bitmap can match a single URI; the first one in the returned
            // list is used.
            if (imageMemCache != null && !imageMemCache.isEmpty()) {
                imageView.setImageBitmap(imageMemCache.get(0));
            } else {
                File imageFile = DiscCacheUtil.findInCache(telcoImageUri, ImageLoader.getInstance().getDiscCache());
                if (imageFile != null && imageFile.exists()) {
                    // The file is decoded at full size on the calling thread, the UI thread here,
                    // which avoids a network load when the file is already on disc.
                    Bitmap imageBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    imageView.setImageBitmap(imageBitmap);
                } else {
                    ImageLoader.getInstance().displayImage(telcoImageUri, imageView);
                }
            }
        }
    }
}

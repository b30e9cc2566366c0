/*
 * First step of an airtime top-up: shows the chosen telco's image and package, asks for the phone
 * number to top up, and passes everything on to AirtimeTopup2Activity. The telco values arrive as
 * intent extras in onCreate and are kept in fields. Once the phone is non-empty, next() re-sends
 * those values unchanged together with the cleaned phone number.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.airtime;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class AirtimeTopup1Activity extends AppCompatActivity {

    private EditText _phoneEditText;
    private TextView _packageTextView;
    private ProgressBar _progressBar;
    private TextView _prepaidAccessMenuTextView;

    private Button _btnBack;
    private Button _btnNext;

    private String _telcoImageUri = "";
    private String _telcoName = "";
    private String _telcoAcctNo = "";
    private String _telcoPrepaidAccessMenu = "";
    private String _telcoPackage = "";
    private String _userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airtime_topup1);

        _userId = Prefs.getUserUid(this);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnNext = (Button) findViewById(R.id.btnNext);

        _prepaidAccessMenuTextView = (TextView) findViewById(R.id.prepaidAccessMenuTextView);
        _phoneEditText = (EditText) findViewById(R.id.phoneEditText);
        _packageTextView = (TextView) findViewById(R.id.packageTextView);
        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);
        ImageView mainImageView = (ImageView) findViewById(R.id.mainImageView);

        Intent intent = getIntent();
        // These extras come from the screen that started this one; a missing extra sets the field
        // to null, replacing its empty default.
        _telcoImageUri = intent.getStringExtra("telcoImageUri");
        _telcoName = intent.getStringExtra("telcoName");
        _telcoAcctNo = intent.getStringExtra("telcoAcctNo");
        _telcoPrepaidAccessMenu = intent.getStringExtra("telcoPrepaidAccessMenu");
        _telcoPackage = intent.getStringExtra("telcoPackage");

        getImageShow(_telcoImageUri, mainImageView);

        // Tints the input's background with the button colour; ViewCompat applies the tint on
        // older API levels as well.
        ColorStateList colorList = ColorStateList.valueOf(getResources().getColor(R.color.colorButton));
        ViewCompat.setBackgroundTintList(_phoneEditText, colorList);

        _btnBack = (Button) findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        _btnNext = (Button) findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                next();
            }
        });

        _packageTextView.setText(_telcoPackage);
        // The dial hint is written only when the menu string is not empty; otherwise the layout's
        // own text stays.
        if (!"".equals(_telcoPrepaidAccessMenu)) {
            _prepaidAccessMenuTextView.setText("Please dial " + _telcoPrepaidAccessMenu + " to check your phone number.");
        }
        // The title joins name and package with one space, so telco "X" with package "10" gives "X
        // 10".
        setTitle(_telcoName + " " + _telcoPackage);
    }

    /**
     * Shows the image for url by trying the ImageLoader memory cache first, then decoding the
     * disk-cache file directly, and only then letting ImageLoader load it. A null or empty url
     * goes straight to displayImage and skips both cache lookups. When several cached bitmaps
     * match, the first one is used.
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
                if (f != null && f.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                    iv.setImageBitmap(bmp);
                } else {
                    ImageLoader.getInstance().displayImage(url, iv);
                }
            }
        }
    }

    /**
     * Validates the phone field and moves to the next step. The error is cleared first, so a
     * corrected field stops showing an old message.
     */
    private void next() {
        _phoneEditText.setError(null);

        String phone = _phoneEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(phone)) {
            _phoneEditText.setError(getString(R.string.phoneEmpty));
            focusView = _phoneEditText;
            cancel = true;
        }

        // Only the empty check can cancel; on cancel, focus moves to the failing field instead of
        // the next screen opening.
        if (cancel) {
            focusView.requestFocus();
        }
        else {
            Intent intent = new Intent(this, AirtimeTopup2Activity.class);
            intent.putExtra("telcoImageUri", _telcoImageUri);
            intent.putExtra("telcoName", _telcoName);
            intent.putExtra("telcoAcctNo", _telcoAcctNo);
            intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
            intent.putExtra("telcoPackage", _telcoPackage);
            // Hyphens and spaces are stripped after trimming, so " 012-345 6789 " is sent as
            // "0123456789".
            intent.putExtra("phone", phone.replace("-", "").replace(" ", ""));
            startActivity(intent);
        }
    }

}

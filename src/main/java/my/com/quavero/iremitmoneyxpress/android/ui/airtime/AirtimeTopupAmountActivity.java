/*
 * Lets the user type a custom top-up amount for the telco named in the Intent and shows that
 * telco's image. On Next, next() refuses empty or zero amounts and then forwards the telco details
 * unchanged to AirtimeTopup1Activity, with the package built as "RM" plus the typed text.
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

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.stad.android.common.util.Util;

import java.io.File;
import java.util.List;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;

public class AirtimeTopupAmountActivity extends AppCompatActivity {

    private Button _btnBack;
    private Button _btnNext;
    private EditText _amountEditText;

    private ProgressBar _progressBar;

    /**
     * Copied from the launching Intent in onCreate and passed on unchanged by next().
     */
    private String _telcoImageUri = "";
    private String _telcoName = "";
    private String _telcoAcctNo= "";
    private String _telcoPrepaidAccessMenu = "";

    private String _userId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_airtime_other_package);

        _userId = Prefs.getUserUid(this);

        _btnBack = (Button)findViewById(R.id.btnBack);
        _btnNext = (Button)findViewById(R.id.btnNext);
        _amountEditText = (EditText)findViewById(R.id.amountEditText);

        _progressBar = (ProgressBar)findViewById(R.id.progressBar);
        _progressBar.setVisibility(View.INVISIBLE);

        ImageView mainImageView = (ImageView)findViewById(R.id.mainImageView);

        Intent intent = getIntent();
        _telcoImageUri = intent.getStringExtra("telcoImageUri");
        _telcoName = intent.getStringExtra("telcoName");
        _telcoAcctNo = intent.getStringExtra("telcoAcctNo");
        _telcoPrepaidAccessMenu = intent.getStringExtra("telcoPrepaidAccessMenu");
        getImageShow(_telcoImageUri, mainImageView);

        int color = getResources().getColor(R.color.colorButton);
        ColorStateList colorStateList = ColorStateList.valueOf(color);
        ViewCompat.setBackgroundTintList(_amountEditText, colorStateList);

        _btnBack = (Button)findViewById(R.id.btnBack);
        _btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        _btnNext = (Button)findViewById(R.id.btnNext);
        _btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                next();
            }
        });

        setTitle(_telcoName);
    }

    /**
     * For a non-empty uri, a bitmap already in the loader's memory cache is used first. If none is
     * found, a file in its disk cache is decoded directly, and only then is the image loaded
     * through ImageLoader.
     */
    private void getImageShow(String imageUri, ImageView mainImageView) {
        if (Util.StringIsNullOrEmpty(imageUri)) {
            ImageLoader.getInstance().displayImage(imageUri, mainImageView);
        }
        else {
            List<Bitmap> mems = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
            if (mems != null && !mems.isEmpty()) {
                mainImageView.setImageBitmap(mems.get(0));
            }
            else {
                File file = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
                if (file != null && file.exists()) {
                    Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    mainImageView.setImageBitmap(myBitmap);
                }
                else {
                    ImageLoader.getInstance().displayImage(imageUri, mainImageView);
                }
            }
        }
    }

    private void next() {
        _amountEditText.setError(null);

        String amount = _amountEditText.getText().toString().trim();

        boolean cancel = false;
        View focusView = null;

        // Example: "5" passes and is forwarded as "RM5", while "0" or "0.00" parse to zero and get
        // the same empty-amount error.
        if (TextUtils.isEmpty(amount)) {
            _amountEditText.setError(getString(R.string.amountEmpty));
            focusView = _amountEditText;
            cancel = true;
        }
        else {
            Double selectedAmount = 0.00;

            try {
                selectedAmount = Double.parseDouble(amount);
            } catch (NumberFormatException e) {
                // Text such as a lone "." is no amount: it stays 0 and is refused below.
            }

            if (selectedAmount == 0) {
                _amountEditText.setError(getString(R.string.amountEmpty));
                focusView = _amountEditText;
                cancel = true;
            }
        }

        if (cancel) {
            focusView.requestFocus();
        }
        else {
            // The amount text goes on exactly as typed, for example "10.5" becomes "RM10.5". The
            // later top-up screen strips "RM" and parses the rest.
            Intent intent = new Intent(this, AirtimeTopup1Activity.class);
            intent.putExtra("telcoImageUri", _telcoImageUri);
            intent.putExtra("telcoName", _telcoName);
            intent.putExtra("telcoAcctNo", _telcoAcctNo);
            intent.putExtra("telcoPrepaidAccessMenu", _telcoPrepaidAccessMenu);
            intent.putExtra("telcoPackage", "RM" + amount);
            startActivity(intent);
        }
    }
}

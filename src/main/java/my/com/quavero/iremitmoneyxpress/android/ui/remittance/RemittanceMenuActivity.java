/*
 * Shows a remittance menu of four entries and opens the matching screen when one is tapped.
 * onCreate inflates the layout, looks up each entry's image and caption, and gives both views of
 * an entry the same click handler. Two entries open BeneficiaryListActivity and differ only in the
 * "action" extra they pass; the others open Kyc1Activity and SearchTrxHistoryActivity. A private
 * helper fills an ImageView from the image loader's memory cache, then its disc cache, before
 * asking the loader to fetch the URL.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.remittance;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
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
import my.com.quavero.iremitmoneyxpress.android.ui.history.SearchTrxHistoryActivity;

public class RemittanceMenuActivity extends AppCompatActivity {
    private ProgressBar _progressBar;
    /**
     * Each menu entry is an image with its own caption; both are clickable so a tap anywhere on
     * the entry navigates.
     */
    private ImageView _menu11ImageView;
    private ImageView _menu12ImageView;
    private ImageView _menu13ImageView;
    private ImageView _menu21ImageView;
    private TextView _menu11TextView;
    private TextView _menu12TextView;
    private TextView _menu13TextView;
    private TextView _menu21TextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remittance_menu);

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the menu does not
        // shift if the bar is shown later.
        _progressBar.setVisibility(View.INVISIBLE);

        _menu11ImageView = (ImageView) findViewById(R.id.menu11ImageView);
        _menu12ImageView = (ImageView) findViewById(R.id.menu12ImageView);
        _menu13ImageView = (ImageView) findViewById(R.id.menu13ImageView);
        _menu21ImageView = (ImageView) findViewById(R.id.menu21ImageView);

        _menu11TextView = (TextView) findViewById(R.id.menu11TextView);
        _menu12TextView = (TextView) findViewById(R.id.menu12TextView);
        _menu13TextView = (TextView) findViewById(R.id.menu13TextView);
        _menu21TextView = (TextView) findViewById(R.id.menu21TextView);

        ImageView mainImageView = (ImageView) findViewById(R.id.mainImageView);

        // Every click builds a new Intent, so no state is carried between launches of the target
        // screen.
        _menu11ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemittanceMenuActivity.this, BeneficiaryListActivity.class);
                // BeneficiaryListActivity gets its mode only from this "action" string; the
                // Receiver List entry opens the same activity with a different value.
                intent.putExtra("action", "Send Money");
                startActivity(intent);
            }
        });

        _menu11TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemittanceMenuActivity.this, BeneficiaryListActivity.class);
                intent.putExtra("action", "Send Money");
                startActivity(intent);
            }
        });

        // Opens Kyc1Activity with no extras, from either the image or the caption.
        _menu12ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemittanceMenuActivity.this, Kyc1Activity.class);
                startActivity(intent);
            }
        });

        _menu12TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemittanceMenuActivity.this, Kyc1Activity.class);
                startActivity(intent);
            }
        });

        _menu13ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemittanceMenuActivity.this, BeneficiaryListActivity.class);
                // Same target as Send Money; only this extra value tells the two entries apart.
                intent.putExtra("action", "Receiver List");
                startActivity(intent);
            }
        });

        _menu13TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemittanceMenuActivity.this, BeneficiaryListActivity.class);
                intent.putExtra("action", "Receiver List");
                startActivity(intent);
            }
        });

        _menu21ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both views of the fourth entry open the transaction history search with no
                // extras.
                Intent intent = new Intent(RemittanceMenuActivity.this, SearchTrxHistoryActivity.class);
                startActivity(intent);
            }
        });

        _menu21TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RemittanceMenuActivity.this, SearchTrxHistoryActivity.class);
                startActivity(intent);
            }
        });
    }

    // Shows the image from the memory cache, then the disc cache, otherwise loads it
    private void getCompanyImageShow(String strUrl, ImageView imageView){
        // A null or empty URL goes straight to displayImage, so neither cache is searched for it.
        if(Util.StringIsNullOrEmpty(strUrl)) {
            ImageLoader.getInstance().displayImage(strUrl, imageView);
        } else {
            // The memory cache can hold more than one bitmap for a URI, for example at different
            // sizes.
            List<Bitmap> list = MemoryCacheUtil.findCachedBitmapsForImageUri(strUrl, ImageLoader.getInstance().getMemoryCache());
            if(list != null && !list.isEmpty()) {
                // The first bitmap found is shown as is, without the loader and whatever its size.
                imageView.setImageBitmap(list.get(0));
            } else {
                File file = DiscCacheUtil.findInCache(strUrl, ImageLoader.getInstance().getDiscCache());
                // The exists check covers a cache entry whose file is no longer on disc; without
                // it the decode would have nothing to read.
                if(file != null && file.exists()) {
                    // The file is decoded at full size on the calling thread; if it cannot be
                    // decoded, decodeFile returns null and the view is left with no image.
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    imageView.setImageBitmap(bitmap);
                } else {
                    // Reached only when neither cache has the image, so the loader fetches it and
                    // fills the view itself.
                    ImageLoader.getInstance().displayImage(strUrl, imageView);
                }
            }
        }
    }
}

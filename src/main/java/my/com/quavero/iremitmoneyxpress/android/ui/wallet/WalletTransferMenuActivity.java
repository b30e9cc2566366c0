/*
 * Shows a two-entry wallet transfer menu in which each entry is an image and a label that open the
 * same screen. The first pair starts AgentListActivity and the second starts
 * OtherWalletTransferActivity, with no extras passed. The user id is read from preferences at
 * creation, and the progress bar starts hidden. A private helper fills an ImageView from the image
 * loader's memory cache, then from its disc cache, and only then asks the loader to fetch the
 * image.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.wallet;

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
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.airtime.AgentListActivity;

public class WalletTransferMenuActivity extends AppCompatActivity {

    private ProgressBar _progressBar;

    /**
     * Starts as an empty string and is replaced in onCreate with the value Prefs holds for this
     * context.
     */
    private String _userId = "";

    private ImageView _menu11ImageView;
    private TextView _menu11TextView;
    private ImageView _menu12ImageView;
    private TextView _menu12TextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_transfer_menu);

        _userId = Prefs.getUserUid(this);

        _progressBar = (ProgressBar)findViewById(R.id.progressBar);
        // INVISIBLE keeps the bar's layout space, so showing it later does not shift the menu.
        _progressBar.setVisibility(View.INVISIBLE);

        _menu11ImageView = (ImageView)findViewById(R.id.menu11ImageView);
        _menu11TextView = (TextView)findViewById(R.id.menu11TextView);
        _menu12ImageView = (ImageView)findViewById(R.id.menu12ImageView);
        _menu12TextView = (TextView)findViewById(R.id.menu12TextView);

        // Each entry's image and text get identical listeners, so a tap on either half opens the
        // same screen.
        _menu11ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WalletTransferMenuActivity.this, AgentListActivity.class);
                startActivity(intent);
            }
        });

        _menu11TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WalletTransferMenuActivity.this, AgentListActivity.class);
                startActivity(intent);
            }
        });

        _menu12ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WalletTransferMenuActivity.this, OtherWalletTransferActivity.class);
                startActivity(intent);
            }
        });

        _menu12TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(WalletTransferMenuActivity.this, OtherWalletTransferActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Tries the cheapest source first and returns at the first hit, so a cached image is set at
     * once without going through the loader's display call.
     */
    private void getCompanyImageShow(String targetImageUri, ImageView targetImageView) {
        // A null or empty URI skips both cache lookups and is handed straight to the loader.
        if (Util.StringIsNullOrEmpty(targetImageUri)) {
            ImageLoader.getInstance().displayImage(targetImageUri, targetImageView);
            return;
        }

        List<Bitmap> memoryCachedBitmapList = MemoryCacheUtil.findCachedBitmapsForImageUri(targetImageUri, ImageLoader.getInstance().getMemoryCache());

        if ((memoryCachedBitmapList != null) && (!memoryCachedBitmapList.isEmpty())) {
            // Several bitmaps can be cached for one URI, for example at different sizes, and the
            // first one in the list is used.
            targetImageView.setImageBitmap(memoryCachedBitmapList.get(0));
            return;
        }

        File discCached = DiscCacheUtil.findInCache(targetImageUri, ImageLoader.getInstance().getDiscCache());
        // The cache can return a File that no longer exists on disk, hence the exists check before
        // decoding.
        if ((discCached != null) && discCached.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(discCached.getAbsolutePath());
            targetImageView.setImageBitmap(bitmap);
        } else {
            // Neither cache holds the image, so the loader is asked to load and display it.
            ImageLoader.getInstance().displayImage(targetImageUri, targetImageView);
        }
    }
}

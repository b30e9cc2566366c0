/*
 * Shows a profile menu of three items, each a paired image and label, and opens a screen for
 * whichever item is tapped. Both views of an item share the same target. The first item opens
 * ProfileActivity, and the third opens SetPassword1Activity. The second opens
 * SecurityAnswerAttemptActivity with request code 1, so its result is delivered back to this
 * activity. The progress bar is hidden at start, and getCompanyImageShow reads from ImageLoader's
 * caches before asking it to load anything.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.profile;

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

public class ProfileMenuActivity extends AppCompatActivity {

    private ProgressBar _progressBar;
    private ImageView _menu11ImageView, _menu12ImageView, _menu13ImageView;
    private TextView _menu11TextView, _menu12TextView, _menu13TextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_menu);

        _progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Hidden from the start; none of the menu clicks run background work.
        _progressBar.setVisibility(View.INVISIBLE);

        _menu11ImageView = (ImageView) findViewById(R.id.menu11ImageView);
        _menu12ImageView = (ImageView) findViewById(R.id.menu12ImageView);
        _menu13ImageView = (ImageView) findViewById(R.id.menu13ImageView);

        _menu11TextView = (TextView) findViewById(R.id.menu11TextView);
        _menu12TextView = (TextView) findViewById(R.id.menu12TextView);
        _menu13TextView = (TextView) findViewById(R.id.menu13TextView);

        // Each item's image and text listeners are written out separately, so changing an item's
        // target means editing both listeners.
        _menu11ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ProfileMenuActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });

        _menu11TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileMenuActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });

        _menu12ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileMenuActivity.this, SecurityAnswerAttemptActivity.class);
                // Unlike the other two items, this one uses startActivityForResult with request
                // code 1, so the security screen's outcome comes back to this activity's
                // onActivityResult.
                startActivityForResult(intent, 1);
            }
        });

        _menu12TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileMenuActivity.this, SecurityAnswerAttemptActivity.class);
                startActivityForResult(intent, 1);
            }
        });

        _menu13ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileMenuActivity.this, SetPassword1Activity.class);
                startActivity(intent);
            }
        });

        _menu13TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ProfileMenuActivity.this, SetPassword1Activity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * For a non-empty URI, checks the memory cache first and then the disk cache, and sends an
     * ImageLoader request only when both miss. A disk hit is decoded on the calling thread.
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
                // Takes the first bitmap when the memory cache holds more than one for this URI.
                imageView.setImageBitmap(imageMemCache.get(0));
            }
        }
    }
}

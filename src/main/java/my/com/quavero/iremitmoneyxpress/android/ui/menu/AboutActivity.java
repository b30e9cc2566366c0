/*
 * Shows an about screen with the app name, company name and installed version, and opens the
 * privacy and terms pages in another app. onCreate inflates the layout, binds the views, wires
 * clicks, and only then fills in the text, because displayAbout and the handlers use the bound
 * fields. The version is read from the package manager at runtime rather than from a resource.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.menu;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import my.com.quavero.iremitmoneyxpress.android.R;

public class AboutActivity extends AppCompatActivity {

    /**
     * Bound once in onCreate and null before it, so no method below may run earlier.
     */
    private TextView _appNameTextView;
    private TextView _appVersionTextView;
    private TextView _companyTextView;
    private TextView _privacyTitleTextView;
    private TextView _privacyTextView;
    private TextView _termsTitleTextView;
    private TextView _termsTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        _appNameTextView = (TextView) findViewById(R.id.appNameTextView);
        _appVersionTextView = (TextView) findViewById(R.id.appVersionTextView);
        _companyTextView = (TextView) findViewById(R.id.companyTextView);
        _privacyTitleTextView = (TextView) findViewById(R.id.privacyTitleTextView);
        _privacyTextView = (TextView) findViewById(R.id.privacyTextView);
        _termsTitleTextView = (TextView) findViewById(R.id.termsTitleTextView);
        _termsTextView = (TextView) findViewById(R.id.termsTextView);

        // The title and body of each section share one handler, so tapping either opens the same
        // page.
        _privacyTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View v) {
                viewPrivacy();

            }
        });

        _privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewPrivacy();
            }
        });

        _termsTitleTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTerms();
            }
        });

        _termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewTerms();
            }
        });


        displayAbout();
    }

    private void displayAbout() {
        _appNameTextView.setText(R.string.app_name);
        _companyTextView.setText(R.string.companyName);

        try {
            // Looks up this app's own installed package with no flags; on failure the trace is
            // printed and the view keeps whatever text the layout gave it.
            _appVersionTextView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    private void viewPrivacy() {

        // The URL comes from a string resource and is handed to the system as a view intent, which
        // chooses the app that shows it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacyUrl)));
        startActivity(intent);
    }

    private void viewTerms() {

        // Same flow as viewPrivacy, using the terms URL resource.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.termsUrl)));
        startActivity(intent);
    }
}

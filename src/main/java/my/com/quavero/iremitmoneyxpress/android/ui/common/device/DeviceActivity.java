/*
 * Startup screen that registers the device for push messages when preferences ask for it, and
 * otherwise goes straight to the main menu. Registration first checks for a network connection and
 * Google Play services. RegisterTask then gets a GCM registration id in the background (or uses ""
 * when Play services are unavailable) and hands it to GcmBLL. The id is stored in preferences only
 * if GcmBLL accepts it. The "showError" intent extra, default true, decides whether failures are
 * toasted.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.common.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.stad.android.common.net.NetUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.GcmBLL;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.menu.MainMenuActivity;

public class DeviceActivity extends SherlockActivity {

    protected ProgressBar _registerProgressBar;

    /**
     * Read from the "showError" extra; when false, every failure on this screen is silent.
     */
    protected boolean _showError;

    /**
     * Field initialisers run after the superclass constructor, so this holds the activity itself.
     */
    private Context _context = this;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_register);

        _registerProgressBar = (ProgressBar) findViewById(R.id.deviceRegisterProgressBar);

        _showError = getIntent().getBooleanExtra("showError", true);

        _registerProgressBar.setVisibility(View.INVISIBLE);

        // Without the registration flag no registration is attempted.
        if (!Prefs.getCaRegDevice(_context)) {
            GotoMainActivity();
        } else {
            try {
                // register ignores its View argument, so null is accepted.
                register(null);
            } catch (Exception ex) {
                if (_showError) {
                    Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
                }
                // Only an exception thrown directly by register reaches here. Failures inside
                // RegisterTask are reported by its onPostExecute, which finishes this activity
                // without opening the main menu.
                GotoMainActivity();
            }
        }
    }

    private void setEnabled(Boolean enabled) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    public void register(View view) throws Exception {

        // Check device has network connection
        boolean isConnected = NetUtil.checkNetworkConnection(this, NetUtil.ConnectionPreference.ANY);
        // With no connection only a toast is shown; no task starts and the activity stays open.
        if (!isConnected) {
            Toast.makeText(this, R.string.deviceNoConnection, Toast.LENGTH_LONG).show();
        } else {

            // Check device has Google Play Services APK
            boolean registerGcm = checkPlayServices();

            RegisterTask registerTask = new RegisterTask();
            // AsyncTask parameters here are strings, so the flag travels as "true" or "false" and
            // is parsed back in doInBackground.
            registerTask.execute(String.valueOf(registerGcm));
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only request code 1 is handled; any other code is ignored.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted; check device has Google Play Services APK and register
                    boolean registerGcm = checkPlayServices();

                    RegisterTask registerTask = new RegisterTask();
                    registerTask.execute(String.valueOf(registerGcm));
                } else {
                    Toast.makeText(this, "Permission denied to read your Phone State", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Check device has Google Play Services APK.
     */
    private boolean checkPlayServices() {
        // When Play services are missing or unusable and _showError is set, a recoverable problem
        // gets the library's resolution dialog, tagged with PLAY_SERVICES_RESOLUTION_REQUEST, and
        // any other problem gets a toast.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (_showError) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                } else {
                    Toast.makeText(this, R.string.goolglePlayServiceUnavailable, Toast.LENGTH_LONG).show();
                }
            }
            return false;
        }
        return true;
    }

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private class RegisterTask extends AsyncTask<String, Integer, String> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            setEnabled(false);

            _registerProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {

            String gcmRegId = null;

            try {

                boolean registerGcm = Boolean.valueOf(params[0]);
                // The GCM register call is blocking, which is why it runs in doInBackground rather
                // than on the main thread.
                String regId = registerGcm ? GoogleCloudMessaging.getInstance(_context).register() : "";
                // GcmBLL receives the id even when it is "". A false return turns the result into
                // null, which onPostExecute reports with deviceNullMessage.
                gcmRegId = new GcmBLL(_context).register(regId) ? regId : null;

            } catch (Exception ex) {
                _exception = ex;
            }

            return gcmRegId;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String result) {
            setEnabled(true);

            _registerProgressBar.setVisibility(View.INVISIBLE);

            // Outcomes are checked in order: exception, cancellation, null result, success. Only
            // success writes to preferences, so an empty id accepted by GcmBLL is stored as "".
            if (_exception != null) {
                if (_showError) {
                    Toast.makeText(_context, getString(R.string.deviceErrorMessagePrefix) + _exception.getMessage(), Toast.LENGTH_LONG).show();
                }
            } else if (isCancelled()) {
                if (_showError) {
                    Toast.makeText(_context, R.string.deviceCancelMessage, Toast.LENGTH_LONG).show();
                }

            } else if (result == null) {

                if (_showError) {
                    Toast.makeText(_context, R.string.deviceNullMessage, Toast.LENGTH_LONG).show();
                }

            } else {
                Prefs.setGcmRegId(_context, result);
            }

            // Every outcome ends by finishing this activity without starting the main menu, unlike
            // the direct paths in onCreate.
            DeviceActivity.this.finish();
        }

    }

    private void GotoMainActivity() {

        Intent intent = new Intent(this, MainMenuActivity.class);
        // CLEAR_TOP removes any activities above an existing MainMenuActivity in its task, and
        // finishing keeps this screen off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        this.finish();
    }

}

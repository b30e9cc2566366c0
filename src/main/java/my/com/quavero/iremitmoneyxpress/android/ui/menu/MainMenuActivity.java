package my.com.quavero.iremitmoneyxpress.android.ui.menu;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.DiscCacheUtil;
import com.nostra13.universalimageloader.core.assist.MemoryCacheUtil;
import com.stad.android.common.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import my.com.quavero.clientaccthelper.android.bll.ClientAcctBLL;
import my.com.quavero.clientaccthelper.android.info.ClientAcctInfo;
import my.com.quavero.iremitmoneyxpress.android.R;
import my.com.quavero.iremitmoneyxpress.android.bll.ArmasterBLL;
import my.com.quavero.iremitmoneyxpress.android.bll.CompanyBLL;
import my.com.quavero.iremitmoneyxpress.android.info.ArmasterInfo;
import my.com.quavero.iremitmoneyxpress.android.info.CompanyInfo;
import my.com.quavero.iremitmoneyxpress.android.preferences.Prefs;
import my.com.quavero.iremitmoneyxpress.android.ui.common.Common;
import my.com.quavero.iremitmoneyxpress.android.ui.invitefriend.InviteFriends1Activity;
import my.com.quavero.iremitmoneyxpress.android.ui.login.LoginActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.notification.NotificationListActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.profile.FinexusAppCreation1Activity;
import my.com.quavero.iremitmoneyxpress.android.ui.profile.ProfileMenuActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.profile.SetPayModeActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.remittance.ExchangeRateActivity;
import my.com.quavero.iremitmoneyxpress.android.ui.remittance.SendMoneyIntroActivity;

/**
 * Main menu with six tiles; each tile's image and label open the same screen. On creation it logs
 * in the company account in the background, starts location updates, geocodes the last saved
 * position, and finishes on a device that looks rooted.
 */
public class MainMenuActivity extends AppCompatActivity {

    private TextView _appVersionTextView;
    private TextView _licenseByTextView;
    private ImageView _menu11ImageView;
    private ImageView _menu12ImageView;
    private ImageView _menu13ImageView;
    private ImageView _menu21ImageView;
    private ImageView _menu22ImageView;
    private ImageView _menu23ImageView;
    private TextView _menu11TextView;
    private TextView _menu12TextView;
    private TextView _menu13TextView;
    private TextView _menu21TextView;
    private TextView _menu22TextView;
    private TextView _menu23TextView;
    private ProgressBar _progressBar;
    private CompanyLoginTask mCompanyAuthTask = null;
    private String _proceed = "";
    private String _userId = "";
    private String _userCountry = "";

    private LocationManager _locationManager;
    private LocationListener _locationListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        _userId = Prefs.getUserUid(this);

        _menu11ImageView = (ImageView)this.findViewById(R.id.menu11ImageView);
        _menu12ImageView = (ImageView)this.findViewById(R.id.menu12ImageView);
        _menu13ImageView = (ImageView)this.findViewById(R.id.menu13ImageView);
        _menu21ImageView = (ImageView)this.findViewById(R.id.menu21ImageView);
        _menu22ImageView = (ImageView)this.findViewById(R.id.menu22ImageView);
        _menu23ImageView = (ImageView)this.findViewById(R.id.menu23ImageView);

        _menu11TextView = (TextView)this.findViewById(R.id.menu11TextView);
        _menu12TextView = (TextView)this.findViewById(R.id.menu12TextView);
        _menu13TextView = (TextView)this.findViewById(R.id.menu13TextView);
        _menu21TextView = (TextView)this.findViewById(R.id.menu21TextView);
        _menu22TextView = (TextView)this.findViewById(R.id.menu22TextView);
        _menu23TextView = (TextView)this.findViewById(R.id.menu23TextView);

        _progressBar = (ProgressBar)findViewById(R.id.progressBar);
        _progressBar.setVisibility(ProgressBar.INVISIBLE);

        Intent intent = getIntent();
        // Null when the launching intent has no "proceed" extra.
        _proceed = intent.getStringExtra("proceed");

        _appVersionTextView = (TextView)findViewById(R.id.appVersionTextView);
        _licenseByTextView = (TextView)findViewById(R.id.licenseByTextView);
        try {
            _licenseByTextView.setText("Licensed By :" + "\n" + "Finexus Cards Sdn. Bhd.");
            // The license label is set before the version lookup, so it keeps its text if the
            // lookup throws.
            _appVersionTextView.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        companyLogin();

        // The shared ImageLoader must be initialised before getCompanyShow calls displayImage or
        // reads its caches.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        _menu11ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, SendMoneyIntroActivity.class);
                intent.putExtra("action","Send Money");
                startActivity(intent);
            }
        });

        _menu11TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, SendMoneyIntroActivity.class);
                intent.putExtra("action","Send Money");
                startActivity(intent);
            }
        });

        _menu12ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, ProfileMenuActivity.class);
                startActivity(intent);
            }
        });

        _menu12TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, ProfileMenuActivity.class);
                startActivity(intent);
            }
        });

        _menu13ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, InviteFriends1Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("registerNow","");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        _menu13TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, InviteFriends1Activity.class);
                Bundle bundle = new Bundle();
                bundle.putString("registerNow","");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        _menu21ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, ExchangeRateActivity.class);
                startActivity(intent);
            }
        });

        _menu21TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, ExchangeRateActivity.class);
                startActivity(intent);
            }
        });

        _menu22ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFinexus();
            }
        });

        _menu22TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getFinexus();
            }
        });

        _menu23ImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, NotificationListActivity.class);
                startActivity(intent);
            }
        });

        _menu23TextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainMenuActivity.this, NotificationListActivity.class);
                startActivity(intent);
            }
        });


        _locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        _locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Coordinates are kept as strings in preferences. onCreate reads them back on a
                // later launch for geocoding.
                Prefs.setUserLatitude(MainMenuActivity.this, String.valueOf(location.getLatitude()));
                Prefs.setUserLongitude(MainMenuActivity.this, String.valueOf(location.getLongitude()));
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {

            }

            @Override
            public void onProviderEnabled(String s) {

            }

            @Override
            public void onProviderDisabled(String s) {
                // Turning the provider off sends the user to the system location settings.
                Intent i = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(i);
            }
        };


        configure_button();

        String userCountry = "";
        double userLatitude = 0d;
        double userLongitude = 0d;

        try {
            Geocoder gcd = new Geocoder(this, Locale.getDefault());
            // Geocoding uses coordinates saved by an earlier fix, not the update just requested,
            // which arrives asynchronously. Empty strings skip the lookup and leave the country as
            // "".
            if (!"".equals(Prefs.getUserLatitude(this)) && !"".equals(Prefs.getUserLongitude(this))) {
                userLatitude = Double.parseDouble(Prefs.getUserLatitude(this));
                userLongitude = Double.parseDouble(Prefs.getUserLongitude(this));

                // Only one address is requested, and only its country name is stored.
                List<Address> addresses = gcd.getFromLocation(userLatitude, userLongitude, 1);
                if (addresses.size() > 0) {
                    userCountry = addresses.get(0).getCountryName();
                    String state = addresses.get(0).getAdminArea();
                    Prefs.setUserCountry(this, userCountry);
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        _licenseByTextView.setText("Licensed By :" + "\n" + "Finexus Cards Sdn. Bhd." + "\n" + "I'm in : " + userCountry);

        // The root checks run only after listeners, location updates and the company login have
        // been started. A positive result shows the toast and finishes, so the menu never stays
        // usable on such a device.
        if ((checkRootMethod1()) || (checkRootMethod2()) || (checkRootMethod3())) {
            Toast toast = Toast.makeText(MainMenuActivity.this, R. string.deviceRootNotAllowProceed, Toast.LENGTH_LONG);
            toast.show();
            finish();
        }
    }

    private static boolean checkRootMethod1(){
        // Build.TAGS contains "test-keys" when the system image was signed with test keys rather
        // than release keys.
        String buildTags = Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    private static boolean checkRootMethod2() {
        // Any one existing path counts as rooted. A path that cannot be checked reports false from
        // exists().
        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return true;
        }
        return false;
    }

    private static boolean checkRootMethod3() {
        Process process = null;
        try {
            // Any output line from "which su" counts as rooted. If the binary is absent, exec
            // throws and the catch returns false. The finally block destroys the process on every
            // path.
            process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
            BufferedReader in = new BufferedReader( new InputStreamReader(process.getInputStream()));
            if (in.readLine() != null) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable t) {
            return false;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 10:
                // Re-checked only when coarse or fine location (the first two asked for) was
                // granted; after a denial the permission is not asked for again.
                if (grantResults.length > 1 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    configure_button();
                }
                break;
            default:
                break;
        }
    }

    public void configure_button(){
        // Updates are registered only if at least one of fine or coarse location is granted. Below
        // API 23 nothing is requested here, so without a granted permission no updates start.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if(Build.VERSION.SDK_INT>=23){
                // Request code 10 must match the case in onRequestPermissionsResult, which re-runs
                // this method to re-check a grant.
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION
                        ,android.Manifest.permission.ACCESS_FINE_LOCATION,android.Manifest.permission.INTERNET},10);
            }
            return;
        }
        // Uses the "gps" provider with a minimum interval of 5000 ms and a minimum distance of 0
        // metres, so every fix after the interval is delivered.
        _locationManager.requestLocationUpdates("gps", 5000, 0, _locationListener);
    }


    public void companyLogin() {
        // Only one login task is started per activity instance. The field is cleared only in
        // onCancelled, so later calls after a finished login return here.
        if (mCompanyAuthTask != null) {
            return;
        }

        String caUid = Prefs.getCaUid(this);
        String caPwd = Prefs.getCaPwd(this);
        String loginType = "carserws";

        _progressBar.setVisibility(ProgressBar.VISIBLE);

        // The credentials are read from preferences before the task starts. On success
        // onPostExecute overwrites them with the values the server returned.
        mCompanyAuthTask = new CompanyLoginTask(caUid, caPwd, loginType);
        mCompanyAuthTask.execute((Void) null);
    }

    /**
     * Logs in with the stored CA credentials off the main thread and, on success, persists the
     * returned account data and derived service URL.
     */
    public class CompanyLoginTask extends AsyncTask<Void, Void, ClientAcctInfo> {
        private final String mCaUid;
        private final String mCaPwd;
        private final String mLoginType;
        private Exception _exception = null;

        CompanyLoginTask(String caUid, String caPwd, String loginType) {
            mCaUid = caUid;
            mCaPwd = caPwd;
            mLoginType = loginType;
        }

        @Override
        protected ClientAcctInfo doInBackground(Void... params) {

            ClientAcctInfo clientAcctInfo = null;

            try {

                ClientAcctBLL clientAcctBLL = new ClientAcctBLL();
                clientAcctInfo = clientAcctBLL.login("", mCaUid, mCaPwd, mLoginType);

            } catch (Exception e) {
                // The exception is kept for onPostExecute, which runs on the main thread and can
                // show it.
                _exception = e;
            }

            return clientAcctInfo;
        }

        @Override
        protected void onPostExecute(final ClientAcctInfo clientAcctInfo) {
            _progressBar.setVisibility(ProgressBar.INVISIBLE);
            Context context = MainMenuActivity.this;

            // A stored exception wins over any result. A null result without an exception only
            // hides the progress bar and persists nothing.
            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled() && clientAcctInfo != null) {
                // The account uid is stored upper-cased as the CA uid but unchanged as the
                // merchant number, so the two can differ in case.
                Prefs.setCaUid(context, (clientAcctInfo.acct_uid).toUpperCase());
                Prefs.setCaPwd(context, clientAcctInfo.acct_pwd);
                Prefs.setCaEncKey(context, clientAcctInfo.getEncKey());
                Prefs.setCaEncIv(context, clientAcctInfo.getEncIv());
                Prefs.setCaEncData(context, clientAcctInfo.getEncData());
                Prefs.setMerchantNo(context, clientAcctInfo.acct_uid);

                String version = Common.getCarserWsVersion(context);
                // Example: a version "1.2.3" becomes "1_2_3", and every "_wsver_" in the returned
                // URL is replaced by it. A URL without that token is stored unchanged.
                version = version.replace(".", "_");
                String carserWsUrl = clientAcctInfo.getTbsErpWsUrl();
                carserWsUrl = carserWsUrl.replace("_wsver_", version);
                Prefs.setCaCarserWsUrl(context, carserWsUrl);
                Prefs.setCaGcmWsUrl(context, clientAcctInfo.getGcmWsUrl());

                // A missing or empty RegDevice value defaults to true. Boolean.valueOf yields true
                // only for "true" in any letter case, so any other text is stored as false.
                String regDeviceString = clientAcctInfo.getLoginMiscKeyValue("RegDevice");
                if (Util.StringIsNullOrEmpty(regDeviceString)) {
                    regDeviceString = "true";
                }
                Prefs.setCaRegDevice(context, Boolean.valueOf(regDeviceString));

                Prefs.setAppVersionName(context, Common.getAppVersionName(context));
                Prefs.setGcmRegId(context, "");


                // Unless the launching intent carried "proceed" with that exact value, a
                // successful login closes this menu. On an unrooted device it then opens
                // LoginActivity with CLEAR_TOP and SINGLE_TOP. A missing extra is null, which also
                // takes this branch.
                if (!"proceed".equals(_proceed)) {
                    finish();

                    if ((checkRootMethod1()) || (checkRootMethod2()) || (checkRootMethod3())) {
                        Toast toast = Toast.makeText(MainMenuActivity.this, R. string.deviceRootNotAllowProceed, Toast.LENGTH_LONG);
                        toast.show();
                        finish();
                    }
                    else {
                        Intent intent = new Intent(MainMenuActivity.this, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                        startActivity(intent);
                    }
                }
            }
        }

        /**
         * Clearing the field lets companyLogin start a new task after a cancel.
         */
        @Override
        protected void onCancelled() {
            mCompanyAuthTask = null;
            _progressBar.setVisibility(ProgressBar.INVISIBLE);
        }
    }

    public void getCompany() {
        // The company lookup runs only when a CA uid is stored.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetCompanyTask task = new GetCompanyTask();
            task.execute();
        }
    }

    private class GetCompanyTask extends AsyncTask<String, Integer, List<CompanyInfo.Company>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected List<CompanyInfo.Company> doInBackground(String... params) {

            List<CompanyInfo.Company> company = null;

            try {
                CompanyBLL companyBLL = new CompanyBLL(MainMenuActivity.this);

                company = companyBLL.getCompany();
            } catch (Exception e) {
                _exception = e;
            }

            return company;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<CompanyInfo.Company> company) {
            _progressBar.setVisibility(ProgressBar.INVISIBLE);
            Context context = MainMenuActivity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                // Only the first company is used. An empty or null list leaves the image as it
                // was.
                if (company != null && company.size() > 0) {
                    getCompanyShow(context, company.get(0));
                }
            }
        }
    }

    private void getCompanyShow(Context context, CompanyInfo.Company company) {
        String imageUri = "";

        if (!Util.StringIsNullOrEmpty(company.logo_path)) {
            String prefix = "[t0ImageUri]";
            // The field is split into lines on \r\n, \n or \r. The first line starting with the
            // prefix wins, and the URI is the rest of that line. Example: "[n0ImageUri]abc.png"
            // yields "abc.png".
            String[] infoLines = company.logo_path.split("\r?\n|\r");
            for (int i = 0 ; i < infoLines.length ; i ++) {
                if (infoLines[i].startsWith(prefix)) {
                    imageUri = infoLines[i].substring(prefix.length());
                    break;
                }
            }
        }

        imageUri = "";

        if (!Util.StringIsNullOrEmpty(company.pic_path1)) {
            String prefix = "[n0ImageUri]";
            String[] infoLines = company.pic_path1.split("\r?\n|\r");
            for (int i = 0 ; i < infoLines.length ; i ++) {
                if (infoLines[i].startsWith(prefix)) {
                    imageUri = infoLines[i].substring(prefix.length());
                    break;
                }
            }
        }

        ImageView _mainImageView = (ImageView)findViewById(R.id.mainImageView);

        if (Util.StringIsNullOrEmpty(imageUri)) {
            ImageLoader.getInstance().displayImage(imageUri, _mainImageView);
        }
        else {
            // Lookup order is the memory cache, then the disk cache, then a load through
            // ImageLoader. The first cached bitmap found is shown directly.
            List<Bitmap> imageMemCache = MemoryCacheUtil.findCachedBitmapsForImageUri(imageUri, ImageLoader.getInstance().getMemoryCache());
            if (imageMemCache != null && !imageMemCache.isEmpty()) {
                _mainImageView.setImageBitmap(imageMemCache.get(0));
            } else {
                File imageFile = DiscCacheUtil.findInCache(imageUri, ImageLoader.getInstance().getDiscCache());
                if (imageFile != null && imageFile.exists()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    _mainImageView.setImageBitmap(bitmap);
                } else {
                    ImageLoader.getInstance().displayImage(imageUri, _mainImageView);
                }
            }
        }

    }

    public void getFinexus() {
        // The lookup runs only when a CA uid is stored.
        if (!Util.StringIsNullOrEmpty(Prefs.getCaUid(this))) {
            GetFinexusTask task = new GetFinexusTask();
            task.execute();
        }
    }

    private class GetFinexusTask extends AsyncTask<String, Integer, List<ArmasterInfo.Armaster>> {

        private Exception _exception = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            _progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected List<ArmasterInfo.Armaster> doInBackground(String... params) {

            List<ArmasterInfo.Armaster> armaster = null;

            try {
                ArmasterBLL armasterBLL = new ArmasterBLL(MainMenuActivity.this);

                // _userId was read from preferences once in onCreate, so a change after that is
                // not seen here.
                armaster = armasterBLL.getArmasterByDbcode(_userId);
            } catch (Exception e) {
                _exception = e;
            }

            return armaster;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(List<ArmasterInfo.Armaster> armaster) {
            _progressBar.setVisibility(ProgressBar.INVISIBLE);
            Context context = MainMenuActivity.this;

            if (_exception != null) {
                Common.handleException(context, _exception);
            } else if (!isCancelled()) {
                if (armaster != null && armaster.size() > 0) {
                    ArmasterInfo.Armaster armasterInfo = armaster.get(0);

                    // trim() requires finexus_wallet_id to be non-null. A non-blank id opens the
                    // pay-mode screen, otherwise the account creation screen. Both receive the
                    // same payMode extra.
                    if (!Util.StringIsNullOrEmpty(armasterInfo.finexus_wallet_id.trim())) {
                        Intent intent = new Intent(MainMenuActivity.this, SetPayModeActivity.class);
                        intent.putExtra("payMode", "FINEXUS VISA PREPAID");

                        startActivity(intent);
                    }
                    else {
                        Intent intent = new Intent(MainMenuActivity.this, FinexusAppCreation1Activity.class);
                        intent.putExtra("payMode", "FINEXUS VISA PREPAID");

                        startActivity(intent);
                    }
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Location updates end with the screen that asked for them.
        _locationManager.removeUpdates(_locationListener);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The Up button closes this screen instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;
            case R.id.settingsMenu:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                return true;
            case R.id.notificationMenu:
                Intent notificationIntent = new Intent(this, NotificationListActivity.class);
                startActivity(notificationIntent);
                return true;
            case R.id.aboutMenu:
                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

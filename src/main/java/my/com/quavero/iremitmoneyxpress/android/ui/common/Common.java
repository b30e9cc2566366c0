/*
 * Static helpers shared by the UI: they read the package version name and values the manifest
 * declares as application meta-data (an app id, a service version, a local database name and
 * version), and they blank out widgets one at a time or across a whole view tree. Every reader
 * swallows its exceptions and returns a default ("" or 0), so callers never see a failure from a
 * missing package or key. handleException turns any exception into a long toast.
 */
package my.com.quavero.iremitmoneyxpress.android.ui.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.stad.android.common.util.Util;

public class Common {

    /**
     * Reads the ".APP_ID" meta-data entry. If the bundle exists but lacks the key,
     * String.valueOf(null) yields the text "null". If there is no meta-data bundle at all, the
     * resulting exception is swallowed and "" is returned.
     */
    public static String getAppId(Context context) {
        String s = "";

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            s = String.valueOf(applicationInfo.metaData.get(".APP_ID"));
        } catch (Exception eGetApplicationInfo) {
        }

        return s;
    }

    public static boolean isAppV2uAndroid(Context context) {
        // Case-insensitive match against getAppId, so a missing id ("" or "null") simply gives
        // false.
        return getAppId(context).equalsIgnoreCase("V2u.Android");
    }

    public static boolean isAppMoneyXpressAndroid(Context context) {
        return getAppId(context).equalsIgnoreCase("MoneyXpress.Android");
    }

    public static String getAppVersionName(Context context) {
        String sVersion = "";

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sVersion = packageInfo.versionName;
        } catch (Exception eNameNotFound) {
        }

        return sVersion;
    }

    /**
     * Same lookup and defaults as getAppId, for the ".CARSERWS_VERSION" entry.
     */
    public static String getCarserWsVersion(Context context) {
        String s = "";

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            s = String.valueOf(applicationInfo.metaData.get(".CARSERWS_VERSION"));
        } catch (Exception e) {
        }

        return s;
    }

    /**
     * Same lookup and defaults as getAppId, for the database name entry.
     */
    public static String getVisa2uMobileDbName(Context context) {
        String s = "";

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            s = String.valueOf(applicationInfo.metaData.get(".VISA2U_MOBILE_DB_NAME"));
        } catch (Exception e) {
        }

        return s;
    }

    public static int getVisa2uMobileDbVersion(Context context) {
        int v2uMobileDbVersion = 0;

        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // The value goes through String.valueOf before parsing, so an entry stored either as
            // an integer or as text parses. A missing key becomes "null", whose
            // NumberFormatException is swallowed, leaving the version at 0.
            v2uMobileDbVersion = Integer.parseInt(String.valueOf(applicationInfo.metaData.get(".VISA2U_MOBILE_DB_VERSION")));
        } catch (Exception e) {
        }

        return v2uMobileDbVersion;
    }

    public static void clearEditText(EditText editText) {
        editText.setText("");
    }

    public static void clearTextView(TextView textView) {
        textView.setText("");
    }

    public static void clearImageView(ImageView imageView) {
        // Setting the transparent colour resource leaves the view visibly empty while keeping it
        // in the layout.
        imageView.setImageResource(android.R.color.transparent);
    }

    public static void clearListView(ListView listView) {
        listView.setAdapter(null);
    }

    public static void clearViewGroup(ViewGroup viewGroup) {
        clearViewGroup(viewGroup, true, true, true, true);
    }

    /**
     * Walks the tree depth-first and applies each enabled kind of clearing to every matching
     * descendant. The Boolean flags are unboxed, so passing null throws. Because EditText is a
     * subclass of TextView, clearTextView alone also empties edit fields.
     */
    public static void clearViewGroup(ViewGroup viewGroup,
                                      Boolean clearEditText, Boolean clearTextView,
                                      Boolean clearImageView, Boolean clearListView) {

        // With all four flags false nothing could change, so the walk is skipped entirely.
        if (clearEditText || clearTextView || clearImageView || clearListView) {
            View child;
            int childCount = viewGroup.getChildCount();

            for (int i = 0; i < childCount; i++) {
                child = viewGroup.getChildAt(i);

                if (clearEditText && (child instanceof EditText)) {
                    ((EditText) child).setText("");
                }

                if (clearTextView && (child instanceof TextView)) {
                    ((TextView) child).setText("");
                }

                if (clearImageView && (child instanceof ImageView)) {
                    ((ImageView) child).setImageResource(android.R.color.transparent);
                }

                if (clearListView && (child instanceof ListView)) {
                    ((ListView) child).setAdapter(null);
                }

                // Recurses only into groups that have children, since an empty group has nothing
                // to clear.
                if ((child instanceof ViewGroup) && ((ViewGroup) child).getChildCount() > 0) {
                    clearViewGroup((ViewGroup) child, clearEditText, clearTextView, clearImageView, clearListView);
                }
            }
        }
    }

    public static void handleException(Context context, Exception ex) {
        String exMsg = ex.getMessage();
        // Falls back to toString, which gives at least the class name, when Util reports the
        // message null or empty, so the toast is never blank.
        if (Util.StringIsNullOrEmpty(exMsg)) {
            exMsg = ex.toString();
        }

        Toast.makeText(context, exMsg, Toast.LENGTH_LONG).show();
    }
}

// Stand-in for com.google.android.gms.common.GooglePlayServicesUtil (Google Play services), written for
// this project; not the original library. Play services can't be had here; the push service stand-in
// on this machine counts as present.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int code) {
        return code != ConnectionResult.SUCCESS;
    }

    public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Google Play services are unavailable (code " + code + ").")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

// Stand-in for com.stad.android.common.net.NetUtil, written for this project; not the original library.
package com.stad.android.common.net;

import android.content.Context;
import android.net.ConnectivityManager;

public final class NetUtil {

    public enum ConnectionPreference { ANY, WIFI, MOBILE }

    private NetUtil() {
    }

    /** True when the active network is connected and (for WIFI/MOBILE) of the wanted type. */
    @SuppressWarnings("deprecation")
    public static boolean checkNetworkConnection(Context context, ConnectionPreference pref) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        if (pref == ConnectionPreference.WIFI) {
            return info.getType() == ConnectivityManager.TYPE_WIFI;
        }
        if (pref == ConnectionPreference.MOBILE) {
            return info.getType() == ConnectivityManager.TYPE_MOBILE;
        }
        return true;
    }
}

/*
 * Reports whether the device has a network and what kind it is, through the platform
 * ConnectivityManager. isNetConnected is simply getNetType reduced to yes or no.
 */
package com.allaren.ficc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    /**
     * -1 when no network is connected, else the type of the active one
     * (ConnectivityManager.TYPE_MOBILE 0, TYPE_WIFI 1, ...).
     */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as none.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    public static boolean isNetConnected(Context context) {
        return getNetType(context) != -1;
    }
}

package com.allaren.ficc.util;

import android.util.Log;

import com.allaren.ficc.BuildConfig;

/**
 * Switches of the build and the app's debug log.
 */
public class TDebug {
    /**
     * Logging through e() and the test storage bucket of PubStatusAct.
     */
    public static boolean debug = BuildConfig.DEBUG;
    /**
     * true selects the test storage buckets of UserInfoAct and UserAuthAct, so only a debug build
     * sets it.
     */
    public static boolean online = BuildConfig.DEBUG;
    /**
     * true: LoginAct's WeChat button asks WeChat for authorization (false would log in a fixed
     * test user through /loginbyid).
     */
    public static boolean sign = true;

    public static void e(String tag, String msg) {
        if (debug) {
            Log.e(tag, msg);
        }
    }
}

// Stand-in for the Easemob IM SDK (com.easemob.util): logging of the IM replacement, written to
// android.util.Log. Not the maker's code.
package com.easemob.util;

import android.util.Log;

public class EMLog {

    private EMLog() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}

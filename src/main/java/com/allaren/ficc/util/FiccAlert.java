package com.allaren.ficc.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

public class FiccAlert {

    /**
     * Shows msg in a short toast; an empty msg (e.g. the message of a network error) shows nothing.
     */
    public static void showToast(Context context, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}

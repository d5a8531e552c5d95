package com.allaren.ficc.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

/**
 * Loading dialog: a spinning progress circle on a transparent window over the dimmed screen.
 */
public class AnimLoadingDialog extends Dialog {

    public AnimLoadingDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(new ProgressBar(context));
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Whether the dialog's window is told of touches outside it (FLAG_WATCH_OUTSIDE_TOUCH).
     */
    public AnimLoadingDialog setWatchOutsideTouch(boolean watch) {
        if (watch) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        }
        return this;
    }
}

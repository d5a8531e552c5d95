/*
 * Wraps the platform CountDownTimer with a fixed one-second interval and passes each tick, with
 * its time formatted, and the finish to an optional listener. Nothing counts until the inherited
 * start() is called, and ticks that arrive before a listener is set are dropped.
 */
package com.allaren.ficc.util;

import android.os.CountDownTimer;

import java.util.Locale;

/**
 * Counts down to a moment millisInFuture from now, once a second, and gives the listener the
 * time left as "days:hours:minutes:seconds", e.g. "01:02:03:04".
 */
public class FiccCountDown extends CountDownTimer {

    public interface CounterDownListener {
        void onTick(long millisUntilFinished, String time);

        void onFinish();
    }

    private CounterDownListener mListener;

    public FiccCountDown(long millisInFuture) {
        super(millisInFuture, 1000);
    }

    public void setCounterDownListener(CounterDownListener listener) {
        mListener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        if (mListener != null) {
            long seconds = millisUntilFinished / 1000;
            // Example: 93784000 ms gives 93784 s, which is 1 day (86400 s) with 7384 s left, then
            // 2 hours, 184 s, 3 minutes and 4 seconds, so "01:02:03:04". A count of 100 days or
            // more prints the day field in full, with more than two digits.
            String time = String.format(Locale.US, "%02d:%02d:%02d:%02d", seconds / 86400,
                    seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
            mListener.onTick(millisUntilFinished, time);
        }
    }

    @Override
    public void onFinish() {
        if (mListener != null) {
            mListener.onFinish();
        }
    }
}

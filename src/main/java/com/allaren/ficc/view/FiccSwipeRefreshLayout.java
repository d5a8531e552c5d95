/*
 * SwipeRefreshLayout that stops intercepting once a gesture turns horizontal, so sideways drags
 * such as row swipes stay with the children. The superclass decides interception only while
 * pull-to-refresh is enabled, and its result is overridden from the moment a horizontal move
 * passes the paging slop until the next up.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.allaren.ficc.R;

public class FiccSwipeRefreshLayout extends SwipeRefreshLayout {

    private float mTouchDownX;
    private float mTouchDownY;

    /**
     * When false, this layout never intercepts and leaves every gesture to its children.
     */
    private boolean isPulltoRefresh = true;

    private int mTouchSlop;
    private boolean isDelTracking;

    public FiccSwipeRefreshLayout(Context context) {
        super(context);
    }

    public FiccSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only this constructor sets the spinner color, the offsets and the touch slop; the
        // one-argument constructor leaves the slop at zero.
        setColorSchemeResources(R.color.text_blue);
        int start = 0;
        int end = 80;
        // With scale false, the spinner starts 0 px and ends 80 px from the top.
        setProgressViewOffset(false, start, end);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    public void setPulltoRefreshable(boolean isPulltoRefresh) {
        this.isPulltoRefresh = isPulltoRefresh;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (isPulltoRefresh) {
            // super runs for every event, so the refresh layout keeps its own gesture state even
            // when its result is overridden.
            boolean result = super.onInterceptTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mTouchDownX = event.getX();
                    mTouchDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // The horizontal flag is cleared only on up, so it holds for the rest of the
                    // gesture once set.
                    isDelTracking = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    final float x = event.getX();
                    final float y = event.getY();
                    final float xDiff = Math.abs(x - mTouchDownX);
                    final float yDiff = Math.abs(y - mTouchDownY);
                    if (((xDiff) > (mTouchSlop))
                            && (xDiff > yDiff)) {
                        isDelTracking = true;
                    }
                    break;
                default:
                    break;
            }
            return result && !isDelTracking;
        }
        return false;
    }
}

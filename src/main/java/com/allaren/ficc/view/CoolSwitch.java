/*
 * A custom View that keeps one boolean and draws it. A click goes through performClick, which
 * flips the state through setChecked. setChecked redraws and notifies the listener only on a real
 * change, so setting the same value twice gives no callback. Without a size from the layout, the
 * switch measures 50 x 30 dp.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch drawn as a rounded track with a round knob: green with the knob on the right when
 * on, grey with the knob on the left when off. A click toggles it.
 */
public class CoolSwitch extends View {
    private static final int COLOR_ON = Color.parseColor("#4CD964");
    private static final int COLOR_OFF = Color.parseColor("#CCCCCC");

    private boolean checked;
    private OnCheckedListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();

    public CoolSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    /**
     * A change of state is reported to the listener, if one is set.
     */
    public void setChecked(boolean checked) {
        if (this.checked == checked) {
            return;
        }
        this.checked = checked;
        invalidate();
        if (listener != null) {
            listener.onChecked(checked);
        }
    }

    public void setCheckedListener(OnCheckedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        // The state flips before super.performClick runs any OnClickListener, so that listener
        // already sees the new state.
        setChecked(!checked);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // resolveSize keeps 50 x 30 dp (150 x 90 px at density 3) when the parent allows it. It
        // gives way to an exact size or to a smaller at-most limit.
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (30 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0) {
            return;
        }
        // r is half the inner height, so both ends of the track are full semicircles.
        float r = h / 2;
        track.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + w, getPaddingTop() + h);
        paint.setColor(checked ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(track, r, r, paint);
        // The knob is inset from the track edge by h/15, but by at least 2 px; with h 90 the inset
        // is 6 and the knob radius is 39.
        float knobR = r - Math.max(2, h / 15);
        // The knob centre sits r in from the end that matches the state, so it stays concentric
        // with that rounded end.
        float cx = checked ? track.right - r : track.left + r;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, track.top + r, knobR, paint);
    }

    public interface OnCheckedListener {
        void onChecked(boolean isChecked);
    }
}

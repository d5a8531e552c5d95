package com.allaren.ficc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Full-screen image view: the bitmap is scaled to fit the view whole, keeping its proportions,
 * and centred. The fit is worked out again whenever the view is laid out anew.
 */
public class ImageViewTouchBase extends ImageView {
    private final Matrix mBaseMatrix = new Matrix();
    private Bitmap mBitmap;

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows bitmap fitted to the view. resetSupp asks that any zoom on top of the fit be dropped;
     * this view keeps none, so the bitmap is always shown at its fitted size.
     */
    public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
        mBitmap = bitmap;
        setImageBitmap(bitmap);
        fitBase();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitBase();
    }

    private void fitBase() {
        int viewW = getWidth();
        int viewH = getHeight();
        if (mBitmap == null || viewW == 0 || viewH == 0) {
            return;
        }
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        float scale = Math.min(viewW / w, viewH / h);
        mBaseMatrix.reset();
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate((viewW - w * scale) / 2f, (viewH - h * scale) / 2f);
        setImageMatrix(mBaseMatrix);
    }
}

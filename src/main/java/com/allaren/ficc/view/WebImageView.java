package com.allaren.ficc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

/**
 * ImageView that loads its picture from a url (http, file:// or content://) with Picasso. A new
 * url replaces the pending load of the old one; an empty url cancels it and clears the picture.
 */
public class WebImageView extends ImageView {

    /**
     * Crops the middle square of the picture and cuts a circle out of it; the corners stay
     * transparent.
     */
    private static final Transformation CIRCLE = new Transformation() {
        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix matrix = new Matrix();
            matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            float r = size / 2f;
            new Canvas(result).drawCircle(r, r, r, paint);
            source.recycle();
            return result;
        }

        @Override
        public String key() {
            return "circle";
        }
    };

    public WebImageView(Context context) {
        super(context);
    }

    public WebImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        load(url).into(this);
    }

    /**
     * Shows the picture as a round image.
     */
    public void setCycleImageUrl(String url) {
        load(url).transform(CIRCLE).into(this);
    }

    /**
     * Decodes the picture at w x h, cropped to fill it. When the size is not known yet (0), the
     * picture is fitted to this view once it is laid out.
     */
    public void setResizeImageUrl(String url, int w, int h) {
        RequestCreator creator = load(url);
        if (w > 0 && h > 0) {
            creator.resize(w, h);
        } else {
            creator.fit();
        }
        creator.centerCrop().into(this);
    }

    private RequestCreator load(String url) {
        return Picasso.with(getContext()).load(TextUtils.isEmpty(url) ? null : url);
    }
}

/*
 * Loads an image URL through Picasso and hands the decoded bitmap, or a failure, to a caller's
 * listener. Each request wraps the listener in a RequestTarget, which leaves the pending set when
 * Picasso answers.
 */
package com.allaren.ficc.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashSet;
import java.util.Set;

public class ImageRequestUtils {
    public interface OnRequestListener{
        void onSuccess(Bitmap bitmap);

        void onFailed();
    }

    public static void requestBitmap(final Context context, final String url,OnRequestListener listener) {
        RequestTarget target = new RequestTarget(listener);
        // The target is added before into() is called. Picasso calls onBitmapLoaded synchronously
        // on a memory-cache hit, and the target must already be in the set for that removal to
        // happen.
        pending.add(target);
        Picasso.with(context).load(url).into(target);
    }

    /** Picasso holds a target weakly: the targets still waiting are held here until answered. */
    private static final Set<RequestTarget> pending = new HashSet<>();

    /**
     * Targets keep Object identity for equals and hashCode, so each request occupies its own entry
     * in pending. A null listener still clears the entry.
     */
    public static class RequestTarget implements Target{
        OnRequestListener mListener;
        public RequestTarget(OnRequestListener listener){
            this.mListener = listener;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            pending.remove(this);
            if(mListener != null)
                mListener.onSuccess(bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable drawable) {
            pending.remove(this);
            if(mListener != null)
                mListener.onFailed();
        }

        @Override
        public void onPrepareLoad(Drawable drawable) {

        }
    };
}

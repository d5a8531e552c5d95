package com.allaren.ficc.viewcontroller;

/**
 * Base of the home sections that each make their own request. The host hears through
 * OnMultiRequestListener each time one of them has finished a request.
 */
public class MultiRequestController {

    private OnMultiRequestListener mListener;

    public void setMultiRequestListener(OnMultiRequestListener listener) {
        mListener = listener;
    }

    protected void requestFinished() {
        if (mListener != null) {
            mListener.onRequestFinished();
        }
    }

    public interface OnMultiRequestListener {
        void onRequestFinished();
    }
}

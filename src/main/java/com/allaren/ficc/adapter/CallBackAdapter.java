/*
 * Base list adapter that keeps an ActionCallBack for row actions in subclasses; the one-argument
 * constructor leaves callBack null.
 */
package com.allaren.ficc.adapter;

import android.content.Context;

import com.allaren.ficc.biz.ActionCallBack;

public abstract class CallBackAdapter<T> extends BaseAdapter<T> {
    protected ActionCallBack callBack;

    public CallBackAdapter(Context context, ActionCallBack callBack) {
        super(context);
        this.callBack = callBack;
    }
    public CallBackAdapter(Context context){
        super(context);
    }
}

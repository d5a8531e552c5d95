/*
 * Callback pair: onSuccess receives any result object, onFail the exception.
 */
package com.allaren.ficc.util;

public interface UICallBack {
    public void onSuccess(Object object);

    public void onFail(Exception e);
}

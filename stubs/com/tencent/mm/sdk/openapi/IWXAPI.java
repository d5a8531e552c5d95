// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): the app's handle on WeChat; see
// WXAPIFactory for how the stand-in answers. Not the maker's code.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);

    /** Hands WeChat's answer in an intent that reached the app's entry to handler; false if it holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}

// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): WeChat sign-in and share are not
// rebuilt. The API it makes sees no WeChat app: it is not installed, registering fails and no
// request is sent, so no code, key or login is ever made up. Not the maker's code.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return false;
            }

            @Override
            public boolean isWXAppInstalled() {
                return false;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }
        };
    }
}

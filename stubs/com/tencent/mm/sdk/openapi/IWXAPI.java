// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): WeChat sign-in and share are not
// rebuilt; see WXAPIFactory. Not the maker's code.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    boolean sendReq(BaseReq req);
}

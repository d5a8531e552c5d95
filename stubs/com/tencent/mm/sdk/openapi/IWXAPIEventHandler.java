// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): what the app's WeChat entry
// implements to receive WeChat's answers. Not the maker's code.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

    void onResp(BaseResp resp);
}

// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelmsg): the sign-in request; WeChat
// sign-in is not rebuilt, so nothing answers it. Not the maker's code.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}

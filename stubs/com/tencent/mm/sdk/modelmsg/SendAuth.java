// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelmsg): the sign-in request and WeChat's
// answer to it (a one-time code and the request's state). Not the maker's code.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        public String code;
        public String state;
    }
}

// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelmsg): the share request (to a chat or
// to the timeline) that IWXAPI.sendReq takes; WeChat share is not rebuilt, so nothing sends it.
// Not the maker's code.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;
    }
}

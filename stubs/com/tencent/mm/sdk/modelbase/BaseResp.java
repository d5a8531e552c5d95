// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelbase): the base of WeChat's answers to
// the app's requests, with their outcome. Not the maker's code.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public static final class ErrCode {
        public static final int ERR_OK = 0;

        private ErrCode() {
        }
    }

    public int errCode;
}

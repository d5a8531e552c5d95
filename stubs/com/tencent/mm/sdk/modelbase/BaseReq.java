// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelbase): the base of the requests that
// IWXAPI.sendReq takes. Not the maker's code.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
}

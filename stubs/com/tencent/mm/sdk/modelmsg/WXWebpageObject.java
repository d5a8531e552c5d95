// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelmsg): the web page of a share; the
// stand-in's WeChat takes it without reading it. Not the maker's code.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}

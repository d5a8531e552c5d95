// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.modelmsg): the message of a share (a web
// page with title, description and thumbnail); the stand-in's WeChat takes it without reading it.
// Not the maker's code.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {

    private final WXWebpageObject mediaObject;
    public String title;
    public String description;
    public byte[] thumbData;

    public WXMediaMessage(WXWebpageObject mediaObject) {
        this.mediaObject = mediaObject;
    }
}

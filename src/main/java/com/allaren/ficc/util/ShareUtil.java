/*
 * Builds a WeChat web-page message from a ShareInfo and sends it through the app-wide IWXAPI held
 * by FiccApp. shareWeixin first checks that WeChat is installed and then gets the thumbnail. A url
 * image is fetched asynchronously through ImageRequestUtils, and the message is sent from its
 * callback; a drawable resource is decoded at once. In both cases send() builds and sends the
 * request, and a failed download still shares the page, only without a thumbnail.
 */
package com.allaren.ficc.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.allaren.ficc.FiccApp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.ByteArrayOutputStream;

/**
 * Shares a web page to WeChat, to a chat or to the moments (timeline).
 */
public class ShareUtil {

    private static final int THUMB_SIZE = 100;

    /**
     * What is shared: the page url with its title and description, and the thumbnail, either the
     * picture at the url image or the drawable img.
     */
    public static class ShareInfo {
        public String title;
        public String desc;
        public String url;
        public String image;
        public int img;
    }

    public static void shareWeixin(final Activity activity, final ShareInfo info, final boolean timeline) {
        final IWXAPI api = FiccApp.getApp().getWxapi();
        if (!api.isWXAppInstalled()) {
            FiccAlert.showToast(activity, "您还没有安装微信，无法分享");
            return;
        }
        // When both image and img are set, the url image is used and img is ignored.
        if (!TextUtils.isEmpty(info.image)) {
            ImageRequestUtils.requestBitmap(activity, info.image, new ImageRequestUtils.OnRequestListener() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    send(api, info, bitmap, timeline);
                }

                @Override
                public void onFailed() {
                    send(api, info, null, timeline);
                }
            });
        } else {
            // An img of 0 means no drawable, so the message goes out without a thumbnail.
            Bitmap bitmap = info.img != 0 ? BitmapFactory.decodeResource(activity.getResources(), info.img) : null;
            send(api, info, bitmap, timeline);
        }
    }

    private static void send(IWXAPI api, ShareInfo info, Bitmap thumb, boolean timeline) {
        WXWebpageObject page = new WXWebpageObject();
        page.webpageUrl = info.url;
        WXMediaMessage msg = new WXMediaMessage(page);
        msg.title = info.title;
        msg.description = info.desc;
        if (thumb != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The thumbnail is scaled to 100 x 100 whatever its proportions, so a non-square
            // picture is stretched. It is stored as JPEG at quality 80 to keep thumbData small.
            Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true).compress(Bitmap.CompressFormat.JPEG, 80, out);
            msg.thumbData = out.toByteArray();
        }
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.message = msg;
        // With timeline true the page is posted to the moments; otherwise it goes to a chat.
        req.scene = timeline ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        api.sendReq(req);
    }
}

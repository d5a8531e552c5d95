// Stand-in for the old WeChat SDK (com.tencent.mm.sdk.openapi): WeChat itself is not rebuilt. The
// API it makes plays a WeChat app that is installed and says yes at once: a sign-in request is
// answered with a fresh one-time code (which no backend can redeem with WeChat) and the request's
// state, a share request is taken; either answer comes back, as WeChat sends it, to the app's
// entry activity <package>.wxapi.WXEntryActivity, whose handleIntent hands it on. Not the maker's
// code.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;

import java.util.UUID;

public class WXAPIFactory {

    private static final String ANSWER = "wx_stand_in_answer";
    private static final String CODE = "wx_stand_in_code";
    private static final String STATE = "wx_stand_in_state";

    /** What the last share request showed in WeChat (title, description, page), or null. */
    public static WXMediaMessage shared;

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean isWXAppInstalled() {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                String pkg = context.getPackageName();
                Intent answer = new Intent().setClassName(pkg, pkg + ".wxapi.WXEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (req instanceof SendAuth.Req) {
                    answer.putExtra(ANSWER, "auth").putExtra(STATE, ((SendAuth.Req) req).state)
                            .putExtra(CODE, UUID.randomUUID().toString().replace("-", ""));
                } else if (req instanceof SendMessageToWX.Req) {
                    shared = ((SendMessageToWX.Req) req).message;
                    answer.putExtra(ANSWER, "share");
                } else {
                    return false;
                }
                context.startActivity(answer);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                String kind = intent == null ? null : intent.getStringExtra(ANSWER);
                BaseResp resp;
                if ("auth".equals(kind)) {
                    SendAuth.Resp auth = new SendAuth.Resp();
                    auth.code = intent.getStringExtra(CODE);
                    auth.state = intent.getStringExtra(STATE);
                    resp = auth;
                } else if ("share".equals(kind)) {
                    resp = new SendMessageToWX.Resp();
                } else {
                    return false;
                }
                resp.errCode = BaseResp.ErrCode.ERR_OK;
                handler.onResp(resp);
                return true;
            }
        };
    }
}

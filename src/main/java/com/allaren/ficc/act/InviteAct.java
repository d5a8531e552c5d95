/*
 * Lets the user copy a customer-service WeChat ID and share an invite link. The share link needs
 * sid and sign. These come from SharedPreferences, or, when sid is not stored yet, from the
 * /user/sign request, which also stores them. A share tap before sid arrives only shows a toast
 * and sends the request again.
 */
package com.allaren.ficc.act;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.model.resp.UserSignResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.ShareUtil;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.view.SharePopWindow;

public class InviteAct extends BaseAct implements View.OnClickListener {

    private TextView tv_wx_name, tv_share;
    private ClipboardManager clipboardManager;
    private SharePopWindow sharePopWindow;
    private ShareUtil.ShareInfo shareInfo;
    private String sid, sign;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_invite);
        setTitle("邀请微信好友");

        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        tv_wx_name = (TextView) findViewById(R.id.tv_wx_name);
        tv_share = (TextView) findViewById(R.id.tv_share);
        tv_wx_name.setOnClickListener(this);
        tv_share.setOnClickListener(this);

        sid = SharedPreferencesUtil.instance().getStringExtra("share_sid", "");
        // sign is read from storage only when sid is present; otherwise both arrive together in
        // requestData's response.
        if (TextUtils.isEmpty(sid)) {
            requestData();
        } else {
            sign = SharedPreferencesUtil.instance().getStringExtra("share_sign", "");
        }
    }

    @Override
    protected boolean needShadowView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_wx_name:
                // The clip carries no label, only the fixed ID text.
                clipboardManager.setPrimaryClip(ClipData.newPlainText(null, "example_service"));
                FiccAlert.showToast(mContext, "客服微信号已复制到剪切板");
                break;
            case R.id.tv_share:
                if (TextUtils.isEmpty(sid)) {
                    FiccAlert.showToast(mContext, "正在获取用户签名，请稍后重试");
                    requestData();
                    break;
                }

                if (sharePopWindow == null) {
                    // The popup takes the root layout's current width and height. It is built once
                    // together with shareInfo, and later taps reuse both.
                    sharePopWindow = new SharePopWindow(mContext, ll_root.getWidth(), ll_root.getHeight());

                    shareInfo = new ShareUtil.ShareInfo();
                    shareInfo.img = R.drawable.ic_share_icon;
                    shareInfo.title = "领金，不仅是一个金融圈";
                    shareInfo.desc = "领金，快捷金融人脉交易工具，一键拨打电话、发消息、关注、收藏...";
                    // The stored "invite_url" holds the placeholder "allaren_invite", which is
                    // replaced by "sid/sign". Example: "x/allaren_invite" with sid 12 and sign ab
                    // gives "x/12/ab".
                    shareInfo.url = SharedPreferencesUtil.instance().getStringExtra("invite_url", "").replace("allaren_invite",sid+"/"+sign);
                }

                sharePopWindow.share(getShadowView(), shareInfo);
                break;
        }
    }

    private void requestData() {

        FiccRequest.getInstance().get("/user/sign", null, UserSignResp.class, new Response.Listener<UserSignResp>() {
            @Override
            public void onResponse(UserSignResp response) {
                // A response without a result stores nothing, so sid stays empty and the next
                // share tap asks again. Errors likewise leave sid and sign unchanged.
                if (response.result != null) {
                    sid = response.result.sid;
                    sign = response.result.sign;
                    SharedPreferencesUtil.instance().putStringExtra("share_sid", sid);
                    SharedPreferencesUtil.instance().putStringExtra("share_sign", sign);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
    }

}

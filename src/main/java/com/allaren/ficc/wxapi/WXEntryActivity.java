package com.allaren.ficc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allaren.ficc.FiccApp;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * WeChat's answers to the app's requests come back here. An accepted sign-in hands its one-time
 * code to the screen that asked (LoginAct, UserInfoAct) as "weixin_login_resp"; any other outcome
 * is posted as "weixin_login_resp_failed".
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!FiccApp.getApp().getWxapi().handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            FiccApp.getBus().post(new Intent("weixin_login_resp").putExtra("code", ((SendAuth.Resp) resp).code));
        } else {
            FiccApp.getBus().post(new Intent("weixin_login_resp_failed"));
        }
        finish();
    }
}

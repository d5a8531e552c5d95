/*
 * Offers WeChat and phone login and finishes once either one succeeds. A WeChat tap sends an auth
 * request to the WeChat app, or calls login directly when TDebug.sign is false. The auth result
 * comes back as an Intent on the app's Otto bus, and RecIntent routes it by action. Both login
 * paths store the token and user info, reset the anonymous and chat login state, and post
 * "weixin_login_success" before finishing.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.resp.UserResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.util.TDebug;
import com.squareup.otto.Subscribe;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.HashMap;
import java.util.Map;

public class LoginAct extends BaseAct implements View.OnClickListener {

    private LinearLayout ll_wx_login, ll_phone_login;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_login);
        ll_wx_login = (LinearLayout) findViewById(R.id.ll_wx_login);
        ll_phone_login = (LinearLayout) findViewById(R.id.ll_phone_login);

        ll_wx_login.setOnClickListener(this);
        ll_phone_login.setOnClickListener(this);

        // The WeChat button is made visible only when the WeChat app is installed.
        if (FiccApp.getApp().getWxapi().isWXAppInstalled()) {
            ll_wx_login.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean isSupportToolBar() {
        return false;
    }

    @Override
    protected boolean needEventBus() {
        // Returning true opts in to event-bus delivery, which RecIntent relies on.
        return true;
    }

    @Subscribe
    public void RecIntent(Intent intent) {
        // A code goes to loginWX, a failure re-enables the WeChat button, and a phone login
        // success closes this screen; other actions are ignored.
        switch (intent.getAction()) {
            case "weixin_login_resp":
                loginWX(intent.getStringExtra("code"));
                break;
            case "weixin_login_resp_failed":
                ll_wx_login.setEnabled(true);
                break;
            case "phone_login_success":
                finish();
                break;
        }
    }


    private void loginWX(String code) {
        // The loading animation stays on the WeChat button until the request succeeds or fails.
        showAnimLoading(ll_wx_login);
        Map<String, Object> params = new HashMap<>();
        // The auth code from WeChat and this app's WeChat ID are sent to /loginwx.
        params.put("code", code);
        params.put("appid", Constants.WeiXin.APP_ID);

        FiccRequest.getInstance().get("/loginwx", params, UserResp.class, new Response.Listener<UserResp>() {
            @Override
            public void onResponse(UserResp response) {
                // Requests tagged "anonymous" are cancelled first, so they cannot complete after
                // the switch to the new user.
                FiccRequest.getInstance().cancelPendingRequests("anonymous");
                dismissAnimLoading(ll_wx_login);
                UserManager.setLogin(true);
                FiccAlert.showToast(mContext, "登录成功");
                SharedPreferencesUtil.instance().putStringExtra("token", response.result.token);
                // type is set to 1 on the result before it is saved.
                response.result.type = 1;
                UserManager.saveUserInfo(response.result);
                UserManager.setAnonymLogin(false);
                // The chat login flag is cleared and the current chat session is logged out before
                // UserManager.checkLogin runs with the new state.
                UserManager.setHxLogin(false);
                EMChatManager.getInstance().logout();
                UserManager.checkLogin();
                // Unverified users are also sent to UserAuthAct; this screen still closes.
                if (!UserManager.isVerify()) {
                    FiccToAct.toAct(mContext,UserAuthAct.class);
                }
                FiccApp.getBus().post(new Intent("weixin_login_success"));
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the loading animation is dismissed.
                dismissAnimLoading(ll_wx_login);
            }
        });
    }


    private void login() {
        Map<String, Object> params = new HashMap<>();
        // Requests /loginbyid with a fixed id and repeats loginWX's post-login steps, without the
        // loading animation or the verification check.
        params.put("id", "687");
        FiccRequest.getInstance().get("/loginbyid", params, UserResp.class, new Response.Listener<UserResp>() {
            @Override
            public void onResponse(UserResp response) {
                FiccRequest.getInstance().cancelPendingRequests("anonymous");
                UserManager.setLogin(true);
                SharedPreferencesUtil.instance().putStringExtra("token", response.result.token);
                response.result.type = 1;
                UserManager.saveUserInfo(response.result);
                UserManager.setAnonymLogin(false);
                UserManager.setHxLogin(false);
                EMChatManager.getInstance().logout();
                UserManager.checkLogin();
                FiccApp.getBus().post(new Intent("weixin_login_success"));
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_wx_login:

                // TDebug.sign chooses between real WeChat authorization and login().
                if (TDebug.sign) {
                    // The button stays disabled until RecIntent receives a result; the failure
                    // action is what re-enables it.
                    ll_wx_login.setEnabled(false);
                    IWXAPI api = FiccApp.getApp().getWxapi();
                    api.registerApp(Constants.WeiXin.APP_ID);
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo";
                    // A fixed state string is sent along with the auth request.
                    req.state = "allaren";
                    FiccApp.getApp().getWxapi().sendReq(req);
                } else {
                    login();
                }

                break;
            case R.id.ll_phone_login:
                FiccToAct.toAct(mContext, LoginByPhoneAct.class);
                break;
        }
    }
}

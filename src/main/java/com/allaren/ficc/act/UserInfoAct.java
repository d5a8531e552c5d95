/*
 * Shows the signed-in user's profile from UserManager and lets the user change the avatar, bind a
 * WeChat account and reopen verification. An avatar change runs as a chain: picking a picture
 * (request 10000) leads to a crop (10001), then fetchUrl gets an upload policy from the server,
 * upload posts the cropped file with that policy, and update saves the resulting URL to the
 * profile. WeChat binding starts in onClick with an auth request, and the result comes back as a
 * bus Intent that onReceiveIntent passes to bindWx. The model field is the shared state that
 * setUpView and setUpVerifyStatus render and that the verify click checks.
 */
package com.allaren.ficc.act;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.FetchUrlModel;
import com.allaren.ficc.model.UserModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.FetchUrlResp;
import com.allaren.ficc.model.resp.UserResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.EditAvatarUtils;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.TDebug;
import com.allaren.ficc.view.WebImageView;
import com.squareup.otto.Subscribe;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class UserInfoAct extends BaseAct implements View.OnClickListener {
    private RelativeLayout rl_avatar;
    private RelativeLayout rl_bind_wx;
    private WebImageView iv_avatar;  //头像
    private TextView tv_login_name;  //登录名
    private TextView tv_name;        //姓名
    private TextView tv_unit;        //单位
    private TextView tv_department;  //部门
    private TextView tv_title;       //职称
    private TextView tv_city;        //城市
    private TextView tv_verify;      //认证状态
    private TextView tv_phone;       //手机号
    private TextView tv_wx;          //微信号
    private ImageView iv_wx_right;

    /**
     * Crop target created in onActivityResult; upload reads its path, so it must be set before
     * fetchUrl runs.
     */
    private File avatar;
    private Uri current;
    private String file;
    /**
     * Profile being displayed; it is replaced after a bind or a verify event, and each replacement
     * is followed by a re-render.
     */
    private UserModel model;
    /**
     * Upload policy from /oss/policy; upload and its success callback read key and location from
     * it.
     */
    private FetchUrlModel urlModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_user_info);
        setTitle("编辑基本资料");

        rl_avatar = (RelativeLayout) findViewById(R.id.rl_avatar);
        rl_bind_wx = (RelativeLayout) findViewById(R.id.rl_bind_wx);
        iv_avatar = (WebImageView) findViewById(R.id.iv_avatar);
        tv_login_name = (TextView) findViewById(R.id.tv_login_name);
        tv_name = (TextView) findViewById(R.id.tv_name);
        tv_unit = (TextView) findViewById(R.id.tv_unit);
        tv_department = (TextView) findViewById(R.id.tv_department);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_city = (TextView) findViewById(R.id.tv_city);
        tv_verify = (TextView) findViewById(R.id.tv_verify);
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        tv_wx = (TextView) findViewById(R.id.tv_wx);
        iv_wx_right = (ImageView) findViewById(R.id.iv_wx_right);

        rl_avatar.setOnClickListener(this);
        tv_verify.setOnClickListener(this);

        //获取用户信息
        model = UserManager.getUserInfo();
        // setUpView reads model fields directly, so getUserInfo has to return a profile here.
        setUpView();
    }

    private void setUpView() {
        // A null or empty headimg falls back to the bundled small avatar drawable.
        if (TextUtils.isEmpty(model.headimg)) {
            iv_avatar.setImageResource(R.drawable.avatar_small);
        } else {
            iv_avatar.setCycleImageUrl(model.headimg);
        }

        tv_login_name.setText(model.nickname);
        tv_name.setText(model.name);
        tv_unit.setText(model.company_full);
        tv_city.setText(model.city);
        tv_department.setText(model.department_full);
        tv_title.setText(model.title);

        // When account is empty, the phone field keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(model.account)) {
            tv_phone.setText(model.account);
        }

        // A non-empty nickname counts as WeChat bound, and the arrow is hidden; only the unbound
        // branch attaches the row's click listener.
        if (!TextUtils.isEmpty(model.nickname)) {
            tv_wx.setText(model.nickname);
            iv_wx_right.setVisibility(View.GONE);
        } else {
            tv_wx.setText("未绑定");
            iv_wx_right.setVisibility(View.VISIBLE);
            rl_bind_wx.setOnClickListener(this);
        }

        setUpVerifyStatus();
    }

    /**
     * Status codes come in pairs: 0 and 3 hide the label, 1 and 4 hide it and set the waiting
     * text, and 2 and 5 show it as a re-verify action. Any other value leaves the label unchanged.
     */
    private void setUpVerifyStatus() {
        switch (model.status) {
            case 0:
            case 3:
                tv_verify.setVisibility(View.GONE);
                break;
            case 1:
            case 4:
                tv_verify.setVisibility(View.GONE);
                tv_verify.setText("等待认证");
                break;
            case 2:
            case 5:
                tv_verify.setVisibility(View.VISIBLE);
                tv_verify.setText("重新认证");
                break;
        }
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Subscribe
    public void onReceiveIntent(Intent intent) {
        switch (intent.getAction()) {
            case "apply_verify_success":
                model = UserManager.getUserInfo();
                setUpVerifyStatus();
                break;
            case "weixin_login_resp":
                bindWx(intent.getStringExtra("code"));
                break;
            case "weixin_login_resp_failed":
                rl_bind_wx.setEnabled(true);
                break;
        }
    }

    /**
     * Exchanges the WeChat auth code with the server through /bindwx; the row shows a loading
     * animation until either callback dismisses it.
     */
    private void bindWx(String code) {
        showAnimLoading(rl_bind_wx);

        Map<String, Object> params = new HashMap<>();
        params.put("appid", Constants.WeiXin.APP_ID);
        params.put("code", code);

        FiccRequest.getInstance().get("/bindwx", params, UserResp.class, new Response.Listener<UserResp>() {
            @Override
            public void onResponse(UserResp response) {
                dismissAnimLoading(rl_bind_wx);
                // On a non-null result the profile is stored with type set to 1, becomes the
                // displayed model, and is redrawn; refresh_user_info tells other subscribers to
                // reload. A null result only dismisses the loading animation.
                if (response.result != null) {
                    FiccAlert.showToast(mContext, "绑定微信成功");
                    response.result.type = 1;
                    UserManager.updateUserInfo(response.result);
                    UserInfoAct.this.model = response.result;
                    setUpView();

                    FiccApp.getBus().post(new Intent("refresh_user_info"));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dismissAnimLoading(rl_bind_wx);
                FiccAlert.showToast(mContext, error.getMessage());
            }
        });
    }

    private void fetchUrl() {
        FiccAlert.showToast(mContext, "头像上传中...");
        //获取上传地址
        Map<String, Object> params = new HashMap<>();
        // Requests a policy for a jpg upload; the bucket name depends on TDebug.online.
        params.put("bucket", TDebug.online ? "ficc-test" : "ficc");
        params.put("suffix", "jpg");
        FiccRequest.getInstance().get("/oss/policy", params, FetchUrlResp.class, new Response.Listener<FetchUrlResp>() {
            @Override
            public void onResponse(FetchUrlResp response) {
                UserInfoAct.this.urlModel = response.result;
                // Upload starts only once the policy has arrived, because it needs every field of
                // urlModel.
                upload();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * Sends a form post to the policy's location with its key, access id, policy and signature,
     * and the cropped file under the field "file". The saved URL is location followed directly by
     * key, with no separator added.
     */
    private void upload() {
        Map<String, String> params = new HashMap<>();
        params.put("key", urlModel.key);
        params.put("OSSAccessKeyId", urlModel.OSSAccessKeyId);
        params.put("policy", urlModel.policy);
        params.put("Signature", urlModel.Signature);
        params.put("success_action_status", "200");
        FiccRequest.getInstance().upload(urlModel.location, params, "file", avatar.getAbsolutePath(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                update(urlModel.location + urlModel.key);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    /**
     * url is final so the success callback can store the same value locally and then post
     * update_user_head_img.
     */
    private void update(final String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("headimg", url);
        FiccRequest.getInstance().put("/user/headimg", params, BaseResp.class, new Response.Listener<BaseResp>() {
            @Override
            public void onResponse(BaseResp response) {
                FiccAlert.showToast(mContext, "保存头像成功");
                UserManager.updateHeadimg(url);
                FiccApp.getBus().post(new Intent("update_user_head_img"));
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
            case R.id.rl_avatar:
                // Request code 10000 is matched in onActivityResult to start the crop step.
                FiccToAct.toActForResult(this, TakePicAct.class, 10000);
                break;
            case R.id.rl_bind_wx:
                // The row stays disabled until a weixin_login_resp_failed event re-enables it.
                rl_bind_wx.setEnabled(false);
                IWXAPI api = FiccApp.getApp().getWxapi();
                // The app id is registered before sending the auth request, which asks for the
                // snsapi_userinfo scope.
                api.registerApp(Constants.WeiXin.APP_ID);
                final SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "examplecorp";
                FiccApp.getApp().getWxapi().sendReq(req);
                break;
            case R.id.tv_verify:
                // Only statuses 0, 2, 3 and 5 open the verification form; 1 and 4 do nothing.
                switch (model.status) {
                    case 0:
                    case 2:
                    case 3:
                    case 5:
                        FiccToAct.toAct(mContext, UserAuthAct.class);
                        break;
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so the avatar chain stops at that step.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10000:
                    // The picker returns the chosen image URI in "img"; a new file is created as
                    // the crop output, and the crop reports back with request code 10001.
                    current = data.getParcelableExtra("img");
                    file = data.getStringExtra("path");
                    avatar = EditAvatarUtils.createImageFile();
                    EditAvatarUtils.startCropImage(this, current, 10001, avatar);
                    break;
                case 10001:
                    // The local crop is shown right away, before the upload and profile update
                    // have finished.
                    iv_avatar.setCycleImageUrl(Uri.fromFile(avatar).toString());
                    fetchUrl();
                    break;
            }
        }
    }
}

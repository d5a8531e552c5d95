/*
 * Signs a user in with a phone number and an SMS code. Fetching a code checks the number, asks the
 * server to send the code, and starts a countdown that disables the fetch button. Login sends the
 * code and phone number to the server; on success it stores the returned user and token, resets
 * login flags, and finishes the screen. The phone field's watcher and the countdown share
 * repeatCount, currentRunnable and mHandler: a newly valid number cancels a pending tick and
 * re-arms the fetch button.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.UserResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.DataFormat;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.view.FiccAlertDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class LoginByPhoneAct extends BaseAct implements View.OnClickListener {
    private EditText et_phone;
    private EditText et_captcha;
    private TextView tv_fetch_code;
    private TextView tv_login;
    private View tv_cant_receive_captcha;

    /**
     * Set only when a code is fetched; login reads the field itself if this is still empty.
     */
    private String phone;
    private String captcha;
    /**
     * Sent as the "times" parameter. It is reset to 0 whenever the phone text passes
     * DataFormat.isMobile and raised by one before each fetch. So after typing a valid number, the
     * first fetch sends "1" and a second fetch sends "2".
     */
    private int repeatCount = 1;


    /**
     * Each tick of the countdown checks this flag, and each countdown start sets it true.
     */
    private final AtomicBoolean keepCounting = new AtomicBoolean(true);
    /**
     * Holds the countdown tick once it has rescheduled itself, so the phone watcher can remove it
     * from mHandler.
     */
    private Runnable currentRunnable;
    /**
     * Created on the thread that builds the activity, so both the ticks and the label updates run
     * there.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_phone_login);
        setTitle("手机登录");
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_fetch_code://验证码
                // The phone number is checked before anything is sent; an empty or malformed
                // number only shows a toast and starts no countdown.
                phone = et_phone.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    FiccAlert.showToast(mContext, "请输入手机号");
                    return;
                } else if (!DataFormat.isMobile(phone)) {
                    FiccAlert.showToast(mContext, "请输入正确的手机号");
                    return;
                }
                // The count is raised before the request, so getCaptcha sends the new value.
                repeatCount++;
                getCaptcha(v);
                countTimeForCaptCha();
                break;
            case R.id.tv_cant_receive_captcha:
                showAlert();
                break;
            case R.id.tv_login:
                captcha = et_captcha.getText().toString().trim();
                // Only emptiness is checked here; the login button is itself kept disabled until
                // the code field has six or more characters.
                if (TextUtils.isEmpty(captcha)) {
                    FiccAlert.showToast(mContext, "验证码不能为空");
                    return;
                }
                confirmRegisterVerify(captcha);
                break;
        }
    }

    /**
     * Static help dialog listing reasons a code may not arrive; its button only dismisses it.
     */
    private void showAlert() {
        new FiccAlertDialog.Builder(mContext)
                            .setTitle("收不到验证码")
                            .setMessage("1、您的手机号是否填写有误？\n" +
                                    "2、您的手机是否欠费停机了？\n" +
                                    "3、请您查看是否被某些管理软件中误将短信放到了”垃圾短信“中。\n" +
                                    "4、您也可以拨打电话：010-5555-0100")
                            .setPositiveButton("确定", null)
                            .create()
                            .show();
    }

    private void confirmRegisterVerify(String captcha) {
        // The loading animation on the login button is dismissed in both the success and the error
        // listener.
        showAnimLoading(tv_login);
        Map<String, Object> params = new HashMap<>();
        params.put("code", captcha);
        // The phone number is taken from the field here when no code was fetched in this screen.
        if (TextUtils.isEmpty(phone)) {
            phone = et_phone.getText().toString().trim();
        }
        params.put("phone", phone);
        FiccRequest.getInstance().get("/registerphone", params,
                UserResp.class, new Response.Listener<UserResp>() {
                    @Override
                    public void onResponse(UserResp response) {
                        dismissAnimLoading(tv_login);
                        // A response without a result only stops the loading animation; the user
                        // stays on this screen with no message.
                        if (null == response.result) return;
                        FiccAlert.showToast(mContext, "登录成功");
                        // The token is stored before the user is saved and the login flags are
                        // set, so later requests can use it.
                        SharedPreferencesUtil.instance().putStringExtra("token", response.result.token);
                        response.result.type = 1;
                        UserManager.saveUserInfo(response.result);
                        UserManager.setLogin(true);
                        UserManager.setAnonymLogin(false);
                        // The chat flag is cleared and the chat session logged out, so the chat
                        // side starts fresh for the new account.
                        UserManager.setHxLogin(false);
                        EMChatManager.getInstance().logout();
                        UserManager.checkLogin();
                        // Users who are not verified are also sent to UserAuthAct; this screen
                        // still finishes either way.
                        if (!UserManager.isVerify()) {
                            FiccToAct.toAct(mContext, UserAuthAct.class);
                        }
                        // Subscribers on the app bus receive this action to react to the phone
                        // login.
                        FiccApp.getBus().post(new Intent("phone_login_success"));
                        finish();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissAnimLoading(tv_login);
                        // The Volley error message is shown as-is in a toast.
                        FiccAlert.showToast(mContext, error.getMessage());
                    }
                });
    }

    /**
     * Asks the server to send an SMS code to the current phone number. Both the success and the
     * error replies are ignored, so the countdown runs whatever the result.
     */
    private void getCaptcha(View v) {
        Map<String, Object> params = new HashMap<>();
        params.put("phone", phone);
        params.put("times", String.valueOf(repeatCount));
        FiccRequest.getInstance().get("/sms/mt", params, BaseResp.class,
                new Response.Listener<BaseResp>() {
                    @Override
                    public void onResponse(BaseResp userResp) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
    }

    /**
     * Starts the 60-step resend countdown. The first tick runs at once and each later one 1000 ms
     * after the last. Tick k shows 60 − k, so the label reads 59, 58 and so on. On the 60th tick,
     * about 59 seconds after the first, the count reaches 0 and the button is re-enabled with its
     * original text and blue colour.
     */
    private void countTimeForCaptCha() {
        keepCounting.set(true);
        tv_fetch_code.setTextColor(getResources().getColor(R.color.text_999999));
        mHandler.post(new Runnable() {
            int timeCount = 60;

            @Override
            public void run() {
                tv_fetch_code.setEnabled(false);
                // The count is decremented before it is shown, which is why the first label reads
                // 59 rather than 60.
                tv_fetch_code.setText(String.format(Locale.getDefault(), "(%d)s后重新获取", --timeCount));
                if (timeCount > 0 && keepCounting.get()) {
                    // The running instance is kept so the phone watcher can cancel the next
                    // scheduled tick.
                    currentRunnable = this;
                    mHandler.postDelayed(currentRunnable, 1000);
                } else {
                    tv_fetch_code.setEnabled(true);
                    tv_fetch_code.setText("获取验证码");
                    tv_fetch_code.setTextColor(getResources().getColor(R.color.text_blue));
                }
            }
        });
    }

    private void initView() {
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_captcha = (EditText) findViewById(R.id.et_captcha);
        tv_fetch_code = (TextView) findViewById(R.id.tv_fetch_code);
        tv_login = (TextView) findViewById(R.id.tv_login);
        tv_fetch_code.setOnClickListener(this);
        tv_login.setOnClickListener(this);
        tv_cant_receive_captcha = findViewById(R.id.tv_cant_receive_captcha);
        tv_cant_receive_captcha.setOnClickListener(this);
        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {//重新获取验证码修改条件
                // Only a text that passes as a mobile number resets the state. Editing to an
                // invalid number leaves any countdown running.
                if (DataFormat.isMobile(s.toString().trim())) {
                    if (currentRunnable != null) {
                        // This removes only a tick that has already rescheduled itself through
                        // currentRunnable.
                        mHandler.removeCallbacks(currentRunnable);
                        currentRunnable = null;
                    }
                    repeatCount = 0;
                    tv_fetch_code.setEnabled(true);
                    tv_fetch_code.setText("获取验证码");
                    tv_fetch_code.setTextColor(getResources().getColor(R.color.text_blue));
                }
            }
        });
        et_captcha.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Login is allowed once the code has more than five characters. For example,
                // "12345" keeps it disabled and "123456" enables it.
                if (s.toString().length() > 5) {
                    tv_login.setEnabled(true);
                } else {
                    tv_login.setEnabled(false);
                }
            }
        });
    }
}

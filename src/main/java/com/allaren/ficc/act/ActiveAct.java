/*
 * Displays an activity's web page and a sign-up button whose label and action follow the
 * activity's timeline. The model comes from the intent, from the ActiveController cache or from
 * ActiveDetailLoader, and a deep link may instead give only an id, a url and an end flag.
 * checkSign sorts the user into host, guest or attendee. updateStatus and the two countdowns then
 * move liveStatus from COUNT_DOWN to LIVING to FINISH, and onClick routes taps by that state. The
 * page title and meta description fill the share popup opened from the title bar.
 */
package com.allaren.ficc.act;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;
import com.allaren.ficc.R;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.dataloader.ActiveDetailLoader;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.manager.GroupContactManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.model.resp.ActiveSignResp;
import com.allaren.ficc.model.resp.SimpleResultResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccCountDown;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.ShareUtil;
import com.allaren.ficc.util.TimeUtil;
import com.allaren.ficc.util.UICallBack;
import com.allaren.ficc.view.SharePopWindow;
import com.allaren.ficc.viewcontroller.ActiveController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 领金活动页面
 */
public class ActiveAct extends BaseAct implements View.OnClickListener {

    /**
     * liveStatus holds one of these values; LAST is set only from an end=1 deep link, and it
     * replaces the sign-up flow with a participant list.
     */
    public static final int COUNT_DOWN = 0;     //倒计时中
    public static final int LIVING = 1;         //直播中
    public static final int FINISH = 2;         //直播结束
    public static final int LAST = 3;           //往期活动(通过url携带参数end=1标记)


    private WebView webView;
    private ActiveModel activeModel;
    private SharePopWindow sharePopWindow;
    private ShareUtil.ShareInfo shareInfo;
    private String aid;
    private TextView tv_sign;

    private int liveStatus = COUNT_DOWN;
    public String mUrl;
    public String share_desc, share_title;

    /**
     * Runs through a javascript: URL below API 19. It scans the page's meta tags for one named
     * description, ignoring case, and passes its content to the Ficc bridge, where onJs stores it
     * in share_desc.
     */
    String js_18 = "var meta = document.getElementsByTagName('meta'); "
            + "var share_desc = '';"
            + "for(i in meta){if(typeof meta[i].name!=\"undefined\""
            + "&&meta[i].name.toLowerCase()==\"description\")"
            + "{share_desc = meta[i].content}}"
            + "Ficc.onJs(share_desc);";

    /**
     * Does the same lookup as js_18 but as an expression that returns the description, for use
     * with evaluateJavascript on API 19 and above.
     */
    String js_19 = "(function getDesc(){ var meta = window.document.getElementsByTagName('meta'); "
            + "var share_desc = '';"
            + "for(i in meta){if(typeof meta[i].name!=\"undefined\""
            + "&&meta[i].name.toLowerCase()==\"description\")"
            + "{share_desc = meta[i].content}}"
            + "return share_desc;})();";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_webview);
        tv_sign = (TextView) findViewById(R.id.tv_sign);

        // init only schedules the page load; mUrl is read later, when the main queue goes idle.
        init();
        // Past activities get the participant-list icon and never reach checkSign, so the sign-up
        // button is not set up for them.
        if (liveStatus == LAST) {
            setRightIcon(R.drawable.ic_top_users);
        } else {
            if (activeModel != null) {
                checkSign();
                tv_sign.setOnClickListener(this);
            } else {
                // Without a model in the intent, the cached copy is tried before the network; if
                // the load fails nothing further happens and the button keeps its layout state.
                if (ActiveController.getInstance() != null) {
                    activeModel = ActiveController.getInstance().getActiveModel(aid);
                }
                if (activeModel == null) {
                    ActiveDetailLoader.loadActive(aid, new UICallBack() {
                        @Override
                        public void onSuccess(Object response) {
                            activeModel = (ActiveModel) response;
                            checkSign();
                            tv_sign.setOnClickListener(ActiveAct.this);
                        }

                        @Override
                        public void onFail(Exception e) {
                        }
                    });
                } else {
                    checkSign();
                    tv_sign.setOnClickListener(this);
                }
            }
        }
    }

    /**
     * With no serialized model the intent must carry a data URI, and its id, url and end
     * parameters drive the deep-link path.
     */
    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        activeModel = (ActiveModel) intent.getSerializableExtra("active");
        if (activeModel != null) {
            mUrl = activeModel.url_app;
        } else {
            //使用接口2.0的活动
            aid = intent.getData().getQueryParameter("id");
            mUrl = intent.getData().getQueryParameter("url");
            // 链接带来的页面只从应用自己的后台加载
            if (mUrl != null && !mUrl.startsWith(Constants.BASE_URL + "/")) {
                mUrl = null;
            }
            if ("1".equals(intent.getData().getQueryParameter("end"))) {
                liveStatus = LAST;
            }
        }
    }

    /**
     * The shadow view is the anchor passed to the share popup.
     */
    @Override
    protected boolean needShadowView() {
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        webView = (WebView) findViewById(R.id.webView);

        // 设置缩放
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        // Enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Disable Zoom
        webSettings.setSupportZoom(false);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        // 17以下页面脚本可经桥反射调用任意Java方法, 19起改用evaluateJavascript
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            webView.addJavascriptInterface(new JsInterface(mContext), "Ficc");

        // 主线程空闲时加载页面
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            // Returning false removes the handler after its first run, so this loads the page at
            // most once.
            @Override
            public boolean queueIdle() {
                if (!TextUtils.isEmpty(mUrl)) {
                    webView.loadUrl(mUrl);
                }
                return false;
            }
        });

    }

    /**
     * For past activities this opens the participant list with the activity id and last=true;
     * otherwise it builds the share popup lazily on the first tap.
     */
    @Override
    protected void on_right_click() {
        if (liveStatus == LAST) {
            startActivity(new Intent(mContext, ChatUsersAct.class).putExtra("aid", aid).putExtra("last", true));
        } else {
            if (sharePopWindow == null) {
                // Screen size comes from the cached FiccUtil.wh when it exists; otherwise it is
                // measured from this activity.
                int[] wh;
                if (FiccUtil.wh == null) {
                    wh = FiccUtil.getWH(this);
                } else {
                    wh = FiccUtil.wh;
                }
                sharePopWindow = new SharePopWindow(mContext, wh[0], wh[1]);
                // Share info is built only on the first tap, so title or description values that
                // arrive later are not picked up.
                shareInfo = new ShareUtil.ShareInfo();
                shareInfo.title = getShareText(share_title);
                // The description falls back to the title when the page supplied none.
                shareInfo.desc = TextUtils.isEmpty(share_desc) ? shareInfo.title : getShareText(share_desc);
                if (!TextUtils.isEmpty(activeModel.icon)) {
                    shareInfo.image = activeModel.icon;
                } else {
                    shareInfo.img = R.drawable.ic_launcher;
                }
                shareInfo.url = activeModel.url_h5;
            }
            sharePopWindow.share(getShadowView(), shareInfo);
        }

    }

    // 截取前30个字符
    private String getShareText(String text) {
        // Keeps at most 30 UTF-16 chars: a 45-character name is cut to its first 30, and a
        // 20-character one is returned unchanged.
        return text.length() > 30 ? text.substring(0, 30) : text;
    }

    /**
     * Taps do nothing once the state is FINISH. The host or guest always enters the group chat.
     * Other logged-in users enter only when signed up and LIVING, and they sign up when not yet
     * signed. Users who are not logged in go to login. A signed-up user tapping during COUNT_DOWN
     * gets no action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_sign:
                if (liveStatus != FINISH) {
                    if (UserManager.isLogin() && (UserManager.getUserId().equals(activeModel.owner_id) || UserManager.getUserId().equals(activeModel.guest_id))) {
                        //主播或者嘉宾
                        FiccToAct.toGroupChat(mContext, activeModel.id, activeModel.hx_groupid, activeModel.hx_groupname);
                    } else if (UserManager.isLogin()) {
                        //已登录
                        if (activeModel.isSign) {
                            if (liveStatus == LIVING) {
                                //已经开始
                                FiccToAct.toGroupChat(mContext, activeModel.id, activeModel.hx_groupid, activeModel.hx_groupname);
                            }
                        } else {
                            //未报名
                            sign();
                        }
                    } else {
                        FiccToAct.toAct(mContext, LoginAct.class);
                    }
                }
                break;
        }
    }

    /**
     * Picks one of three states from the clock. Past limit_at it shows the finished label. More
     * than an hour before start_at it starts the start countdown. Otherwise it shows the enter or
     * sign-up label, marks LIVING and starts the end countdown.
     */
    private void updateStatus() {
        tv_sign.setVisibility(View.VISIBLE);
        if (isEnd()) {
            liveStatus = FINISH;
            tv_sign.setText("本次活动已结束");
            tv_sign.setBackgroundColor(getResources().getColor(R.color.text_666666));
        } else if (TimeUtil.getMillisSecond(activeModel.start_at) - System.currentTimeMillis() > 3600 * 1000) {
            startCountDown(TimeUtil.getMillisSecond(activeModel.start_at) - System.currentTimeMillis());
        } else {
            if (activeModel.isSign) {
                tv_sign.setText("进入会场");
            } else {
                tv_sign.setText("活动报名");
            }
            liveStatus = LIVING;
            endCountDown();
        }

    }

    // 开启开始倒计时
    private void startCountDown(long time) {
        // The countdown ends one hour before start_at: with the start three hours away it runs for
        // two hours, then onFinish switches to LIVING.
        FiccCountDown countDown = new FiccCountDown(time - 3600 * 1000);
        countDown.setCounterDownListener(new FiccCountDown.CounterDownListener() {
            @Override
            public void onTick(long millisUntilFinished, String time) {
                // Only signed-up users see the remaining time; others keep the sign-up label.
                if (activeModel.isSign) {
                    tv_sign.setText("倒计时" + time);
                } else {
                    tv_sign.setText("活动报名");
                }
            }

            @Override
            public void onFinish() {
                if (activeModel.isSign) {
                    tv_sign.setText("进入会场");
                } else {
                    tv_sign.setText("活动报名");
                }
                liveStatus = LIVING;
                // 开启结束倒计时
                endCountDown();
            }

        });
        countDown.start();
    }

    // 结束倒计时
    private void endCountDown() {
        // The end countdown runs until two hours after limit_at, so with limit_at 30 minutes away
        // it lasts 2.5 hours.
        long time = TimeUtil.getMillisSecond(activeModel.limit_at) + 2 * 3600 * 1000
                - System.currentTimeMillis();
        if (time > 0) {
            FiccCountDown countDown = new FiccCountDown(time);
            countDown.setCounterDownListener(new FiccCountDown.CounterDownListener() {
                @Override
                public void onTick(long millisUntilFinished, String time) {
                    // Each tick re-reads isSign, so a sign-up made during the session turns the
                    // label to enter on the next tick.
                    if (activeModel.isSign) {
                        tv_sign.setText("进入会场");
                    } else {
                        tv_sign.setText("活动报名");
                    }
                    liveStatus = LIVING;
                }

                @Override
                public void onFinish() {
                    liveStatus = FINISH;
                    tv_sign.setText("本次活动已结束");
                    tv_sign.setBackgroundColor(getResources().getColor(R.color.text_666666));
                }

            });
            countDown.start();
        } else {
            // 已经结束
            liveStatus = FINISH;
            tv_sign.setText("本次活动已结束");
            tv_sign.setBackgroundColor(getResources().getColor(R.color.text_666666));
        }
    }

    /**
     * True once limit_at is at or before now; unlike endCountDown, it adds no two-hour margin.
     */
    private boolean isEnd() {
        return TimeUtil.getMillisSecond(activeModel.limit_at) - System.currentTimeMillis() <= 0;
    }

    private void checkSign() {
        // The host and guest skip the server check: the group contact is created locally if
        // missing, and the button offers entry until limit_at.
        if (UserManager.getUserId().equals(activeModel.owner_id) || UserManager.getUserId().equals(activeModel.guest_id)) {
            // 主播或者嘉宾
            if (!EMManager.getInstance().hasThisContact(activeModel.hx_groupid)) {
                EMManager.getInstance().createGroupContact(activeModel.hx_groupid, activeModel.hx_groupname, "",
                        activeModel.id, true);
                GroupContactManager.getInstance().saveActive(activeModel);
            }
            tv_sign.setVisibility(View.VISIBLE);
            if (!isEnd()) {
                tv_sign.setText("进入会场");
            } else {
                liveStatus = FINISH;
                tv_sign.setText("本次活动已结束");
                tv_sign.setBackgroundColor(getResources().getColor(R.color.text_666666));
            }
        } else {
            // Other users ask /activity/issign. Success and error both end in updateStatus, so the
            // button still appears when the request fails, with isSign left as it was.
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("aid", activeModel.id);
            FiccRequest.getInstance().get("/activity/issign", params,
                    SimpleResultResp.class, new Response.Listener<SimpleResultResp>() {
                        @Override
                        public void onResponse(SimpleResultResp response) {
                            // Only issign == 1 changes the flag; any other result leaves an
                            // already true isSign untouched.
                            if (response.result != null && response.result.issign == 1) {
                                activeModel.isSign = true;
                            }
                            updateStatus();
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            updateStatus();
                        }
                    });
        }
        // The title and share icon are set at once, before the sign-up check answers, and a set
        // share_title stops onReceivedTitle from overriding it.
        share_title = activeModel.name;
        setRightIcon(R.drawable.ic_top_share);
        this.setTitle(activeModel.name);
    }

    /**
     * Posts the activity and group ids. On success it marks the user signed up, joins the chat
     * group, passes that group to setReceiveNotNoifyGroup, refreshes the status and saves the
     * local contact.
     */
    private void sign() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("aid", activeModel.id);
        params.put("hx_groupid", activeModel.hx_groupid);
        FiccRequest.getInstance().post("/activity/sign", params, ActiveSignResp.class,
                new Response.Listener<ActiveSignResp>() {
                    @Override
                    public void onResponse(ActiveSignResp response) {
                        FiccAlert.showToast(mContext, "报名成功");
                        activeModel.isSign = true;
                        // A join failure is caught here, so the status refresh and the local
                        // contact save still run.
                        try {
                            EMGroupManager.getInstance().joinGroup(activeModel.hx_groupid);
                            List<String> groupIds = new ArrayList<String>();
                            groupIds.add(activeModel.hx_groupid);
                            EMChatManager.getInstance().getChatOptions().setReceiveNotNoifyGroup(groupIds);
                        } catch (EaseMobException e) {
                        }
                        updateStatus();
                        EMManager.getInstance().createGroupContact(activeModel.hx_groupid, activeModel.hx_groupname,
                                activeModel.icon, activeModel.id, true);
                        GroupContactManager.getInstance().saveActive(activeModel);
                    }

                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        FiccAlert.showToast(mContext, error.getMessage());
                    }
                });
    }

    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // URLs starting with "ficc" go to the system as ACTION_VIEW intents, and everything
            // else loads in this WebView; returning true stops the WebView from loading the URL a
            // second time.
            if (url.startsWith("ficc")) {
                // 应用内跳转
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                mContext.startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // evaluateJavascript returns a JSON value. The text null or an empty quoted string
            // becomes null, and Gson decodes anything else, so "\"Gold\"" becomes Gold.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(js_19, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        share_desc = ("null".equals(value) || (value != null && TextUtils.isEmpty(value.replace("\"", "")))) ? null : new Gson().fromJson(value, String.class);
                    }
                });
            } else {
                // Older versions run js_18 instead, and its result comes back through
                // JsInterface.onJs.
                webView.loadUrl(String.format("javascript:%s", js_18));
            }
        }
    }

    private class MyWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            // The page title is used only when the model has not already set share_title; the
            // share icon needs a model because on_right_click reads it.
            if (TextUtils.isEmpty(share_title)) {
                setTitle(title);
                share_title = title;
                if (liveStatus != LAST && activeModel != null)
                    setRightIcon(R.drawable.ic_top_share);
            }
        }

    }

    /**
     * Bridge exposed to page scripts as Ficc on API 17 and 18 only; onJs receives the meta
     * description from js_18, on a WebView background thread rather than the UI thread.
     */
    public class JsInterface {

        Context context;

        public JsInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void onJs(String desc) {
            share_desc = desc;
        }
    }
}

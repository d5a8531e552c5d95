/*
 * Shows a web page in a WebView and lets the user share it. handleIntent takes the address from
 * the "url" extra, or from the path of the launching link (kept only when it lies under
 * Constants.BASE_URL), or falls back to the bundled protocol page. init configures the view and
 * loads that address once the main thread goes idle. When a page finishes loading, a script reads
 * its meta description into share_desc, and the page title fills share_title if none was given.
 * on_right_click builds the share popup from these fields.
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
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.allaren.ficc.R;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.ShareUtil;
import com.allaren.ficc.view.SharePopWindow;
import com.google.gson.Gson;

/**
 * WebView界面
 */
public class GlobalWebViewActivity extends BaseAct {

    private WebView webView;
    /**
     * Null or empty means no page is loaded at all.
     */
    public String mUrl;
    public String share_title;
    public String share_desc;
    private SharePopWindow sharePopWindow;
    private ShareUtil.ShareInfo shareInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_webview);
        // The share icon and title are set here only when a title was supplied; otherwise
        // onReceivedTitle adds both once the page reports its own title.
        if(!TextUtils.isEmpty(share_title)){
            setRightIcon(R.drawable.ic_top_share);
            setTitle(share_title);
        }
        init();
    }

    @Override
    protected void handleIntent(Intent intent) {
        mUrl = intent.getStringExtra("url");
        share_title = intent.getStringExtra("title");
        if (TextUtils.isEmpty(mUrl)) {
            Uri u = getIntent().getData();
            if (u != null) {
                // Example: a link whose path is "/X/page" yields "X/page". The leading slash is
                // cut so the rest can be compared with Constants.BASE_URL.
                mUrl = u.getPath();
                if (mUrl != null && mUrl.length() > 0) {
                    mUrl = mUrl.substring(1);
                }
                // 链接带来的页面只从应用自己的后台加载
                if (mUrl != null && !mUrl.startsWith(Constants.BASE_URL + "/")) {
                    mUrl = null;
                }
            } else {
                // The bundled protocol page loads only when there is neither a url extra nor link
                // data; a rejected link leaves mUrl null, and then nothing loads.
                mUrl = "file:///android_asset/protocol.html";
            }
        }
    }

    @Override
    protected boolean needShadowView() {
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void init() {
        webView = (WebView) findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // Wide viewport plus overview mode lay pages out at their declared width, then zoom out to
        // fit the screen.
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());

        // 17以下页面脚本可经桥反射调用任意Java方法, 19起改用evaluateJavascript
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The "Ficc" bridge is registered only on API 17 and 18, where js_18 reports the
            // description through Ficc.onJs.
            webView.addJavascriptInterface(new JsInterface(mContext), "Ficc");
        }

        // Loading waits until the main message queue is idle, so it runs after the activity's
        // startup work. Returning false removes the handler, so the page is loaded once.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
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
     * Scans every meta tag for one named "description" in any letter case and keeps the content of
     * the last match. It hands the result to the bridge because a javascript: load returns no
     * value.
     */
    String js_18 = "var meta = document.getElementsByTagName('meta');" +
            " var share_desc = '';" +
            "for(i in meta){" +
            "if(typeof meta[i].name!=\"undefined\"&&meta[i].name.toLowerCase()==\"description\"){" +
            "share_desc = meta[i].content}" +
            "}Ficc.onJs(share_desc);";


    /**
     * The same scan, wrapped as an expression; evaluateJavascript passes its value to the callback
     * as a JSON-encoded string.
     */
    String js_19 = "(function getDesc(){" +
            " var meta = window.document.getElementsByTagName('meta');" +
            " var share_desc = '';" +
            "for(i in meta){" +
            "if(typeof meta[i].name!=\"undefined\"&&meta[i].name.toLowerCase()==\"description\"){" +
            "share_desc = meta[i].content}" +
            "}return share_desc;})();";


    @Override
    protected void on_right_click() {
        // The popup and shareInfo are built on the first tap only, so later taps reuse the title,
        // description and address captured then.
        if (sharePopWindow == null) {
            int[] wh;
            // FiccUtil.wh is used when already set; otherwise getWH computes the pair passed as
            // the popup's width and height.
            if (FiccUtil.wh == null) {
                wh = FiccUtil.getWH(this);
            } else {
                wh = FiccUtil.wh;
            }

            sharePopWindow = new SharePopWindow(mContext, wh[0], wh[1]);

            shareInfo = new ShareUtil.ShareInfo();
            // An empty or missing description falls back to the title.
            shareInfo.desc = TextUtils.isEmpty(share_desc)?share_title:share_desc;
            shareInfo.title = share_title;
            shareInfo.img = R.drawable.ic_launcher;
            shareInfo.url = mUrl;
        }

        sharePopWindow.share(getShadowView(), shareInfo);
    }


    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Addresses starting with "ficc" go to the system as an ACTION_VIEW intent; any other
            // address loads in this same view. Returning true in both cases stops the WebView from
            // handling the address itself.
            if (url.startsWith("ficc")) {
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
            // From KITKAT on, the script's value comes back directly. Older levels run js_18
            // through a javascript: URL and depend on the bridge to deliver the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(js_19, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        // The value arrives as JSON: "null" when the script yields null and "\"\""
                        // for an empty string, and both become null. Example: "\"Market weekly\""
                        // passes this check, and Gson decodes it to Market weekly without the
                        // quotes.
                        if ("null".equals(value) || (value != null && TextUtils.isEmpty(value.replace("\"", "")))) {
                            value = null;
                        }
                        GlobalWebViewActivity.this.share_desc = value == null ? null : new Gson().fromJson(value, String.class);
                    }
                });
            } else {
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
            // Fills in only when no title came with the intent, so a supplied title is never
            // replaced by the page's own.
            if (TextUtils.isEmpty(share_title)) {
                setTitle(title);
                share_title = title;
                setRightIcon(R.drawable.ic_top_share);
            }
        }
    }

    public class JsInterface {
        Context context;

        public JsInterface(Context context) {
            this.context = context;
        }

        /**
         * Called from page script by js_18. WebView runs bridge methods on its own thread rather
         * than the main thread, and this method only stores the string.
         */
        @JavascriptInterface
        public void onJs(String desc) {
            share_desc = desc;
        }
    }

    public static final int COUNT_DOWN = 0;
    public static final int LIVING = 1;
    public static final int FINISH = 2;


}

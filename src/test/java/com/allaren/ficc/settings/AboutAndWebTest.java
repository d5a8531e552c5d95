package com.allaren.ficc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.AboutAct;
import com.allaren.ficc.act.GlobalWebViewActivity;
import com.allaren.ficc.act.GuideActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;

import java.io.IOException;
import java.io.InputStream;

/** The about screen (guide and service agreement) and the web page screen. */
public class AboutAndWebTest extends AppTest {

    /**
     * Returns null if the WebView was never asked to load anything.
     */
    private static String loaded(GlobalWebViewActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    private static Intent page() {
        return new Intent(FiccApp.getApp(), GlobalWebViewActivity.class);
    }

    /**
     * Pages are served by the test's local server, so the port is read from it on each call.
     */
    private static String newsUrl() {
        return "http://127.0.0.1:" + server.port() + "/h5/news";
    }

    @Test
    public void guideShowsFourPagesAndEntersFromTheLast() {
        start(AboutAct.class).findViewById(R.id.rl_wec).performClick();
        GuideActivity guide = next(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.viewpager);
        View indicator = guide.findViewById(R.id.indicator);
        TextView enter = guide.findViewById(R.id.tv_break);
        assertEquals(4, pager.getAdapter().getCount());
        // On pages 0 to 2 the dots are visible and the enter button hidden; moving to the last
        // page (3) flips both.
        for (int page = 1; page < 4; page++) {
            assertTrue(indicator.isShown());
            assertFalse(enter.isShown());
            pager.setCurrentItem(page);
            idle();
        }
        assertFalse(indicator.isShown());
        assertTrue(enter.isShown());
        assertEquals("立即体验", enter.getText().toString());
        enter.performClick();
        assertTrue(guide.isFinishing());
    }

    @Test
    public void serviceAgreementShowsTheProtocolPage() throws IOException {
        start(AboutAct.class).findViewById(R.id.rl_service).performClick();
        GlobalWebViewActivity web = next(GlobalWebViewActivity.class);
        assertEquals("file:///android_asset/protocol.html", loaded(web));
        // The asset must exist and hold at least one byte.
        try (InputStream in = web.getAssets().open("protocol.html")) {
            assertTrue(in.read() != -1);
        }
    }

    @Test
    public void pageFromUrlLoadsWithoutShareIcon() {
        GlobalWebViewActivity web = start(GlobalWebViewActivity.class, page().putExtra("url", newsUrl() + "?id=1"));
        assertEquals(newsUrl() + "?id=1", loaded(web));
        // Without a title extra the share icon stays hidden.
        assertFalse(web.findViewById(R.id.ll_top_right).isShown());
    }

    @Test
    public void pageWithTitleShowsItAndSharesToWeChat() {
        GlobalWebViewActivity web = start(GlobalWebViewActivity.class,
                page().putExtra("url", newsUrl() + "?id=1").putExtra("title", "债市早报"));
        assertEquals("债市早报", ((TextView) web.findViewById(R.id.tv_top_bar_title)).getText().toString());
        // the page's description, as the WebView hands a script's value back: a JSON string
        WebView page = web.findViewById(R.id.webView);
        // Finishing the page makes the screen evaluate a script; the callback then gets the value
        // JSON-encoded, so "债市\"早报\"" with escaped quotes decodes to 债市"早报".
        shadowOf(page).getWebViewClient().onPageFinished(page, loaded(web));
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"债市\\\"早报\\\"\"");
        View share = web.findViewById(R.id.ll_top_right);
        assertTrue(share.isShown());
        share.performClick();
        assertTrue(popup().isShowing());
        popup().getContentView().findViewById(R.id.iv_wx_friend).performClick();
        weChatAnswers();
        // The description handed to the WeChat API is the decoded script value, inner quotes
        // intact.
        assertEquals("债市\"早报\"", WXAPIFactory.shared.description);
    }

    @Test
    public void pageFromALinkLoads() {
        Intent link = page().setAction(Intent.ACTION_VIEW).setData(Uri.parse("ficc://web/" + newsUrl()));
        GlobalWebViewActivity web = start(GlobalWebViewActivity.class, link);
        assertEquals(newsUrl(), loaded(web));
        // a link to a page elsewhere loads nothing
        Uri elsewhere = Uri.parse("ficc://web/http://example.com/h5/news");
        // A link pointing at a different host leaves the WebView with no loaded URL.
        assertNull(loaded(start(GlobalWebViewActivity.class, page().setAction(Intent.ACTION_VIEW).setData(elsewhere))));
    }
}

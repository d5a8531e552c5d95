/*
 * Robolectric tests that drive MainAct's home tab against the test backend set up by AppTest. Each
 * test starts through home(), which waits until a seeded requirement and a seeded news title have
 * loaded. The test then clicks, pulls, scrolls or waits on views, and checks shown texts, started
 * intents, toasts and backend state read back through call. Some tests change shared state: a
 * restarted server with an altered seed, a static Constants.BASE_URL pointed at a dead port,
 * server.failing entries, or CategoryNumLoader's static fields reset by reflection. The backend
 * seed and BASE_URL are put back in finally blocks. Banner checks use shownPage, which steps the
 * pager's scroll by hand.
 */
package com.allaren.ficc.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.ActiveAct;
import com.allaren.ficc.act.ChatUsersAct;
import com.allaren.ficc.act.GlobalWebViewActivity;
import com.allaren.ficc.act.LiveAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.NewsAct;
import com.allaren.ficc.act.RequirementListAct;
import com.allaren.ficc.act.UserListAct;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.dataloader.CategoryNumLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/** The home tab: its sections from the backend, pull-to-refresh, its links, and the live and news lists. */
public class HomeTabTest extends AppTest {

    /**
     * Waits for both a news title and a requirement inside fl_main, so that the sections a test
     * reads have arrived from the backend.
     */
    private MainAct home() {
        MainAct act = start(MainAct.class);
        waitFor(() -> texts(act.findViewById(R.id.fl_main)).contains("央行开展逆回购操作")
                && texts(act.findViewById(R.id.fl_main)).contains("出AAA城投债一批"));
        return act;
    }

    @Test
    public void sectionsShowTheBackendAndPullRefreshesThem() {
        MainAct act = home();
        View main = act.findViewById(R.id.fl_main);
        String shown = texts(main);
        // Covers category names, requirement contents, a recommended person and their
        // organisation, a live item and a news title; a failure prints the whole shown text.
        for (String s : new String[]{"债券", "资金", "票据", "出AAA城投债一批", "隔夜资金融出5亿", "李娜", "中信证券",
                "隔夜Shibor报1.52%，下行3bp。", "本周利率债发行规模回升"}) {
            assertTrue(s + " missing in\n" + shown, shown.contains(s));
        }
        // The seed holds a live item dated in the future, and the home section must leave it out.
        assertFalse("a future live item shows", shown.contains("稍后公布月度经济数据"));
        ViewPager banner = (ViewPager) act.findViewById(R.id.banner_pager);
        // The seed holds three banners.
        assertEquals(3, banner.getAdapter().getCount());

        // the publisher of a good asset closes it; a pull brings the home tab up to date
        call("PUT", "/need", "{\"id\":3,\"status\":3}", tokenOf("13800000003"));
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swiperefreshlayout);
        pull(swipe);
        // The closed requirement must vanish after the pull; the spinner is awaited separately,
        // because the list can update before refreshing ends.
        waitFor(() -> !texts(main).contains("隔夜资金融出5亿"));
        waitFor(() -> !swipe.isRefreshing());
        // Only the closed one goes, and the other requirements stay.
        assertTrue(texts(main).contains("出AAA城投债一批"));
    }

    @Test
    public void bannerAndCategoryPicturesLoadFromTheBackend() {
        MainAct act = home();
        ViewGroup pager = (ViewGroup) act.findViewById(R.id.banner_pager);
        ImageView page = (ImageView) pager.getChildAt(0);
        // A zero height here would mean the page was never laid out, and its image would have
        // nowhere to show.
        assertTrue("banner page has no height", page.getHeight() > 0);
        View cat = act.findViewById(R.id.layout_home_cat1);
        // Both the banner image and the first category's icon load asynchronously, so the test
        // waits until each has a drawable.
        waitWithTime(() -> page.getDrawable() != null
                && ((ImageView) cat.findViewById(R.id.iv_icon)).getDrawable() != null);

        // the banner moves on by itself; its third page links to a web page
        ViewPager banner = (ViewPager) pager;
        // Index 2 is the third banner, reached only through the pager's automatic advance.
        waitWithTime(() -> banner.getCurrentItem() == 2);
        shownPage(banner).performClick();
        // The click only queues an intent; Robolectric records it, so the test reads it from the
        // application's shadow.
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GlobalWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("资金面形势在线交流", web.getStringExtra("title"));
        // The URL ends with the third banner's activity id, which is 2.
        assertTrue(web.getStringExtra("url").endsWith("/h5/activity?id=2"));
    }

    @Test
    public void aBannerPutUpLaterJoinsTheAutoScrollAfterAPull() throws Exception {
        MainAct act = home();
        ViewPager banner = (ViewPager) act.findViewById(R.id.banner_pager);
        // the backend puts up a fourth banner
        restartServer(seed -> {
            JsonArray banners = seed.getAsJsonArray("banners");
            // deepCopy gives a separate object, so changing its id leaves the third banner as it
            // was.
            JsonObject fourth = banners.get(2).getAsJsonObject().deepCopy();
            fourth.addProperty("id", "4");
            banners.add(fourth);
        });
        try {
            pull((SwipeRefreshLayout) act.findViewById(R.id.fl_main).findViewById(R.id.swiperefreshlayout));
            // The pull makes the home tab fetch the banners again; the adapter count goes from 3
            // to 4.
            waitFor(() -> banner.getAdapter().getCount() == 4);
            // Index 3 is the new banner, so reaching it shows that it joined the rotation.
            waitWithTime(() -> banner.getCurrentItem() == 3);
        } finally {
            // Restarts with the seed unchanged, so later tests see the three seeded banners even
            // if an assertion failed.
            restartServer(seed -> {});
        }
    }

    /**
     * The page that the pager shows once its scroll has ended: a screen's frames, which Robolectric
     * does not draw, move the scroll on (a frame of the pager computes its scroll).
     */
    private static View shownPage(ViewPager pager) {
        // 60 frames of 16 ms each give about 960 ms of simulated scrolling, so a page change can
        // settle.
        for (int frame = 0; frame < 60; frame++) {
            pager.computeScroll();
            later(16);
        }
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // A page whose left edge equals the pager's scroll offset is the one aligned with the
            // viewport.
            if (page.getLeft() == pager.getScrollX()) {
                return page;
            }
        }
        // Reached when no page is aligned, for example when the scroll is still between two pages.
        throw new AssertionError("no page shows");
    }

    @Test
    public void inAppLinksReachTheirScreens() {
        MainAct act = home();
        ViewPager banner = (ViewPager) act.findViewById(R.id.banner_pager);
        // the first banner: a past activity, whose participants it shows
        shownPage(banner).performClick();
        ActiveAct active = next(ActiveAct.class);
        assertEquals(Constants.BASE_URL + "/h5/activity?id=1",
                shadowOf((WebView) active.findViewById(R.id.webView)).getLastLoadedUrl());
        // The top-right button of the activity page opens the list of its participants.
        active.findViewById(R.id.ll_top_right).performClick();
        ChatUsersAct users = next(ChatUsersAct.class);
        waitFor(() -> texts(users.findViewById(R.id.lv_users)).contains("王强"));

        // the second: the directory of one category's users
        waitWithTime(() -> banner.getCurrentItem() == 1);
        shownPage(banner).performClick();
        UserListAct directory = next(UserListAct.class);
        View people = directory.findViewById(R.id.lv_users);
        waitFor(() -> texts(people).contains("王强"));
        assertTrue(texts(people).contains("张伟"));
        // A user of another category must not appear in this directory.
        assertFalse(texts(people).contains("李娜"));

        // a link in a news page opens the linked page
        tap(act.findViewById(R.id.fl_main), "央行开展逆回购操作，维护流动性合理充裕");
        WebView page = next(GlobalWebViewActivity.class).findViewById(R.id.webView);
        // get fetches the page's HTML from the backend at the URL the WebView was given.
        String html = get(shadowOf(page).getLastLoadedUrl());
        // With (?s) the greedy pattern spans the whole page and captures the href of the anchor
        // whose text starts with the marker; if no such anchor exists, replaceAll returns the HTML
        // unchanged.
        String link = html.replaceAll("(?s).*<a href=\"([^\"]*)\">相关阅读.*", "$1");
        // Calls the WebViewClient directly, which stands in for a tap on the link because
        // Robolectric's WebView neither renders nor navigates.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link);
        WebView linked = next(GlobalWebViewActivity.class).findViewById(R.id.webView);
        assertTrue(get(shadowOf(linked).getLastLoadedUrl()).contains("<h2>本周利率债发行规模回升</h2>"));
    }

    @Test
    public void followARecommendedPerson() {
        // A follow needs a logged-in member.
        login("13800000003");
        MainAct act = home();
        // withText finds the view that holds the name inside the recommended-users section.
        View person = withText(act.findViewById(R.id.ll_rec_user), "李娜");
        View item = (View) person.getParent();
        // Climbs from the name to the nearest ancestor that holds an action button, which is that
        // person's row.
        while (item.findViewById(R.id.actionbutton) == null) {
            item = (View) item.getParent();
        }
        View button = item.findViewById(R.id.actionbutton);
        assertTrue(texts(button).contains("关  注"));
        tapButton(item, R.id.actionbutton);
        // 李娜 follows 王强 already, so the two now follow each other
        waitFor(() -> texts(button).contains("相互关注"));
        // The backend's follow list for the member now includes uid 2.
        assertTrue(call("GET", "/myfollow", null, tokenOf("13800000003")).toString().contains("\"uid\":\"2\""));
    }

    @Test
    public void moreLinksSwitchTabs() {
        MainAct act = home();
        act.findViewById(R.id.rl_rec_more).performClick();
        // idle lets the fragment transaction run before the shown tab is checked.
        idle();
        assertEquals("UsersFragment", shownTab(act).getClass().getSimpleName());
        // Returns to the home tab, because the first link left the users tab showing.
        act.findViewById(R.id.tab_home).performClick();
        act.findViewById(R.id.rl_category_more).performClick();
        idle();
        assertEquals("TradeFragment", shownTab(act).getClass().getSimpleName());
        // The tab bar also marks the trade tab as selected, besides the fragment switch.
        assertTrue(act.findViewById(R.id.tab_trade).findViewById(R.id.tv_tab).isSelected());
    }

    @Test
    public void hotCategoryDotsCountNewRequirementsAndClearWhenOpened() {
        MainAct act = home();
        View cat = act.findViewById(R.id.layout_home_cat1);
        // The dot appears only once the category counts have loaded.
        waitFor(() -> cat.findViewById(R.id.tv_count).isShown());
        // The expected text is the count 3 on its own line, followed by the category name.
        assertEquals("3\n债券\n", texts(cat));
        cat.performClick();
        RequirementListAct list = next(RequirementListAct.class);
        waitFor(() -> texts(list.findViewById(R.id.lv_requires)).contains("卖出10年期国开债"));
        String rows = texts(list.findViewById(R.id.lv_requires));
        assertFalse("another category's requirement shows", rows.contains("隔夜资金融出5亿"));
        // Opening the category marks it seen, and its dot on the home tab hides.
        assertFalse(cat.findViewById(R.id.tv_count).isShown());

        // the trade tab's grid shows the same category as seen
        act.findViewById(R.id.tab_trade).performClick();
        idle();
        View grid = act.findViewById(R.id.lv_home);
        waitFor(() -> texts(grid).contains("资金"));
        String trade = texts(grid);
        // The seen category shows no count on the trade grid either, while the other category
        // keeps its count of 2.
        assertFalse("seen dot still on the trade tab:\n" + trade, trade.contains("3\n债券"));
        assertTrue(trade.contains("2\n资金"));
    }

    @Test
    public void aSeenCategoryHasNoDotAfterTheAppRestarts() throws Exception {
        // Built directly instead of through home(), because this activity is destroyed before the
        // test's main part.
        ActivityController<MainAct> first = Robolectric.buildActivity(MainAct.class).setup();
        View seen = first.get().findViewById(R.id.layout_home_cat1);
        waitFor(() -> seen.findViewById(R.id.tv_count).isShown());
        seen.performClick();
        // The click marked the first category seen before the activity is torn down.
        first.pause().stop().destroy();
        // a new process: the counts come from what the app saved
        for (String name : new String[]{"instance", "show"}) {
            Field f = CategoryNumLoader.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }

        MainAct act = home();
        View fresh = act.findViewById(R.id.layout_home_cat2);
        waitFor(() -> fresh.findViewById(R.id.tv_count).isShown());
        // The unseen second category still shows its count of 2.
        assertEquals("2\n资金\n", texts(fresh));
        // The seen first category shows only its name, and no count.
        assertEquals("债券\n", texts(act.findViewById(R.id.layout_home_cat1)));
    }

    /** Opens the live list from the home tab's live section, once its first page has come. */
    private LiveAct liveList() {
        home().findViewById(R.id.rl_live_more).performClick();
        LiveAct live = next(LiveAct.class);
        // More than 20 rows means the first page has arrived; the rows include day headers.
        waitFor(() -> ((ListView) live.findViewById(R.id.lv_live)).getCount() > 20);
        return live;
    }

    @Test
    public void liveSectionOpensTheGroupedLiveListThatLoadsMore() {
        LiveAct live = liveList();
        ListView list = (ListView) live.findViewById(R.id.lv_live);
        String first = listed(list);
        assertTrue(first, first.contains("隔夜Shibor报1.52%，下行3bp。"));
        // At least two day headers, each a two-digit month and day on its own line, separate
        // groups of items.
        assertTrue("no day groups", first.matches("(?s)\\d\\d月\\d\\d日\n.*\n\\d\\d月\\d\\d日\n.*"));
        // Item 23 sits beyond the first page.
        assertFalse(first.contains("早间快讯23"));
        scrollToEnd(list);
        waitFor(() -> listed(list).contains("早间快讯23"));
        assertTrue(listed(list).contains("早间快讯22"));
    }

    /** The backend can't be reached: the live list's next page and its refresh stop their spinners. */
    @Test
    public void liveListStopsItsSpinnersWhenTheBackendIsDown() {
        LiveAct live = liveList();
        ListView list = (ListView) live.findViewById(R.id.lv_live);
        String backend = Constants.BASE_URL;
        // Nothing listens on port 1 of the loopback address, so each request built after this line
        // fails to connect; the finally block restores the address.
        Constants.BASE_URL = "http://127.0.0.1:1";
        try {
            scrollToEnd(list);
            // The footer spinner shown while the next page loads.
            View more = list.findViewById(R.id.progressbar);
            waitFor(() -> !more.isShown());
            // Scrolls back to the top so that the pull can start a refresh.
            scrollToTop(list);
            SwipeRefreshLayout swipe = (SwipeRefreshLayout) live.findViewById(R.id.swiperefreshlayout);
            pull(swipe);
            waitFor(() -> !swipe.isRefreshing());
            // The network error text must also show somewhere in the window.
            assertTrue(texts(live.getWindow().getDecorView()).contains("当前网络异常，请稍后重试"));
        } finally {
            Constants.BASE_URL = backend;
        }
    }

    @Test
    public void newsSectionOpensTheNewsListThatLoadsMore() {
        MainAct act = home();
        act.findViewById(R.id.rl_news_more).performClick();
        NewsAct news = next(NewsAct.class);
        ListView list = (ListView) news.findViewById(R.id.lv_news);
        // At least 20 rows means the first page has loaded.
        waitFor(() -> list.getCount() >= 20);
        assertTrue(listed(list).contains("央行开展逆回购操作，维护流动性合理充裕"));
        // Issue 21 sits beyond the first page.
        assertFalse(listed(list).contains("固收周报第21期"));
        scrollToEnd(list);
        waitFor(() -> listed(list).contains("固收周报第21期"));

        clickRow(list, "固收周报第21期");
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(GlobalWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").endsWith("/h5/news?id=21"));
    }

    @Test
    public void newsListStopsLoadingWhenTheBackendFails() {
        MainAct act = home();
        // Makes the test server fail this request until the entry is cleared.
        server.failing.add("GET /information/list");
        act.findViewById(R.id.rl_news_more).performClick();
        NewsAct news = next(NewsAct.class);
        SwipeRefreshLayout swipe = news.findViewById(R.id.swiperefreshlayout);
        waitFor(() -> !swipe.isRefreshing());
        // The first load fails, stops its spinner and shows a network error toast.
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        // With the failure cleared, a pull must load the list again.
        server.failing.clear();
        pull(swipe);
        ListView list = news.findViewById(R.id.lv_news);
        waitFor(() -> list.getCount() >= 20);
        // a next page that failed comes when it is asked for again
        server.failing.add("GET /information/list");
        scrollToEnd(list);
        // The failing next page must hide its footer spinner.
        waitFor(() -> !list.findViewById(R.id.progressbar).isShown());
        server.failing.clear();
        // Drags the list back up by 60% of its height so the next scroll to the end asks for the
        // page again, rather than staying at an end already reached.
        drag(list, list.getHeight() * 0.6f);
        scrollToEnd(list);
        waitFor(() -> listed(list).contains("固收周报第21期"));
    }
}

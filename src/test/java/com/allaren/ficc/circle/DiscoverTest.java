/*
 * Restarts the backend once with an extra feed of type 7, then tests the discover page
 * (FindFragment). MainAct is started with the "action_to_find" extra, which the first test shows
 * lands on pager item 1. The tests cover paging and refresh of the discover list, how the type-7
 * feed is shown on this list and on its author's statuses tab, the activity carousel, and a feed
 * photo opening full screen. Expected counts are read from the backend's recordsTotal through
 * call. Only the first test logs in.
 */
package com.allaren.ficc.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.ActiveAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.act.ViewImgAct;
import com.allaren.ficc.fragment.CircleFragment;
import com.allaren.ficc.fragment.FindFragment;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreExpandListView;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;

/** The circle tab's discover page (FindFragment) with its activity carousel. */
public class DiscoverTest extends CircleBase {

    /**
     * Used both as the seeded feed's text and as the key for finding its row, so the two always
     * match.
     */
    private static final String COLUMN = "固收专栏：信用利差的季节性";

    /** 王强's latest feed is of a kind (type 7) that the app has no layout of its own for. */
    @BeforeClass
    public static void aFeedOfAnotherKind() throws Exception {
        // Runs once before every test in the class, so all of them see the added feed; the seed
        // modifier appends it to the "feeds" array.
        restartServer(seed -> {
            JsonObject feed = new JsonObject();
            feed.addProperty("id", "13");
            feed.addProperty("uid", "3");
            feed.addProperty("type", 7);
            feed.addProperty("text", COLUMN);
            feed.addProperty("at", "-10m");
            seed.getAsJsonArray("feeds").add(feed);
        });
    }

    @Test
    public void toFindOpensDiscoverWhichPagesAndRefreshes() {
        login("13800000001");
        MainAct act = start(MainAct.class, new Intent(FiccApp.getApp(), MainAct.class).putExtra("action", "action_to_find"));
        // The circle fragment is looked up by the tag "tab2", as in FollowFeedTest.circle.
        CircleFragment circle = (CircleFragment) act.getSupportFragmentManager().findFragmentByTag("tab2");
        assertEquals(1, ((ViewPager) circle.getView().findViewById(R.id.viewPager)).getCurrentItem());
        View find = FollowFeedTest.page(circle, FindFragment.class);
        LoadMoreExpandListView lv = find.findViewById(R.id.lv_follow);
        // every member's feeds, latest first, ten a page
        int total = call("GET", "/feeds/active", null).getAsJsonObject("result").get("recordsTotal").getAsInt();
        assertTrue(total > 10 && total <= 20);
        waitFor(() -> FollowFeedTest.groups(lv) == 10);
        find(lv, "资金面偏松，隔夜利率继续走低");
        scrollToEnd(lv);
        waitFor(() -> FollowFeedTest.groups(lv) == total);
        find(lv, "招聘：固收研究员一名，欢迎推荐");
        scrollToTop(lv);
        // Refresh is pulled from the top and drops the list back to its first page of ten.
        pull((FiccSwipeRefreshLayout) find.findViewById(R.id.swiperefreshlayout));
        waitFor(() -> FollowFeedTest.groups(lv) == 10);
    }

    @Test
    public void aFeedOfAnotherKindShowsAsAStatusHereAndOnItsAuthorsPage() {
        // No login here; the discover page loads for a guest.
        MainAct act = start(MainAct.class, new Intent(FiccApp.getApp(), MainAct.class).putExtra("action", "action_to_find"));
        LoadMoreExpandListView lv = FollowFeedTest.page(FollowFeedTest.circle(act), FindFragment.class).findViewById(R.id.lv_follow);
        waitFor(() -> FollowFeedTest.groups(lv) > 0);
        // find scans only the rows already loaded, so scrolling to the end first pulls in every
        // page before the list goes back to the top.
        scrollToEnd(lv);
        scrollToTop(lv);
        // Tapping the author's name opens UserDetailAct; statusesTab then turns it to the statuses
        // tab.
        tapIn(lv, COLUMN, R.id.tv_name);
        LoadMoreExpandListView statuses = statusesTab(next(UserDetailAct.class)).findViewById(R.id.lv_follow);
        waitFor(() -> FollowFeedTest.groups(statuses) > 0);
        // Flat position 1 means the type-7 feed is the first row after the list head.
        assertEquals(1, find(statuses, COLUMN)); // after the list head
    }

    @Test
    public void carouselShowsActivitiesAndOpensOne() {
        MainAct act = start(MainAct.class, new Intent(FiccApp.getApp(), MainAct.class).putExtra("action", "action_to_find"));
        CircleFragment circle = (CircleFragment) act.getSupportFragmentManager().findFragmentByTag("tab2");
        ViewPager carousel = FollowFeedTest.page(circle, FindFragment.class).findViewById(R.id.vp_active);
        // The carousel is waited on until it becomes visible before its adapter is read.
        waitFor(() -> carousel.getVisibility() == View.VISIBLE);
        JsonObject page = call("GET", "/activity/page", null).getAsJsonObject("result");
        // The carousel has one page per activity that the backend counts.
        assertEquals(page.get("recordsTotal").getAsInt(), carousel.getAdapter().getCount());
        // the latest first: it starts in days, so it counts down
        View first = carousel.getChildAt(0);
        assertTrue(texts(first).contains("活动直播"));
        // The first page opens ActiveAct, which carries the ActiveModel as the serializable extra
        // "active"; its name must equal the first entry of the backend's data array.
        first.performClick();
        ActiveModel shown = (ActiveModel) next(ActiveAct.class).getIntent().getSerializableExtra("active");
        assertEquals(page.getAsJsonArray("data").get(0).getAsJsonObject().get("name").getAsString(), shown.name);
    }

    @Test
    public void aPhotoInTheFeedOpensFullScreen() {
        MainAct act = start(MainAct.class, new Intent(FiccApp.getApp(), MainAct.class).putExtra("action", "action_to_find"));
        CircleFragment circle = (CircleFragment) act.getSupportFragmentManager().findFragmentByTag("tab2");
        LoadMoreExpandListView lv = FollowFeedTest.page(circle, FindFragment.class).findViewById(R.id.lv_follow);
        waitFor(() -> FollowFeedTest.groups(lv) > 0);
        // The photo of that status opens ViewImgAct, which gets the image address in its "url"
        // extra.
        tapIn(lv, "今天债市情绪回暖，收益率下行3bp", R.id.iv_image);
        ViewImgAct view = next(ViewImgAct.class);
        assertTrue(view.getIntent().getStringExtra("url").endsWith("/oss/upload/seed/status_2.jpg"));
        ImageView image = view.findViewById(R.id.iv_image);
        // Waits until the image has loaded into a BitmapDrawable; only then is the tap made.
        waitWithTime(() -> image.getDrawable() instanceof BitmapDrawable);
        // A tap on the full-screen image finishes the activity.
        image.performClick();
        assertTrue(view.isFinishing());
    }
}

/*
 * Gives the other circle tests their shared static helpers: circle opens the circle tab, page
 * finds the view of one of its child fragments by class, and groups counts feed groups. Its own
 * tests cover the follow page: paging and refresh, the login prompt for a guest, and the
 * new-activity dot raised by a chat command message. Page sizes are checked against the backend's
 * recordsTotal.
 */
package com.allaren.ficc.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.fragment.CircleFragment;
import com.allaren.ficc.fragment.FindFragment;
import com.allaren.ficc.fragment.FollowFragment;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreExpandListView;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;

import org.junit.Test;

/** The circle tab's follow page (FollowFragment) and its tab bar. */
public class FollowFeedTest extends CircleBase {

    /**
     * Taps the tab and runs idle before the lookup by "tab2"; the result is null if no fragment
     * has that tag.
     */
    static CircleFragment circle(MainAct act) {
        act.findViewById(R.id.tab_circle).performClick();
        idle();
        return (CircleFragment) act.getSupportFragmentManager().findFragmentByTag("tab2");
    }

    /**
     * Scans the child fragments in the manager's order and returns the view of the first match;
     * isInstance lets subclasses match too. Throws, naming the class, when there is none; the
     * returned view is null if the fragment has no view yet.
     */
    static View page(CircleFragment circle, Class<? extends Fragment> cls) {
        for (Fragment f : circle.getChildFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    /**
     * Counts groups, not flat rows. Flat rows also include comment rows and any list head, while
     * the tests compare this count with the feed total, one group per feed.
     */
    static int groups(LoadMoreExpandListView lv) {
        return lv.getExpandableListAdapter().getGroupCount();
    }

    @Test
    public void followFeedLoadsMoreByCursorAndRefreshes() {
        login("13800000001");
        CircleFragment circle = circle(start(MainAct.class));
        ViewPager pager = circle.getView().findViewById(R.id.viewPager);
        // A logged-in user starts on the follow page, item 0.
        assertEquals(0, pager.getCurrentItem());
        View follow = page(circle, FollowFragment.class);
        LoadMoreExpandListView lv = follow.findViewById(R.id.lv_follow);
        // own feeds and those of the people followed, latest first, ten a page
        int total = call("GET", "/feeds", null).getAsJsonObject("result").get("recordsTotal").getAsInt();
        assertTrue(total > 10 && total <= 20);
        waitFor(() -> groups(lv) == 10);
        // The newest feed sits at flat position 0; unlike the statuses tab, this list has no head.
        assertEquals(0, find(lv, "资金面偏松，隔夜利率继续走低"));
        scrollToEnd(lv);
        // Because the total is at most 20, one scrollToEnd loads the rest of the feed.
        waitFor(() -> groups(lv) == total);
        find(lv, "新的一周，继续努力");
        find(lv, "招聘：固收研究员一名，欢迎推荐");
        scrollToTop(lv);
        // After a refresh the list holds ten groups again, and the newest feed is back at position
        // 0.
        pull((FiccSwipeRefreshLayout) follow.findViewById(R.id.swiperefreshlayout));
        waitFor(() -> groups(lv) == 10);
        assertEquals(0, find(lv, "资金面偏松，隔夜利率继续走低"));
    }

    @Test
    public void guestIsAskedToLogInThenSeesTheFeed() {
        MainAct act = start(MainAct.class);
        CircleFragment circle = circle(act);
        ViewPager pager = circle.getView().findViewById(R.id.viewPager);
        // a guest starts on discover; the follow page asks to log in
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(0);
        idle();
        View follow = page(circle, FollowFragment.class);
        assertTrue(texts(follow).contains("请您先登录并通过认证，即可添加关注人"));
        // commenting on a discover item opens the login screen
        LoadMoreExpandListView found = page(circle, FindFragment.class).findViewById(R.id.lv_follow);
        waitFor(() -> groups(found) > 0);
        tapIn(found, "资金面偏松，隔夜利率继续走低", R.id.tv_comment);
        // next fails the test unless LoginAct was started.
        next(LoginAct.class);

        // The follow view captured as a guest is reused, so the test expects the page to fill in
        // place after login.
        login("13800000002");
        LoadMoreExpandListView lv = follow.findViewById(R.id.lv_follow);
        waitFor(() -> groups(lv) > 0);
        assertTrue(!texts(follow).contains("请您先登录"));
        find(lv, "今天债市情绪回暖，收益率下行3bp");
    }

    @Test
    public void newActivityDotShowsOnFollowAndGoesOnDiscover() {
        login("13800000003");
        CircleFragment circle = circle(start(MainAct.class));
        ViewPager pager = circle.getView().findViewById(R.id.viewPager);
        // The dot starts GONE for this user.
        View dot = circle.getView().findViewById(R.id.iv_active_status);
        assertEquals(View.GONE, dot.getVisibility());
        // the backend's broadcast of an activity notice
        as("broadAdmin", () -> {
            // The command is sent inside as("broadAdmin", ...) and addressed to user3; the empty
            // action and the type attribute make up the notice the page reacts to.
            EMMessage notice = EMMessage.createSendMessage(EMMessage.Type.CMD);
            notice.addBody(new CmdMessageBody(""));
            notice.setAttribute("type", 12);
            notice.setReceipt("user3");
            EMChatManager.getInstance().sendMessage(notice);
        });
        waitFor(() -> dot.getVisibility() == View.VISIBLE);
        // Turning to discover clears the dot.
        pager.setCurrentItem(1);
        idle();
        assertEquals(View.GONE, dot.getVisibility());
    }
}

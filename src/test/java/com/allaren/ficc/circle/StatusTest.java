/*
 * Drives the app's status lists through the UI: a member's own list opened from the personal
 * centre, another member's list reached from the find feed through their detail page, and a
 * refresh that fails. Each test logs in, fills the backend with call, then clicks through
 * activities got from start and next, and polls the LoadMoreExpandListView with waitFor, counting
 * rows with FollowFeedTest.groups. The expected counts follow a page size of ten: a first load
 * shows ten groups, a scroll to the end adds the next page, and a pull goes back to the first
 * page.
 */
package com.allaren.ficc.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.MineAct;
import com.allaren.ficc.act.StatusAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.fragment.FindFragment;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreExpandListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Statuses of one member: mine (StatusAct) and another's on the user's page (UserStatusFragment). */
public class StatusTest extends CircleBase {

    /** The logged-in member publishes n statuses "<prefix>1".."<prefix>n", the last one latest. */
    private static void publish(String prefix, int n) {
        // Publishing in the order 1..n makes "<prefix>n" the newest, which is why the tests expect
        // it at the top of the list.
        for (int i = 1; i <= n; i++) {
            call("POST", "/feed/event", "{\"text\":\"" + prefix + i + "\"}");
        }
    }

    @Test
    public void myStatusesFromThePersonalCentreLoadMoreAndRefresh() {
        login("13800000001");
        publish("我的动态", 7); // with the four of the seed: eleven
        MainAct act = start(MainAct.class);
        act.findViewById(R.id.ll_top_right).performClick();
        MineAct mine = next(MineAct.class);
        mine.findViewById(R.id.rl_status).performClick();
        StatusAct status = next(StatusAct.class);
        assertTrue(texts(status.getWindow().getDecorView()).contains("我发布的状态"));
        LoadMoreExpandListView lv = status.findViewById(R.id.lv_follow);
        // Eleven statuses at ten per page: the first load stops at ten groups, with the newest,
        // 我的动态7, at index 0.
        waitFor(() -> FollowFeedTest.groups(lv) == 10);
        assertEquals(0, find(lv, "我的动态7"));
        // Only the presence of this seeded status on the first page is checked here, not its
        // place.
        find(lv, "发布了一条需求\n求购1年以内国债");
        // Scrolling to the end asks for the second page, which holds only the eleventh status, so
        // the count goes from 10 to 11 and not to 20.
        scrollToEnd(lv);
        waitFor(() -> FollowFeedTest.groups(lv) == 11);
        find(lv, "新的一周，继续努力");
        // A pull from the top reloads the first page, so the list drops back to ten groups with
        // the newest first again; a refresh that appended would leave eleven.
        scrollToTop(lv);
        pull((FiccSwipeRefreshLayout) status.findViewById(R.id.swiperefreshlayout));
        waitFor(() -> FollowFeedTest.groups(lv) == 10);
        assertEquals(0, find(lv, "我的动态7"));
    }

    @Test
    public void anotherMembersStatusesRefreshFromTheFirstPageAfterLoadMore() {
        login("13800000002");
        publish("李娜动态", 16); // with the five of the seed: 21, three pages
        login("13800000003");
        // The action extra opens the main screen on its find page, where the statuses just
        // published show up.
        MainAct act = start(MainAct.class, new Intent(FiccApp.getApp(), MainAct.class).putExtra("action", "action_to_find"));
        View find = FollowFeedTest.page(FollowFeedTest.circle(act), FindFragment.class);
        LoadMoreExpandListView found = find.findViewById(R.id.lv_follow);
        waitFor(() -> FollowFeedTest.groups(found) > 0);
        // Tapping the name on the row of the newest status opens that member's detail page, whose
        // statuses tab the rest of the test works on.
        tapIn(found, "李娜动态16", R.id.tv_name);
        View statuses = statusesTab(next(UserDetailAct.class));
        LoadMoreExpandListView lv = statuses.findViewById(R.id.lv_follow);
        waitFor(() -> FollowFeedTest.groups(lv) == 10);
        scrollToEnd(lv);
        // 21 statuses give pages of 10, 10 and 1; one scroll to the end brings the second page, so
        // 20 groups.
        waitFor(() -> FollowFeedTest.groups(lv) == 20);
        scrollToTop(lv);
        pull((FiccSwipeRefreshLayout) statuses.findViewById(R.id.swiperefreshlayout));
        // Waiting for any count other than 20 and then asserting ten turns a refresh that appends
        // or keeps old rows into a clear assertion failure instead of a timeout.
        waitFor(() -> FollowFeedTest.groups(lv) != 20);
        assertEquals(10, FollowFeedTest.groups(lv));
        assertEquals(1, find(lv, "李娜动态16")); // after the list head
    }

    @Test
    public void aFailedRefreshOfMyStatusesStopsTheSpinner() {
        login("13800000003");
        start(MineAct.class).findViewById(R.id.rl_status).performClick();
        StatusAct status = next(StatusAct.class);
        LoadMoreExpandListView lv = status.findViewById(R.id.lv_follow);
        waitFor(() -> FollowFeedTest.groups(lv) > 0);
        // From here the backend fails each GET of the status list, so the pull's request ends in
        // an error.
        server.failing.add("GET /feed/event");
        FiccSwipeRefreshLayout swipe = status.findViewById(R.id.swiperefreshlayout);
        pull(swipe);
        // The spinner has to stop on a failed refresh as well; if it stopped only on success this
        // wait would time out.
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        // Clearing the rule gives GET /feed/event its normal answer again.
        server.failing.clear();
    }
}

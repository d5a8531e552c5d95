/*
 * Tests a user's page through the activity that shows it, against the test backend. Each test logs
 * in as a seeded user, or stays a guest, and opens user 2's page through detail(), which waits
 * until the tab pager has an adapter. The tests then drive the info, statuses and requirements
 * tabs and the follow, call and message buttons. They check the screen, the dialogs, the activity
 * started next or the latest toast. Tests that stop the backend or make a request fail undo that
 * before they end, so later tests get a working server.
 */
package com.allaren.ficc.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.TextView;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.act.ViewImgAct;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.fragment.RequirementListFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A user's page: info, statuses and requirements tabs; follow, call and message. */
public class UserDetailTest extends UsersTestBase {

    @Test
    public void infoStatusesAndRequirementsTabs() {
        // User 1 has already exchanged cards with user 2, so the info tab shows no exchange prompt
        // and the switch button reads as exchanged.
        login("13800000001");
        UserDetailAct act = detail("2");
        View root = act.getWindow().getDecorView();
        assertEquals("李娜", ((TextView) act.findViewById(R.id.tv_name)).getText().toString());
        assertEquals("中信证券股份有限公司", ((TextView) act.findViewById(R.id.tv_unit)).getText().toString());
        waitFor(() -> texts(root).contains("固定收益部"));
        String info = texts(act.findViewById(R.id.viewPager));
        assertTrue(info, info.contains("投资经理") && info.contains("上海") && !info.contains("交换名片"));
        assertEquals("已交换", button(act, R.id.ab_switch));
        assertEquals("打电话", button(act, R.id.ab_call));

        ViewPager pager = act.findViewById(R.id.viewPager);
        // Pager index 0 is the info tab, 1 the statuses and 2 the requirements; each tab's text is
        // awaited because it loads on its own.
        pager.setCurrentItem(1);
        waitFor(() -> texts(pager).contains("今天债市情绪回暖，收益率下行3bp"));
        pager.setCurrentItem(2);
        waitFor(() -> texts(pager).contains("出AAA城投债一批，剩余期限2年，欢迎询价"));
    }

    @Test
    public void theCardOpensOnTheFaceChosen() {
        login("13800000001");
        UserDetailAct act = detail("2");
        View info = act.findViewById(R.id.viewPager);
        waitFor(() -> texts(info).contains("反面"));
        // The face chosen last decides which image opens: back gives card_2_back.jpg, then front
        // gives card_2_front.jpg.
        tap(info, "反面");
        act.findViewById(R.id.iv_card).performClick();
        assertTrue(next(ViewImgAct.class).getIntent().getStringExtra("url").endsWith("card_2_back.jpg"));
        tap(info, "正面");
        act.findViewById(R.id.iv_card).performClick();
        assertTrue(next(ViewImgAct.class).getIntent().getStringExtra("url").endsWith("card_2_front.jpg"));
    }

    @Test
    public void requirementsRefreshWithoutTheBackendStopsAndSaysSo() {
        login("13800000001");
        UserDetailAct act = detail("2");
        ViewPager pager = act.findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        waitFor(() -> texts(pager).contains("出AAA城投债一批，剩余期限2年，欢迎询价"));
        View requirements = null;
        // The requirements tab's view is taken from its fragment; if no RequirementListFragment is
        // attached it stays null and the next line fails.
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof RequirementListFragment) {
                requirements = f.getView();
            }
        }
        SwipeRefreshLayout swipe = requirements.findViewById(R.id.swiperefreshlayout);
        // The server stops only after the first page has loaded, so only the pull-to-refresh
        // request fails; the finally block starts it again for the tests that follow.
        server.stop();
        try {
            pull(swipe);
            // The spinner has to stop even when the request fails, otherwise this wait times out.
            waitFor(() -> !swipe.isRefreshing());
            assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        } finally {
            startServer();
        }
    }

    @Test
    public void followAndUnfollowKeepTheButtonState() {
        // User 3 has not exchanged cards with user 2 and does not follow them yet; the label is
        // compared with its padding spaces exactly.
        login("13800000003");
        UserDetailAct act = detail("2");
        assertEquals(" 关  注 ", button(act, R.id.ab_follow));
        tapButton(act, R.id.ab_follow);
        waitFor(() -> "相互关注".equals(button(act, R.id.ab_follow)));

        // A newly opened page reads the follow state from the backend, so the label must keep the
        // state the earlier tap set.
        UserDetailAct again = detail("2");
        assertEquals("相互关注", button(again, R.id.ab_follow));
        tapButton(again, R.id.ab_follow);
        waitFor(() -> " 关  注 ".equals(button(again, R.id.ab_follow)));
        assertEquals(" 关  注 ", button(detail("2"), R.id.ab_follow));
    }

    @Test
    public void callAfterCardExchangeShowsTheNumber() {
        login("13800000001");
        UserDetailAct act = detail("2");
        tapButton(act, R.id.ab_call);
        // With cards exchanged, the dialog shows user 2's number, 13800000002, and the call from
        // it uses a tel: URI.
        waitFor(() -> dialogText().contains("拨打电话 13800000002"));
        assertEquals("tel:13800000002", callFromDialog());
    }

    @Test
    public void callWithoutCardExchangeIsRefused() {
        login("13800000003");
        UserDetailAct act = detail("2");
        assertEquals("打电话", button(act, R.id.ab_call));
        tapButton(act, R.id.ab_call);
        // Only idle() runs before the dialog is read, so the refusal must already be showing once
        // the queued work has run.
        idle();
        assertTrue(dialogText().contains("交换过名片才能拨打电话"));
    }

    @Test
    public void messageOpensTheChat() {
        login("13800000001");
        UserDetailAct act = detail("2");
        tapButton(act, R.id.ab_msg);
        ChatActivity chat = next(ChatActivity.class);
        // The chat is opened with the peer's id, "2", in the "id" extra.
        assertEquals("2", chat.getIntent().getStringExtra("id"));
        waitFor(() -> texts(chat.getWindow().getDecorView()).contains("李娜"));
    }

    @Test
    public void guestIsSentToLogin() {
        // No login comes first, so the tap on follow is made as a guest.
        UserDetailAct act = detail("2");
        tapButton(act, R.id.ab_follow);
        idle();
        // next() is the assertion here: the tap must start the login activity.
        next(LoginAct.class);
    }

    @Test
    public void aFollowThatTheBackendFailsLeavesTheButton() {
        login("13800000003");
        UserDetailAct act = detail("2");
        server.failing.add("POST /follow"); // a failure without a message
        // The latest dialog is remembered so that the wait passes only on a new prompt dialog, not
        // on one left over from earlier.
        Dialog before = ShadowDialog.getLatestDialog();
        tapButton(act, R.id.ab_follow);
        waitFor(() -> ShadowDialog.getLatestDialog() != before && dialogText().startsWith("提示"));
        // The failure is cleared before the check so that later requests in the same server
        // succeed; the label must still read as not followed.
        server.failing.clear();
        assertEquals(" 关  注 ", button(act, R.id.ab_follow));
    }

    @Test
    public void aLinkWithATabIndexOpensThatTab() {
        login("13800000001");
        // The index=2 query parameter of the deep link selects the requirements tab without any
        // tap.
        UserDetailAct act = start(UserDetailAct.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ficc://user?id=2&index=2"),
                FiccApp.getApp(), UserDetailAct.class));
        ViewPager pager = act.findViewById(R.id.viewPager);
        waitFor(() -> texts(pager).contains("出AAA城投债一批，剩余期限2年，欢迎询价"));
        assertEquals(2, pager.getCurrentItem());
    }
}

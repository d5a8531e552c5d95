/*
 * Tests the actions a member takes on a requirement: collect and uncollect, call after a quota
 * notice, message the publisher, and list and close their own requirements. trade() starts
 * MainAct, stores it in main and opens the trade tab, so later steps in the same test can use
 * MainAct's top-bar buttons. Results are checked in the views and, through call, in the backend.
 * One test resets EMManager's static instance by reflection to act like a restarted process, and
 * others set server.failing entries and clear them afterwards.
 */
package com.allaren.ficc.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.CollectListAct;
import com.allaren.ficc.act.ImAct;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.MineAct;
import com.allaren.ficc.act.MyPubRequireAct;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.fragment.RequirementListFragment;

import org.junit.Test;

import java.lang.reflect.Field;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Collect, call and message a publisher from the lists and the detail; my requirements with close. */
public class RequirementActionsTest extends AppTest {

    private static final String BOND = "求购1年以内国债，量大从优，价格可谈";

    /**
     * Set by trade(), which must run first in any test that uses it.
     */
    private MainAct main;

    private ListView trade() {
        main = start(MainAct.class);
        main.findViewById(R.id.tab_trade).performClick();
        idle();
        ListView list = (ListView) main.findViewById(R.id.lv_home);
        waitFor(() -> listed(list).contains(BOND));
        return list;
    }

    @Test
    public void collectFromTheListUncollectFromTheDetailAndTheCollectedList() {
        login("13800000003");
        ListView list = trade();
        tapButton(row(list, BOND), R.id.ab_collect);
        // The row's collect button changes its label once the backend confirms.
        waitFor(() -> texts(row(list, BOND).findViewById(R.id.ab_collect)).contains("已收藏"));

        main.findViewById(R.id.ll_top_right).performClick();
        MineAct mine = next(MineAct.class);
        mine.findViewById(R.id.rl_collect).performClick();
        CollectListAct collected = next(CollectListAct.class);
        ListView favs = (ListView) collected.findViewById(R.id.loadmorelist);
        waitFor(() -> listed(favs).contains(BOND));
        // The header shows the total count, which is 1.
        assertTrue(listed(favs).contains("全部收藏（1）"));

        clickRow(favs, BOND);
        RequirementAct detail = next(RequirementAct.class);
        View button = detail.findViewById(R.id.ab_collect);
        assertTrue(texts(button).contains("已收藏"));
        tapButton(detail, R.id.ab_collect);
        waitFor(() -> texts(button).contains("收   藏"));
        // The trade list in MainAct, still alive underneath, updates its row to uncollected as
        // well.
        waitFor(() -> texts(row(list, BOND).findViewById(R.id.ab_collect)).contains("收   藏"));
        // The backend holds no favourites left for this member.
        assertEquals(0, call("GET", "/need/favorite", null, tokenOf("13800000003"))
                .getAsJsonObject("result").get("recordsTotal").getAsInt());
    }

    @Test
    public void callAPublisherAfterTheQuotaNotice() {
        login("13800000003");
        ListView list = trade();
        tapButton(row(list, "7天质押式回购融入"), R.id.ab_call);
        // The first call shows a quota notice: one call is used and 9 remain.
        waitFor(() -> dialogText().contains("消耗1次拨打次数，剩余9次"));
        assertEquals("tel:13800000001", callFromDialog());
        String token = tokenOf("13800000003");
        // The backend records that this member called responder 1.
        waitFor(() -> "1".equals(call("GET", "/getcalltimes?responserid=1", null, token)
                .getAsJsonObject("result").get("is_called").getAsString()));

        // called before: the number is offered straight away
        tapButton(row(list, BOND), R.id.ab_call);
        waitFor(() -> dialogText().contains("拨打电话 13800000001"));
    }

    @Test
    public void messageAPublisherOpensTheChatWithTheRequirementCard() {
        login("13800000003");
        tapButton(row(trade(), BOND), R.id.ab_msg);
        ChatActivity chat = next(ChatActivity.class);
        waitFor(() -> texts(chat.getWindow().getDecorView()).contains("张伟"));
        assertTrue(texts(chat.getWindow().getDecorView()).contains(BOND));
    }

    @Test
    public void messagingFromAUsersRequirementListChatsWithThePublisher() {
        login("13800000003");
        ListView list = trade();
        row(list, "7天质押式回购融入").findViewById(R.id.iv_avatar).performClick();
        UserDetailAct user = next(UserDetailAct.class);
        ((ViewPager) user.findViewById(R.id.viewPager)).setCurrentItem(2);
        idle();
        ListView needs = null;
        // Keeps the list of the RequirementListFragment; if none is attached, needs stays null and
        // the wait below fails.
        for (Fragment f : user.getSupportFragmentManager().getFragments()) {
            if (f instanceof RequirementListFragment) {
                needs = (ListView) f.getView().findViewById(R.id.loadmorelist);
            }
        }
        // An effectively final copy, which the lambda below needs.
        ListView own = needs;
        waitFor(() -> listed(own).contains("7天质押式回购融入"));
        tapButton(row(own, "7天质押式回购融入"), R.id.ab_msg);
        ChatActivity chat = next(ChatActivity.class);
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("您好，国开债还有吗");
        chat.findViewById(R.id.btn_send).performClick();
        idle();
        // Closes the chat, so the conversation is later reopened from the message list.
        chat.finish();
        idle();

        // once the app's process has restarted, the IM contacts come from its database again;
        // the conversation, opened from the message list, is still with the publisher
        forgetContactsInMemory();
        main.findViewById(R.id.ll_top_left).performClick();
        ImAct im = next(ImAct.class);
        ListView chats = (ListView) im.findViewById(R.id.listview);
        waitFor(() -> listed(chats).contains("张伟"));
        tap(row(chats, "张伟"), "张伟");
        ChatActivity again = next(ChatActivity.class);
        // Gives the reopened chat time to load its history.
        later(1000);
        String shown = texts(again.getWindow().getDecorView());
        assertTrue(shown, shown.contains("张伟") && shown.contains("您好，国开债还有吗"));
    }

    /** What a new process of the app starts from: no IM contact cached in memory. */
    private static void forgetContactsInMemory() {
        // Nulls the static singleton, so the next use of EMManager builds a new one.
        try {
            Field f = EMManager.class.getDeclaredField("sIntance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void myRequirementsListsThemAndClosesOne() {
        login("13800000001");
        trade();
        main.findViewById(R.id.ll_top_right).performClick();
        MineAct mine = next(MineAct.class);
        mine.findViewById(R.id.rl_requirement).performClick();
        MyPubRequireAct my = next(MyPubRequireAct.class);
        ListView list = (ListView) my.findViewById(R.id.loadmorelist);
        // The header shows the member's 3 requirements.
        waitFor(() -> listed(list).contains("全部需求（3）"));
        assertTrue(listed(list).contains("7天质押式回购融入"));
        tap(row(list, "卖出10年期国开债"), "关闭");
        waitFor(() -> "关闭成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(texts(row(list, "卖出10年期国开债")).contains("已关闭"));
        // Requirement 7 now has status 3 in the backend, the closed state.
        assertEquals(3, call("GET", "/need?id=7", null, "").getAsJsonArray("result").get(0).getAsJsonObject()
                .get("status").getAsInt());
    }

    @Test
    public void aClosedOneInTheTradeListClosesNothing() {
        login("13800000001");
        ListView list = trade();
        TextView closed = row(list, "收半年内到期国股银票").findViewById(R.id.tv_close);
        assertEquals("已关闭", closed.getText().toString());
        // its row may have shown one of mine, open, before
        assertFalse(closed.performClick());
    }

    @Test
    public void aGuestIsSentToLogInAndAnUnverifiedUserToGetVerified() {
        // No login here, so collecting opens the login screen.
        ListView list = trade();
        tapButton(row(list, BOND), R.id.ab_collect);
        assertEquals(LoginAct.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        // This member is logged in but not verified, so calling shows the verification dialog
        // instead of a number.
        login("13800000005");
        ListView again = trade();
        tapButton(row(again, BOND), R.id.ab_call);
        assertTrue(dialogText(), dialogText().contains("通过认证才能进行此项操作"));
        assertTrue(dialogText().contains("去认证"));
    }

    @Test
    public void myRequirementsStopLoadingWhenTheBackendFails() {
        login("13800000002");
        server.failing.add("GET /needhomepage");
        start(MineAct.class).findViewById(R.id.rl_requirement).performClick();
        MyPubRequireAct my = next(MyPubRequireAct.class);
        SwipeRefreshLayout swipe = my.findViewById(R.id.swiperefreshlayout);
        waitFor(() -> !swipe.isRefreshing());
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        server.failing.clear();
        pull(swipe);
        // Member 2 has 2 requirements once the load succeeds.
        waitFor(() -> listed((ListView) my.findViewById(R.id.loadmorelist)).contains("全部需求（2）"));
    }
}

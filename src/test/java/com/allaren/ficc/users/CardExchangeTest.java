/*
 * Covers business-card exchange between users seeded once for the class: 名片人1 to 名片人7, with 名片人1
 * having already asked 名片人2 to 名片人6. Each test logs in by phone number, opens user pages with
 * detail by id, taps the action buttons and reads their labels, toasts and dialogs. It checks the
 * server side with get. In these tests phone 139000002NN belongs to user id 2NN, and 13800000003
 * belongs to 王强, id 3.
 */
package com.allaren.ficc.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.CardStatusAct;
import com.allaren.ficc.act.CardsAct;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.easemob.ChatActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Exchanging business cards: request and its replies, agree and refuse, the card lists, and calls after it. */
public class CardExchangeTest extends UsersTestBase {

    /** 名片人1..7 (ids 201..207); 名片人1 asked 名片人2..6 today, which uses up its daily requests. */
    @BeforeClass
    public static void cardPeople() throws Exception {
        // The seed holds users 201 to 207 and cards from 201 to each of 202 to 206.
        restartServer(seed -> {
            for (int i = 1; i <= 7; i++) {
                seedUser(seed, 200 + i, "名片人" + i);
            }
            for (int i = 2; i <= 6; i++) {
                seedCard(seed, 201, 200 + i, 0);
            }
        });
    }

    private static View row(ListView list, int position) {
        // Adds the header count, so position 0 is the first data row.
        return list.getChildAt(position + list.getHeaderViewsCount());
    }

    @Test
    public void requestIsSentThenAlreadySent() {
        // 名片人7 asks user 3. The toast shows four requests left after one, which makes five a day.
        // 名片人1 spent all five in the seed.
        login("13900000207");
        UserDetailAct act = detail("3");
        assertEquals("交换名片", button(act, R.id.ab_switch));
        tapButton(act, R.id.ab_switch);
        waitFor(() -> "已请求".equals(button(act, R.id.ab_switch)));
        assertEquals("您今天的名片申请还有4次", ShadowToast.getTextOfLatestToast());
        assertTrue(texts(act.findViewById(R.id.viewPager)).contains("已申请"));
        // A second tap on an already requested card opens a dialog and sends nothing.
        tapButton(act, R.id.ab_switch);
        assertTrue(dialogText().contains("您已经申请过，7天之后才可以再次申请"));
        assertTrue(get("/friend").contains("\"name\":\"王强\""));
    }

    @Test
    public void requestOverTheDailyQuotaIsRefused() {
        // 名片人1 used its five daily requests in the seed, so this one is refused and the button
        // keeps 交换名片.
        login("13900000201");
        UserDetailAct act = detail("207");
        tapButton(act, R.id.ab_switch);
        waitFor(() -> "您今天的名片申请次数已用完，请明天再来".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("交换名片", button(act, R.id.ab_switch));
    }

    @Test
    public void requestToWhoAskedFirstExchanges() {
        // 201 already asked 204, so asking back completes the exchange at once and unlocks calling
        // 201's number.
        login("13900000204");
        UserDetailAct act = detail("201");
        tapButton(act, R.id.ab_switch);
        waitFor(() -> "已交换".equals(button(act, R.id.ab_switch)));
        assertEquals("打电话", button(act, R.id.ab_call));
        tapButton(act, R.id.ab_call);
        waitFor(() -> dialogText().contains("拨打电话 13900000201"));
    }

    @Test
    public void agreeInCardStatusThenBothSeeTheExchange() {
        login("13900000202");
        CardStatusAct status = start(CardStatusAct.class);
        ListView list = status.findViewById(R.id.loadmorelist);
        waitFor(() -> list.getChildCount() > 0 && texts(list).contains("名片人1"));
        // The left button agrees; afterwards the right button reads 已交换.
        assertEquals("交换", button(row(list, 0), R.id.ab_left));
        tapButton(row(list, 0), R.id.ab_left);
        waitFor(() -> "已交换".equals(button(row(list, 0), R.id.ab_right)));

        CardsAct cards = start(CardsAct.class);
        ListView cardList = cards.findViewById(R.id.loadmorelist);
        // The card list header counts the exchanged cards: one after this agreement.
        waitFor(() -> texts(cardList).contains("全部名片（1）"));
        assertTrue(texts(cardList).contains("名片人1"));
        row(cardList, 0).findViewById(R.id.iv_call).performClick();
        waitFor(() -> dialogText().contains("拨打电话 13900000201"));

        // Back as 201, the page of 202 shows the exchange from the other side.
        switchTo("13900000201");
        UserDetailAct act = detail("202");
        assertEquals("已交换", button(act, R.id.ab_switch));
        assertEquals("打电话", button(act, R.id.ab_call));
    }

    @Test
    public void refuseInCardStatusThenAskingAgainIsAlreadySent() {
        login("13900000203");
        CardStatusAct status = start(CardStatusAct.class);
        ListView list = status.findViewById(R.id.loadmorelist);
        waitFor(() -> list.getChildCount() > 0 && texts(list).contains("名片人1"));
        // The right button ignores the request, and its label turns to 已忽略.
        tapButton(row(list, 0), R.id.ab_right);
        waitFor(() -> "已忽略".equals(button(row(list, 0), R.id.ab_right)));

        switchTo("13900000201");
        UserDetailAct act = detail("203");
        assertEquals("交换名片", button(act, R.id.ab_switch));
        // The ignored request still counts, so asking again within seven days gets the toast and
        // not a new request.
        tapButton(act, R.id.ab_switch);
        waitFor(() -> "您已经申请过，7天之后才可以再次申请".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The backend can't be reached: the card lists stop their spinners; the status list's retry loads it. */
    @Test
    public void cardListsStopSpinningWhileTheBackendIsDown() {
        login("13900000202");
        String backend = Constants.BASE_URL;
        // Port 1 on the loopback address is where these requests go, so both lists see failed
        // loads. The finally block restores the address even if a wait times out.
        Constants.BASE_URL = "http://127.0.0.1:1";
        CardStatusAct status;
        try {
            CardsAct cards = start(CardsAct.class);
            waitFor(() -> !((SwipeRefreshLayout) cards.findViewById(R.id.swiperefreshlayout)).isRefreshing());
            status = start(CardStatusAct.class);
            waitFor(() -> !((SwipeRefreshLayout) status.findViewById(R.id.swiperefreshlayout)).isRefreshing());
        } finally {
            Constants.BASE_URL = backend;
        }
        // The retry is tapped after the address is restored, so it reaches the server and fills
        // the list.
        tap(status.getWindow().getDecorView(), "当前网络异常，请稍后重试");
        ListView list = status.findViewById(R.id.loadmorelist);
        waitFor(() -> texts(list).contains("名片人1"));
        assertFalse(status.findViewById(R.id.tv_empty).isShown());
    }

    /** A guest who logs in from a user's page asks that user (by id) for the card. */
    @Test
    public void guestLogsInFromUserPageThenRequests() {
        // With no login, the first tap opens LoginAct. After logging in, the same page's button
        // sends the request for id 207.
        UserDetailAct act = detail("207");
        tapButton(act, R.id.ab_switch);
        next(LoginAct.class);
        login("13900000205");
        tapButton(act, R.id.ab_switch);
        waitFor(() -> "已请求".equals(button(act, R.id.ab_switch)));
        assertTrue(get("/friend").contains("\"name\":\"名片人7\""));
    }

    /** The request goes out as a chat message; agreed there, the chat and the user's page call that user, by id. */
    @Test
    public void agreeInChatThenCallFromChatAndUserPage() {
        // 王强 opens a chat with user 2 from its page and sends the request from the chat's top bar.
        login("13800000003");
        tapButton(detail("2"), R.id.ab_msg);
        ChatActivity chat = next(ChatActivity.class);
        waitFor(() -> chat.findViewById(R.id.ll_top).isShown());
        tapButton(chat, R.id.ab_switch);
        waitFor(() -> "已请求".equals(button(chat, R.id.ab_switch)));

        switchTo("13800000002");
        UserDetailAct page = detail("3");
        // Until the request is agreed, user 2 still sees 交换名片 on 王强's page.
        assertEquals("交换名片", button(page, R.id.ab_switch));
        tapButton(page, R.id.ab_msg);
        ChatActivity peer = next(ChatActivity.class);
        View list = peer.findViewById(R.id.list);
        // The request arrives in the chat list with a 同意 action, which turns to 已同意 once tapped.
        waitFor(() -> texts(list).contains("同意"));
        tap(list, "同意");
        waitFor(() -> texts(list).contains("已同意"));
        assertEquals("打电话", button(peer, R.id.ab_call));
        tapButton(peer, R.id.ab_call);
        waitFor(() -> dialogText().contains("拨打电话 13800000003"));
        // The dialog is dismissed, so the next call from the user page opens a dialog of its own.
        ShadowDialog.getLatestDialog().dismiss();
        // The page opened before agreeing shows 已交换 without being reopened.
        assertEquals("已交换", button(page, R.id.ab_switch));
        tapButton(page, R.id.ab_call);
        waitFor(() -> dialogText().contains("拨打电话 13800000003"));
        assertTrue(get("/myfriend").contains("\"name\":\"王强\""));
    }
}

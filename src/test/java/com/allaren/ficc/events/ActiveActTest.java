/*
 * Exercises the activity screen, ActiveAct, opened from its link through open: the page it loads,
 * the sign button going from sign-up to countdown to entering the venue, refusals for a full or an
 * ended activity, a guest's login and WeChat share, a link to a foreign page, and the participants
 * of a past activity. A sign-up also reaches the IM group manager, so group membership is checked
 * by group id, and time-driven states are moved on with later. Toasts, started activities and the
 * WebView are read back through Robolectric shadows.
 */
package com.allaren.ficc.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.ActiveAct;
import com.allaren.ficc.act.ChatUsersAct;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.easemob.ChatActivity;
import com.easemob.chat.EMGroupManager;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ActiveActTest extends EventsTest {

    @Test
    public void signUpJoinsTheGroupAndTheVenueOpensAnHourBeforeTheStart() throws Exception {
        login("13800000003");
        ActiveAct act = open("4", false);
        // The loaded page is BASE_URL with the id and app=1, the same url that open puts into the
        // link.
        assertEquals(Constants.BASE_URL + "/h5/activity?id=4&app=1",
                shadowOf((WebView) act.findViewById(R.id.webView)).getLastLoadedUrl());
        assertTrue(texts(act.getWindow().getDecorView()).startsWith("同业存单沙龙\n"));
        assertEquals("活动报名", sign(act).getText().toString());

        sign(act).performClick();
        waitFor(() -> "报名成功".equals(ShadowToast.getTextOfLatestToast()));
        // A successful sign-up also joins the IM group; in these tests the venue group of activity
        // n is 200000 + n, so 4 gives 200004.
        assertTrue(EMGroupManager.getInstance().getGroupsFromServer().contains("200004"));
        // the activity starts in 70 minutes: the venue opens in less than 10
        assertTrue(sign(act).getText().toString(), sign(act).getText().toString().startsWith("倒计时00:00:0"));
        // While the countdown runs a tap opens nothing, so no activity is started.
        sign(act).performClick();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // A fresh screen for the same activity starts in the countdown too, since the sign-up is
        // kept.
        ActiveAct again = open("4", false);
        assertTrue(sign(again).getText().toString().startsWith("倒计时"));
        // Eleven minutes outrun the under-ten-minute remainder, so the countdown ends and the
        // button turns into entering the venue.
        later(11 * 60 * 1000);
        assertEquals("进入会场", sign(again).getText().toString());
        sign(again).performClick();
        // Entering the venue opens the group chat, whose screen shows the activity name.
        ChatActivity chat = next(ChatActivity.class);
        waitFor(() -> texts(chat.getWindow().getDecorView()).contains("同业存单沙龙"));
    }

    @Test
    public void aFullActivityRefusesTheSignUp() throws Exception {
        login("13800000003");
        ActiveAct act = open("6", false);
        sign(act).performClick();
        // Activity 6 is full: the toast says so, the button keeps its sign-up label and its IM
        // group 200006 is not joined.
        waitFor(() -> "报名人数已满".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("活动报名", sign(act).getText().toString());
        assertFalse(EMGroupManager.getInstance().getGroupsFromServer().contains("200006"));
    }

    @Test
    public void aGuestIsAskedToLogInAndSharesToWeChat() {
        // Without a login the tap on the sign button leads to LoginAct instead of a sign-up.
        ActiveAct act = open("2", false);
        assertEquals("活动报名", sign(act).getText().toString());
        sign(act).performClick();
        next(LoginAct.class);

        // the page's description, as the WebView hands a script's value back: a JSON string
        WebView page = act.findViewById(R.id.webView);
        // Finishing the page load makes the screen evaluate a script for the description; its
        // callback gets the value JSON-encoded, with the inner quotes escaped.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"讲\\\"同业\\\"存单\"");
        act.findViewById(R.id.ll_top_right).performClick();
        idle();
        popup().getContentView().findViewById(R.id.iv_wx_friend).performClick();
        weChatAnswers();
        // The shared description must be the decoded JSON string, the escaped quotes back to plain
        // quotes.
        assertEquals("讲\"同业\"存单", WXAPIFactory.shared.description);
    }

    /** A link names its page: only a page of the app's backend loads; no share before the activity is known. */
    @Test
    public void aLinkLoadsOnlyTheBackendsPagesAndSharesOnlyAKnownActivity() {
        // The url parameter points to a host other than BASE_URL, so the screen must not load it
        // at all.
        Uri link = Uri.parse("ficc://active?id=99&url=" + Uri.encode("http://example.com/h5/activity?id=99"));
        ActiveAct act = start(ActiveAct.class, new Intent(FiccApp.getApp(), ActiveAct.class).setData(link));
        idle();
        WebView page = act.findViewById(R.id.webView);
        assertNull(shadowOf(page).getLastLoadedUrl());
        // a page's title arrives while activity 99 is unknown to the backend
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "活动");
        // With activity 99 unknown, the top right share button stays hidden even after a title
        // arrives.
        assertFalse(act.findViewById(R.id.ll_top_right).isShown());
    }

    @Test
    public void anEndedActivityCanNoLongerBeJoined() {
        login("13800000003");
        // Activity 1 has ended: the button says so and a tap starts no activity.
        ActiveAct act = open("1", false);
        assertEquals("本次活动已结束", sign(act).getText().toString());
        sign(act).performClick();
        idle();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void aPastActivityShowsItsParticipants() {
        // past=true adds end=1 to the link and open then does not wait for the sign button; the
        // top right button lists the participants instead.
        ActiveAct act = open("1", true);
        idle();
        act.findViewById(R.id.ll_top_right).performClick();
        ChatUsersAct users = next(ChatUsersAct.class);
        waitFor(() -> texts(users.findViewById(R.id.lv_users)).contains("王强"));
        String shown = texts(users.getWindow().getDecorView());
        assertTrue(shown, shown.contains("张伟") && shown.contains("李娜"));
        // A past activity viewed by a guest shows no silence control.
        assertFalse(users.findViewById(R.id.tv_silence).isShown());
    }
}

/*
 * Tests the members screen reached from a venue group chat: the owner silences the group, a member
 * quits it, and a quit the IM refuses. members opens ChatUsersAct from the chat's top right and
 * waits for its list; back waits for that screen to finish and hands its result to the chat with
 * deliverResult, which is how the chat learns of a silence or a quit. The order is fixed: act on
 * the members screen, then back, then check the chat.
 */
package com.allaren.ficc.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.allaren.ficc.R;
import com.allaren.ficc.act.ActiveAct;
import com.allaren.ficc.act.ChatUsersAct;
import com.allaren.ficc.easemob.ChatActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatMembersTest extends EventsTest {

    private ChatUsersAct members(ChatActivity chat) {
        chat.findViewById(R.id.ll_top_right).performClick();
        ChatUsersAct users = next(ChatUsersAct.class);
        // Waiting for a known member makes callers get a filled list.
        waitFor(() -> texts(users.findViewById(R.id.lv_users)).contains("王强"));
        return users;
    }

    /** The members screen closes with its answer, which the chat gets back. */
    private static void back(ChatUsersAct users, ChatActivity chat) {
        // The members screen must have finished, so its result is set, before that result is
        // delivered to the chat.
        waitFor(users::isFinishing);
        deliverResult(chat, users);
    }

    @Test
    public void theOwnerMutesTheGroupAndMembersCanNoLongerSend() {
        login("13800000001");
        ChatActivity chat = enter("5", "信用债午间交流");
        ChatUsersAct users = members(chat);
        String shown = texts(users.findViewById(R.id.lv_users));
        assertTrue(shown, shown.startsWith("张伟") && shown.contains("李娜"));
        // The owner, first in the list, taps the silence control.
        users.findViewById(R.id.tv_silence).performClick();
        back(users, chat);
        // Silencing the group leaves the owner's own send controls enabled.
        assertTrue(chat.findViewById(R.id.btn_more).isEnabled());

        logout();
        login("13800000003");
        // A member entering the silenced group sees the silence notice, with text, more and voice
        // input all disabled.
        ChatActivity member = enter("5", "信用债午间交流");
        waitFor(() -> member.findViewById(R.id.tv_silenct_status).isShown());
        assertFalse(member.findViewById(R.id.et_sendmessage).isEnabled());
        assertFalse(member.findViewById(R.id.btn_more).isEnabled());
        assertFalse(member.findViewById(R.id.btn_set_mode_voice).isEnabled());
    }

    @Test
    public void aMemberQuitsTheGroup() throws Exception {
        login("13800000001");
        inGroup("200002", "user1");
        ChatActivity chat = enter("2", "资金面形势在线交流");
        ChatUsersAct users = members(chat);
        assertFalse(users.findViewById(R.id.tv_silence).isShown());
        // The quit is confirmed in a dialog before anything is sent.
        users.findViewById(R.id.tv_quit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        back(users, chat);
        // A successful quit closes the chat, drops group 200002 from the IM and makes the activity
        // offer sign-up again.
        assertTrue(chat.isFinishing());
        assertFalse(EMGroupManager.getInstance().getGroupsFromServer().contains("200002"));
        ActiveAct again = open("2", false);
        assertEquals("活动报名", sign(again).getText().toString());
    }

    @Test
    public void aQuitThatTheImRefusesKeepsTheChatOpen() {
        login("13800000003");
        inGroup("200005", "user3");
        ChatActivity chat = enter("5", "信用债午间交流");
        ChatUsersAct users = members(chat);
        users.findViewById(R.id.tv_quit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        // The IM is logged out between the confirmation and the result, so the quit fails there;
        // the chat must stay open and show the retry toast.
        EMChatManager.getInstance().logout(); // the IM connection is lost meanwhile
        back(users, chat);
        assertFalse(chat.isFinishing());
        assertEquals("退出失败，请稍后重试", ShadowToast.getTextOfLatestToast());
    }
}

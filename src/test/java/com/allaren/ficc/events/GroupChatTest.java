/*
 * Drives the venue group chat, ChatActivity, against the IM client and the backend: the guest
 * banner, sending and receiving text, photos and voice, unverified members who may not speak,
 * replies with an @, older kept messages, and the owner's chat uploaded to the activity page every
 * 30 s. Tests enter the chat through enter, put accounts into group 200005 with inGroup and act as
 * another account with as, then read results either from the message list or from the last message
 * of the conversation. Sent messages are awaited until their status is SUCCESS before the other
 * side checks them, and the upload timer is moved on with later.
 */
package com.allaren.ficc.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.ActiveAct;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.act.UserAuthAct;
import com.allaren.ficc.easemob.ChatActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class GroupChatTest extends EventsTest {

    private static final String GROUP = "200005";

    /**
     * Reads the newest message of the group's conversation for the current IM account, so inside
     * as it reads what that other account received.
     */
    private static EMMessage last(String group) {
        return EMChatManager.getInstance().getConversation(group, true).getLastMessage();
    }

    private static String text(EMMessage message) {
        return ((TextMessageBody) message.getBody()).getMessage();
    }

    private static void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText(text);
        chat.findViewById(R.id.btn_send).performClick();
    }

    /** The shown view with this id and text in the message list. */
    private static TextView shown(ListView list, int id, String text) {
        // Only the rows the list has laid out are searched, and hidden views are skipped; null
        // means no shown view has that text.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView v = list.getChildAt(i).findViewById(id);
            if (v != null && v.isShown() && text.equals(v.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    @Test
    public void aMemberSeesTheGuestAndChatsWithTheOwner() {
        login("13800000003");
        inGroup(GROUP, "user1", "user3");
        ChatActivity chat = enter("5", "信用债午间交流");
        waitFor(() -> chat.findViewById(R.id.ll_guest).isShown());
        // The guest of activity 5 is shown as name@company.
        assertEquals("李娜@中信证券股份有限公司", ((TextView) chat.findViewById(R.id.tv_guest_name)).getText().toString());

        type(chat, "大家好");
        ListView list = chat.findViewById(R.id.list);
        waitFor(() -> last(GROUP).status == EMMessage.Status.SUCCESS);
        assertTrue(texts(list).contains("大家好"));
        // The other side, user1, gets the text as sent.
        as("user1", () -> assertEquals("大家好", text(last(GROUP))));

        as("user1", () -> say(GROUP, "张伟", "欢迎各位"));
        // A received message is shown with its sender's nick and company joined by @, then its
        // text.
        waitFor(() -> texts(list).contains("张伟@华夏银行股份有限公司\n欢迎各位"));
    }

    @Test
    public void anUnverifiedMemberIsAskedToVerifyBeforeSpeaking() {
        // This account is unverified; the first tap signs up, the second, once the button reads
        // 进入会场, enters the venue.
        login("13800000005");
        ActiveAct act = open("5", false);
        sign(act).performClick();
        waitFor(() -> "进入会场".equals(sign(act).getText().toString()));
        sign(act).performClick();
        ChatActivity chat = next(ChatActivity.class);
        // An alert asking for real-name verification shows at once, and its confirm button leads
        // to UserAuthAct.
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts(alert.getWindow().getDecorView()).contains("通过实名认证后方可发言"));
        waitFor(() -> chat.findViewById(R.id.tv_silenct_status).isShown());
        assertFalse(chat.findViewById(R.id.et_sendmessage).isEnabled());
        alert.findViewById(R.id.tv_confirm).performClick();
        next(UserAuthAct.class);
    }

    @Test
    public void anUnverifiedMemberSignedUpOnAnotherPhoneCannotSpeakEither() {
        // The sign-up goes straight to the backend with the account's token, so this device never
        // taps sign-up; the input must still be disabled.
        call("POST", "/activity/sign", "{\"aid\":\"5\"}", tokenOf("13800000005"));
        login("13800000005");
        ChatActivity chat = enter("5", "信用债午间交流");
        waitFor(() -> chat.findViewById(R.id.tv_silenct_status).isShown());
        assertFalse(chat.findViewById(R.id.et_sendmessage).isEnabled());
    }

    @Test
    @Config(shadows = Microphone.class)
    public void photosAndVoiceGoToTheGroup() throws Exception {
        login("13800000003");
        inGroup(GROUP, "user1", "user3");
        ChatActivity chat = enter("5", "信用债午间交流");
        ListView list = chat.findViewById(R.id.list);

        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.ll_album).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(TakePicAct.class.getName(), pick.intent.getComponent().getClassName());
        // A 40 by 30 photo; the receiving test checks this width on the shown image.
        File photo = cameraPhoto("photo.jpg", 40, 30, 0xff3366cc);
        // The picker's result is handed back by hand, with the photo's Uri under img.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("img", Uri.fromFile(photo)));
        waitFor(() -> last(GROUP).getType() == EMMessage.Type.IMAGE && last(GROUP).status == EMMessage.Status.SUCCESS);
        as("user1", () -> assertEquals(EMMessage.Type.IMAGE, last(GROUP).getType()));

        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        View talk = chat.findViewById(R.id.ll_press_to_speak);
        // Holding the talk button for 1.1 s records a voice of length 1, listed as 1".
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(1100);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> last(GROUP).getType() == EMMessage.Type.VOICE && last(GROUP).status == EMMessage.Status.SUCCESS);
        assertTrue(texts(list).contains("1\""));
        as("user1", () -> assertEquals(1, ((VoiceMessageBody) last(GROUP).getBody()).getLength()));

        // with no SD card a press records nothing, and the voice still plays afterwards
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertEquals("发送语音需要sdcard支持！", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Giving the player a length of 1000 ms lets the voice row play, and playMsgId then names
        // the played message.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.rl_voice).performClick();
        assertEquals(last(GROUP).getMsgId(), chat.playMsgId);
        // another one fails, the IM connection lost before it goes, and goes from its mark once back
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(1100);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        // Logging out right after the release makes the send fail, so the row shows its failure
        // mark.
        EMChatManager.getInstance().logout();
        waitFor(() -> list.getChildAt(list.getChildCount() - 1).findViewById(R.id.ll_fail).isShown());
        View mark = list.getChildAt(list.getChildCount() - 1).findViewById(R.id.ll_fail);
        // The resend runs as user3 so the IM is logged in again; confirming the dialog sends from
        // the mark, which hides on success.
        as("user3", () -> {
            mark.performClick();
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
            waitFor(() -> last(GROUP).status == EMMessage.Status.SUCCESS && !mark.isShown());
        });
    }

    @Test
    public void photosAndVoiceComeFromTheGroup() throws Exception {
        login("13800000003");
        inGroup(GROUP, "user1", "user3");
        ChatActivity chat = enter("5", "信用债午间交流");
        File photo = cameraPhoto("theirs.jpg", 40, 30, 0xff3366cc);
        File voice = new File(FiccApp.getApp().getExternalFilesDir(null), "theirs.amr");
        // A few bytes after the AMR header make up the voice file.
        Files.write(voice.toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        as("user1", () -> {
            send(new LocationMessageBody("上海市浦东新区", 31.2, 121.5), EMMessage.Type.LOCATION); // from another client
            send(new ImageMessageBody(photo), EMMessage.Type.IMAGE);
            send(new VoiceMessageBody(voice, 2), EMMessage.Type.VOICE);
        });
        ListView list = chat.findViewById(R.id.list);
        // The voice, sent last, shows its length of 2 as 2" and, being unplayed, its unread dot.
        waitFor(() -> texts(list).contains("2\""));
        View voiceRow = list.getChildAt(list.getChildCount() - 1);
        assertTrue(voiceRow.findViewById(R.id.iv_unread_voice).isShown());
        waitFor(() -> {
            // The photo is the row above the voice; its drawable must load at the sent width of
            // 40.
            ImageView shown = list.getChildAt(list.getChildCount() - 2).findViewById(R.id.iv_sendPicture);
            return shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() == 40;
        });
    }

    /**
     * Sends any body from the current IM account under the nick 张伟, as say does for text.
     */
    private static void send(com.easemob.chat.MessageBody body, EMMessage.Type type) throws Exception {
        EMMessage message = EMMessage.createSendMessage(type);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setReceipt(GROUP);
        message.addBody(body);
        message.setAttribute("nick", "张伟");
        EMChatManager.getInstance().sendMessage(message);
    }

    @Test
    public void theOlderKeptMessagesComeInWhenTheChatOpens() {
        // Joining before the messages are sent lets user3 receive all 25.
        inGroup(GROUP, "user3");
        as("user1", () -> {
            for (int i = 1; i <= 25; i++) {
                say(GROUP, "张伟", "第" + i + "条");
            }
        });
        login("13800000003");
        ChatActivity chat = enter("5", "信用债午间交流");
        ListView list = chat.findViewById(R.id.list);
        // the IM loads the newest 20; the chat brings in the 5 older ones that it keeps, above
        waitFor(() -> list.getCount() == 25);
        // the sender's company comes with their profile, which the chat asks the backend for
        waitFor(() -> listed(list).contains("第5条\n张伟@华夏银行股份有限公司\n第6条"));
        jumpToTop(list);
        // nothing older is left: a pull stops its spinner and the list stays
        SwipeRefreshLayout spinner = chat.findViewById(R.id.swiperefreshlayout);
        pull(spinner);
        waitFor(() -> !spinner.isRefreshing());
        assertEquals(25, list.getCount());
    }

    @Test
    public void theOwnerRepliesToAMemberWithAnAt() {
        login("13800000001");
        inGroup(GROUP, "user1", "user3");
        ChatActivity chat = enter("5", "信用债午间交流");
        ListView list = chat.findViewById(R.id.list);
        as("user3", () -> say(GROUP, "王强", "请问利差怎么看"));
        waitFor(() -> texts(list).contains("王强@嘉实基金管理有限公司\n请问利差怎么看"));

        // Tapping a member's text puts "@nick : text : " into the input, and the reply is appended
        // after it.
        shown(list, R.id.tv_chatcontent, "请问利差怎么看").performClick();
        EditText edit = chat.findViewById(R.id.et_sendmessage);
        assertEquals("@王强 : 请问利差怎么看 : ", edit.getText().toString());
        edit.append("高等级在收窄");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> last(GROUP).status == EMMessage.Status.SUCCESS);
        // The reply arrives as one text with the quote in front.
        as("user3", () -> assertEquals("@王强 : 请问利差怎么看 : 高等级在收窄", text(last(GROUP))));
    }

    @Test
    public void inAnActivityWithoutGuestAMembersTextIsPlain() {
        login("13800000001");
        // Activity 6's venue is group 200006, here with user1 and user2 in it.
        inGroup("200006", "user1", "user2");
        ChatActivity chat = enter("6", "可转债闭门会");
        ListView list = chat.findViewById(R.id.list);
        as("user2", () -> say("200006", "李娜", "条款怎么看"));
        waitFor(() -> shown(list, R.id.tv_chatcontent, "条款怎么看") != null);
        // With no guest, a member's text keeps the plain colour text_333333.
        assertEquals(chat.getResources().getColor(R.color.text_333333),
                shown(list, R.id.tv_chatcontent, "条款怎么看").getCurrentTextColor());
    }

    @Test
    public void theOwnersChatGoesToTheBackendEvery30sWhileTheOwnerIsInIt() throws Exception {
        login("13800000001");
        inGroup(GROUP, "user1");
        ChatActivity chat = enter("5", "信用债午间交流");
        type(chat, "开场：今天聊信用债");
        waitFor(() -> last(GROUP).status == EMMessage.Status.SUCCESS);
        as("user3", () -> say(GROUP, "王强", "收到"));
        waitFor(() -> texts(chat.findViewById(R.id.list)).contains("收到"));
        // Before 30 s have passed nothing of the chat is on the activity page.
        assertFalse(get("/h5/activity?id=5").contains("收到"));

        later(30 * 1000);
        // After 30 s the owner's chat is on the page, each message as <br>nick：text in the order
        // sent.
        waitFor(() -> get("/h5/activity?id=5").contains("<br>张伟：开场：今天聊信用债<br>王强：收到"));

        // Leaving the chat stops the uploads: after another 60 s, a short sleep for background
        // work and idle, the later message is still missing.
        chat.findViewById(R.id.ll_top_left).performClick();
        as("user3", () -> say(GROUP, "王强", "散会"));
        later(60 * 1000);
        Thread.sleep(300);
        idle();
        assertFalse(get("/h5/activity?id=5").contains("散会"));
    }

    @Test
    public void theUploadGoesOnWhenMoreMessagesAreKeptThanLoaded() throws Exception {
        inGroup(GROUP, "user1");
        as("user3", () -> {
            for (int i = 1; i <= 25; i++) {
                say(GROUP, "王强", "第" + i + "条");
            }
        });
        login("13800000001");
        ChatActivity chat = enter("5", "信用债午间交流");
        // The first upload runs over 25 kept messages, more than the 20 loaded; the next one must
        // still go on from 第25条 and add the newest after it.
        later(30 * 1000);
        as("user3", () -> say(GROUP, "王强", "最新一条"));
        waitFor(() -> texts(chat.findViewById(R.id.list)).contains("最新一条"));
        later(30 * 1000);
        waitFor(() -> get("/h5/activity?id=5").contains("王强：第25条<br>王强：最新一条"));
    }
}

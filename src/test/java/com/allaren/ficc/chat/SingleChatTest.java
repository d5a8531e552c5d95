/*
 * Covers the one-to-one chat with user2 (id 2), mostly as user1: text with its sending spinner,
 * photos from the album and the camera, voice recording with playback and a resend after failure,
 * the requirement card, the follow, card and call buttons, copying from a long press, and older
 * messages brought in when the chat opens. The helpers read the list's last row and the IM
 * conversation's last message; sent counts a message as delivered once its status is SUCCESS, and
 * assertPictureSent waits for that before checking the row's picture, progress and failure views.
 */
package com.allaren.ficc.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.BaseChatAct;
import com.allaren.ficc.act.OptionDialogAct;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.manager.UserManager;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.PathUtil;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

/** The one-to-one chat: sending text, photos and voice, the requirement card, the peer's buttons, copy, older messages. */
public class SingleChatTest extends AppTest {

    /** Opens the chat with a user as the user's page does (UserDetailAct's message button). */
    private ChatActivity openChat(String uid) {
        ChatActivity chat = start(ChatActivity.class, new Intent(FiccApp.getApp(), ChatActivity.class).putExtra("id", uid));
        // Returns only once the top bar is shown, which the later checks of the title and the
        // buttons rely on.
        waitFor(() -> chat.findViewById(R.id.ll_top).isShown());
        return chat;
    }

    private static View lastRow(ListView list) {
        // The last visible child is the newest row only while the list is scrolled to its end;
        // with no children this is getChildAt(-1).
        return list.getChildAt(list.getChildCount() - 1);
    }

    private static EMMessage lastMessageTo(String peer) {
        // getConversation takes the peer's username, such as user2.
        return EMChatManager.getInstance().getConversation(peer).getLastMessage();
    }

    private static boolean sent(String peer) {
        EMMessage last = lastMessageTo(peer);
        // A null last message counts as not sent, so polling can begin before the conversation
        // holds any message.
        return last != null && last.status == EMMessage.Status.SUCCESS;
    }

    /** The row that shows the picture, once sent. */
    private static void assertPictureSent(ChatActivity chat) {
        waitFor(() -> sent("user2"));
        ListView list = chat.findViewById(R.id.list);
        // Waits for a BitmapDrawable in the picture view, since the picture can finish loading
        // after the send has succeeded.
        waitFor(() -> ((ImageView) lastRow(list).findViewById(R.id.iv_sendPicture)).getDrawable() instanceof BitmapDrawable);
        assertFalse(lastRow(list).findViewById(R.id.pb_download).isShown());
        assertFalse(lastRow(list).findViewById(R.id.ll_fail).isShown());
        assertEquals(EMMessage.Type.IMAGE, lastMessageTo("user2").getType());
    }

    /** The plain chat screen (BaseChatAct) opens the chat with the user that its intent names. */
    @Test
    public void plainChatScreenOpensTheNamedUsersChat() {
        login("13800000001");
        BaseChatAct chat = start(BaseChatAct.class, new Intent(FiccApp.getApp(), BaseChatAct.class).putExtra("id", "2"));
        waitFor(() -> chat.findViewById(R.id.ll_top).isShown());
        // The title shows the name the backend gives for user 2.
        assertEquals("李娜", ((TextView) chat.findViewById(R.id.tv_top_bar_title)).getText().toString());
    }

    @Test
    public void textShowsSendingThenSent() throws Exception {
        login("13800000001");
        UserDetailAct user = start(UserDetailAct.class, new Intent(FiccApp.getApp(), UserDetailAct.class).putExtra("id", "2"));
        waitFor(() -> user.findViewById(R.id.ab_msg).isShown());
        tapButton(user, R.id.ab_msg);
        ChatActivity chat = next(ChatActivity.class);
        waitFor(() -> chat.findViewById(R.id.ll_top).isShown());
        // the peer's info from /getuserguestinfo: name in the title, follow, card and call states
        assertEquals("李娜", ((TextView) chat.findViewById(R.id.tv_top_bar_title)).getText().toString());
        // The ll_top texts run button by button: follow state, card state, then call.
        assertEquals("相互关注\n名片信息\n打电话\n", texts(chat.findViewById(R.id.ll_top)));

        EditText input = chat.findViewById(R.id.et_sendmessage);
        // The emoji checks that the text reaches the sent body unchanged.
        input.setText("你好😀");
        chat.findViewById(R.id.btn_send).performClick();
        ListView list = chat.findViewById(R.id.list);
        Callable<Boolean> shown = () -> list.getChildCount() > 0
                && texts(lastRow(list)).contains("你好😀");
        // Tasks run one at a time, at most 1000, stopping as soon as the row appears, so the row
        // is seen while its message is still sending.
        for (int i = 0; i < 1000 && !shown.call(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("sending", lastRow(list).findViewById(R.id.pb_sending).isShown());
        // The input is already empty while the message is still sending.
        assertEquals("", input.getText().toString());

        // Both the IM status and the row's spinner are waited on, as the row may update after the
        // status changes.
        waitFor(() -> sent("user2") && !lastRow(list).findViewById(R.id.pb_sending).isShown());
        assertFalse(lastRow(list).findViewById(R.id.ll_fail).isShown());
        assertEquals("你好😀", ((TextMessageBody) lastMessageTo("user2").getBody()).getMessage());
    }

    @Test
    public void photoFromAlbum() throws Exception {
        // The media store holds one blue 80 by 60 photo for the album grid to show.
        mediaStoreHolds(cameraPhoto("IMG_1.jpg", 80, 60, Color.BLUE));
        login("13800000001");
        ChatActivity chat = openChat("2");
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.ll_album).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        TakePicAct album = start(TakePicAct.class, pick);
        shadowOf((GridView) album.findViewById(R.id.gv_thumb)).performItemClick(1);
        album.findViewById(R.id.tv_confirm).performClick();
        // deliverResult hands the album's result back to the chat, as the system would once the
        // album finishes.
        deliverResult(chat, album);

        assertPictureSent(chat);
        // The more panel is closed again after a picture is chosen.
        assertFalse(chat.findViewById(R.id.more).isShown());
    }

    @Test
    public void photoFromCamera() throws Exception {
        // The media store is left empty, so the picture can only come from the camera.
        mediaStoreHolds();
        login("13800000001");
        ChatActivity chat = openChat("2");
        chat.findViewById(R.id.btn_more).performClick();
        chat.findViewById(R.id.ll_camera).performClick();
        Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera writes its shot into the (new, empty) file the chat named
        File[] shots = PathUtil.getInstance().getImagePath().listFiles(file -> file.length() == 0);
        // Exactly one empty file must exist: the target the chat named before starting the camera.
        assertEquals(1, shots.length);
        writePicture(shots[0], 60, 80, Color.BLUE);
        // The result carries no data intent, so the chat has to read the file it named itself.
        shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);

        assertPictureSent(chat);
    }

    @Test
    @Config(shadows = Microphone.class)
    public void voiceIsRecordedSentAndPlayed() throws Exception {
        login("13800000001");
        ChatActivity chat = openChat("2");
        // Voice mode brings up the press-to-speak area.
        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        View speak = chat.findViewById(R.id.ll_press_to_speak);
        assertTrue(speak.isShown());
        long t = SystemClock.uptimeMillis();
        // Down and up share the start time t, and 1100 ms pass between them, held with a real
        // sleep, so the recording lasts just over a second and is labelled 1".
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(chat.findViewById(R.id.recording_container).isShown());
        assertEquals("手指上滑，取消发送", ((TextView) chat.findViewById(R.id.recording_hint)).getText().toString());
        Thread.sleep(1100);
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(chat.findViewById(R.id.recording_container).isShown());

        ListView list = chat.findViewById(R.id.list);
        waitFor(() -> sent("user2"));
        idle();
        assertEquals(EMMessage.Type.VOICE, lastMessageTo("user2").getType());
        assertEquals("1\"", ((TextView) lastRow(list).findViewById(R.id.tv_length)).getText().toString());
        assertFalse(lastRow(list).findViewById(R.id.pb_sending).isShown());

        // the speaker plays any recording for a second
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each recording is reported as 1000 ms long, so after later(2000) playback has ended and
        // playMsgId is cleared.
        lastRow(list).findViewById(R.id.rl_voice).performClick();
        assertEquals(lastMessageTo("user2").getMsgId(), chat.playMsgId);
        later(2000);
        assertEquals(null, chat.playMsgId);

        // another one fails, the IM connection lost before it goes, and goes from its mark once back
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(1100);
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 10, 10, 0));
        // Logging out right after the release makes this send fail and show the failure mark.
        EMChatManager.getInstance().logout();
        waitFor(() -> lastRow(list).findViewById(R.id.ll_fail).isShown());
        as("user1", () -> {
            // Tapping the mark and confirming sends it again; the as helper wraps this in user1's
            // account, with the IM logout above in place.
            lastRow(list).findViewById(R.id.ll_fail).performClick();
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
            waitFor(() -> sent("user2") && !lastRow(list).findViewById(R.id.ll_fail).isShown());
        });
    }

    @Test
    public void requirementCardFromRequirement() throws Exception {
        login("13800000001");
        // Requirement 2's message button leads to the chat with its publisher, whose name the
        // title then shows.
        RequirementAct need = start(RequirementAct.class, new Intent(FiccApp.getApp(), RequirementAct.class).putExtra("id", "2"));
        waitFor(() -> need.findViewById(R.id.ab_msg).isShown());
        tapButton(need, R.id.ab_msg);
        ChatActivity chat = next(ChatActivity.class);
        waitFor(() -> chat.findViewById(R.id.ll_top).isShown());
        assertEquals("李娜", ((TextView) chat.findViewById(R.id.tv_top_bar_title)).getText().toString());
        ListView list = chat.findViewById(R.id.list);
        // The pending card is the last row: the requirement's text, then its cancel and send
        // buttons.
        assertTrue(texts(lastRow(list)).endsWith("出AAA城投债一批，剩余期限2年，欢迎询价\n取消\n发送\n"));

        lastRow(list).findViewById(R.id.tv_send).performClick();
        waitFor(() -> sent("user2"));
        idle();
        // The card goes out as type 1002 with the requirement id in nid; afterwards the list holds
        // only the sent card, without the pending card's buttons.
        assertEquals(1002, lastMessageTo("user2").getIntAttribute("type"));
        assertEquals("2", lastMessageTo("user2").getStringAttribute("nid"));
        assertEquals(1, list.getCount());
        assertFalse(texts(list).contains("发送"));
        assertTrue(texts(list).contains("出AAA城投债一批"));
    }

    @Test
    public void followCardAndCallButtons() throws Exception {
        // As user 3 the buttons read follow and exchange cards, the states before either is done
        // with user 2.
        login("13800000003");
        ChatActivity chat = openChat("2");
        assertEquals(" 关  注 \n交换名片\n打电话\n", texts(chat.findViewById(R.id.ll_top)));

        tapButton(chat, R.id.ab_follow);
        waitFor(() -> texts(chat.findViewById(R.id.ab_follow)).equals("相互关注\n"));
        // The follow is checked on the server too: user 2's guest info now reports followstatus 1.
        assertTrue(get("/getuserguestinfo?uid=2").contains("\"followstatus\":\"1\""));

        tapButton(chat, R.id.ab_switch);
        waitFor(() -> texts(chat.findViewById(R.id.ab_switch)).equals("已请求\n"));
        // The toast gives the card requests left for the day: 4 after this one.
        assertEquals("您今天的名片申请还有4次", ShadowToast.getTextOfLatestToast());
        waitFor(() -> texts(chat.findViewById(R.id.list)).contains("已发送名片交换请求，等待确认"));

        tapButton(chat, R.id.ab_call);
        // Without an exchanged card, calling only brings up a dialog saying so.
        assertTrue(dialogText().contains("交换过名片才能拨打电话"));
    }

    @Test
    public void callAfterCardExchange() {
        login("13800000001");
        ChatActivity chat = openChat("2");
        tapButton(chat, R.id.ab_call);
        // User 1 has exchanged cards with user 2, so the dialog offers user 2's number.
        waitFor(() -> dialogText().contains("拨打电话 13800000002"));
    }

    @Test
    public void longPressCopiesText() {
        login("13800000001");
        ChatActivity chat = openChat("2");
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("复制这句");
        chat.findViewById(R.id.btn_send).performClick();
        idle();
        ListView list = chat.findViewById(R.id.list);
        // The long press starts OptionDialogAct for a result instead of showing a menu in place.
        lastRow(list).findViewById(R.id.tv_chatcontent).performLongClick();
        Intent option = shadowOf(chat).getNextStartedActivityForResult().intent;
        OptionDialogAct options = start(OptionDialogAct.class, option);
        options.findViewById(R.id.tv_copy).performClick();
        // The copy happens in the chat once the option's result comes back.
        deliverResult(chat, options);

        ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("复制这句", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theOlderKeptMessagesComeInWhenTheChatOpens() throws Exception {
        // Waits until both the app and the IM logins are done before sending from user2's account.
        waitFor(() -> UserManager.isHxLogin() && EMChat.getInstance().isLoggedIn());
        String[] texts = new String[25];
        for (int i = 0; i < texts.length; i++) {
            // The texts run from 消息1 to 消息25, oldest first.
            texts[i] = "消息" + (i + 1);
        }
        as("user2", () -> {
            for (String text : texts) {
                sendText("user1", "李娜", text);
            }
        });
        login("13800000001");
        ChatActivity chat = openChat("2");
        ListView list = chat.findViewById(R.id.list);
        // the IM loads the newest 20; the chat brings in the 5 older ones that it keeps, above
        waitFor(() -> list.getCount() == 25);
        // The oldest message being listed shows that the five older ones were brought in.
        assertTrue(listed(list), listed(list).contains("消息1\n"));
        // The top of the list is where a pull asks for older messages.
        jumpToTop(list);

        // nothing older is left: the spinner stops and the list stays
        SwipeRefreshLayout spinner = chat.findViewById(R.id.swiperefreshlayout);
        pull(spinner);
        // The pause lets the refresh start before the test waits for it to stop.
        Thread.sleep(200);
        waitFor(() -> !spinner.isRefreshing());
        assertEquals(25, list.getCount());
    }
}

package com.allaren.ficc.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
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
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.easemob.ChatActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

public class GroupChatTest extends EventsTest {

    private static final String GROUP = "200005";

    /** The phone's microphone: a recording writes sound into its output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private String path;

        @Implementation
        @Override
        protected void setOutputFile(String path) {
            super.setOutputFile(path);
            this.path = path;
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            try {
                Files.write(new File(path).toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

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
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView v = list.getChildAt(i).findViewById(id);
            if (v != null && v.isShown() && text.equals(v.getText().toString())) {
                return v;
            }
        }
        return null;
    }

    private static File picture(String name) throws Exception {
        File file = new File(FiccApp.getApp().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static String page(String id) throws Exception {
        try (InputStream in = new URL(Constants.BASE_URL + "/h5/activity?id=" + id).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void aMemberSeesTheGuestAndChatsWithTheOwner() {
        login("13800000003");
        inGroup(GROUP, "user1", "user3");
        ChatActivity chat = enter("5", "信用债午间交流");
        waitFor(() -> chat.findViewById(R.id.ll_guest).isShown());
        assertEquals("李娜@中信证券股份有限公司", ((TextView) chat.findViewById(R.id.tv_guest_name)).getText().toString());

        type(chat, "大家好");
        ListView list = chat.findViewById(R.id.list);
        waitFor(() -> last(GROUP).status == EMMessage.Status.SUCCESS);
        assertTrue(texts(list).contains("大家好"));
        as("user1", () -> assertEquals("大家好", text(last(GROUP))));

        as("user1", () -> say(GROUP, "张伟", "欢迎各位"));
        waitFor(() -> texts(list).contains("张伟@华夏银行股份有限公司\n欢迎各位"));
    }

    @Test
    public void anUnverifiedMemberIsAskedToVerifyBeforeSpeaking() {
        login("13800000005");
        ActiveAct act = open("5", false);
        sign(act).performClick();
        waitFor(() -> "进入会场".equals(sign(act).getText().toString()));
        sign(act).performClick();
        ChatActivity chat = next(ChatActivity.class);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(texts(alert.getWindow().getDecorView()).contains("通过实名认证后方可发言"));
        waitFor(() -> chat.findViewById(R.id.tv_silenct_status).isShown());
        assertFalse(chat.findViewById(R.id.et_sendmessage).isEnabled());
        alert.findViewById(R.id.tv_confirm).performClick();
        next(UserAuthAct.class);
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
        File photo = picture("photo.png");
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("img", Uri.fromFile(photo)));
        waitFor(() -> last(GROUP).getType() == EMMessage.Type.IMAGE && last(GROUP).status == EMMessage.Status.SUCCESS);
        as("user1", () -> assertEquals(EMMessage.Type.IMAGE, last(GROUP).getType()));

        chat.findViewById(R.id.btn_set_mode_voice).performClick();
        View talk = chat.findViewById(R.id.ll_press_to_speak);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Thread.sleep(1100);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        waitFor(() -> last(GROUP).getType() == EMMessage.Type.VOICE && last(GROUP).status == EMMessage.Status.SUCCESS);
        assertTrue(texts(list).contains("1\""));
        as("user1", () -> assertEquals(1, ((VoiceMessageBody) last(GROUP).getBody()).getLength()));
    }

    @Test
    public void photosAndVoiceComeFromTheGroup() throws Exception {
        login("13800000003");
        inGroup(GROUP, "user1", "user3");
        ChatActivity chat = enter("5", "信用债午间交流");
        File photo = picture("theirs.png");
        File voice = new File(FiccApp.getApp().getExternalFilesDir(null), "theirs.amr");
        Files.write(voice.toPath(), new byte[]{'#', '!', 'A', 'M', 'R', '\n', 1, 2, 3});
        as("user1", () -> {
            send(new ImageMessageBody(photo), EMMessage.Type.IMAGE);
            send(new VoiceMessageBody(voice, 2), EMMessage.Type.VOICE);
        });
        ListView list = chat.findViewById(R.id.list);
        waitFor(() -> texts(list).contains("2\""));
        View voiceRow = list.getChildAt(list.getChildCount() - 1);
        assertTrue(voiceRow.findViewById(R.id.iv_unread_voice).isShown());
        waitFor(() -> {
            ImageView shown = list.getChildAt(list.getChildCount() - 2).findViewById(R.id.iv_sendPicture);
            return shown.getDrawable() != null && shown.getDrawable().getIntrinsicWidth() == 40;
        });
    }

    private static void send(com.easemob.chat.MessageBody body, EMMessage.Type type) throws Exception {
        EMMessage message = EMMessage.createSendMessage(type);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setReceipt(GROUP);
        message.addBody(body);
        message.setAttribute("nick", "张伟");
        EMChatManager.getInstance().sendMessage(message);
    }

    /** Pulls the list down from its top, as a finger does. */
    private static void pullDown(Activity act, View list) {
        int[] at = new int[2];
        list.getLocationInWindow(at);
        float x = at[0] + list.getWidth() / 2f;
        float y = at[1] + 10;
        long t = SystemClock.uptimeMillis();
        act.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            act.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 30, 0));
        }
        act.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, x, y + 600, 0));
    }

    /**
     * Draws the screen n times, 20 ms apart, as the display does: the spinner's animation runs as
     * it is drawn (Robolectric has no display, so the frame time is set here).
     */
    private static void frames(View screen, int n) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        try {
            Field info = View.class.getDeclaredField("mAttachInfo");
            info.setAccessible(true);
            Object attach = info.get(screen);
            Field time = attach.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            for (int i = 0; i < n; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                time.setLong(attach, SystemClock.uptimeMillis());
                screen.draw(canvas);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pullingDownLoadsOlderMessages() {
        inGroup(GROUP, "user3");
        as("user1", () -> {
            for (int i = 1; i <= 25; i++) {
                say(GROUP, "张伟", "第" + i + "条");
            }
        });
        login("13800000003");
        ChatActivity chat = enter("5", "信用债午间交流");
        ListView list = chat.findViewById(R.id.list);
        assertEquals(20, list.getCount());
        list.setSelection(0);
        idle();
        ShadowView.setUseRealViewAnimations(true);
        try {
            pullDown(chat, list);
            frames(chat.getWindow().getDecorView(), 20);
        } finally {
            ShadowView.setUseRealViewAnimations(false);
        }
        waitFor(() -> list.getCount() == 25);
        // the older ones come in above, and the list stays where it was
        assertTrue(texts(list), texts(list).contains("第5条\n张伟@华夏银行股份有限公司\n第6条"));
    }

    @Test
    public void theOwnerRepliesToAMemberWithAnAt() {
        login("13800000001");
        inGroup(GROUP, "user1", "user3");
        ChatActivity chat = enter("5", "信用债午间交流");
        ListView list = chat.findViewById(R.id.list);
        as("user3", () -> say(GROUP, "王强", "请问利差怎么看"));
        waitFor(() -> texts(list).contains("王强@嘉实基金管理有限公司\n请问利差怎么看"));

        shown(list, R.id.tv_chatcontent, "请问利差怎么看").performClick();
        EditText edit = chat.findViewById(R.id.et_sendmessage);
        assertEquals("@王强 : 请问利差怎么看 : ", edit.getText().toString());
        edit.append("高等级在收窄");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> last(GROUP).status == EMMessage.Status.SUCCESS);
        as("user3", () -> assertEquals("@王强 : 请问利差怎么看 : 高等级在收窄", text(last(GROUP))));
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
        assertFalse(page("5").contains("收到"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> page("5").contains("<br>张伟：开场：今天聊信用债<br>王强：收到"));

        chat.findViewById(R.id.ll_top_left).performClick();
        as("user3", () -> say(GROUP, "王强", "散会"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        Thread.sleep(300);
        idle();
        assertFalse(page("5").contains("散会"));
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        as("user3", () -> say(GROUP, "王强", "最新一条"));
        waitFor(() -> texts(chat.findViewById(R.id.list)).contains("最新一条"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> page("5").contains("王强：第25条<br>王强：最新一条"));
    }
}

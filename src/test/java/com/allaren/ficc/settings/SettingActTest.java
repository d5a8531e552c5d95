package com.allaren.ficc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.AboutAct;
import com.allaren.ficc.act.InviteAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.MineAct;
import com.allaren.ficc.act.SettingAct;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.ShareUtil;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.view.FiccAlertDialog;
import com.easemob.EMEventListener;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** The settings screen (opened from the personal centre) and the invite screen. */
public class SettingActTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Logs in and opens the settings from the personal centre's "设置". Each test logs in with a
     * phone of its own: login() reads the phone's last SMS code, which an earlier test of this
     * class would have left behind.
     */
    private SettingAct settings(String phone) {
        login(phone);
        start(MineAct.class).findViewById(R.id.ll_top_right).performClick();
        return next(SettingAct.class);
    }

    private static Dialog shownDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof FiccAlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static void waitForToast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Another member sends a text to the current IM user, as that member's phone would. */
    private static void messageFrom(String from, String text) {
        EMChatManager im = EMChatManager.getInstance();
        String me = im.getCurrentUser();
        // listeners are told in turn, so once this one hears of the message the app's has too
        AtomicBoolean handed = new AtomicBoolean();
        EMEventListener after = event -> handed.set(true);
        as(from, () -> {
            sendText(me, null, text);
            im.registerEventListener(after);
        });
        try {
            waitFor(handed::get);
        } finally {
            im.unregisterEventListener(after);
        }
    }

    @Test
    public void pushSwitchDecidesWhetherNewMessagesAreNotified() {
        SettingAct act = settings("13800000001");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        act.findViewById(R.id.cs_msg_noti).performClick(); // on by default: now off
        messageFrom("user3", "关掉通知时的消息");
        act.findViewById(R.id.cs_msg_noti).performClick(); // on again
        messageFrom("user2", "打开通知后的消息");
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // messages arrive in order, so the first one had been handled by now
        List<Notification> shown = shadowOf(nm).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("user2:打开通知后的消息", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void feedbackOpensMail() {
        settings("13800000003").findViewById(R.id.rl_feedback).performClick();
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals("意见反馈", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void feedbackOnAPhoneWithoutMailSaysSo() {
        SettingAct act = settings("13900000009");
        shadowOf(app).checkActivities(true); // no app of this phone takes a mailto link
        act.findViewById(R.id.rl_feedback).performClick();
        assertEquals("没有找到邮件程序", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }

    @Test
    public void checkUpdateSaysThereIsNoNewerVersion() {
        SettingAct act = settings("13800000004");
        assertEquals("V2.1.1", ((TextView) act.findViewById(R.id.tv_version_name)).getText().toString());
        act.findViewById(R.id.rl_update).performClick();
        waitForToast("当前已经是最新版本！");
        assertFalse(ShadowDialog.getLatestDialog() instanceof FiccAlertDialog);
    }

    @Test
    public void checkUpdateOffersTheNewerVersion() {
        // an older build of the app is installed than the server's 2.1.0
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.0.9";
        SettingAct act = settings("13800000005");
        assertEquals("V2.0.9", ((TextView) act.findViewById(R.id.tv_version_name)).getText().toString());
        act.findViewById(R.id.rl_update).performClick();
        String offer = texts(shownDialog().getWindow().getDecorView());
        assertTrue(offer, offer.startsWith("更新\n1. 新增资讯与快讯\n2. 名片交换更顺畅\n"));
        assertTrue(offer, offer.contains("升级"));
    }

    @Test
    public void clearCacheShowsTheSizeAndEmptiesIt() throws IOException {
        File junk = new File(app.getCacheDir(), "junk.bin");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[2 * 1024 * 1024]);
        }
        SettingAct act = settings("13800000006");
        TextView size = act.findViewById(R.id.tv_cache);
        assertTrue(size.getText().toString(), size.getText().toString().matches("2\\.0\\dMB"));
        act.findViewById(R.id.rl_clear_cache).performClick();
        Dialog confirm = shownDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("确认清除缓存?"));
        confirm.findViewById(R.id.tv_confirm).performClick();
        idle();
        assertEquals("清除缓存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("", size.getText().toString());
        assertFalse(junk.exists());
        TextView again = start(SettingAct.class).findViewById(R.id.tv_cache);
        assertEquals("0B", again.getText().toString());
    }

    @Test
    public void servicePhoneOpensTheDialer() {
        settings("13900000007").findViewById(R.id.rl_service_call).performClick();
        Dialog call = shownDialog();
        assertTrue(texts(call.getWindow().getDecorView()).startsWith("联系客服\n建议您工作日9:00~20:00拨打\n"));
        call.findViewById(R.id.tv_cancel).performClick(); // "呼叫"
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:010-5555-0100", dial.getDataString());
    }

    @Test
    public void aboutOpensAboutScreen() {
        settings("13900000008").findViewById(R.id.rl_about).performClick();
        AboutAct about = next(AboutAct.class);
        assertEquals("V2.1.1", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
    }

    @Test
    public void inviteRowOpensInviteWithSignedLinkCopyAndShare() throws Exception {
        login("13800000002");
        InviteAct invite = invite();

        invite.findViewById(R.id.tv_wx_name).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("example_service", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("客服微信号已复制到剪切板", ShadowToast.getTextOfLatestToast());

        invite.findViewById(R.id.tv_share).performClick();
        assertEquals(ownInviteLink(), sharedUrl(invite));
        PopupWindow share = popup();
        assertTrue(share.isShowing());
        share.getContentView().findViewById(R.id.iv_wx_friend).performClick();
        weChatAnswers();

        // another account on this phone invites with a link of its own
        switchTo("13800000003");
        InviteAct other = invite();
        other.findViewById(R.id.tv_share).performClick();
        assertEquals(ownInviteLink(), sharedUrl(other));
    }

    /** Opens the invite screen from the home screen, as a user does, once it has the user's signature. */
    private InviteAct invite() {
        // the start-up update check hands the app the invite page's address
        start(MainAct.class).findViewById(R.id.ll_top_right).performClick();
        next(MineAct.class).findViewById(R.id.ll_top_right).performClick();
        next(SettingAct.class).findViewById(R.id.rl_invite).performClick();
        InviteAct invite = next(InviteAct.class);
        waitFor(() -> !SharedPreferencesUtil.instance().getStringExtra("share_sign", "").isEmpty());
        return invite;
    }

    /** The invite link of the logged-in user, with the signature that the backend gives that user. */
    private static String ownInviteLink() {
        String sign = get("/user/sign").replaceAll(".*\"sign\":\"([0-9a-f]+)\".*", "$1");
        return "http://127.0.0.1:" + server.port() + "/h5/invite/" + UserManager.getUserInfo().id + "/" + sign;
    }

    /** The link that the invite screen hands to the share window. */
    private static String sharedUrl(InviteAct invite) throws ReflectiveOperationException {
        Field info = InviteAct.class.getDeclaredField("shareInfo");
        info.setAccessible(true);
        return ((ShareUtil.ShareInfo) info.get(invite)).url;
    }
}

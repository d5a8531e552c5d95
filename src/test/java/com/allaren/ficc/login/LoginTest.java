/*
 * Covers the app starting as a guest, the login screen, phone login with an SMS code, a WeChat
 * login the backend refuses, the redirect of an unverified user and logout back to guest. The
 * logged-in account is read from the local database as the UserModel row with type 1 and the guest
 * as the row with type 0, while UserManager and the IM client's current user show which login is
 * active. Phone login goes from LoginAct to LoginByPhoneAct, where fetchCode asks for a code that
 * the test then reads from the backend with lastSmsCode and submits.
 */
package com.allaren.ficc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.LoginByPhoneAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.SettingAct;
import com.allaren.ficc.act.UserAuthAct;
import com.allaren.ficc.db.DBManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.UserModel;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Guest start, phone login, the login screen and logout. */
public class LoginTest extends AppTest {

    /**
     * The type 1 row is the logged-in account; the tests expect null when no one is logged in.
     */
    private static UserModel accountRow() {
        return DBManager.getByEq(UserModel.class, "type", 1);
    }

    private LoginByPhoneAct phoneScreen() {
        start(LoginAct.class).findViewById(R.id.ll_phone_login).performClick();
        return next(LoginByPhoneAct.class);
    }

    private void fetchCode(LoginByPhoneAct act, String phone) {
        ((EditText) act.findViewById(R.id.et_phone)).setText(phone);
        act.findViewById(R.id.tv_fetch_code).performClick();
        // idle runs the work posted by the tap, so the toast or the countdown is already shown.
        idle();
    }

    @Test
    public void guestBrowsesHomeAndFollowOrPublishLeadsToLogin() {
        assertTrue(UserManager.isAnonymLogin());
        assertFalse(UserManager.isLogin());
        // Even a guest is logged in to the IM.
        waitFor(() -> EMChat.getInstance().isLoggedIn());
        MainAct act = start(MainAct.class);
        View people = act.findViewById(R.id.ll_rec_user);
        waitFor(() -> texts(people).contains("李娜"));
        // Following a recommended person and publishing both need an account, so each leads to
        // LoginAct.
        people.findViewById(R.id.container).performClick();
        next(LoginAct.class);
        act.findViewById(R.id.tv_pub).performClick();
        next(LoginAct.class);
    }

    @Test
    public void loginScreenOffersWeChatAndPhoneLogin() {
        LoginAct act = start(LoginAct.class);
        assertEquals("微信登录\n", texts(act.findViewById(R.id.ll_wx_login)));
        assertEquals("手机号登录\n", texts(act.findViewById(R.id.ll_phone_login)));
        act.findViewById(R.id.ll_phone_login).performClick();
        next(LoginByPhoneAct.class);
    }

    @Test
    public void weChatSignInGoesThroughWeChatToTheBackendWhichRefusesIt() {
        start(MainAct.class).findViewById(R.id.tv_pub).performClick();
        LoginAct act = next(LoginAct.class);
        View wx = act.findViewById(R.id.ll_wx_login);
        wx.performClick();
        // The WeChat button is disabled while the sign-in runs, and enabled again once the refusal
        // arrives.
        assertFalse(wx.isEnabled());
        weChatAnswers();
        // the code from WeChat goes to /loginwx behind the loader, which closes on the refusal
        Dialog loader = ShadowDialog.getLatestDialog();
        assertNotNull(loader);
        waitFor(() -> !loader.isShowing());
        assertTrue(wx.isEnabled());
        // The refusal leaves the login screen open and the app a guest.
        assertFalse(act.isFinishing());
        assertFalse(UserManager.isLogin());
    }

    @Test
    public void phoneLoginWithCodeFromSms() {
        LoginAct loginAct = start(LoginAct.class);
        loginAct.findViewById(R.id.ll_phone_login).performClick();
        LoginByPhoneAct act = next(LoginByPhoneAct.class);
        fetchCode(act, "13800000002");
        TextView fetch = act.findViewById(R.id.tv_fetch_code);
        // The countdown shows 59 s right after the tap; 1.5 s later it shows 58, and after another
        // 60 s it is over with the button enabled again.
        assertEquals("(59)s后重新获取", fetch.getText().toString());
        assertFalse(fetch.isEnabled());
        waitFor(() -> server.lastSmsCode("13800000002") != null);
        later(1500);
        assertEquals("(58)s后重新获取", fetch.getText().toString());
        later(60 * 1000);
        assertEquals("获取验证码", fetch.getText().toString());
        assertTrue(fetch.isEnabled());

        ((EditText) act.findViewById(R.id.et_captcha)).setText(server.lastSmsCode("13800000002"));
        act.findViewById(R.id.tv_login).performClick();
        // A correct code closes both login screens, stores the account row and logs its IM account
        // in.
        waitFor(() -> act.isFinishing());
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
        assertTrue(loginAct.isFinishing());
        assertEquals("李娜", accountRow().name);
        waitFor(() -> UserManager.isHxLogin() && "user2".equals(EMChatManager.getInstance().getCurrentUser()));
        // A verified user is sent to no further screen, unlike the unverified one below.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void unverifiedUserIsSentToVerification() {
        login("13800000005");
        // status 0 marks the account as unverified, and login then opens UserAuthAct.
        assertEquals(0, accountRow().status);
        next(UserAuthAct.class);
    }

    @Test
    public void wrongNumberAndWrongCodeAreRefused() {
        LoginByPhoneAct act = phoneScreen();
        // A five-digit number is refused on the phone and the button keeps its label, so no
        // countdown starts.
        fetchCode(act, "12345");
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        assertEquals("获取验证码", ((TextView) act.findViewById(R.id.tv_fetch_code)).getText().toString());

        fetchCode(act, "13800000003");
        waitFor(() -> server.lastSmsCode("13800000003") != null);
        // The wrong code differs from the real one whatever that is.
        String wrong = server.lastSmsCode("13800000003").equals("000000") ? "111111" : "000000";
        ((EditText) act.findViewById(R.id.et_captcha)).setText(wrong);
        act.findViewById(R.id.tv_login).performClick();
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(act.isFinishing());
        assertFalse(UserManager.isLogin());
        // A refused code leaves no account row.
        assertNull(accountRow());
    }

    @Test
    public void logoutMakesTheAppAGuestAgain() {
        login("13800000001");
        SettingAct act = start(SettingAct.class);
        act.findViewById(R.id.tv_logout).performClick();
        // Logout is confirmed in a dialog first.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertTrue(act.isFinishing());
        assertFalse(UserManager.isLogin());
        assertNull(accountRow());
        // The token is cleared from preferences.
        assertEquals("", SharedPreferencesUtil.instance().getStringExtra("token", ""));
        assertTrue(UserManager.isAnonymLogin());
        // Logout signs in as a guest again: a type 0 row exists and its huanxin_id becomes the
        // IM's current user.
        UserModel guest = DBManager.getByEq(UserModel.class, "type", 0);
        assertNotNull(guest);
        waitFor(() -> UserManager.isHxLogin() && guest.huanxin_id.equals(EMChatManager.getInstance().getCurrentUser()));
    }
}

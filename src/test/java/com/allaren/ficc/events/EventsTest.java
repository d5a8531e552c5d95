package com.allaren.ficc.events;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.ActiveAct;
import com.allaren.ficc.act.SettingAct;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.manager.UserManager;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.robolectric.shadows.ShadowDialog;

/** Helpers of the events tests: activity links, and other people's phones on the IM stand-in. */
abstract class EventsTest extends AppTest {

    /** Opens an activity from its link (ficc:...?id=&url=[&end=1]), as a page or a banner hands it on. */
    ActiveAct open(String id, boolean past) {
        String url = Constants.BASE_URL + "/h5/activity?id=" + id + "&app=1";
        Uri link = Uri.parse("ficc://active?id=" + id + "&url=" + Uri.encode(url) + (past ? "&end=1" : ""));
        ActiveAct act = start(ActiveAct.class, new Intent(FiccApp.getApp(), ActiveAct.class).setData(link));
        if (!past) {
            waitFor(() -> sign(act).isShown() && sign(act).getText().length() > 0);
        }
        return act;
    }

    static TextView sign(ActiveAct act) {
        return act.findViewById(R.id.tv_sign);
    }

    /** Opens the activity and goes into its venue, the group chat. */
    ChatActivity enter(String id, String groupName) {
        ActiveAct act = open(id, false);
        sign(act).performClick();
        ChatActivity chat = next(ChatActivity.class);
        waitFor(() -> texts(chat.getWindow().getDecorView()).startsWith(groupName));
        return chat;
    }

    /** Logs out from the settings, as a user does before logging in with another account. */
    void logout() {
        SettingAct settings = start(SettingAct.class);
        settings.findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> !UserManager.isLogin() && UserManager.isAnonymLogin());
    }

    /**
     * The IM server's record that these accounts are in the group: the stand-in knows members only
     * from joinGroup in this process (a sign-up from the seed, or the owner who made the group, is
     * unknown to it).
     */
    static void inGroup(String group, String... accounts) {
        for (String account : accounts) {
            as(account, () -> EMGroupManager.getInstance().joinGroup(group));
        }
    }

    interface ImAction {
        void run() throws Exception;
    }

    /** Does something on another person's phone: that account is logged into the IM stand-in meanwhile. */
    static void as(String account, ImAction action) {
        String me = EMChatManager.getInstance().getCurrentUser();
        imLogin(account);
        try {
            action.run();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            if (me != null) {
                imLogin(me);
            } else {
                EMChatManager.getInstance().logout();
            }
        }
    }

    private static void imLogin(String account) {
        boolean[] done = {false};
        EMChatManager.getInstance().login(account, "", new EMCallBack() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        waitFor(() -> done[0]);
    }

    /** Sends a text to the group from the current IM account, as the app of that person does. */
    static void say(String group, String nick, String text) throws Exception {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setReceipt(group);
        message.addBody(new TextMessageBody(text));
        message.setAttribute("nick", nick);
        EMChatManager.getInstance().sendMessage(message);
    }
}

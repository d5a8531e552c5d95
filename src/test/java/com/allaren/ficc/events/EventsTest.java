package com.allaren.ficc.events;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.ActiveAct;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.easemob.ChatActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

/** Helpers of the events tests: activity links, their venues (group chats) and what others say there. */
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

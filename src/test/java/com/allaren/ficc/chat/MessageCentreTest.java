/*
 * Exercises incoming IM messages as user1: one arriving while its chat is open, one arriving while
 * away (a system notification and a tab badge), the message centre list with opening, read marking
 * and swipe-delete, messages of kinds the app does not know, and notices from the noticeAdmin
 * account. Messages are sent through EMChatManager under another account with the as helper, and
 * the tests then wait on the texts the screens show. sendNotice builds notices with the attributes
 * the notice screen reads, and delete drives a row's swipe-to-delete.
 */
package com.allaren.ficc.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.AdminMsgAct;
import com.allaren.ficc.act.GlobalWebViewActivity;
import com.allaren.ficc.act.ImAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.MyPubRequireAct;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.view.FiccSwipeDeleteLayout;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.TextMessageBody;

import org.junit.Test;

/** Receiving messages, the message centre (ImAct) and the notices (AdminMsgAct). */
public class MessageCentreTest extends AppTest {

    /** A notice to user1 as the admin account sends it: type, title and content, and an icon and a link for type 8. */
    private static void sendNotice(int type, String title, String content) {
        // The content goes both into the text body and into the content attribute, so the notice
        // carries it in both places.
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(content));
        message.setAttribute("type", type);
        message.setAttribute("title", title);
        message.setAttribute("content", content);
        // Only type 8 gets the icon, isstore and url attributes; noticesListedOpenedDeleted
        // expects tapping that row to open the web screen with this url.
        if (type == 8) {
            message.setAttribute("icon", "");
            message.setAttribute("isstore", 1);
            message.setAttribute("url", "http://127.0.0.1/live/1");
        }
        // setReceipt names the receiver, and sending under noticeAdmin makes the notice arrive in
        // user1's conversation with that account.
        message.setReceipt("user1");
        as("noticeAdmin", () -> EMChatManager.getInstance().sendMessage(message));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) FiccApp.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Swipes the row open and taps its delete button. */
    private static void delete(View row) {
        ((FiccSwipeDeleteLayout) row.findViewById(R.id.ts_layout)).openDeleteButton();
        // The delete button is tapped only after the layout is opened, as a user would reach it;
        // idle then runs the queued work before callers read the list.
        row.findViewById(R.id.tv_delete).performClick();
        idle();
    }

    private ListView openCentre() {
        ImAct im = start(ImAct.class);
        ListView list = im.findViewById(R.id.listview);
        // The conversation with user2 shows under this name, so waiting for it means the list has
        // loaded before rows are looked up.
        waitFor(() -> texts(list).contains("李娜"));
        return list;
    }

    @Test
    public void messageReachesOpenChat() throws Exception {
        login("13800000001");
        // The chat with id 2 is opened before the message arrives, which is what makes it an open
        // chat that should raise no notification.
        ChatActivity chat = start(ChatActivity.class, new Intent(FiccApp.getApp(), ChatActivity.class).putExtra("id", "2"));
        waitFor(() -> chat.findViewById(R.id.ll_top).isShown());
        as("user2", () -> sendText("user1", "李娜", "在吗？"));
        ListView list = chat.findViewById(R.id.list);
        // The row text puts the sender's name and firm on one line and the message on the next.
        waitFor(() -> texts(list).contains("李娜@中信证券\n在吗？\n"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // The centre row shows no unread count, since the message was read while the chat was
        // open.
        assertFalse(row(openCentre(), "在吗？").findViewById(R.id.tv_count).isShown());
    }

    @Test
    public void messageAwayNotifiesAndCounts() throws Exception {
        login("13800000001");
        MainAct main = start(MainAct.class);
        // The badge lives in the shown tab's fragment view and starts hidden while nothing is
        // unread.
        TextView count = shownTab(main).getView().findViewById(R.id.tv_msg_count);
        assertFalse(count.isShown());
        as("user2", () -> sendText("user1", "李娜", "明天见"));
        waitFor(() -> shadowOf(notifications()).getAllNotifications().size() == 1);
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // The notification text is the sender's name, a colon, then the message.
        assertEquals("李娜:明天见", shadowOf(notification).getContentText().toString());
        assertTrue(count.isShown());
        assertEquals("1", count.getText().toString());

        shownTab(main).getView().findViewById(R.id.ll_top_left).performClick();
        ImAct im = next(ImAct.class);
        ListView list = im.findViewById(R.id.listview);
        waitFor(() -> texts(list).contains("明天见"));
        View row = row(list, "明天见");
        assertEquals("1", ((TextView) row.findViewById(R.id.tv_count)).getText().toString());
        assertEquals("李娜", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // A message received now shows its time as two-digit hours and minutes.
        assertTrue(((TextView) row.findViewById(R.id.tv_time)).getText().toString().matches("\\d\\d:\\d\\d"));

        // the notification opens the chat and goes away
        ChatActivity chat = start(ChatActivity.class, shadowOf(notification.contentIntent).getSavedIntent());
        // Starting the chat with the notification's saved intent stands for tapping it; the
        // notification must be gone once the chat shows the message.
        waitFor(() -> texts(chat.findViewById(R.id.list)).contains("明天见"));
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void centreOpensChatMarksReadAndDeletes() throws Exception {
        login("13800000001");
        as("user2", () -> sendText("user1", "李娜", "明天见"));
        ListView list = openCentre();
        // Opening the chat from its row marks the conversation read; the reopened centre below
        // checks that the count is gone.
        row(list, "明天见").findViewById(R.id.list_item_layout).performClick();
        ChatActivity chat = next(ChatActivity.class);
        waitFor(() -> texts(chat.findViewById(R.id.list)).contains("明天见"));

        list = openCentre();
        assertFalse(row(list, "明天见").findViewById(R.id.tv_count).isShown());
        delete(row(list, "明天见"));
        assertFalse(texts(list).contains("李娜"));
        // A fresh ImAct shows that the deletion lasts, and the next check shows the conversation
        // is removed from the IM store as well, not only from the list.
        ImAct again = start(ImAct.class);
        idle();
        assertFalse(texts(again.findViewById(R.id.listview)).contains("李娜"));
        assertFalse(EMChatManager.getInstance().getAllConversations().containsKey("user2"));
    }

    @Test
    public void messagesOfOtherKindsShowInTheCentreAndTheChat() throws Exception {
        login("13800000001");
        as("user3", () -> {
            EMMessage where = EMMessage.createSendMessage(EMMessage.Type.LOCATION); // from another client
            where.addBody(new LocationMessageBody("上海市浦东新区", 31.2, 121.5));
            where.setReceipt("user1");
            where.setAttribute("nick", "王强");
            // The text is sent after the location, so it is the conversation's last message, which
            // the centre row shows.
            EMChatManager.getInstance().sendMessage(where);
            EMMessage text = EMMessage.createSendMessage(EMMessage.Type.TXT);
            text.addBody(new TextMessageBody("新版本的消息"));
            text.setAttribute("type", 1005); // a kind this version does not know
            text.setReceipt("user1");
            text.setAttribute("nick", "王强");
            EMChatManager.getInstance().sendMessage(text);
        });
        ListView list = start(ImAct.class).findViewById(R.id.listview);
        // The conversation is found by the nick attribute sent with each message.
        waitFor(() -> texts(list).contains("王强"));
        assertTrue(texts(row(list, "王强")).contains("新版本的消息"));
        row(list, "王强").findViewById(R.id.list_item_layout).performClick();
        ChatActivity chat = next(ChatActivity.class);
        // The chat has to list the unknown-type message as text rather than drop it.
        waitFor(() -> texts(chat.findViewById(R.id.list)).contains("新版本的消息"));
    }

    @Test
    public void noticesListedOpenedDeleted() throws Exception {
        login("13800000001");
        sendNotice(7, "需求发布成功", "你的需求已发布");
        sendNotice(8, "直播预告", "今晚8点直播");
        ImAct im = start(ImAct.class);
        ListView list = im.findViewById(R.id.listview);
        // The notices row shows the number of unread notices, 2, above its title.
        waitFor(() -> texts(list).contains("2\n通知"));
        row(list, "通知").findViewById(R.id.list_item_layout).performClick();
        AdminMsgAct notices = next(AdminMsgAct.class);
        ListView rows = notices.findViewById(R.id.loadmorelist);
        // Notices are listed newest first: the type 8 notice, sent second, comes above the type 7
        // one.
        assertEquals("直播预告\n今晚8点直播\n需求发布成功\n你的需求已发布\n", texts(rows));
        // the second row shows its content within itself
        View second = row(rows, "需求发布成功");
        // Equal bottoms mean the row is sized to its item layout, so no part of the content is cut
        // off.
        assertEquals(second.getHeight(), second.findViewById(R.id.list_item_layout).getBottom());

        row(rows, "直播预告").findViewById(R.id.list_item_layout).performClick();
        // Type 8 opens GlobalWebViewActivity with its url attribute as the url extra; type 7 opens
        // MyPubRequireAct.
        Intent web = shadowOf(notices).getNextStartedActivity();
        assertEquals(GlobalWebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("http://127.0.0.1/live/1", web.getStringExtra("url"));
        row(rows, "需求发布成功").findViewById(R.id.list_item_layout).performClick();
        assertEquals(MyPubRequireAct.class.getName(), shadowOf(notices).getNextStartedActivity().getComponent().getClassName());

        delete(row(rows, "直播预告"));
        assertEquals("需求发布成功\n你的需求已发布\n", texts(rows));
        delete(row(rows, "需求发布成功"));
        // With both notices deleted the screen shows only its title and the empty-list message.
        assertEquals("通知\n暂时没有任何通知\n", texts(notices.getWindow().getDecorView()));
        // Deleting also removes the messages from the noticeAdmin conversation in the IM store.
        assertEquals(0, EMChatManager.getInstance().getConversation("noticeAdmin").getAllMsgCount());
    }

    @Test
    public void noticesOpenWithImLoggedOut() throws Exception {
        login("13800000001");
        // Logging out of IM alone leaves the app's own login in place, so AdminMsgAct has to start
        // the IM session itself.
        EMChatManager.getInstance().logout();
        sendNotice(7, "需求发布成功", "你的需求已发布");
        AdminMsgAct notices = start(AdminMsgAct.class);
        // the screen asked for the IM login; the notice that waited arrives
        waitFor(() -> EMChat.getInstance().isLoggedIn());
        ListView rows = notices.findViewById(R.id.loadmorelist);
        waitFor(() -> texts(rows).contains("需求发布成功"));
        assertEquals("通知\n需求发布成功\n你的需求已发布\n", texts(notices.getWindow().getDecorView()));
    }
}

package com.allaren.ficc.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.allaren.ficc.act.GlobalWebViewActivity;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.connect.HXLoginService;
import com.easemob.chat.EMMessage;

/**
 * Starts the app's screens and its IM login service.
 */
public class FiccToAct {

    public static void toAct(Context context, Class<?> cls) {
        start(context, new Intent(context, cls));
    }

    public static void toAct(Context context, Class<?> cls, String key, String value) {
        start(context, new Intent(context, cls).putExtra(key, value));
    }

    /**
     * Opens the screen of one item (a user, a requirement ...), given as the "id" extra.
     */
    public static void toActById(Context context, Class<?> cls, String id) {
        start(context, new Intent(context, cls).putExtra("id", id));
    }

    public static void toActForResult(Activity activity, Class<?> cls, int requestCode) {
        activity.startActivityForResult(new Intent(activity, cls), requestCode);
    }

    /**
     * Brings the screen of intent to the front: an instance already in the task is reused
     * (onNewIntent) and the screens above it are closed.
     */
    public static void toActSingleTask(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        start(context, intent);
    }

    /**
     * Opens the group chat of an activity (aid) whose IM group is hxGroupId.
     */
    public static void toGroupChat(Context context, String aid, String hxGroupId, String groupName) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("type", EMMessage.ChatType.GroupChat.ordinal());
        intent.putExtra("hxid", hxGroupId);
        toActSingleTask(context, intent);
    }

    public static void toLogin(Context context) {
        toAct(context, LoginAct.class);
    }

    /**
     * An in-app link ("ficc...") goes to the screen that handles it; any other url opens in the
     * web view.
     */
    public static void toUri(Context context, String url) {
        if (url.startsWith("ficc")) {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } else {
            start(context, new Intent(context, GlobalWebViewActivity.class).putExtra("url", url));
        }
    }

    /**
     * Asks HXLoginService to log the IM account hxId in (connect true) or out (connect false)
     * for the app's user uid.
     */
    public static void connectService(Context context, String uid, String hxId, String hxPwd, boolean connect) {
        Intent intent = new Intent(context, HXLoginService.class);
        intent.putExtra("user_id", uid);
        intent.putExtra("hx_name", hxId);
        intent.putExtra("hx_password", hxPwd);
        intent.putExtra("action_connect", connect);
        context.startService(intent);
    }

    /**
     * A screen started from a context that is not an Activity (the application) needs a task of
     * its own.
     */
    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}

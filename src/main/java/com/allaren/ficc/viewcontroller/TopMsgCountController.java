package com.allaren.ficc.viewcontroller;

import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.allaren.ficc.FiccApp;
import com.squareup.otto.Subscribe;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Shows the total count of unread IM messages in every top bar count view it was given, and hides
 * them when there is none. It recounts when the IM login finishes, when a message arrives, on
 * logout, and when a screen holding a count view comes back to the front (messages read there).
 */
public class TopMsgCountController {

    private static TopMsgCountController instance;

    private Set<TextView> views = Collections.newSetFromMap(new WeakHashMap<TextView, Boolean>());

    public static TopMsgCountController getInstance() {
        if (instance == null) {
            instance = new TopMsgCountController();
            FiccApp.getBus().register(instance);
        }
        return instance;
    }

    public void add(TextView tv_count) {
        views.add(tv_count);
        tv_count.getViewTreeObserver().addOnWindowFocusChangeListener(
                new ViewTreeObserver.OnWindowFocusChangeListener() {
                    @Override
                    public void onWindowFocusChanged(boolean hasFocus) {
                        if (hasFocus) update();
                    }
                });
        update();
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) return;
        switch (intent.getAction()) {
            case "login_hx":
            case "im_main_new_message_accept":
            case "logout":
                update();
                break;
        }
    }

    private int getUnreadCount() {
        int count = 0;
        Hashtable<String, EMConversation> conversations = EMChatManager.getInstance().getAllConversations();
        if (conversations != null) {
            for (EMConversation conversation : conversations.values()) {
                count += conversation.getUnreadMsgCount();
            }
        }
        return count;
    }

    private void update() {
        int count = getUnreadCount();
        for (TextView tv : views) {
            if (count > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(count > 99 ? "99+" : String.valueOf(count));
            } else {
                tv.setVisibility(View.GONE);
            }
        }
    }
}

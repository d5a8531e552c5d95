// Stand-in for the Easemob IM SDK (com.easemob.chat): a conversation of the in-memory IM
// replacement, with one peer (keyed by the peer's id) or one group (keyed by the group id). All
// of its kept messages are in memory, oldest first, in the mutable list getAllMessages returns.
// Not the maker's code.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMConversation {

    private final String username;
    private volatile boolean group;
    /** Copy-on-write: the SDK thread adds while the UI copies or sorts it. */
    private final List<EMMessage> messages = new CopyOnWriteArrayList<EMMessage>();

    public EMConversation(String username) {
        this(username, false);
    }

    EMConversation(String username, boolean group) {
        this.username = username;
        this.group = group;
    }

    public List<EMMessage> getAllMessages() {
        return messages;
    }

    /** The kept messages; the stand-in keeps them all in memory, so this equals getMsgCount. */
    public int getAllMsgCount() {
        return messages.size();
    }

    public int getMsgCount() {
        return messages.size();
    }

    public int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : messages) {
            if (message.direct == EMMessage.Direct.RECEIVE && message.unread) {
                count++;
            }
        }
        return count;
    }

    public EMMessage getLastMessage() {
        List<EMMessage> snapshot = messages;
        int size = snapshot.size();
        return size == 0 ? null : snapshot.get(size - 1);
    }

    public EMMessage getMessage(int index) {
        return messages.get(index);
    }

    public EMMessage getMessage(String msgId) {
        for (EMMessage message : messages) {
            if (message.getMsgId().equals(msgId)) {
                return message;
            }
        }
        return null;
    }

    public EMMessage getMessage(String msgId, boolean markAsRead) {
        EMMessage message = getMessage(msgId);
        if (message != null && markAsRead) {
            message.unread = false;
        }
        return message;
    }

    /** Keeps the message, once; a group message makes this a group conversation. */
    public synchronized void addMessage(EMMessage message) {
        if (message.getChatType() == EMMessage.ChatType.GroupChat) {
            group = true;
        }
        if (!messages.contains(message)) {
            messages.add(message);
        }
    }

    public synchronized void removeMessage(String msgId) {
        EMMessage message = getMessage(msgId);
        if (message != null) {
            messages.remove(message);
        }
    }

    public void resetUnreadMsgCount() {
        for (EMMessage message : messages) {
            message.unread = false;
        }
    }

    public void markMessageAsRead(String msgId) {
        getMessage(msgId, true);
    }

    /**
     * Loads up to pageSize kept messages older than startMsgId that are not yet in memory. The
     * stand-in keeps every message in memory from the start, so none is left to load.
     */
    public List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        return new ArrayList<EMMessage>();
    }

    public String getUserName() {
        return username;
    }

    public boolean isGroup() {
        return group;
    }

    public boolean getIsGroup() {
        return group;
    }
}

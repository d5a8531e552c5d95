// Stand-in for the Easemob IM SDK (com.easemob.chat): a conversation of the in-memory IM
// replacement, with one peer (keyed by the peer's id) or one group (keyed by the group id). It
// keeps all of its messages (its "database"), oldest first, and the part of them that is loaded
// into memory: the mutable list getAllMessages returns. Loading the conversations
// (EMChatManager.loadAllConversations) loads the newest LOADED_AT_START of them, and
// loadMoreMsgFromDB loads older ones page by page; a message added later is kept and loaded.
// Not the maker's code.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMConversation {

    private final String username;
    /** How many of the newest messages loading the conversations brings into memory. */
    static final int LOADED_AT_START = 20;

    private volatile boolean group;
    /** The loaded messages; copy-on-write: the SDK thread adds while the UI copies or sorts it. */
    private final List<EMMessage> messages = new CopyOnWriteArrayList<EMMessage>();
    /** Every kept message, oldest first; guarded by this. */
    private final List<EMMessage> kept = new ArrayList<EMMessage>();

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

    /** The kept messages, loaded or not. */
    public synchronized int getAllMsgCount() {
        return kept.size();
    }

    public int getMsgCount() {
        return messages.size();
    }

    public synchronized int getUnreadMsgCount() {
        int count = 0;
        for (EMMessage message : kept) {
            if (message.direct == EMMessage.Direct.RECEIVE && message.unread) {
                count++;
            }
        }
        return count;
    }

    public synchronized EMMessage getLastMessage() {
        int size = kept.size();
        return size == 0 ? null : kept.get(size - 1);
    }

    public EMMessage getMessage(int index) {
        return messages.get(index);
    }

    public synchronized EMMessage getMessage(String msgId) {
        for (EMMessage message : kept) {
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
        if (!kept.contains(message)) {
            kept.add(message);
            messages.add(message);
        }
    }

    public synchronized void removeMessage(String msgId) {
        EMMessage message = getMessage(msgId);
        if (message != null) {
            kept.remove(message);
            messages.remove(message);
        }
    }

    public synchronized void resetUnreadMsgCount() {
        for (EMMessage message : kept) {
            message.unread = false;
        }
    }

    public void markMessageAsRead(String msgId) {
        getMessage(msgId, true);
    }

    /**
     * Reads the (up to) pageSize kept messages just older than startMsgId and loads those not in
     * memory yet, in their place; returns the ones it loaded, oldest first (none for an unknown
     * id).
     */
    public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
        List<EMMessage> loaded = new ArrayList<EMMessage>();
        int end = kept.indexOf(getMessage(startMsgId));
        for (int i = Math.max(0, end - pageSize); i < end; i++) {
            if (!messages.contains(kept.get(i))) {
                loaded.add(kept.get(i));
            }
        }
        // the loaded part is always the newest of the kept ones, so the older ones go first
        messages.addAll(0, loaded);
        return loaded;
    }

    /** Loads the conversation anew: only its newest LOADED_AT_START messages are in memory. */
    synchronized void loadNewest() {
        messages.clear();
        messages.addAll(kept.subList(Math.max(0, kept.size() - LOADED_AT_START), kept.size()));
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

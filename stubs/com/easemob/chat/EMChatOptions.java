// Stand-in for the Easemob IM SDK (com.easemob.chat): the options of the in-memory IM
// replacement; only the groups whose messages arrive without a notification. Not the maker's
// code.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

public class EMChatOptions {

    private volatile List<String> receiveNotNotifyGroups = new ArrayList<String>();

    EMChatOptions() {
    }

    /** The groups whose messages EMChatManager.isSlientMessage reports as silent. */
    public void setReceiveNotNoifyGroup(List<String> groupIds) {
        receiveNotNotifyGroups = groupIds == null ? new ArrayList<String>() : new ArrayList<String>(groupIds);
    }

    boolean isReceiveNotNotifyGroup(String groupId) {
        return receiveNotNotifyGroups.contains(groupId);
    }
}

// Part of the stand-in for the Easemob IM SDK (com.easemob.chat): the one process-wide in-memory
// "server" that the IM replacement's classes share. It keeps every account's conversations, the
// messages not yet delivered to an account, each account's blacklist and the group membership
// map, and knows which account this client is logged in as. Not the maker's code.
package com.easemob.chat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ImServer {

    static final class Account {
        final Map<String, EMConversation> conversations = new LinkedHashMap<String, EMConversation>();
        /** Received while another account was current; handed to the listeners at login. */
        final List<EMMessage> undelivered = new ArrayList<EMMessage>();
        final Set<String> blacklist = new HashSet<String>();
    }

    static final Object LOCK = new Object();

    private static final Map<String, Account> ACCOUNTS = new HashMap<String, Account>();
    private static final Map<String, Set<String>> GROUPS = new HashMap<String, Set<String>>();

    /** The account this client is logged in as, null when logged out. */
    static volatile String currentUser;

    private ImServer() {
    }

    /** Forgets every account, group and login: the state of a new process. */
    static void reset() {
        synchronized (LOCK) {
            ACCOUNTS.clear();
            GROUPS.clear();
            currentUser = null;
        }
    }

    /** The account's record, made on demand; a null user (logged out) has a record of its own. */
    static Account account(String user) {
        synchronized (LOCK) {
            String key = user == null ? "" : user;
            Account account = ACCOUNTS.get(key);
            if (account == null) {
                account = new Account();
                ACCOUNTS.put(key, account);
            }
            return account;
        }
    }

    /** The user's conversation with a peer or a group, made on demand. */
    static EMConversation conversation(String user, String id, boolean group) {
        synchronized (LOCK) {
            Map<String, EMConversation> conversations = account(user).conversations;
            EMConversation conversation = conversations.get(id);
            if (conversation == null) {
                conversation = new EMConversation(id, group || GROUPS.containsKey(id));
                conversations.put(id, conversation);
            }
            return conversation;
        }
    }

    /** The members of a group, made on demand; callers hold LOCK while they use it. */
    static Set<String> members(String groupId) {
        synchronized (LOCK) {
            Set<String> members = GROUPS.get(groupId);
            if (members == null) {
                members = new HashSet<String>();
                GROUPS.put(groupId, members);
            }
            return members;
        }
    }

    /** The groups that the user is a member of. */
    static List<String> groupsOf(String user) {
        synchronized (LOCK) {
            List<String> result = new ArrayList<String>();
            for (Map.Entry<String, Set<String>> group : GROUPS.entrySet()) {
                if (group.getValue().contains(user)) {
                    result.add(group.getKey());
                }
            }
            return result;
        }
    }
}

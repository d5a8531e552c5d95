// Stand-in for the Easemob IM SDK (com.easemob.chat): the contacts of the in-memory IM
// replacement; only the blacklist, whose members' messages the current account does not receive.
// Not the maker's code.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

public class EMContactManager {

    private static final EMContactManager INSTANCE = new EMContactManager();

    private EMContactManager() {
    }

    public static EMContactManager getInstance() {
        return INSTANCE;
    }

    /** Blocks username's messages to the current account; with both, also the other way. */
    public void addUserToBlackList(String username, boolean both) throws EaseMobException {
        String user = ImServer.currentUser;
        if (user == null) {
            throw new EaseMobException("not logged in");
        }
        synchronized (ImServer.LOCK) {
            ImServer.account(user).blacklist.add(username);
            if (both) {
                ImServer.account(username).blacklist.add(user);
            }
        }
    }
}

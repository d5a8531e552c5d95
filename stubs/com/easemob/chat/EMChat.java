// Stand-in for the Easemob IM SDK (com.easemob.chat): the client of the in-memory IM replacement
// as a whole (start, logged-in state). Not the maker's code.
package com.easemob.chat;

public class EMChat {

    private static final EMChat INSTANCE = new EMChat();

    private EMChat() {
    }

    public static EMChat getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the client. The stand-in and its "server" live in this process's memory, which is
     * empty when a process starts, so a start begins with no account, group, login, listener or
     * option (this also gives each new Application in one test JVM a clean start).
     */
    public void init() {
        ImServer.reset();
        EMChatManager.getInstance().reset();
    }

    public boolean isLoggedIn() {
        return ImServer.currentUser != null;
    }

    /** Nothing survives the process to log in with at the next start, so this has no effect. */
    public void setAutoLogin(boolean autoLogin) {
    }

    /** Events go to the listeners as soon as they happen, so there is nothing to release here. */
    public void setAppInited() {
    }
}

// Stand-in for the Easemob IM SDK (com.easemob.chat): the groups of the in-memory IM replacement,
// a membership map (group id -> member ids) that decides who receives a group message. Not the
// maker's code.
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.util.List;

public class EMGroupManager {

    private static final EMGroupManager INSTANCE = new EMGroupManager();

    private EMGroupManager() {
    }

    public static EMGroupManager getInstance() {
        return INSTANCE;
    }

    /** The membership map is the only record of groups, so there is nothing to load. */
    public void loadAllGroups() {
    }

    /** The ids of the groups that the current account is a member of. */
    public List<String> getGroupsFromServer() throws EaseMobException {
        return ImServer.groupsOf(currentUser());
    }

    public void joinGroup(String groupId) throws EaseMobException {
        String user = currentUser();
        synchronized (ImServer.LOCK) {
            ImServer.members(groupId).add(user);
        }
    }

    public void exitFromGroup(String groupId) throws EaseMobException {
        String user = currentUser();
        synchronized (ImServer.LOCK) {
            ImServer.members(groupId).remove(user);
        }
    }

    public void removeUserFromGroup(String groupId, String username) throws EaseMobException {
        currentUser();
        synchronized (ImServer.LOCK) {
            ImServer.members(groupId).remove(username);
        }
    }

    /** No group is kept on this side apart from its conversation, which deleteConversation drops. */
    public void deleteLocalGroup(String groupId) {
    }

    private static String currentUser() throws EaseMobException {
        String user = ImServer.currentUser;
        if (user == null) {
            throw new EaseMobException("not logged in");
        }
        return user;
    }
}

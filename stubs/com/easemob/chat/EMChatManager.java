// Stand-in for the Easemob IM SDK (com.easemob.chat): the chat client of the in-memory IM
// replacement. Login makes an account current (sign-in is not rebuilt: any non-empty id is
// accepted); sending keeps the message in the sender's conversation and a received copy in each
// receiver's (the peer, or every member of the group but the sender); a copy for the current
// account goes to the registered EMEventListeners at once, one for another account when that
// account logs in. Callbacks and events run on one background thread of the stand-in. Files
// stay on this machine: a sent file's local path is its remote url, and fetching copies it.
// Not the maker's code.
package com.easemob.chat;

import android.text.TextUtils;
import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.PathUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EMChatManager {

    private static final String TAG = "EMChatManager";
    private static final int ERROR_CODE = 1;
    private static final EMChatManager INSTANCE = new EMChatManager();

    private static final class Registration {
        final EMEventListener listener;
        final Set<EMNotifierEvent.Event> events;

        Registration(EMEventListener listener, Set<EMNotifierEvent.Event> events) {
            this.listener = listener;
            this.events = events;
        }
    }

    private interface Progress {
        void report(int percent);
    }

    private final List<Registration> registrations = new CopyOnWriteArrayList<Registration>();
    private volatile EMChatOptions options = new EMChatOptions();
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "im-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private EMChatManager() {
    }

    public static EMChatManager getInstance() {
        return INSTANCE;
    }

    // ---- account ----

    public void login(final String user, String password, final EMCallBack callback) {
        worker.execute(() -> {
            if (TextUtils.isEmpty(user)) {
                callback.onError(ERROR_CODE, "empty IM user id");
                return;
            }
            List<EMMessage> undelivered;
            synchronized (ImServer.LOCK) {
                ImServer.currentUser = user;
                ImServer.Account account = ImServer.account(user);
                undelivered = new ArrayList<EMMessage>(account.undelivered);
                account.undelivered.clear();
            }
            callback.onSuccess();
            for (EMMessage message : undelivered) {
                deliver(message);
            }
        });
    }

    public void logout() {
        ImServer.currentUser = null;
    }

    public void logout(final EMCallBack callback) {
        worker.execute(() -> {
            logout();
            callback.onSuccess();
        });
    }

    public void logout(boolean unbindDeviceToken, EMCallBack callback) {
        logout(callback);
    }

    public String getCurrentUser() {
        return ImServer.currentUser;
    }

    /** The stand-in has no push service that would show the nick, so nothing keeps it. */
    public void updateCurrentUserNick(String nick) {
    }

    // ---- conversations ----

    /** Loads the current account's conversations, each with its newest messages in memory. */
    public void loadAllConversations() {
        for (EMConversation conversation : getAllConversations().values()) {
            conversation.loadNewest();
        }
    }

    public Hashtable<String, EMConversation> getAllConversations() {
        synchronized (ImServer.LOCK) {
            return new Hashtable<String, EMConversation>(ImServer.account(ImServer.currentUser).conversations);
        }
    }

    public EMConversation getConversation(String username) {
        return ImServer.conversation(ImServer.currentUser, username, false);
    }

    public EMConversation getConversation(String username, boolean isGroup) {
        return ImServer.conversation(ImServer.currentUser, username, isGroup);
    }

    public void deleteConversation(String username) {
        synchronized (ImServer.LOCK) {
            ImServer.account(ImServer.currentUser).conversations.remove(username);
        }
    }

    public EMMessage getMessage(String msgId) {
        for (EMConversation conversation : getAllConversations().values()) {
            EMMessage message = conversation.getMessage(msgId);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /** Keeps a message made on this side; one received for the current user is also delivered. */
    public void importMessage(final EMMessage message, boolean addToConversation) {
        String user = ImServer.currentUser;
        if (addToConversation) {
            keep(user, message);
        }
        if (message.direct == EMMessage.Direct.RECEIVE && user != null && user.equals(message.getTo())) {
            worker.execute(() -> deliver(message));
        }
    }

    public void saveMessage(EMMessage message, boolean addToConversation) {
        if (addToConversation) {
            keep(ImServer.currentUser, message);
        }
    }

    // ---- sending ----

    /** Sends on the caller's thread. */
    public void sendMessage(EMMessage message) throws EaseMobException {
        try {
            send(message, null);
        } catch (EaseMobException e) {
            message.status = EMMessage.Status.FAIL;
            throw e;
        }
    }

    /** Sends on the stand-in's thread; the status is INPROGRESS from the call on. */
    public void sendMessage(final EMMessage message, final EMCallBack callback) {
        message.status = EMMessage.Status.INPROGRESS;
        worker.execute(() -> {
            try {
                send(message, callback);
            } catch (EaseMobException e) {
                message.status = EMMessage.Status.FAIL;
                if (callback != null) {
                    callback.onError(ERROR_CODE, e.getMessage());
                }
            }
        });
    }

    private void send(EMMessage message, final EMCallBack callback) throws EaseMobException {
        String sender = ImServer.currentUser;
        if (sender == null) {
            throw new EaseMobException("not logged in");
        }
        if (TextUtils.isEmpty(message.getTo())) {
            throw new EaseMobException("no receiver");
        }
        message.status = EMMessage.Status.INPROGRESS;
        message.direct = EMMessage.Direct.SEND;
        message.setFrom(sender);
        if (message.getBody() instanceof FileMessageBody) {
            FileMessageBody body = (FileMessageBody) message.getBody();
            String path = body.getLocalUrl();
            File file = path == null ? null : new File(path);
            if (file == null || !file.isFile()) {
                throw new EaseMobException("no file " + path);
            }
            // "uploading" reads the file through; its path is then its url
            transfer(file, null, message, callback == null ? null : percent -> callback.onProgress(percent, null));
            body.setRemoteUrl(file.getAbsolutePath());
            if (body.getFileName() == null) {
                body.setFileName(file.getName());
            }
            if (body instanceof ImageMessageBody && ((ImageMessageBody) body).getThumbnailUrl() == null) {
                ((ImageMessageBody) body).setThumbnailUrl(body.getRemoteUrl());
            }
        }
        // a command is handed on, not kept (saveMessage keeps one if the app wants it)
        if (message.getType() != EMMessage.Type.CMD) {
            keep(sender, message);
        }
        List<EMMessage> forCurrentUser = route(sender, message);
        message.status = EMMessage.Status.SUCCESS;
        if (callback != null) {
            callback.onSuccess();
        }
        for (final EMMessage copy : forCurrentUser) {
            worker.execute(() -> deliver(copy));
        }
    }

    /** Stores a receiver's copy for each receiver; returns the copies for the current account. */
    private List<EMMessage> route(String sender, EMMessage message) {
        List<EMMessage> forCurrentUser = new ArrayList<EMMessage>();
        synchronized (ImServer.LOCK) {
            List<String> receivers = new ArrayList<String>();
            if (message.getChatType() == EMMessage.ChatType.GroupChat) {
                receivers.addAll(ImServer.members(message.getTo()));
                receivers.remove(sender);
            } else {
                receivers.add(message.getTo());
            }
            for (String receiver : receivers) {
                ImServer.Account account = ImServer.account(receiver);
                if (account.blacklist.contains(sender)) {
                    continue;
                }
                EMMessage copy = message.copyForReceiver();
                if (copy.getType() != EMMessage.Type.CMD) {
                    keep(receiver, copy);
                }
                if (receiver.equals(ImServer.currentUser)) {
                    forCurrentUser.add(copy);
                } else {
                    account.undelivered.add(copy);
                }
            }
        }
        return forCurrentUser;
    }

    /** Keeps a message in the user's conversation with its peer or group. */
    private static void keep(String user, EMMessage message) {
        boolean group = message.getChatType() == EMMessage.ChatType.GroupChat;
        String id = group || message.direct == EMMessage.Direct.SEND ? message.getTo() : message.getFrom();
        ImServer.conversation(user, id, group).addMessage(message);
    }

    private void deliver(EMMessage message) {
        EMNotifierEvent.Event event = message.getType() == EMMessage.Type.CMD
                ? EMNotifierEvent.Event.EventNewCMDMessage : EMNotifierEvent.Event.EventNewMessage;
        for (Registration registration : registrations) {
            if (registration.events.contains(event)) {
                try {
                    registration.listener.onEvent(new EMNotifierEvent(event, message));
                } catch (RuntimeException e) {
                    Log.e(TAG, "event listener failed", e);
                }
            }
        }
    }

    // ---- files ----

    /** Fetches a received file into this side's image or voice folder. */
    public void asyncFetchMessage(final EMMessage message) {
        if (!(message.getBody() instanceof FileMessageBody)) {
            return;
        }
        final FileMessageBody body = (FileMessageBody) message.getBody();
        message.status = EMMessage.Status.INPROGRESS;
        worker.execute(() -> {
            try {
                String remote = body.getRemoteUrl();
                if (remote == null) {
                    throw new EaseMobException("no remote url");
                }
                File images = PathUtil.getInstance().getImagePath();
                File dir = message.getType() == EMMessage.Type.VOICE ? new File(images.getParentFile(), "voice") : images;
                File local = new File(dir, new File(remote).getName());
                transfer(new File(remote), local, message, percent -> {
                    EMCallBack callback = body.downloadCallback;
                    if (callback != null) {
                        callback.onProgress(percent, null);
                    }
                });
                body.setLocalUrl(local.getAbsolutePath());
                message.status = EMMessage.Status.SUCCESS;
                EMCallBack callback = body.downloadCallback;
                if (callback != null) {
                    callback.onSuccess();
                }
            } catch (EaseMobException e) {
                message.status = EMMessage.Status.FAIL;
                EMCallBack callback = body.downloadCallback;
                if (callback != null) {
                    callback.onError(ERROR_CODE, e.getMessage());
                }
            }
        });
    }

    /** Copies the file at remoteUrl (a path on this machine) to localPath; no header is needed. */
    public void downloadFile(final String remoteUrl, final String localPath, Map<String, String> headers,
                             final EMCallBack callback) {
        worker.execute(() -> {
            try {
                transfer(new File(remoteUrl), new File(localPath), null, percent -> callback.onProgress(percent, null));
                callback.onSuccess();
            } catch (EaseMobException e) {
                callback.onError(ERROR_CODE, e.getMessage());
            }
        });
    }

    /** Reads source through (and copies it to target unless target is null or the same file). */
    private static void transfer(File source, File target, EMMessage message, Progress progress) throws EaseMobException {
        try {
            if (!source.isFile()) {
                throw new EaseMobException("no file " + source);
            }
            boolean copy = target != null && !source.getCanonicalFile().equals(target.getCanonicalFile());
            if (copy) {
                target.getParentFile().mkdirs();
            }
            long total = source.length();
            long done = 0;
            int reported = -1;
            byte[] buffer = new byte[8192];
            InputStream in = new FileInputStream(source);
            OutputStream out = copy ? new FileOutputStream(target) : null;
            try {
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (out != null) {
                        out.write(buffer, 0, read);
                    }
                    done += read;
                    int percent = total == 0 ? 100 : (int) (done * 100 / total);
                    if (percent != reported) {
                        reported = percent;
                        if (message != null) {
                            message.progress = percent;
                        }
                        if (progress != null) {
                            progress.report(percent);
                        }
                    }
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
            if (reported != 100) {
                if (message != null) {
                    message.progress = 100;
                }
                if (progress != null) {
                    progress.report(100);
                }
            }
        } catch (IOException e) {
            throw new EaseMobException(e.toString());
        }
    }

    // ---- events and bookkeeping ----

    public void registerEventListener(EMEventListener listener) {
        register(listener, EnumSet.allOf(EMNotifierEvent.Event.class));
    }

    public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
        register(listener, EnumSet.copyOf(Arrays.asList(events)));
    }

    private void register(EMEventListener listener, Set<EMNotifierEvent.Event> events) {
        unregisterEventListener(listener);
        registrations.add(new Registration(listener, events));
    }

    public void unregisterEventListener(EMEventListener listener) {
        for (Registration registration : registrations) {
            if (registration.listener == listener) {
                registrations.remove(registration);
            }
        }
    }

    /** A new start of the client (EMChat.init) has no listeners and no options yet. */
    void reset() {
        registrations.clear();
        options = new EMChatOptions();
    }

    /** Marks the sender's copy of a message that the current account has read as acked. */
    public void ackMessageRead(String from, String msgId) {
        String reader = ImServer.currentUser;
        synchronized (ImServer.LOCK) {
            EMConversation conversation = ImServer.account(from).conversations.get(reader);
            EMMessage sent = conversation == null ? null : conversation.getMessage(msgId);
            if (sent != null) {
                sent.isAcked = true;
            }
        }
    }

    /** The stand-in keeps no notification state that would depend on the app being in front. */
    public void activityResumed() {
    }

    /** A message is silent when it belongs to a group set with setReceiveNotNoifyGroup. */
    public boolean isSlientMessage(EMMessage message) {
        return message.getChatType() == EMMessage.ChatType.GroupChat && options.isReceiveNotNotifyGroup(message.getTo());
    }

    public EMChatOptions getChatOptions() {
        return options;
    }
}

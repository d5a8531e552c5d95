/*
 * Binds the messages of one group conversation from the chat SDK to list rows, loading them from
 * EMChatManager when built and again on refresh. Each message gets one of six row types from its
 * kind (text, image or voice) and its direction. getView then inflates or reuses the row, binds
 * the message into its ViewHolders tag, runs the handler for that kind, and fills the shared
 * avatar, nick, resend and timestamp parts. Sends and downloads go through EMChatManager with
 * callbacks that update rows via activity.runOnUiThread. The activity must be a ChatActivity, and
 * updateActive supplies the owner and guest used for colors and owner-only actions.
 */
package com.allaren.ficc.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.Direct;
import com.easemob.chat.EMMessage.Status;
import com.easemob.chat.EMMessage.Type;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.allaren.ficc.R;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.act.ViewImgAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.dataloader.GroupContactLoader;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.CommonUtils;
import com.allaren.ficc.easemob.ImageCache;
import com.allaren.ficc.easemob.LoadImageTask;
import com.allaren.ficc.easemob.VoicePlayClickListener;
import com.allaren.ficc.manager.GroupContactManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.model.GroupContact;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.FileUtils;
import com.allaren.ficc.util.NetUtils;
import com.allaren.ficc.util.TDebug;
import com.allaren.ficc.view.WebImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * mContext, used throughout, comes from BaseAdapter through super(context); getCount and getItem
 * here read only mTotlaMessages.
 */
public class GroupMessageAdapter extends BaseAdapter<EMMessage> {

    private static final String TAG = "msg";
    /**
     * Snapshot of the conversation's messages in SDK order. It changes only in the constructor and
     * in refresh, so a message added to the conversation appears only after refresh.
     */
    private List<EMMessage> mTotlaMessages = new ArrayList<>();
    private String myHead;
    private String myName;
    private LayoutInflater inflater;
    private Activity activity;
    private String username;
    private ActionCallBack callBack;
    /**
     * Maps a message id to the timer polling that image's upload progress. An entry is replaced,
     * after its old timer is cancelled, each time the message is bound while INPROGRESS.
     */
    private Map<String, Timer> timers = new Hashtable<String, Timer>();
    private GroupContactLoader contactLoader;
    /**
     * Bounds in pixels for a voice bubble's width, used by getViewLength. voice_max is half the
     * screen width and voice_min is 80dp converted to pixels.
     */
    private int voice_max;
    private int voice_min;
    private int[] screenWH;
    /**
     * Fallback image size, a square with sides half the screen width, used when the message has no
     * usable width and height.
     */
    private int[] defaultShow;

    private static final int MESSAGE_TYPE_RECV_TXT = 0;
    private static final int MESSAGE_TYPE_SENT_TXT = 1;
    private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
    private static final int MESSAGE_TYPE_RECV_IMAGE = 3;
    private static final int MESSAGE_TYPE_SENT_VOICE = 4;
    private static final int MESSAGE_TYPE_RECV_VOICE = 5;
    /**
     * Set through updateActive and null until then. While null, getUserType returns 0 and the
     * kick-out and reply actions do nothing.
     */
    private ActiveModel activeModel;
    /**
     * Relative directory names. Of these, this class reads only IMAGE_DIR, passed as the remote
     * directory for a sent image whose local file is gone.
     */
    public static final String VOICE_DIR = "chat/audio/";
    public static final String VIDEO_DIR = "chat/video";
    public static final String IMAGE_DIR = "chat/image/";
    private String uid;

    /**
     * groupid is kept in username and used as the conversation id for every EMChatManager lookup.
     * The user's avatar and name are read once here, so a later profile change shows only in a new
     * adapter. On a 1080-pixel-wide screen voice_max is 540 and defaultShow is 540 by 540.
     */
    public GroupMessageAdapter(Context context, String groupid, Activity act, ActionCallBack callBack) {
        super(context);
        inflater = LayoutInflater.from(context);
        this.username = groupid;
        myHead = UserManager.getUserInfo().headimg;
        myName = UserManager.getUserInfo().name;
        screenWH = FiccUtil.getWH(act);
        voice_max = screenWH[0] / 2;
        defaultShow = new int[] { screenWH[0] / 2, screenWH[0] / 2 };
        voice_min = FiccUtil.getPXbyDP(mContext, 80);
        this.callBack = callBack;
        activity = act;
        contactLoader = new GroupContactLoader(callBack);

        EMConversation conversation = EMChatManager.getInstance()
                .getConversation(username);
        // Loads the first list without resetting the unread count; refresh resets it.
        mTotlaMessages.addAll(conversation.getAllMessages());

    }

    /**
     * Replaces the whole list rather than appending, clears the conversation's unread count, and
     * calls notifyDataSetChanged directly, so it belongs on the main thread.
     */
    public void refresh() {
        mTotlaMessages.clear();
        EMConversation conversation = EMChatManager.getInstance()
                .getConversation(username);
        conversation.resetUnreadMsgCount();
        mTotlaMessages.addAll(conversation.getAllMessages());
        notifyDataSetChanged();
    }

    public void updateActive(ActiveModel active) {
        this.activeModel = active;
    }

    @Override
    public EMMessage getItem(int position) {
        return mTotlaMessages == null ? null : mTotlaMessages.get(position);
    }

    @Override
    public int getCount() {
        return mTotlaMessages == null ? 0 : mTotlaMessages.size();
    }

    /**
     * Maps kind and direction to 0..5; for example a received IMAGE gives 3 and a sent VOICE gives
     * 4. Any other body type leaves -1, which equals AdapterView.ITEM_VIEW_TYPE_IGNORE, so the
     * list does not keep those rows for reuse.
     */
    @Override
    public int getItemViewType(int position) {
        EMMessage message = getItem(position);
        int viewType = -1;
        switch (message.getType()) {
            case TXT:
                viewType = message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT
                        : MESSAGE_TYPE_SENT_TXT;
                break;
            case IMAGE:
                viewType = message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE
                        : MESSAGE_TYPE_SENT_IMAGE;
                break;
            case VOICE:
                viewType = message.direct == Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE
                        : MESSAGE_TYPE_SENT_VOICE;
                break;
        }

        return viewType;
    }

    /**
     * Must equal the number of types, 0..5, that getItemViewType can return, since the list sizes
     * its recycling pools from it.
     */
    @Override
    public int getViewTypeCount() {
        return 6;
    }

    /**
     * Inflates with a null parent, so the list's layout parameters are not applied at inflate
     * time.
     */
    private View createViewByMessage(EMMessage message, int position) {
        View view = null;
        switch (getItemViewType(position)) {
            case MESSAGE_TYPE_RECV_TXT:
                view = inflater.inflate(R.layout.row_received_message, null);
                break;
            case MESSAGE_TYPE_SENT_TXT:
                view = inflater.inflate(R.layout.row_sent_message, null);
                break;
            case MESSAGE_TYPE_SENT_IMAGE:
                view = inflater.inflate(R.layout.row_sent_picture, null);
                break;
            case MESSAGE_TYPE_RECV_IMAGE:
                view = inflater.inflate(R.layout.row_received_picture, null);
                break;
            case MESSAGE_TYPE_SENT_VOICE:
                view = inflater.inflate(R.layout.row_sent_voice, null);
                break;
            case MESSAGE_TYPE_RECV_VOICE:
                view = inflater.inflate(R.layout.row_received_voice, null);
                break;
            // Reached only for view type -1. It falls back to a text row chosen by direction, and
            // ViewHolders gives that row a text holder.
            default:
                view = message.direct == EMMessage.Direct.RECEIVE ? inflater
                        .inflate(R.layout.row_received_message, null) : inflater
                        .inflate(R.layout.row_sent_message, null);
                break;
        }

        return view;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final EMMessage message = getItem(position);
        final int type = getItemViewType(position);
        ViewHolders holder;
        if (convertView == null) {
            convertView = createViewByMessage(message, position);
            holder = new ViewHolders(convertView, type);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolders) convertView.getTag();
        }
        holder.setData(message);

        // 对于普通Item
        switch (type) {
            case MESSAGE_TYPE_RECV_TXT:
            case MESSAGE_TYPE_SENT_TXT:
                handleTextMessage(message, holder, position);
                break;
            case MESSAGE_TYPE_SENT_IMAGE:
            case MESSAGE_TYPE_RECV_IMAGE:
                handleImageMessage(message, holder);
                break;
            case MESSAGE_TYPE_SENT_VOICE:
            case MESSAGE_TYPE_RECV_VOICE:
                handleVoiceMessage(message, holder);
                break;

            default:
                // not supported

        }
        // 处理公共部分
        if (holder.contentHolder instanceof HeadHolder) {
            // ViewHolders builds only TextHolder, ImageHolder or VoiceHolder, all HeadHolder
            // subclasses, so this block runs for every row.
            final HeadHolder headHolder = (HeadHolder) holder.contentHolder;
            final GroupContact contact = GroupContactManager.getInstance()
                    .getContact(message.getFrom());
            // A missing contact starts a load through contactLoader. The load is started again on
            // each bind until GroupContactManager returns the contact, and this bind falls back to
            // the message's nick attribute.
            if (contact == null) {
                contactLoader.load(message.getFrom());
            }
            if (message.direct == EMMessage.Direct.RECEIVE) {
                String nick = "";
                // Without a contact, the nick comes from the message's nick attribute and stays
                // empty when the attribute is missing. The avatar is not set in that case.
                if (contact == null) {
                    try {
                        nick = message.getStringAttribute("nick");
                    } catch (EaseMobException e) {
                    }
                } else {
                    // A known contact shows as name@unit; for example name Ann and unit Sales give
                    // Ann@Sales. An empty head falls back to the default avatar.
                    nick = contact.name + "@" + contact.unit;
                    if (!TextUtils.isEmpty(contact.head)) {
                        headHolder.iv_avatar.setCycleImageUrl(contact.head);
                    } else {
                        headHolder.iv_avatar.setImageResource(R.drawable.avatar_small);
                    }
                }
                headHolder.tv_nick_unit.setVisibility(View.VISIBLE);
                headHolder.tv_nick_unit.setText(nick);

                final String finalNick = nick;
                // Only the event owner can act. When the current user id equals
                // activeModel.owner_id, the sender name and displayed nick go to callBack with
                // KICK_OUT. The press is consumed either way, so it never also fires the click.
                headHolder.iv_avatar.setOnLongClickListener(new OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (activeModel != null) {
                            if (UserManager.getUserId().equals(activeModel.owner_id)) {
                                callBack.onSuccess(null, ChatActivity.KICK_OUT, message.getFrom(), finalNick);
                            }
                        }
                        return true;
                    }
                });

                headHolder.iv_avatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Prefers the contact's uid. Otherwise it strips "user" from the sender
                        // name, so user42 opens the profile of user 42.
                        String userId = "";
                        if (contact != null && !TextUtils.isEmpty(contact.uid)) {
                            userId = contact.uid;
                        } else {
                            userId = message.getFrom().replace("user", "");
                        }
                        FiccToAct.toActById(mContext, UserDetailAct.class, userId);
                    }
                });

            } else {
                // Sent rows show the avatar captured in the constructor, or the default drawable
                // when that is empty; no nick is set for them.
                if (!TextUtils.isEmpty(myHead)) {
                    headHolder.iv_avatar.setCycleImageUrl(myHead);
                } else {
                    headHolder.iv_avatar.setImageResource(R.drawable.avatar_small);
                }
            }
        }
        // Only sent rows whose holder exposes a resend view get the confirm-and-resend tap. Text,
        // image and voice holders return ll_fail. Confirming reports action 10000 with the row
        // position.
        if (message.direct == EMMessage.Direct.SEND
                && holder.contentHolder != null && holder.contentHolder.getReSendView() != null) {
            holder.contentHolder.getReSendView().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    FiccUtil.showAlert(
                            activity.getString(R.string.confirm_resend),
                            activity, new ActionCallBack() {

                                @Override
                                public void onSuccess(Object obj, int action, String... message) {
                                    // Reports the position captured at bind time. If the list is
                                    // refreshed before the user confirms, that position can refer
                                    // to another message.
                                    callBack.onSuccess(position, ChatActivity.RE_SEND_MSG, "");
                                }

                                @Override
                                public void onFailed(VolleyError error) {

                                }
                            });
                }
            });
        }

        // The first row always shows its time. The offline notice tv_net_tip appears only on rows
        // whose timestamp is shown and only when NetUtils reports no connection at bind time, so
        // it changes only when the row is bound again.
        if (position == 0) {
            holder.timestamp.setText(DateUtils.getTimestampString(new Date(
                    message.getMsgTime())));
            holder.timestamp.setVisibility(View.VISIBLE);
            if (NetUtils.isNetConnected(mContext)) {
                holder.tv_net_tip.setVisibility(View.GONE);
            } else {
                holder.tv_net_tip.setVisibility(View.VISIBLE);
            }
        } else {
            // 两条消息时间离得如果稍长，显示时间
            if (DateUtils.isCloseEnough(message.getMsgTime(),
                    getItem(position - 1).getMsgTime())) {
                // isCloseEnough compares this message with the previous one in the list. Close
                // messages hide both the time and the network notice, so a burst of messages
                // shares one header.
                holder.timestamp.setVisibility(View.GONE);
                holder.tv_net_tip.setVisibility(View.GONE);
            } else {
                if (NetUtils.isNetConnected(mContext)) {
                    holder.tv_net_tip.setVisibility(View.GONE);
                } else {
                    holder.tv_net_tip.setVisibility(View.VISIBLE);
                }
                holder.timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
                holder.timestamp.setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    /**
     * Posts notifyDataSetChanged to the main thread, so it can be called from any thread.
     */
    private void notiOnMain() {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Maps a voice length in seconds to a bubble width. Under 5 s gives voice_min, 60 s or more
     * gives voice_max, and in between the width grows linearly from voice_min at 0 s. With
     * voice_min 240 and voice_max 540, 30 s gives 240 + (int)(300 * 0.5) = 390, and 5 s gives 240
     * + 25 = 265.
     */
    private int getViewLength(float second) {
        int realLength = 0;
        if (second >= 60) {
            realLength = voice_max;
        } else if (second < 5) {
            realLength = voice_min;
        } else {
            float size = second / 60;
            realLength = voice_min + (int) ((voice_max - voice_min) * size);
        }
        return realLength;
    }

    /**
     * Sets the length label and bubble width and attaches a VoicePlayClickListener built with this
     * adapter, then chooses the icon and status views. The cast of activity to ChatActivity below
     * means any adapter that shows voice messages must be given a ChatActivity.
     */
    private void handleVoiceMessage(final EMMessage message, final ViewHolders holders) {
        final VoiceMessageBody voiceMessageBody = (VoiceMessageBody) message.getBody();
        TDebug.e("ficc_file", voiceMessageBody.getFileName() + "     "
                + voiceMessageBody.getRemoteUrl() + "     "
                + voiceMessageBody.getSecret());
        final VoiceHolder holder = (VoiceHolder) holders.contentHolder;

        // The length shows as its number followed by a double quote; for example, 12 shows as 12".
        holder.tv_length.setText(voiceMessageBody.getLength() + "\"");

        // These are LinearLayout.LayoutParams, which suit only a LinearLayout parent of rl_voice.
        holder.rl_voice.setLayoutParams(new LayoutParams(getViewLength(voiceMessageBody.getLength()), ViewGroup.LayoutParams.WRAP_CONTENT));

        holder.rl_voice.setOnClickListener(new VoicePlayClickListener(
                message, holder.iv_voice, holder.iv_unread_voice,
                this, activity, username));

        // 如果是正在播放的消息
        if (((ChatActivity) activity).playMsgId != null
                && ((ChatActivity) activity).playMsgId.equals(message.getMsgId())
                && VoicePlayClickListener.isPlaying) {
            // The message currently playing, as given by ChatActivity.playMsgId and
            // VoicePlayClickListener.isPlaying, gets an animated icon started here. The cast
            // requires voice_from_icon and voice_to_icon to be AnimationDrawable resources.
            if (message.direct == Direct.RECEIVE) {
                holder.iv_voice.setImageResource(R.drawable.voice_from_icon);
            } else {
                holder.iv_voice.setImageResource(R.drawable.voice_to_icon);
            }
            AnimationDrawable voiceAnimation = (AnimationDrawable) holder.iv_voice.getDrawable();
            voiceAnimation.start();
        } else {
            // 否则，根据出入消息，播放对应的背景图
            if (message.direct == Direct.RECEIVE) {
                // Other rows get still icons, which also stops showing the animation on a recycled
                // row that was playing before.
                holder.iv_voice.setImageResource(R.drawable.chatfrom_voice_playing);
            } else {
                holder.iv_voice.setImageResource(R.drawable.chatto_voice_playing);
            }
        }
        // 语音可能是发送的，也可能是接收的
        if (message.direct == Direct.RECEIVE) {
            // A received voice shows the unread dot until the SDK marks it listened.
            if (message.isListened()) {
                holder.iv_unread_voice.setVisibility(View.INVISIBLE);
            } else {
                holder.iv_unread_voice.setVisibility(View.VISIBLE);
            }
            // CREATE means the file is not fetched yet, so a fetch starts. INPROGRESS shows the
            // spinner and sets a download callback that hides it, and on success refreshes the
            // list.
            if (message.status == EMMessage.Status.CREATE) {
                EMChatManager.getInstance().asyncFetchMessage(message);
            } else if (message.status == EMMessage.Status.INPROGRESS) {
                holder.pb_sending.setVisibility(View.VISIBLE);
                ((FileMessageBody) message.getBody()).setDownloadCallback(new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.pb_sending.setVisibility(View.INVISIBLE);
                                notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onError(int code, String message) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                holder.pb_sending.setVisibility(View.INVISIBLE);
                            }
                        });
                    }
                });
            } else {
                holder.pb_sending.setVisibility(View.INVISIBLE);
            }
            // Received rows stop here; the send-status switch below applies only to sent voice.
            return;
        } else {
            // A sent voice in any status other than SUCCESS, FAIL or INPROGRESS, such as CREATE,
            // is sent now, and its row is updated through updateSendedView.
            switch (message.status) {
                case SUCCESS:
                    holder.pb_sending.setVisibility(View.GONE);
                    holder.ll_fail.setVisibility(View.GONE);
                    break;
                case FAIL:
                    holder.pb_sending.setVisibility(View.GONE);
                    holder.ll_fail.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS:
                    holder.pb_sending.setVisibility(View.VISIBLE);
                    holder.ll_fail.setVisibility(View.GONE);
                    break;

                default:
                    sendMsgInBackground(message, holder);
                    break;
            }
        }
    }

    /**
     * Returns 1 for the owner, 2 for the guest, and 0 otherwise or when no active model is set.
     * The sender name is "user" + id, so owner_id "42" matches "user42" (and not "user142").
     */
    private int getUserType(EMMessage message) {
        int ret = 0;
        String from = message.getFrom();
        if (activeModel != null) {
            if (from.equals("user" + activeModel.owner_id)) {
                ret = 1;
            } else if (from.equals("user" + activeModel.guest_id)) {
                ret = 2;
            }
        }
        return ret;
    }

    /**
     * Colors the text by sender role (owner, guest or other), wires long-press copy, then shows
     * send status for sent messages or a reply tap for received ones. Long-press reports the
     * bind-time position with RESULT_CODE_COPY, so callBack has to find the message by position.
     */
    private void handleTextMessage(final EMMessage message, ViewHolders holder,
            final int position) {
        final TextMessageBody txtBody = (TextMessageBody) message.getBody();
        final TextHolder textHolder = (TextHolder) holder.contentHolder;
        switch (getUserType(message)) {
            case 1:
                textHolder.tv_chatcontent.setTextColor(mContext.getResources().getColor(R.color.text_im_owner));
                break;
            case 2:
                textHolder.tv_chatcontent.setTextColor(mContext.getResources().getColor(R.color.text_im_guest));
                break;
            default:
                textHolder.tv_chatcontent.setTextColor(mContext.getResources().getColor(R.color.text_333333));
                break;
        }
        textHolder.tv_chatcontent.setText(txtBody.getMessage());
        textHolder.tv_chatcontent.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                callBack.onSuccess(position, ChatActivity.RESULT_CODE_COPY);
                return true;
            }
        });
        if (message.direct == EMMessage.Direct.SEND) {
            switch (message.status) {
                case SUCCESS: // 发送成功
                    textHolder.pb_sending.setVisibility(View.GONE);
                    textHolder.ll_fail.setVisibility(View.GONE);
                    break;
                case FAIL: // 发送失败
                    textHolder.pb_sending.setVisibility(View.GONE);
                    textHolder.ll_fail.setVisibility(View.VISIBLE);
                    break;
                case INPROGRESS: // 发送中
                    // With no network, an in-progress send is marked FAIL on the message itself.
                    // The method then runs once more, takes the FAIL branch and shows the resend
                    // view.
                    if (!NetUtils.isNetConnected(mContext)) {
                        message.status = EMMessage.Status.FAIL;
                        handleTextMessage(message, holder, position);
                    } else {
                        textHolder.pb_sending.setVisibility(View.VISIBLE);
                        textHolder.ll_fail.setVisibility(View.GONE);
                    }
                    break;

                // Other statuses, such as CREATE, start the send here.
                default:
                    sendMsgInBackground(message, textHolder);
                    break;
            }

        } else {
            // Only the owner or the guest may reply. The quoted prefix is the nick, the text and
            // two separators; for example, nick Ann and text hi give "Ann : hi : ". Unlike the row
            // header, a known contact gives only its name here.
            textHolder.tv_chatcontent.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (activeModel != null) {
                        if (UserManager.getUserId().equals(activeModel.owner_id) ||
                                UserManager.getUserId().equals(activeModel.guest_id)) {
                            String nick = "";
                            final GroupContact contact = GroupContactManager.getInstance()
                                    .getContact(message.getFrom());
                            if (contact == null) {
                                try {
                                    nick = message.getStringAttribute("nick");
                                } catch (EaseMobException e) {

                                }
                            } else {
                                nick = contact.name;
                            }
                            nick = nick + " : " + txtBody.getMessage() + " : ";
                            callBack.onSuccess(null, ChatActivity.RESPONSE_TO, nick);
                        }
                    }
                }
            });
        }

    }

    /**
     * Sizes the picture from the message's img_width and img_height attributes, then loads or
     * fetches the picture, and for sent images shows upload status. Received images return before
     * the status switch, so their download progress runs only through showDownloadImageProgress.
     */
    private void handleImageMessage(final EMMessage message, ViewHolders holder) {
        final ImageHolder imageHolder = (ImageHolder) holder.contentHolder;
        ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
        int[] show;
        try {
            // On a 1080-pixel screen an 800x600 image shows at 360x270. A 0 width or height gives
            // null, and a flat 1000x1 image gives a height of 360*1/1000 = 0; both fall back to
            // defaultShow. A missing attribute throws and also falls back.
            show = getImageShowSize(message.getIntAttribute("img_width"), message.getIntAttribute("img_height"));
            if (show == null || show[1] == 0) { // 服务端没有保存图片宽高
                show = defaultShow;
            }
        } catch (EaseMobException e) {
            show = defaultShow; // 没有获取到宽高数据
        }
        // These are RelativeLayout.LayoutParams, which suit only a RelativeLayout parent of
        // iv_sendPicture.
        imageHolder.iv_sendPicture
                .setLayoutParams(new RelativeLayout.LayoutParams(
                        show[0],
                        show[1]));
        if (message.direct == EMMessage.Direct.RECEIVE) {
            if (message.status == EMMessage.Status.CREATE) {
                // 调用sdk的下载方法
                EMChatManager.getInstance().asyncFetchMessage(message);
            } else if (message.status == EMMessage.Status.INPROGRESS) {
                // While the download runs, the progress views are tied to it, and a fetch is
                // started again only when the body already has a local path.
                showDownloadImageProgress(message, imageHolder.loadHolder,
                        !TextUtils.isEmpty(imgBody.getLocalUrl()));
            } else if (imgBody.getLocalUrl() != null) {
                // After download, the local paths are derived from the remote and thumbnail URLs
                // through CommonUtils, not taken from getLocalUrl. A null local URL leaves the row
                // as it is.
                String remotePath = imgBody.getRemoteUrl();
                String filePath = CommonUtils.getImagePath(remotePath);
                String thumbRemoteUrl = imgBody.getThumbnailUrl();
                String thumbnailPath = CommonUtils
                        .getThumbnailImagePath(thumbRemoteUrl);
                imageHolder.loadHolder.hide();
                showImageView(thumbnailPath, imageHolder.iv_sendPicture,
                        filePath, imgBody.getRemoteUrl(),
                        message, R.drawable.chatfrom_bg_normal, show);
            }
            return;
        }

        // 发送方的图片消息
        String filePath = imgBody.getLocalUrl();
        // When the local file exists, remoteDir is null, so a tap opens only the local file.
        // Otherwise IMAGE_DIR is passed as the remote directory, and showBigImage puts it in the
        // remotepath extra.
        if (filePath != null && new File(filePath).exists()) {
            showImageView(CommonUtils.getThumbnailImagePath(filePath),
                    imageHolder.iv_sendPicture, filePath, null, message,
                    R.drawable.chatto_bg_normal, show);
        } else {
            // 本地文件不存在，则显示远程图
            showImageView(CommonUtils.getThumbnailImagePath(filePath),
                    imageHolder.iv_sendPicture, filePath, IMAGE_DIR, message,
                    R.drawable.chatto_bg_normal, show);
        }
        // INPROGRESS starts the polling timer below. Statuses other than the three listed, such as
        // CREATE, start the upload through sendPictureMessage.
        switch (message.status) {
            case SUCCESS: // 已发送
                imageHolder.loadHolder.pb_download.setVisibility(View.GONE);
                imageHolder.loadHolder.tv_percent.setVisibility(View.GONE);
                imageHolder.ll_fail.setVisibility(View.GONE);
                break;
            case FAIL: // 发送失败
                imageHolder.loadHolder.pb_download.setVisibility(View.GONE);
                imageHolder.loadHolder.tv_percent.setVisibility(View.GONE);
                imageHolder.ll_fail.setVisibility(View.VISIBLE);
                break;
            case INPROGRESS: // 发送中
                imageHolder.loadHolder.pb_download.setVisibility(View.VISIBLE);
                imageHolder.loadHolder.tv_percent.setVisibility(View.VISIBLE);
                imageHolder.ll_fail.setVisibility(View.GONE);
                // One polling timer per message id, for the row that shows the message: a new bind
                // of the message (on this row or on a recycled one) cancels the earlier bind's
                // timer. It starts at once, then every 500 ms copies message.progress into the
                // percent label, and cancels itself on SUCCESS or FAIL, or once its row shows
                // another message.
                if (timers.containsKey(message.getMsgId())) {
                    timers.get(message.getMsgId()).cancel();
                }
                final Timer timer = new Timer();
                // 把此事件的发送Timer放到timers里面
                timers.put(message.getMsgId(), timer);
                timer.schedule(new TimerTask() {
                                       @Override
                                       public void run() {
                                           // Timer runs its task on its own thread, so each tick
                                           // posts the holder check and the view changes to the
                                           // main thread.
                                           activity.runOnUiThread(new Runnable() {
                                               @Override
                                               public void run() {
                                                   if (imageHolder.message != message) {
                                                       timer.cancel();
                                                       return;
                                                   }
                                                   imageHolder.loadHolder.tv_percent
                                                           .setText(message.progress
                                                                   + "%");
                                                   if (message.status == Status.SUCCESS) {
                                                       imageHolder.loadHolder.pb_download
                                                               .setVisibility(View.GONE);
                                                       imageHolder.loadHolder.tv_percent
                                                               .setVisibility(View.GONE);
                                                       timer.cancel();
                                                   } else if (message.status == Status.FAIL) {
                                                       imageHolder.loadHolder.pb_download
                                                               .setVisibility(View.GONE);
                                                       imageHolder.loadHolder.tv_percent
                                                               .setVisibility(View.GONE);
                                                       imageHolder.ll_fail
                                                               .setVisibility(View.VISIBLE);
                                                       Toast.makeText(
                                                               activity,
                                                               activity.getString(R.string.send_fail)
                                                                       + activity.getString(R.string.connect_failuer_toast),
                                                               Toast.LENGTH_LONG)
                                                               .show();
                                                       timer.cancel();
                                                   }
                                               }
                                           });
                                       }
                                   }, 0, 500);
                break;

            default:
                sendPictureMessage(message, imageHolder);
                break;
        }

    }

    /**
     * Returns false only when none of three files exists: the body's local path, the local copy
     * derived from the remote URL, and the one derived from the thumbnail URL. Any one of them
     * present gives true.
     */
    private boolean checkImgExist(ImageMessageBody imgBody) { // 检测图片消息的图片是否存在
        boolean ret = true;
        String filePath = imgBody.getLocalUrl();
        if (!FileUtils.isFileExists(filePath)) {
            String remoteUrl = imgBody.getRemoteUrl();
            String localOriginalPath = CommonUtils.getImagePath(remoteUrl);
            String thumbRemoteUrl = imgBody.getThumbnailUrl();
            String localThumbPath = CommonUtils.getThumbnailImagePath(thumbRemoteUrl);
            if (!FileUtils.isFileExists(localOriginalPath) &&
                    !FileUtils.isFileExists(localThumbPath)) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * 图片消息发送
     */
    private void sendPictureMessage(final EMMessage message,
            final ImageHolder holder) {
        // Resets the progress views to 0% and hands the message to EMChatManager.sendMessage. An
        // exception thrown while starting the send is dropped, and the progress views stay as just
        // set.
        try {

            holder.loadHolder.pb_download.setVisibility(View.VISIBLE);
            holder.loadHolder.tv_percent.setVisibility(View.VISIBLE);
            holder.loadHolder.tv_percent.setText("0%");

            EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

                @Override
                public void onSuccess() {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // the row may show another message by now (see the upload timer)
                            if (holder.message == message) {
                                holder.loadHolder.pb_download.setVisibility(View.GONE);
                                holder.loadHolder.tv_percent.setVisibility(View.GONE);
                            }
                        }
                    });
                }

                @Override
                public void onError(int code, String error) {
                    switch (code) {
                        // Code -2000 shows the not-in-group toast instead and leaves the progress
                        // and fail views unchanged.
                        case -2000:
                            FiccAlert.showToast(mContext, "您不在当前群聊中，请退出重新进入");
                            break;
                        default:
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (holder.message == message) {
                                        holder.loadHolder.pb_download.setVisibility(View.GONE);
                                        holder.loadHolder.tv_percent.setVisibility(View.GONE);
                                        holder.ll_fail.setVisibility(View.VISIBLE);
                                    }
                                    // The failure toast shows whether or not the row has been
                                    // rebound to another message.
                                    Toast.makeText(activity, activity.getString(R.string.send_fail)
                                                + activity.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG).show();
                                }
                            });
                            break;
                    }
                }

                @Override
                public void onProgress(final int progress, String status) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (holder.message == message) {
                                holder.loadHolder.tv_percent.setText(progress + "%");
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 加载图片
     */
    private boolean showImageView(final String thumbernailPath, final ImageView iv,
            final String localFullSizePath, String remoteDir,
            final EMMessage message, final int defaultRes, final int[] show) {

        // A cached thumbnail is shown at once, and a tap opens the full image through
        // showBigImage. On a cache miss every argument goes to LoadImageTask. A lookup that throws
        // counts as a miss, and both paths return true.
        final String remote = remoteDir;
        EMLog.d("###", "local = " + localFullSizePath + " remote: " + remote);
        // first check if the thumbnail image already loaded into cache
        Bitmap bitmap = null;
        try {
            bitmap = ImageCache.getInstance().get(thumbernailPath);
        } catch (Exception e) {
        }
        if (bitmap != null) {
            // thumbnail image is already loaded, reuse the drawable
            iv.setImageBitmap(bitmap);
            iv.setClickable(true);
            iv.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    showBigImage(message, localFullSizePath, remote);
                }
            });
            return true;
        } else {
            new LoadImageTask().execute(thumbernailPath, localFullSizePath,
                    remote, message.getChatType(), iv, activity, message, defaultRes, show);
            return true;
        }

    }

    /**
     * 查看大图
     */
    private void showBigImage(EMMessage message, String localFullSizePath, String remoteUrl) {
        // The url extra is a file URI when the full-size file exists locally. Otherwise ViewImgAct
        // gets the body's secret and remoteUrl as remotepath.
        Intent intent = new Intent(activity, ViewImgAct.class);
        if (!TextUtils.isEmpty(localFullSizePath) && new File(localFullSizePath).exists()) {
            intent.putExtra("url", Uri.fromFile(new File(localFullSizePath)).toString());
        } else {
            ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
            intent.putExtra("secret", imgBody.getSecret());
            intent.putExtra("remotepath", remoteUrl);
        }
        activity.startActivity(intent);

    }

    /**
     * 发送消息
     */
    public void sendMsgInBackground(final EMMessage message, final HeadHolder holder) {
        // Sends a non-image message, and reports the outcome through updateSendedView, which reads
        // message.status when it runs. The holder must return a progress bar and a non-null
        // ll_fail, as TextHolder and VoiceHolder do. An ImageHolder's inherited ll_fail and
        // getProgressBar are both null.
        EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

            @Override
            public void onSuccess() {
                updateSendedView(message, holder);
            }

            @Override
            public void onError(int code, String error) {
                switch (code) {
                    // Code -2000 only shows the not-in-group toast; the row's status views are not
                    // updated in that case.
                    case -2000:
                        FiccAlert.showToast(mContext, "您不在当前群聊中，请退出重新进入");
                        break;
                    default:
                        updateSendedView(message, holder);
                        break;
                }
            }

            @Override
            public void onProgress(int progress, String status) {

            }

        });
    }

    // 显示进度条
    private void showDownloadImageProgress(final EMMessage message,
            final LoadHolder holder, boolean load) {
        // Resets the label to 0%, shows the progress views and sets a download callback on the
        // body. When load is true it sets fileloading and starts asyncLoadImg after the callback
        // is in place, so progress from that fetch has a callback to reach. Both the success and
        // the error callback set fileloading back to false.
        FileMessageBody msgbody = (FileMessageBody) message.getBody();
        final TextView tv = holder.tv_percent;
        final ProgressBar pb = holder.pb_download;
        tv.setText("0%");
        pb.setVisibility(View.VISIBLE);
        tv.setVisibility(View.VISIBLE);
        // 设置progress回调函数
        msgbody.setDownloadCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                // Marks the message SUCCESS and refreshes the list, so the next bind no longer
                // sees INPROGRESS.
                message.setAttribute(Constants.Message.fileloading, false);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (message.getType() == Type.IMAGE) {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                        }
                        message.status = EMMessage.Status.SUCCESS;
                        notifyDataSetChanged();

                    }
                });
            }

            @Override
            public void onError(int code, String errormessage) {
                message.setAttribute(Constants.Message.fileloading, false);

                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (message.getType() == Type.IMAGE) {
                            pb.setVisibility(View.GONE);
                            tv.setVisibility(View.GONE);
                        }
                        // A failed download marks a received message FAIL but a sent one SUCCESS.
                        // The list is not refreshed here, so the change shows at the next bind.
                        if (Direct.SEND == message.direct) {
                            message.status = EMMessage.Status.SUCCESS;
                        } else {
                            message.status = EMMessage.Status.FAIL;
                        }

                    }
                });
            }

            @Override
            public void onProgress(final int progress, String status) {
                // Only image messages update the percent label, and the update is posted to the
                // main thread.
                if (message.getType() == Type.IMAGE) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            tv.setText(progress + "%");
                        }
                    });
                }
            }
        });
        if (load) {
            message.setAttribute(Constants.Message.fileloading, true);

            asyncLoadImg(message);
        }
    }

    // 异步读消息体
    private void asyncLoadImg(final EMMessage message) {
        // Calls asyncFetchMessage on an AsyncTask worker thread instead of the caller's thread;
        // onPostExecute does nothing.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                EMChatManager.getInstance().asyncFetchMessage(message);
                return null;
            }

            protected void onPostExecute(Void result) {
            }

        }.execute();
    }

    /**
     * 更新ui上消息发送状态
     */
    private void updateSendedView(final EMMessage message, final HeadHolder holder) {
        // UI线程运行
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Runs on the main thread and goes by message.status. SUCCESS hides both views,
                // FAIL shows the resend view and a toast, and INPROGRESS shows the spinner. Any
                // other status changes no view, but the list is refreshed in every case.
                if (message.status == EMMessage.Status.SUCCESS) {
                    holder.getProgressBar().setVisibility(View.GONE);
                    holder.ll_fail.setVisibility(View.GONE);
                } else if (message.status == EMMessage.Status.FAIL) {
                    holder.getProgressBar().setVisibility(View.GONE);
                    holder.ll_fail.setVisibility(View.VISIBLE);
                    Toast.makeText(
                            activity,
                            activity.getString(R.string.send_fail)
                                    + activity.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG)
                            .show();
                } else if (message.status == EMMessage.Status.INPROGRESS) {
                    holder.ll_fail.setVisibility(View.GONE);
                    holder.getProgressBar().setVisibility(View.VISIBLE);
                }
                notifyDataSetChanged();
            }
        });
    }

    // 宽为屏宽的1/3，高按原图比例
    private int[] getImageShowSize(int w, int h) {
        // Multiplies before dividing, so 360*600/800 gives exactly 270. The result is cut toward
        // zero, and a 0 width or height returns null.
        int[] ret = null;
        if (w != 0 && h != 0) {
            ret = new int[2];
            ret[0] = screenWH[0] / 3;
            ret[1] = ret[0] * h / w;
        }

        return ret;
    }

    /**
     * Picks the content holder from the view type. Types outside 0..5 have the fallback text row
     * (see createViewByMessage), so they get a text holder.
     */
    public static class ViewHolders {
        public TextView timestamp;
        public TextView tv_net_tip;
        public ContentHolder contentHolder;

        public ViewHolders(View view, int type) {
            this.timestamp = (TextView) view.findViewById(R.id.timestamp);
            tv_net_tip = (TextView) view.findViewById(R.id.tv_net_tip);

            switch (type) {
                case MESSAGE_TYPE_RECV_TXT:
                case MESSAGE_TYPE_SENT_TXT:
                    contentHolder = new TextHolder(view);
                    break;
                case MESSAGE_TYPE_SENT_IMAGE:
                case MESSAGE_TYPE_RECV_IMAGE:
                    contentHolder = new ImageHolder(view);
                    break;
                case MESSAGE_TYPE_SENT_VOICE:
                case MESSAGE_TYPE_RECV_VOICE:
                    contentHolder = new VoiceHolder(view);
                    break;

                default:
                    // not supported: the fallback text row
                    contentHolder = new TextHolder(view);
            }
        }

        /**
         * Records msg on the content holder; getView calls this before any handler runs.
         */
        public void setData(EMMessage msg) {
            contentHolder.setData(msg);
        }
    }

    /**
     * Keeps the message last bound to the row, and callbacks compare it by identity to detect
     * reuse. getReSendView returns null here, which makes getView skip the resend tap.
     */
    public static class ContentHolder {
        protected EMMessage message;
        protected Context mContext;

        public ContentHolder(View view) {
            mContext = view.getContext();
        }

        public void setData(EMMessage msg) {
            message = msg;
        }

        public View getReSendView() {
            return null;
        }
    }

    /**
     * Holds the avatar and nick views shared by all rows. ll_fail is not looked up here but is
     * filled by subclasses, and getProgressBar is null unless a subclass overrides it.
     */
    public static class HeadHolder extends ContentHolder {
        public LinearLayout ll_fail;
        public WebImageView iv_avatar;
        public TextView tv_nick_unit;

        public HeadHolder(View view) {
            super(view);
            this.iv_avatar = (WebImageView) view.findViewById(R.id.iv_avatar);
            tv_nick_unit = (TextView) view.findViewById(R.id.tv_nick_unit);
        }

        public void setData(EMMessage msg) {
            super.setData(msg);
        }

        public ProgressBar getProgressBar() {
            return null;
        }
    }

    /**
     * A sent voice that failed shows ll_fail, its resend tap.
     */
    public static class VoiceHolder extends HeadHolder {
        public TextView tv_length;
        public ImageView iv_voice;
        public ImageView iv_unread_voice;
        public ProgressBar pb_sending;
        public RelativeLayout rl_voice;

        public VoiceHolder(View view) {
            super(view);
            this.tv_length = (TextView) view.findViewById(R.id.tv_length);
            this.iv_voice = (ImageView) view.findViewById(R.id.iv_voice);
            this.iv_unread_voice = (ImageView) view.findViewById(R.id.iv_unread_voice);
            this.pb_sending = (ProgressBar) view.findViewById(R.id.pb_sending);
            ll_fail = (LinearLayout) view.findViewById(R.id.ll_fail);
            this.rl_voice = (RelativeLayout) view.findViewById(R.id.rl_voice);
        }

        public View getReSendView() {
            return ll_fail;
        }

        /**
         * pb_sending is the upload spinner for a sent voice and the download spinner for a
         * received one.
         */
        public ProgressBar getProgressBar() {
            return pb_sending;
        }
    }

    /**
     * Its tv_nick_unit hides HeadHolder's field, but both are found by the same id, so both refer
     * to the same view; getView writes through the HeadHolder one.
     */
    public static class TextHolder extends HeadHolder {
        public ProgressBar pb_sending;
        public TextView tv_chatcontent;
        public TextView tv_nick_unit;

        public TextHolder(View view) {
            super(view);
            pb_sending = (ProgressBar) view.findViewById(R.id.pb_sending);
            ll_fail = (LinearLayout) view.findViewById(R.id.ll_fail);
            tv_chatcontent = (TextView) view.findViewById(R.id.tv_chatcontent);
            tv_nick_unit = (TextView) view.findViewById(R.id.tv_nick_unit);
            // Default avatar tap: a received message opens the sender's profile with "user"
            // stripped, and a sent one opens the current user's. getView replaces this listener on
            // received rows. message is read at tap time, so it follows the latest bind.
            iv_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (message.direct == EMMessage.Direct.RECEIVE) {
                        FiccToAct.toActById(v.getContext(), UserDetailAct.class,
                                message.getFrom().replace("user", ""));
                    } else {
                        FiccToAct.toActById(v.getContext(), UserDetailAct.class,
                                UserManager.getUserId());
                    }
                }
            });
        }

        public View getReSendView() {
            return ll_fail;
        }

        public ProgressBar getProgressBar() {
            return pb_sending;
        }
    }

    /**
     * Declares its own ll_fail, which hides HeadHolder's field, and that inherited field stays
     * null here. Image code must reach ll_fail through an ImageHolder reference, as getReSendView
     * does. getProgressBar is not overridden, so it returns null.
     */
    public static class ImageHolder extends HeadHolder {
        public LoadHolder loadHolder;
        public ImageView iv_sendPicture;
        public RelativeLayout rl_picture;
        public LinearLayout ll_fail;

        public ImageHolder(View view) {
            super(view);
            loadHolder = new LoadHolder(view);
            ll_fail = (LinearLayout) view.findViewById(R.id.ll_fail);
            iv_sendPicture = (ImageView) view.findViewById(R.id.iv_sendPicture);
            rl_picture = (RelativeLayout) view.findViewById(R.id.rl_picture);
        }

        public void setData(EMMessage message) {
            super.setData(message);
        }

        public View getReSendView() {
            return ll_fail;
        }
    }

    /**
     * Progress bar and percent label shared by image download and upload; hide clears both, as the
     * downloaded-image branch does before showing the picture.
     */
    public static class LoadHolder {
        public ProgressBar pb_download;
        public TextView tv_percent;

        public LoadHolder(View view) {
            pb_download = (ProgressBar) view.findViewById(R.id.pb_download);
            tv_percent = (TextView) view.findViewById(R.id.tv_percent);
        }

        public void hide() {
            pb_download.setVisibility(View.GONE);
            tv_percent.setVisibility(View.GONE);
        }

    }

}

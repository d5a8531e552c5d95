/*
 * Turns a list of Contact items into chat-history rows. getItemViewType sends contacts whose name
 * contains "admin" (any case) to a system-row layout (type 0) and all others to a normal chat row
 * (type 1). getView inflates per type, caches the views in a ViewHolder tag, then looks up the
 * chat conversation by the contact's name to fill the unread badge, title and avatar. For normal
 * rows it also fills the last-message preview and time. Swipe-delete clicks are passed with the
 * row position to the TsSwipeDeleteClickListener given to setListener.
 */
package com.allaren.ficc.easemob.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.DateUtils;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.BaseAdapter;
import com.allaren.ficc.biz.HttpCallBack;
import com.allaren.ficc.easemob.CommonUtils;
import com.allaren.ficc.easemob.SmileUtils;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.UserModel;
import com.allaren.ficc.view.FiccSwipeDeleteLayout;
import com.allaren.ficc.view.WebImageView;

import java.util.Date;

public class ChatAllHistoryAdapter extends BaseAdapter<Contact> {
    /**
     * Chat id of the logged-in user; stays null until updateHxId finds a user model.
     */
    private String hxId = null;
    private HttpCallBack callBack;
    public ChatAllHistoryAdapter(Context ctx,HttpCallBack cb) {
        super(ctx);
        updateHxId();
        callBack = cb;
    }

    /**
     * System rows fill only the fields shared by both layouts, so message, tv_time,
     * list_item_layout and tv_verify stay null in a type-0 holder.
     */
    private static class ViewHolder {
        WebImageView iv_avatar;
        TextView tv_name;
        TextView tv_time;
        TextView message;
        TextView tv_count;
        View msgState;
        RelativeLayout list_item_layout;
        View tv_verify;
        FiccSwipeDeleteLayout ts_layout;
    }

    @Override
    public int getViewTypeCount() {
        // The list only hands back a recycled convertView of the same type, so a holder's filled
        // fields always match the layout it came from.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Contact contact = getItem(position);
        // For example "noticeAdmin", "fansAdmin" and "cardAdmin" give 0, while "Bob" gives 1.
        return contact.name.toLowerCase().contains("admin") ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        ViewHolder holder = null;
        // A new row: inflate the layout for its type, then find its views once and keep them in
        // the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (type) {
                case 0:
                    convertView = mInflater.inflate(R.layout.item_chat_sys, parent, false);
                    break;
                default:
                    convertView = mInflater.inflate(R.layout.cell_chat_history, parent, false);
                    holder.message = (TextView) convertView.findViewById(R.id.message);
                    holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
                    holder.list_item_layout = (RelativeLayout) convertView.findViewById(R.id.list_item_layout);
                    holder.tv_verify = convertView.findViewById(R.id.tv_verify);
                    break;
            }
            // Every id looked up from here on must exist in both layouts.
            holder.msgState = convertView.findViewById(R.id.msg_state);
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.iv_avatar = (WebImageView) convertView.findViewById(R.id.iv_avatar);
            holder.ts_layout = (FiccSwipeDeleteLayout) convertView.findViewById(R.id.ts_layout);
            if (type == 0) {
                // Type-0 views only come back as type 0, so this setting set at creation carries
                // over to every reuse.
                holder.ts_layout.setLocked(true);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Contact contact = getItem(position);

        // 获取与此用户/群组的会话
        EMConversation emConversation = EMChatManager.getInstance().getConversation(contact.getName());

        // 获取未读消息数
        int msgUreadCount = 0;
        if (emConversation != null) {
            msgUreadCount = emConversation.getUnreadMsgCount();
        }
        if (msgUreadCount > 0) {
            holder.tv_count.setVisibility(View.VISIBLE);
            // Counts above 99 are capped, so 150 shows "99+" and 7 shows "7".
            holder.tv_count.setText(msgUreadCount > 99 ? "99+" : String.valueOf(msgUreadCount));
        } else {
            // INVISIBLE keeps the badge's space in the layout, unlike GONE.
            holder.tv_count.setVisibility(View.INVISIBLE);
        }

        // The three fixed system names get a fixed title and drawable. Any other name uses the
        // nick, or the name when the nick is empty.
        switch (contact.name) {
            case "noticeAdmin":
                holder.tv_name.setText("通知");
                // The icon is set as the view's background resource, not as its image.
                holder.iv_avatar.setBackgroundResource(R.drawable.ic_notice);
                break;
            case "fansAdmin":
                holder.tv_name.setText("新的粉丝");
                holder.iv_avatar.setBackgroundResource(R.drawable.ic_msg_fan);
                break;
            case "cardAdmin":
                holder.tv_name.setText("名片动态");
                holder.iv_avatar.setBackgroundResource(R.drawable.ic_msg_card);
                break;
            default:
                if (!TextUtils.isEmpty(contact.getNick())) {
                    holder.tv_name.setText(contact.getNick());
                } else {
                    // the conversation's user name, which is the contact's name (see above)
                    holder.tv_name.setText(contact.getName());
                }
                break;
        }
        // A new listener is set on every bind so that a recycled row reports its current position,
        // not the one it was created for.
        holder.ts_layout.setOnItemClickListener(new FiccSwipeDeleteLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int state) {
                if (listener != null) {
                    listener.onDeleteClick(state,position);
                }
            }
        });

        // Only type-1 rows hold the message, time and verify views.
        if (type == 1) {
            // Calling equals on the literal also handles a null subscription, which shows
            // tv_verify.
            if("group".equals(contact.subscription)){
                holder.tv_verify.setVisibility(View.GONE);
            }else {
                holder.tv_verify.setVisibility(View.VISIBLE);
            }
            // A recycled row may have been swiped open, so its delete button is closed before it
            // is shown again.
            holder.ts_layout.closeDeleteButton();

            if(TextUtils.isEmpty(contact.getNick()) || TextUtils.isEmpty(contact.getHead())){
                // The tag is set only when the nick or the head is empty.
                holder.list_item_layout.setTag(contact.getName());
            }
            if(!TextUtils.isEmpty(contact.getHead())){
                // A non-empty head loads getWholeHead() as a round image; otherwise the default
                // small avatar is used.
                holder.iv_avatar.setCycleImageUrl(contact.getWholeHead());
            }else{
                holder.iv_avatar.setImageResource(R.drawable.avatar_small);
            }

            // An empty or absent conversation clears the preview, time and state icon so a
            // recycled row shows no stale text.
            if (emConversation == null || emConversation.getMsgCount() == 0) {
                holder.message.setText("");
                holder.tv_time.setText("");
                holder.msgState.setVisibility(View.INVISIBLE);
            } else {
                EMMessage lastMessage = emConversation.getLastMessage();
                holder.tv_time.setText(DateUtils.getTimestampString(new Date(lastMessage.getMsgTime())));
                if (lastMessage != null) {
                    try{
                        // getIntAttribute fails when the message has no "type" attribute, and the
                        // catch below handles that. Types 1000 and 1001 show fixed text only for
                        // received messages and an empty preview for sent ones. Type 1002 shows
                        // its text body as it is.
                        int msgType = lastMessage.getIntAttribute("type");
                        switch (msgType) {
                            case 1000:
                                if (lastMessage.direct == EMMessage.Direct.RECEIVE) {
                                    // Joins the contact's nick with the fixed follow text.
                                    holder.message.setText(contact.nick + "已经关注您，在示例圈看到您的动态，点击关注TA");
                                } else {
                                    holder.message.setText("");
                                }
                                break;
                            case 1001:
                                if (lastMessage.direct == EMMessage.Direct.RECEIVE) {
                                    // Greets the logged-in user by name, read from UserManager.
                                    holder.message.setText(UserManager.getUserInfo().name + "您好，让我们交换名片保持联系吧");
                                } else {
                                    holder.message.setText("");
                                }
                                break;
                            case 1002:
                                // The cast assumes a 1002 message carries a text body. A
                                // ClassCastException would land in the catch and show the digest
                                // instead.
                                TextMessageBody txtBody = (TextMessageBody) lastMessage.getBody();
                                holder.message.setText(txtBody.getMessage());
                                break;
                            // Any other type shows the plain digest, as a message without one.
                            default:
                                // SmileUtils turns the digest into spannable text with emoticons,
                                // so it is set as SPANNABLE.
                                holder.message.setText(SmileUtils.getSmiledText(mContext,
                                        CommonUtils.getMessageDigest(lastMessage, (mContext))), TextView.BufferType.SPANNABLE);
                                break;
                        }
                    }catch (Exception e){
                        // 没有type扩展属性时按普通消息显示摘要
                        holder.message.setText(SmileUtils.getSmiledText(mContext,
                                CommonUtils.getMessageDigest(lastMessage, (mContext))), TextView.BufferType.SPANNABLE);
                        // 发送失败时显示状态图标
                        if (lastMessage.direct == EMMessage.Direct.SEND && lastMessage.status == EMMessage.Status.FAIL) {
                            holder.msgState.setVisibility(View.VISIBLE);
                        } else {
                            holder.msgState.setVisibility(View.INVISIBLE);
                        }
                    }

                } else {
                    holder.message.setText("");
                    holder.tv_time.setText("");
                    holder.msgState.setVisibility(View.INVISIBLE);
                }
            }
        }
        return convertView;
    }


    private TsSwipeDeleteClickListener listener;

    /**
     * With no listener set, swipe clicks are ignored (see the null check in onItemClick).
     */
    public TsSwipeDeleteClickListener getListener() {
        return listener;
    }

    public void setListener(TsSwipeDeleteClickListener listener) {
        this.listener = listener;
    }

    /**
     * state comes from FiccSwipeDeleteLayout's click callback, and position is the adapter row
     * index.
     */
    public interface TsSwipeDeleteClickListener {
        void onDeleteClick(int state,int position);
    }

    /**
     * Reads the current user. When there is none, it keeps and returns the previous value, which
     * is null until a user has been found.
     */
    public String updateHxId() {
        UserModel model = UserManager.getUserInfo();
        if (model != null) {
            hxId = model.huanxin_id;
        }
        return hxId;
    }
}

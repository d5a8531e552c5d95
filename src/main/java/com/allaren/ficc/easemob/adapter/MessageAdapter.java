/*
 * A chat-screen list adapter that turns one conversation's EMMessage history into rows of text,
 * picture, voice and several attribute-tagged text kinds (requirement, card switch, follow).
 * getItemViewType classifies each message, createViewByMessage inflates the matching layout, and
 * ViewHolders picks a ContentHolder subclass that getView binds through one handle* method per
 * type, after which avatars, resend taps and timestamps are applied to every row. Sending,
 * downloading and progress come back through chat SDK callbacks, which post to the UI thread and
 * either update the bound holder or call notifyDataSetChanged. The host Contact (set by update)
 * and uid feed the follow, switch and avatar logic, and the message list is only reloaded through
 * refresh.
 */
package com.allaren.ficc.easemob.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.BufferType;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMMessage.Direct;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.allaren.ficc.R;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.act.ViewImgAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.SwitchCardDL;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.CommonUtils;
import com.allaren.ficc.easemob.ImageCache;
import com.allaren.ficc.easemob.LoadImageTask;
import com.allaren.ficc.easemob.SmileUtils;
import com.allaren.ficc.easemob.VoicePlayClickListener;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.FileUtils;
import com.allaren.ficc.util.NetUtils;
import com.allaren.ficc.util.TDebug;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController.State;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Relies on the ListView reusing a convertView only for rows of the same view type, so each holder
 * cast in the handle* methods matches the layout it was built from.
 */
public class MessageAdapter extends BaseAdapter{

	private final static String TAG = "msg";
	/**
	 * IMAGE_DIR is passed as the remote directory to showImageView when a sent picture's local
	 * file is gone; the voice and video directories are not read in this class.
	 */
	public static final String IMAGE_DIR = "chat/image/";
	public static final String VOICE_DIR = "chat/audio/";
	public static final String VIDEO_DIR = "chat/video";
	
	/**
	 * View type ids are 0 to 11 and serve as both inflation keys and holder keys; getViewTypeCount
	 * must stay one above the largest id.
	 */
	private static final int MESSAGE_TYPE_RECV_TXT = 0;
	private static final int MESSAGE_TYPE_SENT_TXT = 1;
	private static final int MESSAGE_TYPE_SENT_IMAGE = 2;
	private static final int MESSAGE_TYPE_RECV_IMAGE = 3; 
	private static final int MESSAGE_TYPE_RECV_REQUIRE = 4;
	private static final int MESSAGE_TYPE_SENT_SWITCH = 5;
	private static final int MESSAGE_TYPE_RECV_SWITCH = 6;
	private static final int MESSAGE_TYPE_RECV_FOLLOW = 7;
	private static final int MESSAGE_TYPE_SENT_FOLLOW = 8;
	private static final int MESSAGE_TYPE_SENT_REQUIRE = 9;
	private static final int MESSAGE_TYPE_SENT_VOICE = 10;
	private static final int MESSAGE_TYPE_RECV_VOICE = 11;
	
	/**
	 * Screen size from FiccUtil.getWH; only index 0, the width, is read here, for voice bar widths
	 * and picture sizes.
	 */
	private int[] screenWH;
	/**
	 * Fallback picture size, a square half the screen width on each side, used when the message
	 * carries no usable image size.
	 */
	private int[] defaultShow;
	/**
	 * Voice bar width bounds: voice_max is half the screen width, voice_min is 80 dp in pixels;
	 * getViewLength interpolates between them.
	 */
	private int voice_max;
	private int voice_min;
	private ActionCallBack callBack;//点击事件
	private String uid;
	private String myHead;
	private String myName;
	private LayoutInflater inflater;
	private Activity activity;
	private Context context;
	/**
	 * Message id to the polling Timer that mirrors upload progress for a sent picture, so a rebind
	 * can cancel the earlier timer for the same message.
	 */
	private Map<String, Timer> timers = new Hashtable<String, Timer>();
	private Contact contact;
	private String username;
	/**
	 * Snapshot of the conversation's messages; it does not follow the conversation by itself, only
	 * refresh reloads it.
	 */
	private List<EMMessage> mTotlaMessages = new ArrayList<EMMessage>(); // 消息list
	/**
	 * The context must be an Activity, since it is cast here and used for runOnUiThread and
	 * dialogs; voice rows further cast it to ChatActivity. UserManager.getUserInfo must already
	 * hold the signed-in user, whose head image and name are cached for sent rows.
	 */
	public MessageAdapter(Context context, String username, String uid, ActionCallBack callBack){
		this.username = username;
		this.context = context;
		this.uid = uid;
		this.callBack = callBack;
		this.inflater = LayoutInflater.from(context);
		activity = (Activity) context;	
		this.myHead = UserManager.getUserInfo().headimg;
		this.myName = UserManager.getUserInfo().name;
		this.screenWH = FiccUtil.getWH(activity);
		this.defaultShow = new int[]{screenWH[0]/2, screenWH[0]/2};
		this.voice_max = screenWH[0]/2;
		this.voice_min = FiccUtil.getPXbyDP(context, 80);
		EMConversation conversation =  EMChatManager.getInstance().getConversation(username);
		mTotlaMessages.addAll(conversation.getAllMessages());
	}
	
	/**
	 * The contact drives the received avatar, follow and switch button states and the nick@unit
	 * line, so every visible row is rebound at once.
	 */
	public void update(Contact contact){
		this.contact = contact;
		notifyDataSetChanged();
	}
	
	/**
	 * Only rows bound after this call pick up the new uid; follow and switch actions already wired
	 * keep the uid they were given.
	 */
	public void updateUid(String uid){
		this.uid = uid;
	}
	
	@Override
	public int getCount() {
		return mTotlaMessages == null ? 0 : mTotlaMessages.size();
	}
	
	/**
	 * Unlike the constructor, this also clears the conversation's unread count before reloading
	 * every message and redrawing.
	 */
	public void refresh() {
		mTotlaMessages.clear();

		EMConversation conversation =  EMChatManager.getInstance().getConversation(username);
		conversation.resetUnreadMsgCount();
		
		mTotlaMessages.addAll(conversation.getAllMessages());

		notifyDataSetChanged();
	}

	@Override
	public EMMessage getItem(int position) {
		// An out-of-range position throws from the list rather than returning null.
		return mTotlaMessages == null ? null : mTotlaMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Text messages are told apart by their "type" int attribute: 1003 is a sent requirement,
		// 1002 a received requirement, 1001 a card switch and 1000 a follow, the last two split by
		// direction. A text with no "type" attribute makes getIntAttribute throw, and the catch
		// turns it into an ordinary text row, as is a text with any other "type".
		EMMessage message = getItem(position);
		switch (message.getType()) {
		case TXT:
			try {
				int type = message.getIntAttribute("type");
				if (type == 1003) {
					return MESSAGE_TYPE_SENT_REQUIRE;
				} else if (type == 1002) {
					return MESSAGE_TYPE_RECV_REQUIRE;
				} else if (type == 1001) {
					return message.direct == EMMessage.Direct.RECEIVE
							? MESSAGE_TYPE_RECV_SWITCH : MESSAGE_TYPE_SENT_SWITCH;
				} else if (type == 1000) {
					return message.direct == EMMessage.Direct.RECEIVE
							? MESSAGE_TYPE_RECV_FOLLOW : MESSAGE_TYPE_SENT_FOLLOW;
				}
			} catch (EaseMobException e1) {
			}
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_TXT : MESSAGE_TYPE_SENT_TXT;
		case IMAGE:
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_IMAGE : MESSAGE_TYPE_SENT_IMAGE;
		case VOICE:
			return message.direct == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE : MESSAGE_TYPE_SENT_VOICE;
		// Message types other than text, image and voice give -1, which createViewByMessage and
		// ViewHolders treat as a plain text row.
		default:
			break;
		}
		return -1;
	}
	
	@Override
	public int getViewTypeCount() {
		return 12;
	}
	
	/**
	 * Layouts are inflated with a null parent, so list layout params come from the ListView when
	 * the row is attached.
	 */
	private View createViewByMessage(EMMessage message, int position) {
		View v;
		switch (getItemViewType(position)) {
		case MESSAGE_TYPE_SENT_TXT:
			v = inflater.inflate(R.layout.row_sent_message, null);
			break;
		case MESSAGE_TYPE_RECV_TXT:
			return inflater.inflate(R.layout.row_received_message, null);
		case MESSAGE_TYPE_SENT_IMAGE:
			return inflater.inflate(R.layout.row_sent_picture, null);
		case MESSAGE_TYPE_SENT_VOICE:
			return inflater.inflate(R.layout.row_sent_voice, null);
		case MESSAGE_TYPE_RECV_VOICE:
			return inflater.inflate(R.layout.row_received_voice, null);
		case MESSAGE_TYPE_RECV_IMAGE:
			return inflater.inflate(R.layout.row_received_picture, null);
		case MESSAGE_TYPE_RECV_SWITCH:
			return inflater.inflate(R.layout.item_chat_switch, null);
		case MESSAGE_TYPE_RECV_REQUIRE:
			return inflater.inflate(R.layout.item_chat_recv_requirement, null);
		case MESSAGE_TYPE_SENT_FOLLOW:
			// Sent follow messages get an empty layout and no holder; getView returns it unbound.
			return inflater.inflate(R.layout.layout_msg_empty, null);
		case MESSAGE_TYPE_RECV_FOLLOW:
			return inflater.inflate(R.layout.item_chat_follow, null);
		case MESSAGE_TYPE_SENT_REQUIRE:
			return inflater.inflate(R.layout.item_chat_sent_requirement, null);
		// Reached for the sent card-switch type and for -1; the direction picks the sent or
		// received text layout, so a sent switch shows as a sent text bubble.
		default:
			// 根据消息type显示item
			v = message.direct == EMMessage.Direct.RECEIVE ? 
					inflater.inflate(R.layout.row_received_message, null) 
					: inflater.inflate(R.layout.row_sent_message, null);
			break;
		}
		return v;
	}
	
	@SuppressLint("NewApi") 
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final EMMessage message = getItem(position);
		int type = getItemViewType(position);
		ViewHolders holder = null;
		if(convertView == null){
			convertView = createViewByMessage(message, position);
			// Returned before a holder is made, since ViewHolders leaves contentHolder null for
			// this type and setData would fail.
			if(type == MESSAGE_TYPE_SENT_FOLLOW){
				return convertView;
			}
			holder = new ViewHolders(convertView, type);
			convertView.setTag(holder);
		}else{
			if(type == MESSAGE_TYPE_SENT_FOLLOW){
				return convertView;
			}
			holder = (ViewHolders) convertView.getTag();
		}
		// setData must run before the handlers, because async image callbacks and timers compare
		// holder.message against their own message to detect a recycled row.
		holder.setData(message);
		
		switch (type) {
		case MESSAGE_TYPE_SENT_TXT:
			handleTextMessage(message, holder, position);
			break;
		case MESSAGE_TYPE_RECV_TXT:
			handleTextMessage(message, holder, position);
			break;
		case MESSAGE_TYPE_SENT_REQUIRE:
			handleSentReqMessage(message, holder);
			break;
		case MESSAGE_TYPE_RECV_REQUIRE:
			handleReqMessage(message, holder);
			break;
		case MESSAGE_TYPE_SENT_IMAGE:
			handleImageMessage(message, holder);
			break;
		case MESSAGE_TYPE_RECV_IMAGE:
			handleImageMessage(message, holder);
			break;
		case MESSAGE_TYPE_SENT_VOICE:
			handleVoiceMessage(message, holder);
			break;
		case MESSAGE_TYPE_RECV_VOICE:
			handleVoiceMessage(message, holder);
			break;
		case MESSAGE_TYPE_RECV_FOLLOW:
			handleFollowMessage(message, holder);
			break;
		case MESSAGE_TYPE_RECV_SWITCH:
			handleSwitchMessage(message, holder);
			break;
		case MESSAGE_TYPE_SENT_SWITCH:
			handleTextMessage(message, holder, position);
			break;
		}
		
		// Only holders that derive from HeadHolder have an avatar; received rows show the
		// contact's head, sent rows the cached own head, and without a contact the avatar is left
		// as it was.
		if(contact != null && holder.contentHolder instanceof HeadHolder){
			HeadHolder headHolder = (HeadHolder) holder.contentHolder;
			if (message.direct == EMMessage.Direct.RECEIVE) {
				headHolder.iv_avatar.setCycleImageUrl(contact.head);
			}else{
				headHolder.iv_avatar.setCycleImageUrl(myHead);
			}
		}
		
		// The resend view is the fail area of text, voice and image holders; other holders return
		// null and get no listener.
		if(message.direct == EMMessage.Direct.SEND){
			if(holder.contentHolder != null
					&& holder.contentHolder.getReSendView() != null){
				holder.contentHolder.getReSendView().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						FiccUtil.showAlert(activity.getString(R.string.confirm_resend), activity, new ActionCallBack() {
							@Override
							public void onSuccess(Object t, int type, String... id) {
								// The list position, not the message, is passed back, so the host
								// must resolve it against the same list order.
								callBack.onSuccess(position, ChatActivity.RE_SEND_MSG, "");
							}
							@Override
							public void onFailed(VolleyError error) {
							}
						});
					}
				});
			}
		}
		
		// The first row always shows its time; the network tip only appears together with a
		// visible timestamp, and only when the device is offline.
		if (position == 0) {
			holder.timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
			holder.timestamp.setVisibility(View.VISIBLE);
			// 无网络时显示提示
			if(NetUtils.isNetConnected(context)){
				holder.tv_net_tip.setVisibility(View.GONE);
			}else{
				holder.tv_net_tip.setVisibility(View.VISIBLE);
			}
		} else {
			// 两条消息时间离得如果稍长，显示时间
			if (DateUtils.isCloseEnough(message.getMsgTime(), getItem(position - 1).getMsgTime())) {
				holder.timestamp.setVisibility(View.GONE);
				holder.tv_net_tip.setVisibility(View.GONE);
			}else{
				// 无网络时显示提示
				if(NetUtils.isNetConnected(context)){
					holder.tv_net_tip.setVisibility(View.GONE);
				}else{
					holder.tv_net_tip.setVisibility(View.VISIBLE);
				}
				holder.timestamp.setText(DateUtils.getTimestampString(new Date(message.getMsgTime())));
				holder.timestamp.setVisibility(View.VISIBLE);
			}
		}
		return convertView;
	}
	
	/**
	 * Used for "type" 1002 in either direction; shows the text, the "nimg" icon when set, and for
	 * sent messages still in CREATE starts the send, redrawing the list on either outcome.
	 */
	private void handleReqMessage(EMMessage message, ViewHolders holders){
		TextMessageBody txtBody = (TextMessageBody) message.getBody();
		RequireHolder holder = (RequireHolder) holders.contentHolder;
		holder.tv_content.setText((txtBody).getMessage());
		try {
			String icon = message.getStringAttribute("nimg");
			if(TextUtils.isEmpty(icon)){
				holder.iv_avatar.setVisibility(View.GONE);
			}else{
				holder.iv_avatar.setImageUrl(icon);
				holder.iv_avatar.setVisibility(View.VISIBLE);
			}
		} catch (EaseMobException e) {
		}
		// Only a message in none of SUCCESS, FAIL or INPROGRESS is sent, so rebinding a message
		// already handed to the SDK does not send it again.
		if (message.direct == EMMessage.Direct.SEND) {
			switch (message.status) {
			case SUCCESS: // 发送成功
				break;
			case FAIL: // 发送失败
				TDebug.e(TAG, "fail");
				break;
			case INPROGRESS: // 发送中
				break;
			default:
				// 发送消息
				TDebug.e(TAG, "create");
				EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
					
					@Override
					public void onSuccess() {
						notiOnMain();
					}
					
					@Override
					public void onProgress(int progress, String status) {
					}
					
					@Override
					public void onError(int code, String error) {
						notiOnMain();
					}
				});
				break;
			}
		}
	}
	
	/**
	 * Callbacks that may arrive off the main thread use this to post notifyDataSetChanged, which
	 * must run on the UI thread.
	 */
	private void notiOnMain(){
		activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}
	
	/**
	 * Shows the pending requirement with its icon; the send and cancel buttons report the message
	 * id back through callBack with ChatActivity.SEND_REQ or CANCEL_REQ, leaving the actual action
	 * to the host.
	 */
	private void handleSentReqMessage(final EMMessage message, ViewHolders holders){
		TextMessageBody txtBody = (TextMessageBody) message.getBody();
		SendRequireHolder holder = (SendRequireHolder) holders.contentHolder;
		holder.tv_content.setText((txtBody).getMessage());
		try {
			String icon = message.getStringAttribute("nimg");
			if(TextUtils.isEmpty(icon)){
				holder.iv_avatar.setVisibility(View.GONE);
			}else{
				holder.iv_avatar.setImageUrl(icon);
				holder.iv_avatar.setVisibility(View.VISIBLE);
			}
		} catch (EaseMobException e) {
		}
		// Listeners are replaced on each bind so a recycled row always reports the message it
		// currently shows.
		holder.tv_send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callBack.onSuccess(message.getMsgId(), ChatActivity.SEND_REQ, "");
			}
		});
		holder.tv_cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				callBack.onSuccess(message.getMsgId(), ChatActivity.CANCEL_REQ, "");
			}
		});
	}
	
	/**
	 * Only received follow messages are filled; a sent one never reaches here since getView
	 * returns its empty row first.
	 */
	private void handleFollowMessage(final EMMessage message, ViewHolders holders){
		if (message.direct == EMMessage.Direct.RECEIVE) {//收
			FollowHolder holder = (FollowHolder) holders.contentHolder;
			holder.tv_follow.setText(contact == null ? "" : contact.nick + "已经关注您，在领金圈看到您的动态，点击关注TA");
			if(contact != null){
				// With a contact, both follow flags at "1" mean FOLLOW_BOTH, followstate "1" alone
				// means FOLLOWED, anything else FOLLOW; without a contact the message's own
				// "follow" attribute decides.
				if ("1".equals(contact.ufollowstatus) && "1".equals(contact.followstate)) {
					holder.ab_follow.setState(State.FOLLOW_BOTH, 
							callBack, uid, message.getMsgId());
				} else if ("1".equals(contact.followstate)) {
					holder.ab_follow.setState(State.FOLLOWED, 
							callBack, uid, message.getMsgId());
				} else {
					holder.ab_follow.setState(State.FOLLOW, 
							callBack, uid, message.getMsgId());
				}
			}else{
				// A missing "follow" attribute leaves 0, so the button offers FOLLOW; any non-zero
				// value shows FOLLOW_BOTH.
				int status = 0;
				try {
					status = message.getIntAttribute("follow");
				} catch (EaseMobException e) {
				}
				if(status != 0){
					holder.ab_follow.setState(State.FOLLOW_BOTH, 
							callBack, uid, message.getMsgId());
				}else{
					holder.ab_follow.setState(State.FOLLOW, 
							callBack, uid, message.getMsgId());
				}
			}
		}
	}
	
	/**
	 * The message's "switch" attribute gives the starting state, a missing one leaving 0; a loaded
	 * contact overrides it by cardstatus, with "0" and "3" mapped to 0 and "1" to 1, and other
	 * cardstatus values keeping the attribute's value.
	 */
	private void handleSwitchMessage(EMMessage message, ViewHolders holders){
		SwitchHolder holder = (SwitchHolder) holders.contentHolder;
		int status = 0;
		try {
			status = message.getIntAttribute("switch");
		} catch (EaseMobException e) {
		}
		if(contact != null){
			switch (contact.cardstatus) {
			case "0":
				status = 0;
				break;
			case "1":
				status = 1;
				break;
			case "3":
				status = 0;
				break;
			}
		}
		holder.tv_title.setText(UserManager.getUserInfo().name + "您好，让我们交换名片保持联系吧");
		// State 0 shows the agree and refuse buttons; 1 shows the agreed label and any other value
		// the ignored label.
		if(status == 0){
			holder.tv_agree.setVisibility(View.VISIBLE);
			holder.tv_refuse.setVisibility(View.VISIBLE);
			holder.tv_status.setVisibility(View.GONE);
			// A fresh SwitchCardDL is made for each bind, tied to the current uid and this message
			// id, and both buttons share it.
			final SwitchCardDL switchCardDL = new SwitchCardDL(uid, message.getMsgId());
			holder.tv_agree.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchCardDL.doAction(3, callBack);
				}
			});
			holder.tv_refuse.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					switchCardDL.doAction(4, callBack);
				}
			});
		}else{
			holder.tv_agree.setVisibility(View.GONE);
			holder.tv_refuse.setVisibility(View.GONE);
			holder.tv_status.setVisibility(View.VISIBLE);
			if(status == 1){
				holder.tv_status.setText("已同意");
			}else{
				holder.tv_status.setText("已忽略");
			}
		}
	}
	
	/**
	 * 根据语音长度 等比缩放语音view长度
	 */
	private int getViewLength(float length){
		// Lengths in seconds map linearly onto the bar width: below 5 the minimum, 60 or more the
		// maximum. For example with voice_min 240 px and voice_max 540 px, a 30 s clip gives per
		// 0.5 and 240 + 150 = 390 px, and a 5 s clip gives 240 + 25 = 265 px.
		int width;
		if(length >= 60){
			width = voice_max;
		}else if(length < 5){
			width = voice_min;
		}else{
			float per = length/60;
			width = voice_min +(int)((voice_max - voice_min)*per);
		}
		return width;
	}
	
	/**
	 * Sizes the voice bar by duration, wires playback, shows the playing animation for the message
	 * currently playing, and for received clips handles download state, for sent clips send state.
	 */
	private void handleVoiceMessage(final EMMessage message,final ViewHolders holders) {
		VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
		final VoiceHolder holder = (VoiceHolder) holders.contentHolder;
		// The length is shown in seconds followed by a double quote mark, for example 12".
		holder.tv_length.setText(voiceBody.getLength() + "\"");
		LayoutParams lp = new LinearLayout.LayoutParams(getViewLength(voiceBody.getLength()), LayoutParams.WRAP_CONTENT);
		holder.rl_voice.setLayoutParams(lp);
		holder.rl_voice.setOnClickListener(new VoicePlayClickListener(message, holder.iv_voice, holder.iv_unread_voice, this, activity,
				username));
		// Requires the host to be ChatActivity; only the message whose id matches playMsgId while
		// VoicePlayClickListener.isPlaying gets the animated drawable, and the row is rebound when
		// playback changes through the adapter passed to the listener.
		if (((ChatActivity) activity).playMsgId != null && ((ChatActivity) activity).playMsgId.equals(message.getMsgId()) && VoicePlayClickListener.isPlaying) {
			if (message.direct == EMMessage.Direct.RECEIVE) {
				holder.iv_voice.setImageResource(R.drawable.voice_from_icon);
			} else {
				holder.iv_voice.setImageResource(R.drawable.voice_to_icon);
			}
			AnimationDrawable voiceAnimation = (AnimationDrawable) holder.iv_voice.getDrawable();
			voiceAnimation.start();
		} else {
			if (message.direct == EMMessage.Direct.RECEIVE) {
				holder.iv_voice.setImageResource(R.drawable.chatfrom_voice_playing);
			} else {
				holder.iv_voice.setImageResource(R.drawable.chatto_voice_playing);
			}
		}

		if (message.direct == EMMessage.Direct.RECEIVE) {
			if (message.isListened()) {
				// 隐藏自己未播放这条语音消息的标志
				holder.iv_unread_voice.setVisibility(View.INVISIBLE);
			} else {
				holder.iv_unread_voice.setVisibility(View.VISIBLE);
			}
			// A received clip in CREATE has not been fetched yet, so binding it starts the
			// download; INPROGRESS attaches a callback that hides the spinner and redraws when the
			// file arrives.
			if (message.status == EMMessage.Status.CREATE) {
				// 语音消息
				EMChatManager.getInstance().asyncFetchMessage(message);
			}else if(message.status == EMMessage.Status.INPROGRESS){
				holder.pb_sending.setVisibility(View.VISIBLE);
				((FileMessageBody)message.getBody()).setDownloadCallback(new EMCallBack() {
					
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
			}else{
				holder.pb_sending.setVisibility(View.INVISIBLE);
			}
			
		} else {
			// Sent clips in CREATE are handed to sendMsgInBackground; the other states only set
			// the spinner and the fail area.
			switch (message.status) {
			case SUCCESS: // 发送成功
				holder.pb_sending.setVisibility(View.GONE);
				holder.ll_fail.setVisibility(View.GONE);
				break;
			case FAIL: // 发送失败
				holder.pb_sending.setVisibility(View.GONE);
				holder.ll_fail.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS: // 发送中
				holder.pb_sending.setVisibility(View.VISIBLE);
				holder.ll_fail.setVisibility(View.GONE);
				break;
			default:
				sendMsgInBackground(message, holder);
			}
		}
	}

	/**
	 * 文字消息
	 */
	private void handleTextMessage(final EMMessage message, ViewHolders holder,final int position) {
		// Emoji codes in the text are turned into image spans by SmileUtils before display.
		TextMessageBody txtBody = (TextMessageBody) message.getBody();
		Spannable span = SmileUtils.getSmiledText(context, txtBody.getMessage());

		// 设置内容
		TextHolder holders = (TextHolder) holder.contentHolder;
		holders.tv_chatcontent.setText(span, BufferType.SPANNABLE);

		holders.tv_chatcontent.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// Long press reports the list position with ChatActivity.RESULT_CODE_COPY so the
				// host can copy the text of that row.
				callBack.onSuccess(position, ChatActivity.RESULT_CODE_COPY);
				return true;
			}
		});

		// Used for sent and received text and for sent card-switch rows; only sent rows track send
		// status.
		if (message.direct == EMMessage.Direct.SEND) {
			switch (message.status) {
			case SUCCESS: // 发送成功
				holders.pb_sending.setVisibility(View.GONE);
				holders.ll_fail.setVisibility(View.GONE);
				break;
			case FAIL: // 发送失败
				holders.pb_sending.setVisibility(View.GONE);
				holders.ll_fail.setVisibility(View.VISIBLE);
				break;
			case INPROGRESS: // 发送中
				// An in-progress send is shown as failed when the device is offline.
				if(NetUtils.isNetConnected(context)){
					holders.pb_sending.setVisibility(View.VISIBLE);
					holders.ll_fail.setVisibility(View.GONE);
				}else{
					// Marking FAIL and calling this method again lands in the FAIL branch, so the
					// recursion goes only one level deep.
					message.status = EMMessage.Status.FAIL;
					handleTextMessage(message, holder, position);
				}
				break;
			default:
				// 发送消息
				sendMsgInBackground(message, holders);
			}
		}else{
			// Received rows show "nick@unit" only when the contact has a non-empty unit, for
			// example nick "Li" and unit "Bank" give "Li@Bank".
			if(contact != null && !TextUtils.isEmpty(contact.unit)){
				holders.tv_nick_unit.setVisibility(View.VISIBLE);
				holders.tv_nick_unit.setText(String.format("%s@%s", contact.nick, contact.unit));
			}else{
				holders.tv_nick_unit.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 图片消息
	 */
	private void handleImageMessage(final EMMessage message, final ViewHolders holder){
		// Sizes the picture first, then splits on direction: received pictures are fetched or
		// shown from the cache, sent pictures are shown from the local file and tracked through
		// their send state.
		final ImageHolder imageHolder = (ImageHolder) holder.contentHolder;
		ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
		// Example with a 1080 px wide screen: a 800 x 600 image gives 360 x 270. A missing width
		// or height attribute, or a result whose height rounds to 0, falls back to defaultShow.
		int[] show = null;
		try {
			int w = message.getIntAttribute("img_width");
			int h = message.getIntAttribute("img_height");
			show = getImageShowSize(w, h);
			if(show == null || show[1] == 0){
				show = defaultShow;
			}
		} catch (EaseMobException e) {
			show = defaultShow;
		}
		
		LayoutParams rp = new RelativeLayout.LayoutParams(show[0], show[1]);
		imageHolder.iv_sendPicture.setLayoutParams(rp);
		
		// 接收方向的消息
		if (message.direct == EMMessage.Direct.RECEIVE) {
			// CREATE starts the fetch and draws nothing more this time; later rebinds, triggered
			// by the SDK or by notifyDataSetChanged, handle the next state.
			if (message.status == EMMessage.Status.CREATE) {// 图片消息
				EMChatManager.getInstance().asyncFetchMessage(message);
			}else if(message.status == EMMessage.Status.INPROGRESS){
				// The progress callback is always attached, but a second fetch through
				// asyncLoadImg starts only when a local path is already set.
				boolean load = !TextUtils.isEmpty(imgBody.getLocalUrl());
				showDownloadImageProgress(message, imageHolder.loadHolder, load);
			}else{
				// For a finished download, the full and thumbnail files are looked up by the paths
				// CommonUtils derives from the remote urls, not by the body's local url.
				if (imgBody.getLocalUrl() != null) {
					// aleady downloaded
					String remotePath = imgBody.getRemoteUrl();
					String filePath = CommonUtils.getImagePath(remotePath);
					String thumbRemoteUrl = imgBody.getThumbnailUrl();
					String thumbnailPath = CommonUtils.getThumbnailImagePath(thumbRemoteUrl);
					imageHolder.loadHolder.hide();
					showImageView(thumbnailPath, imageHolder.iv_sendPicture, filePath,
							imgBody.getRemoteUrl(), message, R.drawable.chatfrom_bg_normal, show);
				}
			}

			return;
		}

		// 发送的消息
		String filePath = imgBody.getLocalUrl();
		// When the local file is present, no remote directory is passed, so the enlarged view
		// opens the local file; otherwise IMAGE_DIR is passed as the remote location.
		if (filePath != null && new File(filePath).exists()) {
			showImageView(CommonUtils.getThumbnailImagePath(filePath), imageHolder.iv_sendPicture, filePath,
					null, message, R.drawable.chatto_bg_normal, show);
		} else {
			showImageView(CommonUtils.getThumbnailImagePath(filePath), imageHolder.iv_sendPicture, filePath,
					IMAGE_DIR, message, R.drawable.chatto_bg_normal, show);
		}
		
		// CREATE and any other state not listed start the upload through sendPictureMessage;
		// INPROGRESS follows a send that is already running by polling the message.
		switch (message.status) {
		case SUCCESS:
			imageHolder.loadHolder.pb_download.setVisibility(View.GONE);
			imageHolder.loadHolder.tv_percent.setVisibility(View.GONE);
			imageHolder.ll_fail.setVisibility(View.GONE);
			break;
		case INPROGRESS://发送中
			imageHolder.loadHolder.pb_download.setVisibility(View.VISIBLE);
			imageHolder.loadHolder.tv_percent.setVisibility(View.VISIBLE);
			imageHolder.ll_fail.setVisibility(View.GONE);
			// One polling timer per message id, for the row that shows the message: a new bind of
			// the message (on this row or on a recycled one) cancels the earlier bind's timer.
			// Every 500 ms it copies message.progress into the row on the main thread, and it
			// stops itself on SUCCESS or FAIL, or once its row shows another message.
			if(timers.containsKey(message.getMsgId())){
				timers.get(message.getMsgId()).cancel();
			}
			final Timer timer = new Timer();
			timers.put(message.getMsgId(), timer);
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					activity.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							if(imageHolder.message != message){
								timer.cancel();
								return;
							}
							imageHolder.loadHolder.tv_percent.setText(message.progress + "%");
							if(message.status == EMMessage.Status.SUCCESS){
								imageHolder.loadHolder.pb_download.setVisibility(View.GONE);
								imageHolder.loadHolder.tv_percent.setVisibility(View.GONE);
								timer.cancel();
							}else if(message.status == EMMessage.Status.FAIL){
								imageHolder.loadHolder.pb_download.setVisibility(View.GONE);
								imageHolder.loadHolder.tv_percent.setVisibility(View.GONE);
								imageHolder.ll_fail.setVisibility(View.VISIBLE);
								Toast.makeText(activity, activity.getString(R.string.send_fail) + 
										activity.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG).show();
								timer.cancel();
							}
						}
					});
				}
			}, 0, 500);
			break;
		case FAIL://发送失败
			imageHolder.loadHolder.pb_download.setVisibility(View.GONE);
			imageHolder.loadHolder.tv_percent.setVisibility(View.GONE);
			imageHolder.ll_fail.setVisibility(View.VISIBLE);
			break;
		default:
			sendPictureMessage(message, imageHolder);
			break;
		}
	}
	
	/**
	 * Returns false only when neither the body's local file nor the cached original or thumbnail
	 * derived from the remote urls exists on disk.
	 */
	private boolean checkImgExist(ImageMessageBody imgBody){
		boolean result = true;
		String filePath = imgBody.getLocalUrl();
		if (!FileUtils.isFileExists(filePath)) {
			String remoteUrl = imgBody.getRemoteUrl();
			String localOriginalPath = CommonUtils.getImagePath(remoteUrl);
			String thumbRemoteUrl = imgBody.getThumbnailUrl();
			String localThumbPath = CommonUtils.getThumbnailImagePath(thumbRemoteUrl);
			if(!FileUtils.isFileExists(localOriginalPath) 
					&& !FileUtils.isFileExists(localThumbPath)){
				result = false;
			}
		}
		return result;
	}
	
	/**
	 * 发送图片消息
	 */
	private void sendPictureMessage(final EMMessage message, final ImageHolder holder) {
		// Shows 0% before the send starts; every callback checks holder.message so a recycled row
		// is not overwritten, but the failure toast shows regardless.
		try{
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
							if(holder.message == message){
								holder.loadHolder.pb_download.setVisibility(View.GONE);
								holder.loadHolder.tv_percent.setVisibility(View.GONE);
							}
						}
					});

				}

				@Override
				public void onError(int code, String error) {

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(holder.message == message){
								holder.loadHolder.pb_download.setVisibility(View.GONE);
								holder.loadHolder.tv_percent.setVisibility(View.GONE);
								holder.ll_fail.setVisibility(View.VISIBLE);
							}
							Toast.makeText(activity, activity.getString(R.string.send_fail) + activity.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG).show();

						}
					});
				}

				@Override
				public void onProgress(final int progress, String status) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(holder.message == message){
								holder.loadHolder.tv_percent.setText(progress + "%");
							}
						}
					});
				}
			});
		}catch(Exception e){
		}
	}
	
	/**
	 * load image into image view
	 * 
	 * @return always true
	 */
	private boolean showImageView(final String thumbernailPath, final ImageView iv, final String localFullSizePath,
			String remoteDir, final EMMessage message, final int default_res, final int[] show) {
		// On a cache hit the thumbnail is set and a tap opens the full picture; on a miss
		// LoadImageTask receives every argument it needs to load and wire the view. The return
		// value is true in both branches.
		final String remote = remoteDir;
		EMLog.d("###", "local = " + localFullSizePath + " remote: " + remote);
		// first check if the thumbnail image already loaded into cache
		Bitmap bitmap = null;
		try{
			bitmap = ImageCache.getInstance().get(thumbernailPath);
		}catch(Exception e){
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
			// LoadImageTask is given the chat type, the message, the fallback drawable and the
			// display size as well as the paths, in this fixed argument order.
			new LoadImageTask().execute(thumbernailPath, localFullSizePath, remote, message.getChatType(), iv, activity, message, default_res, show);
			return true;
		}
	}
	
	/**
	 * Opens ViewImgAct with a file uri for an existing local full-size picture, otherwise with the
	 * body's secret and the remote path.
	 */
	private void showBigImage(EMMessage message, String localFullSizePath, String remoteUrl) {

		Intent intent = new Intent(activity, ViewImgAct.class);
		if (!TextUtils.isEmpty(localFullSizePath) && new File(localFullSizePath).exists()) {
			intent.putExtra("url", Uri.fromFile(new File(localFullSizePath)).toString());
		} else {
			// The local full size pic does not exist yet, pass the remote path
			intent.putExtra("secret", ((ImageMessageBody) message.getBody()).getSecret());
			intent.putExtra("remotepath", remoteUrl);
		}
		// A read ack is sent at most once per message: only for received, not yet acked, non-group
		// messages, and isAcked is set only after ackMessageRead returns without throwing.
		if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.isAcked
				&& message.getChatType() != ChatType.GroupChat) {
			try {
				EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
				message.isAcked = true;
			} catch (Exception e) {
			}
		}
		activity.startActivity(intent);
	}

	/**
	 * Both outcomes go to updateSendedView, which reads the status the SDK has left on the message
	 * rather than the callback kind.
	 */
	public void sendMsgInBackground(final EMMessage message, final HeadHolder holder) {
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			
			@Override
			public void onSuccess() {
				updateSendedView(message, holder);
			}
			
			@Override
			public void onProgress(int progress, String status) {
			}
			
			@Override
			public void onError(int code, String error) {
				updateSendedView(message, holder);
			}
		});
	}

	/**
	 * Resets the percent text to 0%, attaches a download callback to the body, and when load is
	 * true marks the message with the fileloading attribute and starts a fetch.
	 */
	private void showDownloadImageProgress(final EMMessage message, final LoadHolder holder, boolean load) {
		FileMessageBody msgbody = (FileMessageBody) message.getBody();
		final TextView tv = holder.tv_percent;
		final ProgressBar pb = holder.pb_download;
		
		tv.setText("0%");
		pb.setVisibility(View.VISIBLE);
		tv.setVisibility(View.VISIBLE);
		msgbody.setDownloadCallback(new EMCallBack() {

			@Override
			public void onSuccess() {
				// The flag is cleared before the UI update, on success and on error alike.
				message.setAttribute(Constants.Message.fileloading, false);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (message.getType() == EMMessage.Type.IMAGE) {
							pb.setVisibility(View.GONE);
							tv.setVisibility(View.GONE);
						}
						message.status = EMMessage.Status.SUCCESS;
						// The status is set to SUCCESS here so the rebind triggered next takes the
						// downloaded branch of handleImageMessage.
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
						if (message.getType() == EMMessage.Type.IMAGE) {
							pb.setVisibility(View.GONE);
							tv.setVisibility(View.GONE);
						}
						// On error a sent message is marked SUCCESS and a received one FAIL; this
						// path does not redraw the list.
						if(Direct.SEND == message.direct){
							message.status = EMMessage.Status.SUCCESS;
						}else{
							message.status = EMMessage.Status.FAIL;
						}
					}
				});
			}

			@Override
			public void onProgress(final int progress, String status) {
				if (message.getType() == EMMessage.Type.IMAGE) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							tv.setText(progress + "%");
						}
					});
				}

			}
		});
		// Only when load is true is a second fetch started; otherwise the callback waits on a
		// fetch already under way.
		if(load){
			// set message extension
			message.setAttribute(Constants.Message.fileloading,true);
			asyncLoadImg(message);
		}
	}
	
	/**
	 * Moves asyncFetchMessage onto an AsyncTask background thread; nothing runs after it
	 * completes.
	 */
	private void asyncLoadImg(final EMMessage message){
		new AsyncTask<Void, Void, Void>(){
			
			@Override
			protected Void doInBackground(Void... params) {
				EMChatManager.getInstance().asyncFetchMessage(message);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
			}
		}.execute();
	}

	/**
	 * Runs on the UI thread: SUCCESS hides the spinner and fail area, FAIL shows the fail area and
	 * a toast, INPROGRESS shows the spinner; then the whole list is redrawn. The holder must
	 * return a progress bar, as TextHolder and VoiceHolder do.
	 */
	private void updateSendedView(final EMMessage message, final HeadHolder holder) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(message.status == EMMessage.Status.SUCCESS){
					holder.getProgressBar().setVisibility(View.GONE);
					holder.ll_fail.setVisibility(View.GONE);
				}else if(message.status == EMMessage.Status.FAIL){
					holder.getProgressBar().setVisibility(View.GONE);
					holder.ll_fail.setVisibility(View.VISIBLE);
					Toast.makeText(activity, activity.getString(R.string.send_fail) + 
							activity.getString(R.string.connect_failuer_toast), Toast.LENGTH_LONG).show();
				}else if(message.status == EMMessage.Status.INPROGRESS){
					holder.ll_fail.setVisibility(View.GONE);
					holder.getProgressBar().setVisibility(View.VISIBLE);
				}
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * The display width is a third of the screen and the height keeps the aspect ratio in integer
	 * math; either dimension being 0 returns null for the caller to replace.
	 */
	private int[] getImageShowSize(int w, int h){
		int[] result = null;
		if(w != 0 && h != 0){
			result = new int[2];
			result[0] = screenWH[0]/3;
			result[1] = result[0]*h/w;
		}
		return result;
	}
	
	/**
	 * Per-row holder: the timestamp and network tip common to all layouts, plus a ContentHolder
	 * chosen by view type.
	 */
	public static class ViewHolders{
		public TextView timestamp;
		public TextView tv_net_tip;
		public ContentHolder contentHolder;
		
		public ViewHolders(View contentView, int type){
			timestamp = (TextView) contentView.findViewById(R.id.timestamp);
			tv_net_tip = (TextView) contentView.findViewById(R.id.tv_net_tip);
			switch (type) {
			case MESSAGE_TYPE_SENT_TXT:
			case MESSAGE_TYPE_RECV_TXT:
			case MESSAGE_TYPE_SENT_SWITCH:
				contentHolder = new TextHolder(contentView);
				break;
			case MESSAGE_TYPE_SENT_IMAGE:
			case MESSAGE_TYPE_RECV_IMAGE:
				contentHolder = new ImageHolder(contentView);
				break;
			case MESSAGE_TYPE_RECV_FOLLOW:
				contentHolder = new FollowHolder(contentView);
				break;
			// No content holder is made for sent follow rows, so setData would fail on them;
			// getView returns those rows before building a ViewHolders.
			case MESSAGE_TYPE_SENT_FOLLOW:
				break;
			case MESSAGE_TYPE_RECV_SWITCH:
				contentHolder = new SwitchHolder(contentView);
				break;
			case MESSAGE_TYPE_RECV_REQUIRE:
				contentHolder = new RequireHolder(contentView);
				break;
			case MESSAGE_TYPE_SENT_REQUIRE:
				contentHolder = new SendRequireHolder(contentView);
				break;
			case MESSAGE_TYPE_SENT_VOICE:
			case MESSAGE_TYPE_RECV_VOICE:
				contentHolder = new VoiceHolder(contentView);
				break;
			default:
				// other message types (-1) have the fallback text row of createViewByMessage
				contentHolder = new TextHolder(contentView);
				break;
			}
		}
		
		/**
		 * Forwards the message so the content holder's listeners and async checks always see the
		 * message now on this row.
		 */
		public void setData(EMMessage message){
			contentHolder.setData(message);
		}
	}
	
	/**
	 * Base content holder; it stores the bound message for listeners created once in subclass
	 * constructors, and has no resend view.
	 */
	public static class ContentHolder{
		protected Context mContext;
		/**
		 * Replaced on every bind, so listeners registered in constructors read the current message
		 * when tapped, not the one present when the row was built.
		 */
		protected EMMessage message;
		
		public ContentHolder(View view){
			mContext = view.getContext();
		}
		
		public void setData(EMMessage message){
			this.message = message;
		}
		
		/**
		 * Overridden by text, voice and image holders to return their fail area; null means
		 * getView attaches no resend listener.
		 */
		public View getReSendView(){
			return null;
		}
		
	}
	
	/**
	 * Upload or download progress pair for picture rows; hide removes both the bar and the percent
	 * text.
	 */
	public static class LoadHolder {
		public ProgressBar pb_download;
		public TextView tv_percent;
		public LoadHolder(View view){
			pb_download = (ProgressBar) view.findViewById(R.id.pb_download);
			tv_percent = (TextView) view.findViewById(R.id.tv_percent);
		}
		
		public void hide(){
			pb_download.setVisibility(View.GONE);
			tv_percent.setVisibility(View.GONE);
		}
	}

	/**
	 * Holder for rows with an avatar; getView fills the avatar for any subclass, and ll_fail is
	 * looked up by the subclasses that have one.
	 */
	public static class HeadHolder extends ContentHolder{
		public LinearLayout ll_fail;
		public WebImageView iv_avatar;
		
		public HeadHolder(View view){
			super(view);
			iv_avatar = (WebImageView) view.findViewById(R.id.iv_avatar);
		}
		
		@Override
		public void setData(EMMessage msg) {
			super.setData(msg);
		}
		
		/**
		 * Returns null here; updateSendedView needs a subclass that returns a real bar, such as
		 * TextHolder or VoiceHolder.
		 */
		public ProgressBar getProgressBar(){
			return null;
		}
	}
	
	/**
	 * Follow row holder; handleFollowMessage sets the text and the ActionButton state.
	 */
	public static class FollowHolder extends HeadHolder{
		public TextView tv_follow;
		public ActionButton ab_follow;
		
		public FollowHolder(View view){
			super(view);
			tv_follow = (TextView) view.findViewById(R.id.tv_follow);
			ab_follow = (ActionButton) view.findViewById(R.id.ab_follow);
		}
	}
	
	/**
	 * Card-switch row holder with the agree and refuse buttons, the result label and the greeting
	 * title.
	 */
	public static class SwitchHolder extends HeadHolder {

		public TextView tv_status;
		
		public TextView tv_agree;
		
		public TextView tv_refuse;
		
		public TextView tv_title;

		public SwitchHolder(View view) {
			super(view);
			tv_status = (TextView) view.findViewById(R.id.tv_status);
			tv_agree = (TextView) view.findViewById(R.id.tv_agree);
			tv_refuse = (TextView) view.findViewById(R.id.tv_refuse);
			tv_title = (TextView) view.findViewById(R.id.tv_title);
			iv_avatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(message.direct == EMMessage.Direct.RECEIVE){
						// Every occurrence of "user" is removed from the sender name to get the
						// id, for example "user123" becomes "123"; sent rows open the signed-in
						// user's own page.
						FiccToAct.toActById(v.getContext(), UserDetailAct.class, message.getFrom().replace("user", ""));
					}else{
						FiccToAct.toActById(v.getContext(), UserDetailAct.class, UserManager.getUserId());
					}
				}
			});
		}
	}
	
	/**
	 * Text row holder also used for sent card-switch and unknown types; the avatar tap opens the
	 * sender's or the own user detail page in the same way as SwitchHolder.
	 */
	public static class TextHolder extends HeadHolder {
		public TextView tv_chatcontent;
		public ProgressBar pb_sending;
		public TextView tv_nick_unit;
		public TextHolder(View view){
			super(view);
			pb_sending = (ProgressBar) view.findViewById(R.id.pb_sending);
			ll_fail = (LinearLayout) view.findViewById(R.id.ll_fail);
			tv_chatcontent = (TextView) view.findViewById(R.id.tv_chatcontent);
			tv_nick_unit = (TextView) view.findViewById(R.id.tv_nick_unit);
			iv_avatar.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(message.direct == EMMessage.Direct.RECEIVE){
						FiccToAct.toActById(v.getContext(), UserDetailAct.class, message.getFrom().replace("user", ""));
					}else{
						FiccToAct.toActById(v.getContext(), UserDetailAct.class, UserManager.getUserId());
					}
				}
			});
		}
		
		public View getReSendView(){
			return ll_fail;
		}
		
		public ProgressBar getProgressBar(){
			return pb_sending;
		}
	}
	
	/**
	 * Requirement row holder; tapping anywhere on the row opens RequirementAct with the message's
	 * "nid" attribute, and a message without that attribute makes the tap do nothing.
	 */
	public static class RequireHolder extends ContentHolder{
		public TextView tv_content;
		
		public WebImageView iv_avatar;
		
		public RequireHolder(View view){
			super(view);
			tv_content = (TextView) view.findViewById(R.id.tv_content);
			iv_avatar = (WebImageView) view.findViewById(R.id.iv_avatar);
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						String nid = message.getStringAttribute("nid");
						FiccToAct.toActById(v.getContext(), RequirementAct.class, nid);
					} catch (EaseMobException e) {
					}
				}
			});
		}
	}//end reqholder
	
	/**
	 * Adds the send and cancel buttons that handleSentReqMessage wires to callBack.
	 */
	public static class SendRequireHolder extends RequireHolder{
		public TextView tv_send;
		public TextView tv_cancel;
		
		public SendRequireHolder(View view){
			super(view);
			tv_send = (TextView) view.findViewById(R.id.tv_send);
			tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
		}
	}
	
	/**
	 * Voice row holder; the fail area doubles as the resend view and pb_sending serves as both the
	 * send spinner and the download spinner.
	 */
	public static class VoiceHolder extends HeadHolder {
		public TextView tv_length;
		public ImageView iv_voice;
		public RelativeLayout rl_voice;
		public ImageView iv_unread_voice;
		public ProgressBar pb_sending;

		public VoiceHolder(View view){
			super(view);
			tv_length = (TextView) view.findViewById(R.id.tv_length);
			iv_voice = (ImageView) view.findViewById(R.id.iv_voice);
			iv_unread_voice = (ImageView) view.findViewById(R.id.iv_unread_voice);
			pb_sending = (ProgressBar) view.findViewById(R.id.pb_sending);
			ll_fail = (LinearLayout) view.findViewById(R.id.ll_fail);
			rl_voice = (RelativeLayout) view.findViewById(R.id.rl_voice);
		}
		
		public View getReSendView(){
			return ll_fail;
		}
		
		public ProgressBar getProgressBar(){
			return pb_sending;
		}
	}
	
	/**
	 * Picture row holder; the fail area is the resend view, and loadHolder shows progress for both
	 * uploads and downloads.
	 */
	public static class ImageHolder extends HeadHolder {
		public LoadHolder loadHolder;
		public LinearLayout ll_fail;
		public WebImageView iv_sendPicture;
		public RelativeLayout rl_picture;
		
		public ImageHolder(View view){
			super(view);
			loadHolder = new LoadHolder(view);
			ll_fail = (LinearLayout) view.findViewById(R.id.ll_fail);
			iv_sendPicture = (WebImageView) view.findViewById(R.id.iv_sendPicture);
			rl_picture = (RelativeLayout) view.findViewById(R.id.rl_picture);
		}
		
		@Override
		public void setData(EMMessage message) {
			super.setData(message);
		}
		
		@Override
		public View getReSendView(){
			return ll_fail;
		}
		
	}
}

/*
 * Routes incoming chat-SDK events into app behaviour and builds the notifications shown for them.
 * A listener registered in initEventListener passes new and pass-through messages to dealMessage,
 * but only while no activity has been pushed, and passes offline messages only from system
 * senders. dealMessage splits user chat from system messages by sender, updates contacts or user
 * verification status, posts Intents to the app bus on the last activity's UI thread, then asks
 * the notifier to show the message. The notification provider derives ids, texts and launch
 * Intents from the message attributes "type", "content", "nick" and "url".
 */
package com.allaren.ficc.easemob;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.AdminMsgAct;
import com.allaren.ficc.act.CardStatusAct;
import com.allaren.ficc.act.FansListAct;
import com.allaren.ficc.act.GlobalWebViewActivity;
import com.allaren.ficc.act.MyPubRequireAct;
import com.allaren.ficc.easemob.hxlib.controller.HXSDKHelper;
import com.allaren.ficc.easemob.hxlib.model.HXNotifier;
import com.allaren.ficc.easemob.hxlib.model.HXSDKModel;
import com.allaren.ficc.manager.ActManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Demo UI HX SDK helper class which subclass HXSDKHelper
 * 
 */
public class FiccHXSDKHelper extends HXSDKHelper {

	private static final String TAG = "DemoHXSDKHelper";

	/**
	 * EMEventListener
	 */
	protected EMEventListener eventListener = null;

	/**
	 * Activities registered through pushActivity, newest first; while it holds any entry, live new
	 * and pass-through messages are not handed to dealMessage by the listener.
	 */
	private List<Activity> activityList = new ArrayList<Activity>();

    /**
     * Inserts at index 0 only when absent, so pushing the same activity twice keeps a single
     * entry.
     */
    public void pushActivity(Activity activity) {
        if(!activityList.contains(activity)) {
            activityList.add(0, activity);
        }
    }
    /**
     * Removing an activity that was never pushed leaves the list unchanged.
     */
    public void popActivity(Activity activity) {
        activityList.remove(activity);
    }

	@Override
	protected void initHXOptions() {
		super.initHXOptions();
	}

	@Override
	protected void initListener() {
		super.initListener();
		// Runs after the base listeners so the event listener is added on top of them and
		// registered with the chat manager.
		initEventListener();
	}

	protected void initEventListener() {
		eventListener = new EMEventListener() {
			@Override
			public void onEvent(EMNotifierEvent event) {
				EMMessage message;
				switch (event.getEvent()) {
				case EventNewMessage:  //普通消息
				{

					message = (EMMessage) event.getData();

					// 提示新消息
					if(activityList.size() <= 0) {
						dealMessage(message);
					}
				}

					break;
				case EventNewCMDMessage://透传消息
				{
					if(activityList.size() <= 0) {
						EMMessage cmdMessage = (EMMessage) event.getData();

						dealMessage(cmdMessage);
					}
				}

					break;
				case EventOfflineMessage://离线消息
				{
					// A null or empty list is skipped; offline messages from ordinary users are
					// ignored, only system senders reach dealMessage.
					List<EMMessage> offlineMessages = (List<EMMessage>) event.getData();

					if (null != offlineMessages && offlineMessages.size() > 0) {
						for (EMMessage offline : offlineMessages) {
							String from = offline.getFrom();
							if (EMManager.isSysMsg(from)) {
								dealMessage(offline);
							}
						}
					}
				}

					break;
				default:
					break;
				}

			}
		};
		EMChatManager.getInstance().registerEventListener(eventListener);
	}

	/**
	 * Takes one of three paths: user chat (contact upkeep), system pass-through messages (status
	 * updates and storage), and other system messages (card refresh, verification, live-room
	 * cleanup). Every path except the "broadAdmin" one ends by broadcasting the message and
	 * calling onNewMsg.
	 */
	private void dealMessage(EMMessage message) {
		String from = message.getFrom();
		if(!EMManager.isSysMsg(from)) {   //普通聊天消息
			try {
				if(message.getChatType() == EMMessage.ChatType.Chat) {
					if(!EMManager.getInstance().hasThisContact(from)) {
                        // The contact id is the sender with "user" stripped, e.g. "user42" gives
                        // "42". A missing "nick" attribute throws, skipping contact creation, but
                        // the broadcast below still runs.
                        EMManager.getInstance().createNewContact(from.replace("user", ""), "", from, message.getStringAttribute("nick"), "");
                    }
				} else if(message.getChatType() == EMMessage.ChatType.GroupChat) {
					if (!EMManager.getInstance().hasThisContact(message.getTo())) {
						// For group chat the recipient is the group id, so an unknown group gets
						// its details fetched instead of a contact.
						EMManager.getGroupDetail(message.getTo(), null);
					}
				}
			} catch (EaseMobException e) {
			}

			postIntentOnMain(new Intent("im_main_new_message_accept").putExtra("message", message));
			getInstance().getNotifier().onNewMsg(message, false);
		} else {    //系统消息
			if(message.getType() == EMMessage.Type.CMD) {   //透传
				try {
					// A missing "type" attribute throws into the catch below, so such a
					// pass-through message is neither stored, broadcast nor notified.
					int type = message.getIntAttribute("type");

					// Broadcast messages only trigger a refresh Intent: type 12 shows the activity
					// notice, any other type refreshes the live section; nothing is stored or
					// notified.
					if(from.equals("broadAdmin")) {  //系统广播消息
						switch (type) {
							case 12:  //活动提醒
								postIntentOnMain(new Intent("action_show_active_noti"));
								break;
							default:
								postIntentOnMain(new Intent("action_home_refresh_live"));
								break;
						}

					} else {
						// Type 8 is excluded here because it is stored below only when its
						// "isstore" attribute is 1.
						if(EMManager.isSysMsg(from) && type != 8) {
							EMChatManager.getInstance().saveMessage(message, true);
						}
						// Type 6 or 10 sets status 3 and posts "verify_failed"; type 9 sets status
						// 2, posts "verify_success", sets the preference flag and refreshes user
						// info.
						switch (type) {
							case 6:
							case 10:   //审核失败
								UserManager.updateStatus(3);
								postIntentOnMain(new Intent("verify_failed"));
								break;
							case 8: //直播室动作
								int isstore = message.getIntAttribute("isstore");
								if(isstore == 1) {
									EMChatManager.getInstance().saveMessage(message, true);
								}
								break;
							case 9:  //审核通过
								UserManager.updateStatus(2);
								postIntentOnMain(new Intent("verify_success"));
								SharedPreferencesUtil.instance().putBooleanExtra("show_verify_success", true);
								UserManager.refreshUserInfo();
								break;
							default:
								break;
						}

						postIntentOnMain(new Intent("im_main_new_message_accept").putExtra("message", message));
						getInstance().getNotifier().onNewMsg(message, false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {  //普通消息
				try {
					// Unlike the pass-through branch, a missing "type" here is caught inside the
					// try, so the broadcast and notification after it still happen.
					int type = message.getIntAttribute("type");

					switch (type) {
						case 1:
						case 2:
							postIntentOnMain(new Intent("action_refresh_card_status"));
							break;
						case 5:  //审核通过
							UserManager.updateStatus(2);
							postIntentOnMain(new Intent("verify_success"));
							SharedPreferencesUtil.instance().putBooleanExtra("show_verify_success", true);
							UserManager.refreshUserInfo();
							break;
						case 8: //直播室消息
							int isstore = message.getIntAttribute("isstore");
							// With isstore 0 the message is removed from the sender's conversation
							// so it is not kept, yet it is still broadcast and notified.
							if(isstore == 0) {
								EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
								conversation.removeMessage(message.getMsgId());
							}
							break;
						default:
							break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				postIntentOnMain(new Intent("im_main_new_message_accept").putExtra("message", message));
				getInstance().getNotifier().onNewMsg(message, false);
			}
		}
	}

	protected void postIntentOnMain(final Intent intent) {
		// With no last activity in ActManager the Intent is dropped; otherwise bus subscribers
		// receive it on that activity's UI thread.
		if(ActManager.getInstance().getLast() != null) {
			ActManager.getInstance().getLast().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FiccApp.getBus().post(intent);
				}
			});
		}
	}

	@Override
	protected HXNotifier.HXNotificationInfoProvider getNotificationListener() {
		// 可以覆盖默认的设置
		return new HXNotifier.HXNotificationInfoProvider() {

			@Override
			public String getTitle(EMMessage message) {
				//修改标题,这里使用默认
				return null;
			}

			@Override
			public int getSmallIcon(EMMessage message) {
				//设置小图标，这里为默认
				return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.ic_small_noti : R.mipmap.ic_launcher;
			}

			@Override
			public int getNotifyId(EMMessage message) {
				// CMD messages and TXT messages carrying "type" get an id from the current time,
				// so each shows separately; TXT without "type" uses the sender's hash, so one
				// sender's notifications replace each other; all other types share id 1000.
				int notifyId;
				switch (message.getType()) {
					case CMD:
						notifyId = Math.abs(String.valueOf(System.currentTimeMillis()).hashCode());
						break;
					case TXT:
						// messages with a "type" attribute get a fresh id, chat messages share one per sender
						try {
							message.getIntAttribute("type");
							notifyId = String.valueOf(System.currentTimeMillis()).hashCode();
						} catch (EaseMobException e) {
							notifyId = message.getFrom().hashCode();
						}
						break;
					default:
						notifyId = 1000;
						break;
				}
				return notifyId;
			}

			@Override
			public String getDisplayedText(EMMessage message) {
				// 设置状态栏的消息提示，可以根据message的类型做相应提示
				switch (message.getType()) {
					case CMD:
						try {
							return message.getStringAttribute("content");
						} catch (EaseMobException e) {
							break;
						}
					case TXT:
						try {
							return message.getStringAttribute("content");
						} catch (EaseMobException e) {
							break;
						}
					default:
						break;
				}

				// Fallback text is the message digest, with smileys replaced for text messages,
				// prefixed by nick or sender, e.g. "alice: hello".
				String ticker = CommonUtils.getMessageDigest(message, appContext);
				if(message.getType() == EMMessage.Type.TXT){
					ticker = SmileUtils.simpleReplace(ticker);
				}
				String user = null;
				try {
					user = message.getStringAttribute("nick");
				}catch (Exception e){

				}
				if (TextUtils.isEmpty(user)) {
					user = message.getFrom();
				}
				return user + ": " + ticker;
			}

			@Override
			public String getLatestText(EMMessage message, int fromUsersNum, int messageNum) {
				switch (message.getType()) {
					case CMD:
						try {
							return message.getStringAttribute("content");
						} catch (EaseMobException e) {
							break;
						}
					case TXT:
						try {
							return message.getStringAttribute("content");
						} catch (EaseMobException e) {
							break;
						}
					default:
						break;
				}
				String nickname = getUserNick(message);

				// Starts at 1 so a failed conversation lookup adds no prefix; otherwise any count
				// other than 1 prefixes it, e.g. 3 unread gives "[3]bob:hi".
				int unReadNum = 1;
				try {
					EMConversation emConversation = EMChatManager.getInstance().getConversation(message.getFrom());
					unReadNum = emConversation.getUnreadMsgCount();
				} catch (Exception e) {
					e.printStackTrace();
				}
				String msgNum = "";
				if (1 != unReadNum) {
					msgNum = "[" + unReadNum + "]";
				}
				String notifyText = "";
				switch (message.getType()) {
					case TXT:
						TextMessageBody txtBody = (TextMessageBody) message.getBody();
						notifyText += SmileUtils.simpleReplace(txtBody.getMessage());
						break;
					case IMAGE:
						// Non-text types show a fixed label taken from notifier.msgs by index, one
						// index per media type.
						notifyText += notifier.msgs[1];
						break;
					case VOICE:
						notifyText += notifier.msgs[2];
						break;
					case LOCATION:
						notifyText += notifier.msgs[3];
						break;
					case VIDEO:
						notifyText += notifier.msgs[4];
						break;
					case FILE:
						notifyText += notifier.msgs[5];
						break;
					default:
						break;
				}
				return msgNum + nickname + ":" + notifyText;
			}

			@Override
			public Intent getLaunchIntent(EMMessage message) {
				Intent intent = null;
				try {
					// A missing "type" throws into the catch, which opens the chat screen; a known
					// type chooses the target screen; an unknown type returns a null Intent.
					int type = message.getIntAttribute("type");
					switch (type) {
						case 1:
						case 2:
							intent = new Intent(FiccApp.getApp(), CardStatusAct.class);
							break;
						case 3:
							intent = new Intent(FiccApp.getApp(), FansListAct.class);
							break;
						case 5:
						case 6:
						case 9:
						case 10:
							intent = new Intent(FiccApp.getApp(), AdminMsgAct.class);
							break;
						case 7:
							intent = new Intent(FiccApp.getApp(), MyPubRequireAct.class);
							break;
						case 8: //直播室推送消息
							String url = message.getStringAttribute("url");
							// A "ficc" url opens through an ACTION_VIEW Intent, anything else in
							// the in-app web view; a missing "url" attribute falls into the
							// chat-screen catch.
							if(url.startsWith("ficc")) {
								Uri uri = Uri.parse(url);
								intent = new Intent(Intent.ACTION_VIEW, uri);
							} else {
								intent = new Intent(FiccApp.getApp(), GlobalWebViewActivity.class);
								intent.putExtra("url", url);
							}
							break;
						default:
							break;
					}
					if(intent != null) {
						// Lets the opened screen know it came from a notification and gives it the
						// message.
						intent.putExtra("from", "noti");
						intent.putExtra("msg", message);
					}
				} catch (EaseMobException e) {
					String nickname = getUserNick(message);

					intent = new Intent(FiccApp.getApp(), ChatActivity.class);
					// CLEAR_TOP with SINGLE_TOP reuses an existing chat screen on the stack
					// instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					EMMessage.ChatType chatType = message.getChatType();
					if (chatType == EMMessage.ChatType.Chat) { // 单聊信息
						intent.putExtra("nick", nickname);
						intent.putExtra("hxid", message.getFrom());
						intent.putExtra("chatType", ChatActivity.CHATTYPE_SINGLE);
					} else if (chatType == EMMessage.ChatType.GroupChat) { // 群聊信息
						// message.getTo()为群聊id
						intent.putExtra("type", EMMessage.ChatType.GroupChat.ordinal());
						// Group chats pass the chat-type ordinal and the group id as "hxid",
						// without a nick.
						intent.putExtra("hxid", message.getTo());
					}
				}
				return intent;
			}

			// Uses the "nick" attribute, falling back to the sender id when it is missing or
			// empty.
			private String getUserNick(EMMessage message) {
				String nick = null;
				try {
					nick = message.getStringAttribute("nick");
				}catch (Exception e){

				}
				if(TextUtils.isEmpty(nick)) {
					nick = message.getFrom();
				}
				return nick;
			}
		};
	}

	@Override
	protected HXSDKModel createModel() {
		return new TSHXSDKModel(appContext);
	}

	@Override
	public HXNotifier createNotifier() {
		return new HXNotifier();
	}

	@Override
	public TSHXSDKModel getModel() {
		// The cast holds because createModel creates a TSHXSDKModel.
		return (TSHXSDKModel) hxModel;
	}

}

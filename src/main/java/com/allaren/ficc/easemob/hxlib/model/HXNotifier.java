/*
 * Turns incoming chat messages into status-bar notifications and sound or vibration alerts. init
 * must run first; it fetches the system services and picks the message strings by locale. onNewMsg
 * filters out silent messages, muted groups and the conversation currently open, then calls
 * sendNotification and viberateAndPlayTone. Message and sender counts build up across
 * notifications until reset clears them and cancels the current notification. An optional provider
 * can replace the notification id, texts, small icon and launch intent.
 */
package com.allaren.ficc.easemob.hxlib.model;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.util.EMLog;
import com.allaren.ficc.R;
import com.allaren.ficc.easemob.hxlib.controller.HXSDKHelper;
import com.allaren.ficc.manager.GroupContactManager;
import com.allaren.ficc.util.SharedPreferencesUtil;

import java.util.HashSet;
import java.util.Locale;

public class HXNotifier {

	private static final String TAG = "notify";

	protected Context appContext;
	protected NotificationManager notificationManager = null;
	/**
	 * Looked up once, then shared by every alert thread.
	 */
	Ringtone ringtone = null;

	/**
	 * Distinct sender ids since the last reset. Its size and notificationNum fill the summary: for
	 * example, 3 messages from 2 senders gives "2 contacts sent 3 messages".
	 */
	protected HashSet<String> fromUsers = new HashSet<String>();
	protected int notificationNum = 0;
	protected String packageName;
	protected HXNotificationInfoProvider notificationInfoProvider;
	public static final int UserId = 1001;
	public static final int SysId = 1000;

	/**
	 * Position matters: sendNotification picks entries 0–5 by message type, and entry 6 is the
	 * summary template, with %1 for senders and %2 for messages. Both arrays must keep the same
	 * order.
	 */
	protected final static String[] msg_eng = { "sent a message", "sent a picture", "sent a voice",
		"sent location message", "sent a video", "sent a file", "%1 contacts sent %2 messages" };

	protected final static String[] msg_ch = { "发来一条消息", "发来一张图片", "发来一段语音",
		"发来位置信息", "发来一个视频", "发来一个文件", "%1个联系人发来%2条消息" };

	/**
	 * Static, so it is shared by all instances. A provider's getNotifyId overwrites it, so
	 * cancelNotificaton() cancels whichever id was used last.
	 */
	protected static int notifyID = 341;
	protected static int foregroundNotifyID = 365;
	
	protected AudioManager audioManager;
	protected Vibrator vibrator;

	public String[] msgs;

	/**
	 * Time of the last sound or vibration attempt. Alerts within 3200 ms of it are dropped.
	 */
	protected long lastNotifiyTime;

	public HXNotifier init(Context context) {
		appContext = context;

		notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		packageName = appContext.getApplicationInfo().packageName;

		// Any zh locale variant gets the Chinese strings; every other language gets English.
		if (Locale.getDefault().getLanguage().equals("zh")) {
			msgs = msg_ch;
		} else {
			msgs = msg_eng;
		}
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);


		return this;
	}

	public void reset() {
		resetNotificationCount();
		cancelNotificaton();
	}

	void resetNotificationCount() {
		notificationNum = 0;
		fromUsers.clear();
	}

	void cancelNotificaton() {
		if (notificationManager != null)
			notificationManager.cancel(notifyID);
	}
	
	public void cancelNotificaton(int notifyID) {
		if (notificationManager != null)
			notificationManager.cancel(notifyID);
	}
	
	/**
	 * Cancels the notification whose id is the sender string's hashCode, which matches only if
	 * something posted under that id.
	 */
	public void cancelNotificaton(String messageFrom) {
		if (notificationManager == null || TextUtils.isEmpty(messageFrom))
			return;
		int notifyId = messageFrom.hashCode();
		notificationManager.cancel(notifyId);

	}

	private String toChattingUname;

	public void setToChattingUname(String toChattingUname) {
		this.toChattingUname = toChattingUname;
	}

	/**
	 * One-to-one chats are keyed by sender and other chat types by recipient. The muted-group
	 * check runs before the open-conversation check, so a muted group gets no alert even while it
	 * is open.
	 */
	public synchronized void onNewMsg(EMMessage message, boolean isForeground) {
		if (EMChatManager.getInstance().isSlientMessage(message)) {
			return;
		}

		String chatUsername = null;

		if (message.getChatType() == ChatType.Chat) {
			chatUsername = message.getFrom();
		} else {
			chatUsername = message.getTo();
		}

		if (message.getChatType() == ChatType.GroupChat && !GroupContactManager.getInstance().isNoti(chatUsername)) {
			return;
		}

		// When the user is already in this conversation, only the sound and vibration run and no
		// notification is posted.
		if (!TextUtils.isEmpty(this.toChattingUname) && this.toChattingUname.equals(chatUsername)) {
			viberateAndPlayTone(message);
			return;
		}
		// The push_noti preference counts as true when never set. When it is false, nothing
		// happens, not even vibration.
		if (SharedPreferencesUtil.instance().getBooleanExtra("push_noti", true)) {
			sendNotification(message, isForeground);
			viberateAndPlayTone(message);
		}
	}

	private Bitmap largeIcon = null;

	protected void sendNotification(EMMessage message, boolean isForeground) {
		String ticker = "";

		String nick = "";
		// The nick attribute is optional. If reading it throws, the ticker simply starts without a
		// name.
		try {
			nick = message.getStringAttribute("nick");
		} catch (Exception e) {
		}

		if (!TextUtils.isEmpty(nick))
			ticker = nick + " ";

		// For example, nick "Ann" on an image gives "Ann sent a picture". Unlisted types leave
		// only the nick prefix.
		switch (message.getType()) {
		case TXT:
			ticker += msgs[0];
			break;
		case IMAGE:
			ticker += msgs[1];
			break;
		case VOICE:
			ticker += msgs[2];
			break;
		case LOCATION:
			ticker += msgs[3];
			break;
		case VIDEO:
			ticker += msgs[4];
			break;
		case FILE:
			ticker += msgs[5];
			break;
		default:
			break;
		}

		PackageManager packageManager = appContext.getPackageManager();
		String appname = (String) packageManager.getApplicationLabel(appContext.getApplicationInfo());

		String contentTitle = appname;

		// The provider's id replaces the static notifyID for this call and for later ones. A null
		// custom text keeps the default ticker.
		if (notificationInfoProvider != null) {
			notifyID = notificationInfoProvider.getNotifyId(message);
			String customTicket = notificationInfoProvider.getDisplayedText(message);
			if (customTicket != null) {
				ticker = customTicket;
			}
		}
		// Decoded once and reused for every later notification.
		if (largeIcon == null) {
			largeIcon = BitmapFactory.decodeResource(appContext.getResources(), R.mipmap.ic_launcher);
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext)
				.setSmallIcon(R.mipmap.ic_launcher)
				.setLargeIcon(largeIcon)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true);

		// By default the notification launches the app. With a provider, a null intent stops
		// posting entirely, before the counters change.
		Intent msgIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
		if (notificationInfoProvider != null) {
			msgIntent = notificationInfoProvider.getLaunchIntent(message);
			if (msgIntent == null) {
				return;
			}
		}
		// Using notifyID as the request code together with FLAG_UPDATE_CURRENT makes a later
		// notification under the same id update the earlier pending intent's extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, notifyID, msgIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// Counters only advance once the notification is certain to be posted.
		notificationNum++;
		fromUsers.add(message.getFrom());
		int fromUsersNum = fromUsers.size();
		String summaryBody = msgs[6].replaceFirst("%1", Integer.toString(fromUsersNum))
				.replaceFirst("%2", Integer.toString(notificationNum));

		if (notificationInfoProvider != null) {
			String customSummaryBody = notificationInfoProvider.getLatestText(message, fromUsersNum, notificationNum);
			if (customSummaryBody != null) {
				summaryBody = customSummaryBody;
			}

			int smallIcon = notificationInfoProvider.getSmallIcon(message);
			if (smallIcon != 0) {
				mBuilder.setSmallIcon(smallIcon);
			}
		}
		mBuilder.setContentTitle( contentTitle);
		mBuilder.setTicker( ticker);
		mBuilder.setContentText(summaryBody);
		mBuilder.setContentIntent(pendingIntent);
		Notification notification = mBuilder.build();
		
		PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
		boolean isScreenOn = isScreenOn(pm);
		// In the foreground with the screen on, the notification is posted and cancelled at once
		// under a separate id, so no entry stays in the list. Otherwise it stays under notifyID.
		if (isForeground && isScreenOn) {
			notificationManager.notify(foregroundNotifyID, notification);
			notificationManager.cancel(foregroundNotifyID);
		} else {
			notificationManager.notify(notifyID, notification);
		}
		if (!isScreenOn) {
			wakeScreen(pm);
		}
	}

	/**
	 * The 3000 ms timeout releases the lock on its own. ON_AFTER_RELEASE keeps the screen lit
	 * briefly after that.
	 */
	private void wakeScreen(PowerManager pm) {
		PowerManager.WakeLock wakeLock = null;
		if (null == wakeLock) {
			wakeLock = pm.newWakeLock(
					PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE | PowerManager.FULL_WAKE_LOCK,
					TAG
			);
		}

		if (null != wakeLock) {
			wakeLock.acquire(3 * 1000);
		}
	}

	/**
	 * Assumes the screen is on if the query throws, so a failed query never wakes the screen.
	 */
	private boolean isScreenOn(PowerManager pm) {
		boolean isScreenOn = true;
		try {
			isScreenOn = pm.isScreenOn();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isScreenOn;
	}
	


	/**
	 * Each call starts a new thread. That thread checks in order: silent message, the global
	 * notification setting, then the 3200 ms throttle.
	 */
	public synchronized void viberateAndPlayTone(final EMMessage message) {
		new Thread() {
			@Override
			public void run() {
				if (EMChatManager.getInstance().isSlientMessage(message)) {
					return;
				}

				HXSDKModel model = HXSDKHelper.getInstance().getModel();
				if (!model.getSettingMsgNotification()) {
					return;
				}

				long diff = System.currentTimeMillis()
						- lastNotifiyTime;
				if (diff < 3200) {
					return;
				}
				try {
					// The timestamp is set before the ringer-mode check, so even a silenced
					// attempt starts a new throttle window.
					lastNotifiyTime = System.currentTimeMillis();
					if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
						EMLog.e(TAG, "in slient mode now");
						return;
					}

					if (model.getSettingMsgVibrate()) {
						// Waits 0 ms, vibrates 180 ms, pauses 80 ms, then vibrates 120 ms; -1
						// means the pattern does not repeat.
						long[] pattern = new long[] { 0, 180, 80, 120 };
						vibrator.vibrate(pattern, -1);
					}

					if (model.getSettingMsgSound()) {
						if (ringtone == null) {
							Uri notificationUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
							ringtone = RingtoneManager.getRingtone(appContext, notificationUri);
							if (ringtone == null) {
								EMLog.d(TAG, "cant find ringtone at:" + notificationUri.getPath());
								return;
							}
						}

						// Skips playback while a tone from an earlier alert is still playing.
						if (!ringtone.isPlaying()) {
							String vendor = Build.MANUFACTURER;

							ringtone.play();
							// On devices whose manufacturer name contains the checked string, the
							// tone is stopped after 3 seconds if still playing. run() is called
							// directly, so the wait happens on the current alert thread.
							if (vendor != null && vendor.toLowerCase().contains("samsung")) {
								new Thread(){
									public void run(){
										try{
											sleep(3000);
											if(ringtone.isPlaying()){
												ringtone.stop();
											}
										}catch(Exception e){}
									}
								}.run();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}.start();
	}

	public void setNotificationInfoProvider(HXNotificationInfoProvider provider) {
		notificationInfoProvider = provider;
	}

	/**
	 * A null text or a 0 icon keeps the defaults. A null launch intent suppresses the
	 * notification.
	 */
	public interface HXNotificationInfoProvider {
		public String getTitle(EMMessage message);

		public int getSmallIcon(EMMessage message);

		public String getDisplayedText(EMMessage message);

		public String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

		public Intent getLaunchIntent(EMMessage message);

		public int getNotifyId(EMMessage message);
	}
}

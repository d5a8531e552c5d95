package com.allaren.ficc.easemob.hxlib.model;

/**
 * The chat settings that HXNotifier asks before it alerts the user to a new message.
 */
public abstract class HXSDKModel {

	/** Whether a new message may alert the user at all. */
	public abstract boolean getSettingMsgNotification();

	/** Whether the alert vibrates. */
	public abstract boolean getSettingMsgVibrate();

	/** Whether the alert plays the notification tone. */
	public abstract boolean getSettingMsgSound();
}

package com.allaren.ficc.easemob.hxlib.model;

import android.content.Context;

/**
 * Alerts are on with vibration and tone: the app has no setting for them of its own (its
 * "push_noti" switch is read by HXNotifier itself). The app's model (TSHXSDKModel) fills in the
 * remaining choices.
 */
public abstract class DefaultHXSDKModel extends HXSDKModel {

	protected Context context;

	public DefaultHXSDKModel(Context ctx) {
		context = ctx;
	}

	@Override
	public boolean getSettingMsgNotification() {
		return true;
	}

	@Override
	public boolean getSettingMsgVibrate() {
		return true;
	}

	@Override
	public boolean getSettingMsgSound() {
		return true;
	}

	public abstract boolean getAcceptInvitationAlways();

	public abstract boolean getUseHXRoster();

	public abstract boolean isDebugMode();

	public abstract String getAppProcessName();
}

package com.allaren.ficc.easemob.hxlib.controller;

import android.content.Context;

import com.easemob.chat.EMChat;
import com.allaren.ficc.easemob.hxlib.model.HXNotifier;
import com.allaren.ficc.easemob.hxlib.model.HXSDKModel;

/**
 * Sets the chat SDK up when the app starts and keeps what the app asks of it later: the settings
 * model and the notifier that posts new-message notifications. The app's helper (the last one
 * made is getInstance()) chooses the model, the notifier and its texts, and registers its
 * listeners in initListener.
 */
public abstract class HXSDKHelper {

	private static HXSDKHelper me;

	protected Context appContext;
	protected HXSDKModel hxModel;
	protected HXNotifier notifier;

	public HXSDKHelper() {
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	/**
	 * Order: the model, the SDK's start, the options, the notifier with the app's texts, then the
	 * app's listeners.
	 */
	public synchronized void onInit(Context context) {
		appContext = context;
		hxModel = createModel();
		EMChat.getInstance().init();
		initHXOptions();
		notifier = createNotifier();
		notifier.init(appContext);
		notifier.setNotificationInfoProvider(getNotificationListener());
		initListener();
	}

	/** The SDK needs no option set at start; the app sets its few later. */
	protected void initHXOptions() {
	}

	/** The app registers its SDK listeners here. */
	protected void initListener() {
	}

	protected abstract HXNotifier.HXNotificationInfoProvider getNotificationListener();

	protected abstract HXSDKModel createModel();

	public abstract HXNotifier createNotifier();

	public HXNotifier getNotifier() {
		return notifier;
	}

	public HXSDKModel getModel() {
		return hxModel;
	}
}

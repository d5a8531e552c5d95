/*
 * Sets up process-wide state, but only in the main process. There it stores the singleton, derives
 * a cached device identifier, starts the chat helper and login check, and turns off automatic
 * activity tracking in the analytics agent. Accessors lazily create the event bus, the ORMLite
 * helper, the download service and a registered IWXAPI client. The database helper is built from
 * the stored instance, so it needs onCreate to have run in the main process first.
 */
package com.allaren.ficc;

import android.app.ActivityManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.db.ORMHelper;
import com.allaren.ficc.easemob.FiccHXSDKHelper;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.Md5Util;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.squareup.otto.Bus;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.UUID;

public class FiccApp extends Application {
	static private FiccApp ficcApp;
	private DownloadManager downloadManager;
	private static ORMHelper helper;
	private static Bus bus;
	// easemob
	private FiccHXSDKHelper hxsdkHelper;
	private IWXAPI mWxapi;

	// 设备唯一标识
	private static String imei;
	private static String androidid;
	private static String uuid;
	public static String deviceId;

	@Override
	public void onCreate() {
		super.onCreate();
		// Secondary processes of the same package also create this Application, but they skip all
		// setup, so ficcApp and deviceId stay null there.
		if (shouldInit()) {
			ficcApp = this;
			generateDeviceId();
			// 初始化环信
			initEasemob();
			MobclickAgent.openActivityDurationTrack(false);
		}
	}

	public static FiccApp getApp() {
		return ficcApp;
	}

	public static Bus getBus() {
		if (bus == null) {
			bus = new Bus();
		}
		return bus;
	}

	public static ORMHelper getDBHelper() {
		if (helper == null) {
			helper = OpenHelperManager.getHelper(ficcApp, ORMHelper.class);
		}
		return helper;
	}

	public DownloadManager getDownloadManager() {
		if (downloadManager == null) {
			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}
		return downloadManager;
	}

	private void initEasemob() {
		hxsdkHelper = new FiccHXSDKHelper();
		hxsdkHelper.onInit(this);
		UserManager.checkLogin();
	}

	public IWXAPI getWxapi() {
		if (mWxapi == null) {
			mWxapi = WXAPIFactory.createWXAPI(this, Constants.WeiXin.APP_ID);
			mWxapi.registerApp(Constants.WeiXin.APP_ID);
		}
		return mWxapi;
	}

	/**
	 * check the application process name if process name is not qualified, then
	 * we think it is a service process and we will not init take some time to
	 * init
	 */
	private boolean shouldInit() {
		// Returns true only when a running-process entry has both this process's pid and a name
		// equal to the package name, which is the default name of the main process.
		ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
		List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
		String mainProcessName = getPackageName();
		int myPid = android.os.Process.myPid();
		for (ActivityManager.RunningAppProcessInfo info : processInfos) {
			if (info.pid == myPid
					&& mainProcessName.equals(info.processName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 设备唯一标识获取
	 */
	private void generateDeviceId() {
		// The identifier is computed once and then read back from shared preferences, so it stays
		// the same across launches while that preference exists.
		deviceId = SharedPreferencesUtil.instance().getStringExtra("device_id",
				"");
		if (TextUtils.isEmpty(deviceId)) {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			imei = "" + tm.getDeviceId();
			androidid = ""
					+ Settings.Secure.getString(getContentResolver(),
							Settings.Secure.ANDROID_ID);
			// The Android ID hash, sign-extended from int, fills the high 64 bits, and the IMEI
			// hash fills the upper half of the low 64 bits; an IMEI hash of 1 gives low bits
			// 0x0000000100000000.
			UUID deviceUuid = new UUID(androidid.hashCode(),
					((long) imei.hashCode() << 32));
			uuid = deviceUuid.toString();
			// The stored ID is the MD5 of the IMEI, Android ID and UUID strings joined with a
			// fixed suffix.
			deviceId = Md5Util.getMd5code(imei + androidid + uuid + "ficc");
			SharedPreferencesUtil.instance().putStringExtra("device_id",
					deviceId);
		}

	}

}

/*
 * Gathers static helpers for the app's screens: unit conversion between dp, sp and px, reflective
 * lookup of view ids, screen-size caching, store and dial intents, and prompt dialogs built on
 * FiccAlertDialog. The call and showAlert overloads each fill in defaults and funnel into one full
 * version that builds and shows the dialog and reports button presses through an ActionCallBack.
 * checkLimit gates an action on the login and verification state held by UserManager. isShowGuide
 * and isTimeToShowTip decide from values kept in SharedPreferencesUtil. getScaleHeight reads the
 * width that getWH caches, so getWH must run first.
 */
package com.allaren.ficc.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.act.UserAuthAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.view.FiccAlertDialog;

import java.lang.reflect.Field;

public class FiccUtil {

	private static Class resClass;

	public static int POPWINDOW_HEIGHT;

	/**
	 * Reads the static int field of R.id with this name by reflection, so getInt takes a null
	 * receiver. An unknown name or an unreadable field yields -1 instead of throwing. The R.id
	 * class is looked up once and kept in resClass.
	 */
	public static int getIdByName(String name) {
		if (resClass == null)
			resClass = R.id.class;
		int idint = -1;
		try {
			Field id = resClass.getDeclaredField(name);
			idint = id.getInt(null);
		} catch (NoSuchFieldException | IllegalAccessException
				| IllegalArgumentException e2) {
			idint = -1;
		}
		return idint;

	}

	public static int getPXbyDP(Context context, float dimension) {
		return (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dimension,
						context.getResources().getDisplayMetrics());
	}

	/**
	 * Divides by the display density and adds 0.5 before the cast truncates, which rounds to the
	 * nearest dp. For example, at density 3.0, 100 px gives 33.83 and so 33, and 101 px gives
	 * 34.17 and so 34. The px helpers above only truncate.
	 */
	public static int getDPbyPX(Context context, float dimension) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dimension / scale + 0.5f);
	}

	public static int getPXbySP(Context context, float dimension) {
		return (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_SP, dimension,
						context.getResources().getDisplayMetrics());
	}
	/**
	 * Reads the "UMENG_CHANNEL" meta-data entry from the manifest. If the package lookup fails,
	 * the stack trace is printed and an empty string is returned.
	 */
	public static String getChannel(Context c) {
		String channelName = "";
		try {
			PackageManager pm = c.getPackageManager();
			ApplicationInfo appInfo = pm.getApplicationInfo(c.getPackageName(),
					PackageManager.GET_META_DATA);
			channelName = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channelName;
	}

	public static void callHotLine(Activity activity) {

	}

	/**
	 * Gives the drawable bounds at its minimum size. A drawable passed to
	 * TextView.setCompoundDrawables is drawn using its existing bounds, so without this it would
	 * not appear at a usable size.
	 */
	public static Drawable getCompoundDrawable(int resId, Context context) {
		Drawable iconDrawable = context.getResources().getDrawable(resId);
		iconDrawable.setBounds(0, 0, iconDrawable.getMinimumWidth(),
				iconDrawable.getMinimumHeight());
		return iconDrawable;
	}

	public static void startMarket(Context c) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id="
					+ c.getApplicationInfo().packageName));
			c.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			FiccAlert.showToast(c,"没有找到应用市场程序");
		}
	}

	public static int[] wh;

	/**
	 * Fills wh from the first activity passed in and returns that same cached array on every later
	 * call, even if the display or orientation has changed since.
	 */
	public static int[] getWH(Activity context) {
		if (wh == null) {
			DisplayMetrics dm = new DisplayMetrics();
			Display display = context.getWindow().getWindowManager()
					.getDefaultDisplay();
			display.getMetrics(dm);
			wh = new int[2];
			wh[0] = dm.widthPixels;
			wh[1] = dm.heightPixels;
		}
		return wh;
	}

	/**
	 * Scales a height oh from a design width ow to the cached screen width. The multiplication
	 * happens before the integer division: with a screen width of 1080, ow 750 and oh 300, it
	 * gives 1080*300/750 = 432. It returns 0 until getWH has run, and an ow of 0 throws
	 * ArithmeticException.
	 */
	public static int getScaleHeight(int ow, int oh) {
		if (wh != null)
			return wh[0] * oh / ow;
		return 0;
	}

	public static int getAndroidSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Prefixes the id with "user", so "42" becomes "user42".
	 */
	public static String buildEasemobName(String userId) {
		StringBuilder sb = new StringBuilder();
		sb.append("user").append(userId);
		return sb.toString();
	}

	/**
	 * Shows a confirm-call dialog, falling back to a default title and to a message built from the
	 * number when either is empty. The calling action sits on the negative button and the cancel
	 * action on the positive one. On the calling action, the callback gets type 13 and the ids
	 * before the call intent starts. ACTION_CALL dials at once, which Android permits only with
	 * the CALL_PHONE permission.
	 */
	public static void call(String title, String msg, final String number,
							final Activity act, final ActionCallBack cb, String... id) {
		final FiccAlertDialog dialog = new FiccAlertDialog.Builder(act)
				.setTitle(TextUtils.isEmpty(title) ? "提示" : title)
				.setMessage(TextUtils.isEmpty(msg) ? "拨打电话 " + number : msg)
				.setNegativeButton("呼叫", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (cb != null) {
							cb.onSuccess("", 13, id);
						}
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_CALL);
						intent.setData(Uri.parse(String.format("tel:%s",
								number)));
						act.startActivity(intent);
					}
				}).setPositiveButton("取消", null).create();
		dialog.show();
	}

	public static void call(String number, Activity activity, ActionCallBack cb) {
		call("", "", number, activity, cb);
	}

	/**
	 * Tells the user one call will be used up and shows total - 1 as the number left, so a total
	 * of 5 reads as 4 remaining.
	 */
	public static void call(String number, int total, Activity activity,
			ActionCallBack cb, String... id) {
		call("",
				String.format("消耗1次拨打次数，剩余%s次\n是否确认拨打", String.valueOf(total - 1)),
				number, activity, cb, id);
	}


	public static void showAlert(String msg,final Context ctx) {
		showAlert(msg, ctx, null);
	}

	public static void showAlert(String msg,final Context ctx,final ActionCallBack cb) {
		showAlert(msg, "", ctx,cb);
	}

	public static void showAlert(String msg,String pos,final Context ctx,final ActionCallBack cb) {
		showAlert(msg, pos, true, false, ctx,cb);
	}

	/**
	 * The positive button uses pos as its label, or a default when pos is empty, and reports
	 * onSuccess(null, -1, "") before closing. The dismiss listener below reports onFailed on every
	 * close, so a confirmed dialog reaches the callback twice: onSuccess first, then onFailed.
	 * showCancel is passed to the builder with the cancel button.
	 */
	public static void showAlert(String msg,String pos, boolean showCancel,boolean sysalert,
								 final Context ctx, final ActionCallBack cb) {
		FiccAlertDialog.Builder builder = new FiccAlertDialog.Builder(ctx).setTitle("提示").setMessage(msg)
				.setPositiveButton( TextUtils.isEmpty(pos) ? "确认" : pos ,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if(cb != null)
								cb.onSuccess(null, -1,"");
								dialog.dismiss();
							}
						}).setNegativeButton("取消",null,showCancel);
		FiccAlertDialog dialog = builder.create();
		// A TYPE_SYSTEM_ALERT window can appear over other apps and needs the SYSTEM_ALERT_WINDOW
		// permission.
		if(sysalert)
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(cb!=null)
				cb.onFailed(new VolleyError("dismiss"));
			}
		});
		dialog.show();

	}

	/**
	 * The showSysPositiveAlert and showPositiveAlert variants pass showCancel as false. Only
	 * showSysPositiveAlert asks for a system-alert window.
	 */
	public static void showSysPositiveAlert(String msg,final Context ctx,final ActionCallBack cb) {
		showAlert(msg,"",false,true,ctx,cb);
	}

	public static void showPositiveAlert(String msg,final Context ctx,final ActionCallBack cb) {
		showAlert(msg,"",false,false,ctx,cb);
	}

	public static void showPositiveAlert(String msg,final Context ctx) {
		showAlert(msg,"",false,false,ctx,null);
	}


	/**
	 * Returns true when the guide flag is not yet set and the installed version code is above the
	 * stored "last_version". The stored value defaults to -1, so on first run any version code of
	 * 0 or more passes.
	 */
	public static boolean isShowGuide(Context ctx){
		int versionCode = UpdateUtil.getVersionCode(ctx);
		int lastVersion = SharedPreferencesUtil.instance().getIntExtra("last_version",-1);
		boolean showGuide = SharedPreferencesUtil.instance().getBooleanExtra("guide",false);
		return !showGuide && versionCode > lastVersion;
	}

	/**
	 * Returns true only for a logged-in, verified user. A logged-out user gets the optional toast
	 * and is sent to login. A verify status of 0 or 3 brings a prompt whose button opens
	 * UserAuthAct, and any other status brings a wait notice.
	 */
	public static boolean checkLimit(final Context ctx, String loginalert,String alert){
		boolean ispass = false;
		if(!UserManager.isLogin()) {
			if (!TextUtils.isEmpty(loginalert))
				FiccAlert.showToast(ctx, loginalert);
			FiccToAct.toLogin(ctx);
		}else if(!UserManager.isVerify()){
			if(UserManager.getVerifyStatus() == 0 || UserManager.getVerifyStatus() == 3) {
				showAlert(TextUtils.isEmpty(alert) ? "通过认证才能进行此项操作" : alert, "去认证", ctx, new ActionCallBack() {
					@Override
					public void onSuccess(Object t, int type, String... id) {
						FiccToAct.toAct(ctx, UserAuthAct.class);
					}

					@Override
					public void onFailed(VolleyError error) {
						
					}
				});
			}else{
				FiccUtil.showPositiveAlert("您的名片正在验证中，请稍候", ctx);
			}
		}else {
			ispass = true;
		}
		return ispass;
	}
	/**
	 * 86,400,000 milliseconds.
	 */
	private static final long ONE_DAY = 60 * 60 * 24 * 1000L; // one day

	/**
	 * Returns true when no time is stored under the key, when the clock reads at or before the
	 * stored time, or when more than three days have passed. For a stored time t, t plus 2 days
	 * gives false and t plus 3 days plus 1 ms gives true.
	 */
	public static boolean isTimeToShowTip(String key){
		long lastTime = SharedPreferencesUtil.instance().getLongExtra(key,-1);
		long currTime = System.currentTimeMillis();
		return lastTime == -1 || currTime <= lastTime || (currTime - lastTime) > 3 * ONE_DAY;
	}
}

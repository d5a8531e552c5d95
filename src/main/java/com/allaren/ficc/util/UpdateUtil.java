/*
 * Checks a server endpoint for a newer Android build at most once per calendar day, caches the
 * reply in shared preferences, and offers an update dialog that downloads the package through
 * DownloadManager and launches the installer. checkUpdate drives the flow. A same-day call with
 * the dialog enabled only replays the cached version, url and description through
 * showUpdateDialog. Otherwise it queries "/appversion" and, on success, records the check time and
 * caches the reply. showUpdateDialog reads the cached force flag, downLoadApk reuses or replaces
 * the download whose id is kept under "downloadId", and install opens the file at getApkPath.
 */
package com.allaren.ficc.util;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.resp.UpdateResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.view.FiccAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class UpdateUtil {

    /**
     * Refreshes user info only when a user is logged in; checkUpdate calls it before each server
     * query made with show_dialog true.
     */
    public static void refreshToken() {
        if (UserManager.isLogin()) {
            UserManager.refreshUserInfo();
        }
    }

    /**
     * Returns true when the stored check time falls on a different year or day of year from now:
     * stored 23:59 on day 100 and now 00:01 on day 101 gives true, while two times on day 100 give
     * false. The default -1 lies long before now, so a first call returns true. The normal record
     * is written by checkUpdate after a successful reply, not here.
     */
    public static boolean isTimeToCheckUpdate() {
        long record_time = SharedPreferencesUtil.instance().getLongExtra("check_update_time", -1);
        long cur_time = System.currentTimeMillis();

        // A stored time at or after now is reset to now and forces a check.
        if (cur_time <= record_time) {
            SharedPreferencesUtil.instance().putLongExtra("check_update_time", cur_time);// 如果记录时间大于现在的时间，那么设置记录为当前的时间
            return true;
        } else {
            Calendar recordCale = Calendar.getInstance();
            recordCale.setTimeInMillis(record_time);

            Calendar curCalendar = Calendar.getInstance();
            return curCalendar.get(Calendar.YEAR) != recordCale.get(Calendar.YEAR)
                    || curCalendar.get(Calendar.DAY_OF_YEAR) != recordCale.get(Calendar.DAY_OF_YEAR);
        }
    }

    public static void checkUpdate(final Context context) {
        checkUpdate(context, true);
    }

    /**
     * With show_dialog false the server is always queried and a toast reports when no update is
     * offered; with true the query runs at most once per day, and on other calls the cached offer
     * is shown again.
     */
    public static void checkUpdate(final Context context, final boolean show_dialog) {
        if (show_dialog && !isTimeToCheckUpdate()) {
            String versionName = SharedPreferencesUtil.instance().getStringExtra("new_version_name", "");
            // The cached offer is shown only if a version name was cached and compareVersions
            // finds it newer than the installed one: installed 2.1.9 against cached 2.1.10 gives a
            // negative result and the dialog appears.
            if (!TextUtils.isEmpty(versionName) && compareVersions(getVersionName(context), versionName) < 0) {
                String url = SharedPreferencesUtil.instance().getStringExtra("check_update_url", "");
                String des = SharedPreferencesUtil.instance().getStringExtra("check_update_content", "");
                showUpdateDialog(context, url, des);
            }
            return;
        }
        if (show_dialog) {
            refreshToken();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("type", "android");
        params.put("version", getVersionName(context));
        // The reply arrives asynchronously; the error listener is empty, so a failed request
        // leaves the stored check time unchanged and the next daily call queries again.
        FiccRequest.getInstance().get("/appversion", params, UpdateResp.class, new Response.Listener<UpdateResp>() {
            @Override
            public void onResponse(UpdateResp baseResp) {
                // Recording the time here, not before the request, means only a successful reply
                // counts as today's check.
                SharedPreferencesUtil.instance().putLongExtra("check_update_time", System.currentTimeMillis());
                if (baseResp.result != null) {
                    // A non-empty download uri marks an available update. Its version, uri,
                    // description and force flag are cached for same-day replays and for
                    // showUpdateDialog; only the string "1" sets the force flag.
                    if (!TextUtils.isEmpty(baseResp.result.down_uri)) {
                        SharedPreferencesUtil.instance().putStringExtra("new_version_name", baseResp.result.version);
                        SharedPreferencesUtil.instance().putStringExtra("check_update_url", baseResp.result.down_uri);
                        SharedPreferencesUtil.instance().putStringExtra("check_update_content", baseResp.result.description);
                        SharedPreferencesUtil.instance().putBooleanExtra("force_update", "1".equals(baseResp.result.force_update));
                        showUpdateDialog(context, baseResp.result.down_uri, baseResp.result.description);
                    } else {
                        if (!show_dialog) {
                            FiccAlert.showToast(context, "当前已经是最新版本！");
                        }
                    }
                    if (baseResp.result.config != null) {
                        SharedPreferencesUtil.instance().putStringExtra("share_url", baseResp.result.config.USER_SHARE_PAGE);
                        SharedPreferencesUtil.instance().putStringExtra("invite_url", baseResp.result.config.USER_SPREAD_PAGE);
                        SharedPreferencesUtil.instance().putStringExtra("home_refresh_num_dely", baseResp.result.config.SET_NUM_GET_DELAY);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }

    /**
     * The force flag comes from preferences, so it reflects the last cached server reply, not the
     * arguments. When forced, the dialog cannot be cancelled, the upgrade button starts the
     * download but leaves the dialog open, and the cancel button finishes the activity and exits
     * the process.
     */
    public static void showUpdateDialog(final Context context, final String url, String content) {
        final boolean force_update = SharedPreferencesUtil.instance().getBooleanExtra("force_update", false);
        FiccAlertDialog.Builder builder = new FiccAlertDialog.Builder(context);
        builder.setCancelable(!force_update);
        builder.setTitle("更新").setUpdate(content);
        builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FiccAlert.showToast(context, "开始下载");
                downLoadApk(context, url);
                if (!force_update) {
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Ending the app needs context to be an Activity, as the cast requires.
                if (force_update) {
                    ((Activity) context).finish();
                    System.exit(0);
                }
            }
        });
        FiccAlertDialog alert = builder.create();
        alert.show();

        if (force_update) {
            try {
                // The field is looked up on the direct superclass of the dialog's runtime class;
                // if it is absent or cannot be set, the exception is swallowed and dismiss is not
                // reached.
                Field field = alert.getClass().getSuperclass().getDeclaredField("mShowing");
                field.setAccessible(true);
                // 将mShowing变量设为false，表示对话框已关闭
                field.set(alert, false);
                alert.dismiss();
            } catch (Exception e) {

            }
        }
    }

    /**
     * Returns the DownloadManager id for the update package. With no stored id (-1), no matching
     * row, an unlisted status or a failed query, old packages are deleted, a new download of
     * down_url to allaren/allaren.apk is enqueued and its id is stored.
     */
    public static long downLoadApk(Context context, String down_url) {
        File file = Environment.getExternalStoragePublicDirectory("allaren");
        if (!file.exists()) {
            file.mkdirs();
        }
        DownloadManager down_manager = FiccApp.getApp().getDownloadManager();
        long downloadId = SharedPreferencesUtil.instance().getLongExtra("downloadId", -1);

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = down_manager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    // Pending falls through to running; both keep the existing download and return
                    // its id.
                    case DownloadManager.STATUS_PENDING:// 1

                    case DownloadManager.STATUS_RUNNING:// 2

                        return downloadId;

                    // A finished download is installed at once; down_url is not used in this case.
                    case DownloadManager.STATUS_SUCCESSFUL:// 8
                        install(context);
                        return downloadId;

                    // Failed falls through to paused; both remove the old task and continue to a
                    // fresh download below.
                    case DownloadManager.STATUS_FAILED:// 16

                    case DownloadManager.STATUS_PAUSED:// 4
                        down_manager.remove(downloadId);
                        break; // 将任务移除，重新下载
                }

            }
        } catch (Exception e) {
            // 查询失败则重新下载
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // install reads only allaren.apk, so earlier packages are cleared before the new file is
        // written there.
        deleteApks(file); // 删除以前可能下载过的包
        DownloadManager.Request down_req = new DownloadManager.Request(Uri.parse(down_url));
        down_req.setDestinationInExternalPublicDir("allaren", "allaren.apk");
        down_req.setTitle(context.getResources().getString(R.string.app_name));
        down_req.setDescription("");
        down_req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        down_req.setVisibleInDownloadsUi(true);
        down_req.setMimeType("application/vnd.android.package-archive");
        long id = down_manager.enqueue(down_req);
        SharedPreferencesUtil.instance().putLongExtra("downloadId", id);
        return id;
    }

    /**
     * Deletes plain files directly inside the folder whose names end in "apk", with no dot
     * required. Subfolders are skipped, not searched, and a null, non-folder or unlistable path
     * does nothing.
     */
    public static void deleteApks(File file) {
        if (file == null || !file.isDirectory()) {
            return;
        }
        File[] files = file.listFiles();
        if (files == null) {
            return;
        }
        for (File item : files) {
            if (item.isDirectory()) {
                continue;
            } else {
                if (item.getName().endsWith("apk")) {
                    item.delete();
                }
            }
        }
    }

    /**
     * Returns false without starting anything unless getApkPath names an existing, non-empty
     * regular file. NEW_TASK lets the installer start from a context that is not an Activity.
     */
    public static boolean install(Context context) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        File file = getApkPath();
        if (file != null && file.length() > 0 && file.exists() && file.isFile()) {
            installIntent.setDataAndType(Uri.parse("file://" + file.getAbsolutePath()), "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(installIntent);
            return true;
        }
        return false;
    }

    public static File getApkPath() {
        return new File(Environment.getExternalStoragePublicDirectory("allaren"), "allaren.apk");
    }

    /**
     * Returns null if the package info cannot be read.
     */
    public static String getVersionName(Context context) {
        String versionName = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Compares dotted versions part by part, as numbers where both parts are digits: 2.1.10 is
     * newer than 2.1.9, and a missing part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            String p = i < x.length ? x[i] : "0";
            String q = i < y.length ? y[i] : "0";
            // Parts are compared as numbers only when both are all digits; otherwise
            // String.compareTo decides, so "10a" against "9a" is negative. BigInteger keeps long
            // digit runs from overflowing.
            int d = p.matches("\\d+") && q.matches("\\d+")
                    ? new BigInteger(p).compareTo(new BigInteger(q)) : p.compareTo(q);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    /**
     * Returns -1 if the package info cannot be read.
     */
    public static int getVersionCode(Context context) {
        int versionCode = -1;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
        }
        return versionCode;
    }
}

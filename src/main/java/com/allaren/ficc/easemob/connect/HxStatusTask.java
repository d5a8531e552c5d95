/*
 * Runs one chat-SDK login or logout job and reports its outcome through an OnTaskBackListener.
 * run() first compares the UserManager login flags with the SDK's own logged-in state and skips
 * work when both already match the goal. Otherwise it logs in or logs out. Anonymous logins use
 * the stored user's credentials; normal logins use the task's own credentials, falling back to the
 * stored user's. The SDK callbacks end in onFinish, which either completes the task or asks the
 * listener whether to retry, sleeping sleepTime and calling run() again unless the status is
 * HANGUP. equals, negative and isActionDiff compare two tasks by their credentials and their two
 * action flags.
 */
package com.allaren.ficc.easemob.connect;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.UserModel;
import com.allaren.ficc.util.TDebug;

/**
 * 环信任务状态管理
 */
public class HxStatusTask {

    /**
     * Tag passed to every TDebug log call in this class.
     */
    private static final String TAG = "HxStatusTask";

    /**
     * Only run() sets a state here (RUNNING). onFinish reads HANGUP to stop retrying, and the
     * other states arrive only through setStatus.
     */
    public enum TaskStatus {
        INACTIVE,   // 未初始化
        RUNNING,    // 运行中
        HANGUP,     // 挂起
        DESTROY,     // 任务销毁
    }

    /**
     * 环信用户id
     */
    String hx_id;
    /**
     * Together with hx_id and tsj_id, this is the task's identity in equals and negative; all
     * three are empty for an anonymous task.
     */
    String hx_password;
    String tsj_id;

    /**
     * 舍弃状态
     */
    boolean legal = false;

    /**
     * 动作的区分   匿名/普通   注销/登陆
     */
    boolean actionAnonymity = false;
    /**
     * True means a login task and false a logout task; actionAnonymity picks the anonymous or the
     * normal account path.
     */
    boolean actionConnect = false;

    /**
     * 任务状态
     */
    private TaskStatus status = TaskStatus.INACTIVE;

    /**
     * 睡眠时间
     */
    private long sleepTime = 10000;

    /**
     * Listener that run and onFinish call without a null check, so it must be set before run() is
     * called.
     */
    private OnTaskBackListener taskCallBack;

    private Context mContext;

    public HxStatusTask(Context context) {
        this.mContext = context;
    }

    /**
     * This constructor leaves mContext null. Pass connect=true for login and anonymity=true for
     * the anonymous account.
     */
    public HxStatusTask(String tsjId, String huanxinId, String huanxinPwd, boolean connect, boolean anonymity) {
        this.tsj_id = tsjId;
        this.hx_password = huanxinPwd;
        this.hx_id = huanxinId;
        this.actionAnonymity = anonymity;
        this.actionConnect = connect;
    }

    public String getTsj_id() {
        return tsj_id;
    }

    public void setTsj_id(String tsj_id) {
        this.tsj_id = tsj_id;
    }

    public boolean isLegal() {
        return legal;
    }

    public void setLegal(boolean legal) {
        this.legal = legal;
    }

    public boolean isActionAnonymity() {
        return actionAnonymity;
    }

    public void setActionAnonymity(boolean actionAnonymity) {
        this.actionAnonymity = actionAnonymity;
    }

    public boolean isActionConnect() {
        return actionConnect;
    }

    public void setActionConnect(boolean actionConnect) {
        this.actionConnect = actionConnect;
    }

    public void setHx_id(String hx_id) {
        this.hx_id = hx_id;
    }

    public void setHx_password(String hx_password) {
        this.hx_password = hx_password;
    }

    public String getHx_id() {
        return hx_id;
    }

    public String getHx_password() {
        return hx_password;
    }

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    /*********************************  任务判重  *********************************/

    /**
     * 判断任务是否重复  重复返回 true ，不重复返回 false
     *
     * @param ob
     * @return
     */
    public boolean equals(Object ob) {
        // The argument is cast without a type check. A null argument falls through to false.
        HxStatusTask obTask = (HxStatusTask) ob;
        // 如果当前任务在对列已存在
        if (obTask != null) {
            // 条件一  淘世界帐号登录 两任务存在
            if (!TextUtils.isEmpty(obTask.getHx_id()) && !TextUtils.isEmpty(obTask.getHx_password()) && !TextUtils.isEmpty(obTask.getTsj_id())) {
                // 条件二  淘世界id相等
                if (obTask.getTsj_id().equals(this.tsj_id)) {
                    // 任务条件1 相等
                    if (
                            (obTask.getHx_id().equals(this.hx_id) &&
                                    obTask.getHx_password().equals(this.hx_password) &&
                                    obTask.isActionConnect() == this.actionConnect &&
                                    obTask.isActionAnonymity() == this.actionAnonymity)) {
                        // Duplicate normal task: for example, two login tasks with the same
                        // tsj_id, hx_id and password and the same anonymity flag. The other task's
                        // three credentials must all be non-empty.
                        return true;
                    }
                }
            }
            // 条件二   匿名登录 两任务存在
            else if (
                    this.actionAnonymity && obTask.isActionAnonymity() &&
                            TextUtils.isEmpty(this.hx_id) && TextUtils.isEmpty(obTask.getHx_id()) &&
                            TextUtils.isEmpty(this.hx_password) && TextUtils.isEmpty(obTask.getHx_password()) &&
                            TextUtils.isEmpty(this.tsj_id) && TextUtils.isEmpty(obTask.getTsj_id()) &&
                            obTask.isActionConnect() == this.actionConnect) {
                // Duplicate anonymous task: both are anonymous, all three credentials are empty on
                // both sides, and both go in the same direction (both login or both logout).
                return true;
            }

        }

        // This covers different tasks and the case where the other task has only some of its
        // credentials set.
        return false;
    }

    /**
     * 判断是否能够舍弃当前任务  是 返回 true， 否  返回 false
     *
     * @param obTask
     * @return
     */
    public boolean negative(HxStatusTask obTask) {
        // 如果当前任务在对列已存在
        if (obTask != null) {
            // 条件一  淘世界帐号登录 两任务存在
            if (UserManager.isLogin() && !TextUtils.isEmpty(obTask.getHx_id()) && !TextUtils.isEmpty(obTask.getHx_password()) && !TextUtils.isEmpty(obTask.getTsj_id())) {
                // 条件二  淘世界id相等
                if (obTask.getHx_id().equals(this.hx_id) && obTask.getHx_password().equals(this.hx_password) && obTask.getTsj_id().equals(this.tsj_id)) {
                    // 任务条件1 相等 并且动作相反
                    if (obTask.isActionAnonymity() == this.actionAnonymity &&
                            obTask.isActionConnect() != this.actionConnect) {
                        // Two tasks cancel out when they share credentials and anonymity but go in
                        // opposite directions, such as login followed by logout. This is checked
                        // only while UserManager reports a normal login.
                        return true;
                    }
                }
            }
            // 条件二   匿名登录 两任务存在
            else if (UserManager.isAnonymLogin() &&
                    this.actionAnonymity && obTask.isActionAnonymity() &&
                    TextUtils.isEmpty(this.hx_id) && TextUtils.isEmpty(obTask.getHx_id()) &&
                    TextUtils.isEmpty(this.tsj_id) && TextUtils.isEmpty(obTask.getTsj_id()) &&
                    TextUtils.isEmpty(this.hx_password) && TextUtils.isEmpty(obTask.getHx_password()) &&
                    obTask.isActionConnect() != this.actionConnect) { // 匿名登录,不为空  任务数据相同
                // The anonymous pair cancels only while UserManager reports an anonymous login and
                // the two directions are opposite.
                return true;
            }
        }

        return false;
    }

    /**
     * 任务类型判断
     *
     * @param obTask 用于比较的任务
     * @return
     */
    public boolean isActionDiff(HxStatusTask obTask) {
        if (obTask == null) {
            // Unlike equals and negative, a null argument here throws instead of returning false.
            throw new IllegalArgumentException("the object to comparison can not be null");
        }
        // 相反任务
        if (obTask.isActionConnect() != this.actionConnect) {
            // 登陆   登出任务 不能重播
            if ((obTask.isActionAnonymity() && this.actionAnonymity) ||
                    (!TextUtils.isEmpty(obTask.getHx_id()) && obTask.getHx_id().equals(this.hx_id)) ||
                    !this.actionConnect) {
                // For opposite directions this returns true if both tasks are anonymous, if both
                // share the same non-empty hx_id, or if this task is a logout. Example: this task
                // is a logout and the other is a login for a different hx_id, so the result is
                // true.
                return true;
            }
            // Example: this task is a normal login and the other is a logout for a different
            // hx_id, so the result is false.
            return false;
        }
        // 连接  连接 全部可以缓存
        else if (this.actionConnect) {
            // Two tasks in the same direction never count as different, for login pairs here and
            // for logout pairs below.
            return false;
        }
        // 同向任务
        else {
            // 登陆 登陆 全部缓存
            return false;
        }
    }

    /*********************************  任务流程  *********************************/

    /**
     * 设置回调
     *
     * @param taskCallBack
     */
    public void setTaskCallBack(OnTaskBackListener taskCallBack) {
        this.taskCallBack = taskCallBack;
    }

    /**
     * 任务管理器开启任务
     */
    public void run() {
        // The status becomes RUNNING even when the necessity check then finishes the task without
        // doing anything.
        status = TaskStatus.RUNNING;
        // 针对 请求已经连接，或已经断开。无需再次执行任务
        if (checkTaskNecessity()) {
            // 链接操作
            if (actionConnect) {
                // 登录操作
                UserModel userModel = UserManager.getUserInfo();
                if (actionAnonymity) {  // 匿名登陆 获得帐号密码
                    // Anonymous credentials always come from the stored user model, never from
                    // this task's fields.
                    String anonymousname = userModel != null ? userModel.huanxin_id : null;
                    String anonymouspwd = userModel != null ? userModel.huanxin_pwd : null;
                    if (TextUtils.isEmpty(anonymousname) || TextUtils.isEmpty(anonymouspwd)) {
                        // 没有匿名账号去获取匿名账号
                        getAnonymousAccount();
                    } else {
                        // 调用匿名登陆
                        login(anonymousname, anonymouspwd);
                    }
                } else {
                    // 任务帐号密码为空
                    if (TextUtils.isEmpty(hx_id) || TextUtils.isEmpty(hx_password)) {
                        // Missing credentials are filled from the stored user, and tsj_id is
                        // overwritten as well. A retried run() then reuses the stored values.
                        if (userModel != null) {
                            tsj_id = userModel.id;
                            hx_id = userModel.huanxin_id;
                            hx_password = userModel.huanxin_pwd;
                        }
                    }
                    // 帐号密码
                    if (!TextUtils.isEmpty(hx_id) && !TextUtils.isEmpty(hx_password)) {
                        // 正常淘世界账号登陆
                        login(hx_id, hx_password);
                    } else {
                        // 整合登陆失败
                        String errorTile = "淘世界帐号应该有对应的环信帐号 而且不为空";
                        // This branch reports through onTaskException and never reaches onFinish,
                        // so no retry happens.
                        taskCallBack.onTaskException(errorTile);
                    }
                }
            } else {
                // 登出操作
                logout();
            }
        } else {
            // 任务不必要
            taskCallBack.onTaskCompleted(HxStatusTask.this);
        }
    }

    /**
     * 任务执行前检查
     *
     * @return
     */
    private boolean checkTaskNecessity() {
        // 匿名帐号
        if (actionAnonymity) {
            // 匿名帐号登录
            if (actionConnect) {
                // 任务必要性检查
                if ((UserManager.isAnonymLogin() == true) && (EMChat.getInstance().isLoggedIn())) {
                    // The login is skipped only when the app flag and the SDK agree it is already
                    // logged in. A mixed state still runs the login.
                    TDebug.e(TAG, "当前状态匿名环信帐号登录且 环信SDK isLogin=true，任务必要性为false");
                    return false;
                }
            }
            // 匿名帐号登出
            else {
                if (!UserManager.isAnonymLogin() && !EMChat.getInstance().isLoggedIn()) {
                    // The logout is skipped only when both sources agree the account is logged
                    // out.
                    TDebug.e(TAG, "当前状态匿名环信帐号未登录且 环信SDK isLogin=false，任务必要性为false");
                    return false;
                }
            }
        } else {
            if (actionConnect) {
                // 任务必要性检查
                if ((UserManager.isHxLogin() == true) && (EMChat.getInstance().isLoggedIn())) {
                    TDebug.e(TAG, "当前状态 环信帐号已经登录且 环信SDK isLogin=true，任务必要性为false");
                    return false;
                }
            } else {
                if (!UserManager.isHxLogin() && !EMChat.getInstance().isLoggedIn()) {
                    TDebug.e(TAG, "当前状态 正常环信帐号未登录且 环信SDK isLogin=false，任务必要性为false");
                    return false;
                }
            }
        }
        // When the two sources disagree, the task still runs so that they can be brought back in
        // line.
        return true;
    }

    /**
     * 获取匿名帐号
     */
    public void getAnonymousAccount() {
    }

    /**
     * 登陆saas
     */
    public void login(final String hx_id, final String hx_password) {
        // The login is asynchronous; its result reaches onFinish only through the callbacks below.
        EMChatManager.getInstance().login(hx_id, hx_password, new EMCallBack() {

            @Override
            public void onSuccess() {
                // The app flag is set to true for anonymous logins as well, because the flag is
                // shared by both paths.
                UserManager.setHxLogin(true);
                if (!actionAnonymity) {
                    // 更新环信昵称
                    UserModel curUser = UserManager.getUserInfo();
                    // The nickname is pushed only when the logged-in id belongs to the stored
                    // user, which avoids renaming an account taken from the task's own fields.
                    if ((curUser != null) && (!TextUtils.isEmpty(hx_id)) && (hx_id.equals(curUser.huanxin_id))) {
                        String nick = curUser.name;
                        EMChatManager.getInstance().updateCurrentUserNick(nick);
                    }

                    TDebug.e(TAG, "普通环信帐号登陆，登陆成功");
                }


                //设置自动登录
                EMChat.getInstance().setAutoLogin(true);
                //保证进入主页面后本地群聊会话是准备好的
                try {
                    EMGroupManager.getInstance().getGroupsFromServer();
                } catch (EaseMobException e) {
                    // A failure to fetch groups from the server is only logged; local groups and
                    // conversations are still loaded afterwards.
                    e.printStackTrace();
                }
                EMGroupManager.getInstance().loadAllGroups();
                EMChatManager.getInstance().loadAllConversations();
                // The init flag and the bus event are posted on the main looper so that they run
                // on the main thread, whatever thread delivered this callback.
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public void run() {
                        EMChat.getInstance().setAppInited();
                        // 环信登陆成功
                        Intent intent = new Intent("login_hx");
                        FiccApp.getBus().post(intent);
                    }
                });
                // A successful login always ends the task, because this call uses isExit=true.
                onFinish(true);
            }

            @Override
            public void onProgress(int progress, String status) {
            }

            @Override
            public void onError(final int code, final String message) {
                // 环信登陆异常
                if (actionAnonymity) {
                    TDebug.e(TAG, "匿名环信帐号登陆，登陆失败 错误信息 (" + code + "," + message + ")");
                } else {
                    TDebug.e(TAG, "普通环信帐号登陆，登陆失败 错误信息 (" + code + "," + message + ")");
                }
                // Any login error goes through the failure path, where the listener decides
                // whether to retry.
                onFinish(false);
            }
        });
    }

    /**
     * 登出环信
     */
    public void logout() {
        EMChatManager.getInstance().logout(new EMCallBack() {
            @Override
            public void onProgress(int progress, String status) {

            }

            @Override
            public void onError(int code, String message) {
                if (actionAnonymity) {
                    TDebug.e(TAG, "匿名环信帐号登出，失败 错误信息(" + code + "," + message + ")");
                } else {
                    TDebug.e(TAG, "普通环信帐号登出，失败 错误信息(" + code + "," + message + ")");
                }
                onFinish(false);
            }

            @Override
            public void onSuccess() {
                // The shared flag is cleared for both anonymous and normal logouts.
                UserManager.setHxLogin(false);
                if (actionAnonymity) {
                    TDebug.e(TAG, "匿名环信帐号登出，成功");
                } else {
                    TDebug.e(TAG, "普通环信帐号登出，成功");
                }

                // The logout event is also posted to the bus on the main thread, as the login
                // event is.
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    public void run() {
                        Intent intent = new Intent("logout_hx");
                        FiccApp.getBus().post(intent);
                    }
                });
                onFinish(true);
            }
        });
    }

    public void onFinish(boolean isSuccess) {
        // This single-argument form always ends the task on success.
        onFinish(isSuccess, true);
    }

    /**
     * 任务完成与失败回调
     *
     * @param isSuccess true 任务完成  false 任务执行失败
     * @param isExit    true 结束任务   false 继续任务
     */
    public void onFinish(boolean isSuccess, boolean isExit) {
        // 测试使用
        TDebug.e(TAG, "是否在主线程上调用－－－－" + (Looper.myLooper() == Looper.getMainLooper()));

        TDebug.e(TAG, "任务回调  是否可以退场－－" + isExit);
        TDebug.e(TAG, "任务回调  任务是否成功－－" + isSuccess);
        if (isSuccess) {
            if (isExit) {
                // Success with exit hands the task back to the listener as completed.
                taskCallBack.onTaskCompleted(HxStatusTask.this);
            } else {
                // 休眠 再次连接
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    TDebug.e(TAG, "" + sleepTime + "秒后 再次链接－－");
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 再次执行任务
                run();
            }
        } else {
            // A true result from the listener asks for a retry; false drops the task.
            boolean continueRepeat = taskCallBack.onTaskFail(HxStatusTask.this);
            if (continueRepeat) { // 任务继续
                // A HANGUP status set through setStatus stops the retry loop while the status is
                // left unchanged, so the task waits for an outside caller to run it again.
                if (TaskStatus.HANGUP != status) {
                    // 休眠 再次连接
                    if (Looper.myLooper() != Looper.getMainLooper()) {
                        // Each retry calls run() from inside onFinish, which repeats the necessity
                        // check before trying again.
                        TDebug.e(TAG, "" + sleepTime + "毫秒后 再次链接－－");
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // 再次执行任务
                    run();
                } else {
                    TDebug.e(TAG, "任务挂起 不再继续  等待唤醒－－" + isExit);
                }
            } else {
                // When the listener declines a retry, the failed task is still reported through
                // onTaskCompleted.
                taskCallBack.onTaskCompleted(HxStatusTask.this);
            }
        }
    }

}

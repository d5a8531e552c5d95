/*
 * An Android Service that queues chat login and logout tasks (HxStatusTask) and runs them one at a
 * time. Each start intent becomes a task in checkStartArgument. addHxTask merges it into
 * tasksList, dropping repeats of the head and cancelling opposite pairs at the tail, and the task
 * runs at once only if it is then the only one queued. Tasks report back through
 * OnTaskBackListener: completion removes the task and runs the next, failure may drop an opposite
 * follower, and an exception clears the queue. A connectivity receiver reruns the head task when
 * the network returns. When the queue empties, a stopSelf check is posted for delayTime ms later.
 */
package com.allaren.ficc.easemob.connect;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.allaren.ficc.util.NetUtils;
import com.allaren.ficc.util.TDebug;

import java.util.LinkedList;

public class HXLoginService extends Service implements OnTaskBackListener {

    private static final String TAG = "HXLoginService";

    /**
     * Set in onDestroy; from then on onStartCommand ignores new intents.
     */
    private boolean isStoped = false;
    /**
     * Kept up to date by NetReceiver and read by onTaskFail to decide whether to hang a task up.
     */
    private boolean netConnected = false;
    private Context context;
    private LinkedList<HxStatusTask> tasksList;
    NetReceiver netReceiver;
    Handler handle = null;
    /**
     * Milliseconds to wait with an empty queue before stopping, so 5000 means 5 seconds.
     */
    private long delayTime = 5000;


    /**
     * Checks the queue when it runs, not when it is posted, so a task added during the wait keeps
     * the service alive.
     */
    private Runnable closeRunable = new Runnable() {
        @Override
        public void run() {
            TDebug.e(TAG,delayTime + "秒 等待结束 service命运为。。。");
            if (tasksList.size() == 0){
                TDebug.e(TAG,delayTime + "秒 等待结束 service命运为。。。结束");
                //没有排在队列中的任务 结束服务
                stopSelf();
            }else{
                TDebug.e(TAG,delayTime + "秒 等待结束 service命运为。。。继续工作 还有未完成工作");
                //还有队列中的任务 继续工作
            }
        }
    };

    @Override
    public void onCreate() {
        TDebug.e(TAG, "onCreate");
        // A Handler created in onCreate is tied to the main thread's looper, so closeRunable runs
        // on the main thread.
        handle = new Handler();
        context = this;
        // getNetType returns -1 when there is no network, as the receiver's switch also treats it.
        netConnected = NetUtils.getNetType(context) != -1;
        tasksList = new LinkedList<>();
        onRegisterReceiver();
    }

    private void onRegisterReceiver() {
        netReceiver = new NetReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netReceiver, intentFilter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TDebug.e(TAG, "/**－－－－－－－－－－－－－－－连接请求－－－－－－－－－－－－－－－－**/");
        //执行阶段
        //1 判断是否传入了合法的数据
        if (!isStoped) {
            // A task is built even for a null intent and is then marked illegal.
            HxStatusTask hxStatusTask = checkStartArgument(intent);
            // A legal task is queued and runs only if it is now the only task. If adding cancelled
            // an opposite task and emptied the queue, a delayed stop is scheduled. An illegal
            // intent with an empty queue also schedules the stop.
            if (hxStatusTask.isLegal()) {
                //2 加入任务队列
                addHxTask(hxStatusTask);
                //如果任务队列没执行的任务只有一个 而且这个任务就是当前要执行的任务 那么执行任务 否则不理会他，等待别的任务完成后会执行
                if (1 == tasksList.size() && tasksList.contains(hxStatusTask)) {
                    //3 执行任务
                    excuteTask();
                }else if(tasksList.size() == 0){
                    stopServeice();
                }
            }else{
                if (tasksList.size() == 0){
                    stopServeice();
                }
            }
        }
        // Service's default return value is START_STICKY, so the system may restart it with a null
        // intent, which checkStartArgument marks illegal.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 检查传入的数据的合法性
     *
     * @param intent intent
     * @return 根据传入数据生成的任务，并标记任务本身是否合法
     */
    private synchronized HxStatusTask checkStartArgument(Intent intent) {
        HxStatusTask hxStatusTask = new HxStatusTask(context);
        if (null != intent) {
            String tsj_id = intent.getStringExtra("user_id");
            String hx_name = intent.getStringExtra("hx_name");
            String hx_password = intent.getStringExtra("hx_password");
            boolean actionAnonymity = intent.getBooleanExtra("action_anonymity", false);
            // An intent without action_connect counts as a connect request.
            boolean actionConnect = intent.getBooleanExtra("action_connect", true);
            hxStatusTask.setTsj_id(tsj_id);
            hxStatusTask.setHx_id(hx_name);
            hxStatusTask.setHx_password(hx_password);
            hxStatusTask.setActionAnonymity(actionAnonymity);
            hxStatusTask.setActionConnect(actionConnect);
            // && binds tighter than ||, so the task is legal when all three strings are non-empty,
            // or when anonymity is set whatever the credentials are.
            if (
                    !TextUtils.isEmpty(hx_name) && !TextUtils.isEmpty(hx_password) && !TextUtils.isEmpty(tsj_id)
                            || actionAnonymity
                    ) {
                TDebug.e(TAG, "任务合法");
                hxStatusTask.setLegal(true);
                return hxStatusTask;
            }
        }
        TDebug.e(TAG, "任务不合法");
        hxStatusTask.setLegal(false);
        return hxStatusTask;
    }

    /**
     * 添加任务信息至任务队列
     * 队列为空 直接添加
     * 如果新任务与任务队列头相同 队列只保留队列头
     * 如果队列尾与新任务相反 删除队列尾 不添加新任务（只有一个任务时 要求它不在运行中）
     * 否则 如果新任务与队列尾操作不同 添加至队列尾
     *
     * @param newTask newTask
     */
    private synchronized LinkedList<HxStatusTask> addHxTask(HxStatusTask newTask) {
        // Example: with queue [login, logout], a new login is the opposite of the tail, so the
        // tail is removed and the queue becomes [login]. With queue [login(RUNNING)], a new logout
        // is not cancelled because the head is running, and it is appended if isActionDiff agrees.
        int taskCount = tasksList.size();
        TDebug.e(TAG, "taskCount   " + taskCount);
        if (taskCount == 0) {
            //队列为空 直接添加
            newTask.setTaskCallBack(this);
            tasksList.add(newTask);
            TDebug.e(TAG, "添加成功");
        } else {
            HxStatusTask hxStatusTask = tasksList.getFirst();
            // The list is replaced by a new one that holds only the old head, so every task after
            // the head is dropped. The new task itself is not queued.
            if (newTask.equals(hxStatusTask)) {
                //新任务与任务队列头相同  队列中只保留队列头
                LinkedList<HxStatusTask> newTaskList = new LinkedList<>();
                newTask.setTaskCallBack(this);
                newTaskList.add(hxStatusTask);
                tasksList = newTaskList;
                TDebug.e(TAG, "添加失败－－－任务队列头与此任务相同");
            } else {
                //新任务与任务队列头不同
                HxStatusTask hxStatusTaskLast = tasksList.getLast();
                if (1 == taskCount) {
                    //队列中只有一个任务
                    //如果任务队列尾部与新任务相反  那么清空任务队列
                    if (hxStatusTaskLast.negative(newTask) && hxStatusTaskLast.getStatus() != HxStatusTask.TaskStatus.RUNNING) {
                        tasksList.removeLast();
                        TDebug.e(TAG, "添加失败－－－任务队列尾与此任务相反 而且此任务队列只有一个任务");
                    } else {
                        //任务队列中只有一个任务 新任务与其不同时直接添加至队列尾   再次确认添加任务的合法性
                        if (hxStatusTaskLast.isActionDiff(newTask)) {
                            newTask.setTaskCallBack(this);
                            tasksList.add(newTask);
                            TDebug.e(TAG, "添加成功");
                        } else {
                            TDebug.e(TAG, "添加失败－－－任务不合法");
                        }
                    }
                } else {
                    //队列中不只有一个任务
                    if (newTask.negative(hxStatusTaskLast)) {
                        tasksList.removeLast();
                        TDebug.e(TAG, "添加失败－－－任务队列尾与此任务相反");
                    } else {
                        if (hxStatusTaskLast.isActionDiff(newTask)) {
                            newTask.setTaskCallBack(this);
                            tasksList.add(newTask);
                            TDebug.e(TAG, "添加成功");
                        } else {
                            TDebug.e(TAG, "添加失败－－－任务不合法");
                        }
                    }
                }
            }
        }
        TDebug.e(TAG, "任务个数" + tasksList.size());
        return tasksList;
    }

    /**
     * 执行队列头中的任务
     */
    private synchronized void excuteTask() {
        //任务个数不为0
        if (tasksList.size() != 0) {
            TDebug.e(TAG, "任务个数不为0 服务继续");
            // Only the head is ever started. The RUNNING check stops a second start when
            // completion or reconnection calls this again.
            HxStatusTask hxStatusTask = tasksList.getFirst();
            //交给队列头中的任务执行
            if (HxStatusTask.TaskStatus.RUNNING != hxStatusTask.getStatus()) {
                TDebug.e(TAG, "此任务处在非运行状态 开启这个任务");
                hxStatusTask.run();
            } else {
                TDebug.e(TAG, "此任务已经在运行 不需要重新开启");
            }
        } else {
            //任务个数为0 延迟停止服务
            TDebug.e(TAG, "任务个数为0 服务停止");
            // The queue is empty, so the stop is scheduled after the delay rather than done at
            // once.
            stopServeice();
        }
    }

    /**
     * 任务执行完成时回调
     */
    @Override
    public synchronized void onTaskCompleted(HxStatusTask hxStatusTask) {
        // The task is marked DESTROY and loses its callback before it is removed, and then the
        // next head is started.
        hxStatusTask.setStatus(HxStatusTask.TaskStatus.DESTROY);
        hxStatusTask.setTaskCallBack(null);
        tasksList.remove(hxStatusTask);
        TDebug.e(TAG, (hxStatusTask.isActionAnonymity() ? "匿名帐号" : "正常帐号") + (hxStatusTask.isActionConnect() ? "登陆" : "登出") + "任务完成");
        TDebug.e(TAG, "任务个数" + tasksList.size());
        excuteTask();
    }

    /**
     * 当任务执行失败 返回 是否继续重试当前操作 还是忽略当前任务的下一个 与当前相反的任务
     *
     * @param hxStatusTask 执行失败的任务
     * @return true 继续重试  false 忽略队列中的下一个任务
     */
    @Override
    public synchronized boolean onTaskFail(HxStatusTask hxStatusTask) {
        boolean continueRepeat = true;
        // If the next task is the opposite of the failed one, that task is removed and the failed
        // one is not retried. For example, with [login(failed), logout] the logout is removed and
        // the method returns false.
        int taskIndex = tasksList.indexOf(hxStatusTask);
        if (tasksList.size() > taskIndex + 1) {
            HxStatusTask nextTask = tasksList.get(taskIndex + 1);
            if (hxStatusTask.negative(nextTask)) {
                tasksList.remove(nextTask);
                //任务只执行一次
                continueRepeat = false;
            }
        }
        TDebug.e(TAG, "任务执行失败 是否继续重试" + continueRepeat);
        //没网时挂起当前任务 联网后再执行
        if (!netConnected) {
            if (continueRepeat) {
                hxStatusTask.setStatus(HxStatusTask.TaskStatus.HANGUP);
            }
        }
        return continueRepeat;
    }

    /**
     * 在执行任务 出现异常的时候 调这个
     *
     * @param e 异常信息
     */
    @Override
    public synchronized void onTaskException(String e) {
        TDebug.e(TAG, "任务异常 信息：" + e + "\n 服务停止");
        // Every pending task is dropped, so the stop check that follows finds an empty queue.
        tasksList.clear();
        stopServeice();
    }

    /**
     * 网线断了 目前不做处理
     */
    private void onNetCutOff() {
    }

    /**
     * 网线通了 继续执行方法
     */
    private void onNetConnect() {
        // Restarts the head task unless it is already RUNNING.
        excuteTask();
    }

    /**
     * 服务销毁时方法
     */
    @Override
    public void onDestroy() {
        isStoped = true;
        onUnRegistReceiver();
        TDebug.e(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * 解绑网络监听
     */
    protected void onUnRegistReceiver() {
        // Guards against unregistering a receiver that was never registered.
        if (netReceiver != null) {
            unregisterReceiver(netReceiver);
        }
    }

    private synchronized void stopServeice() {
        // Removing the pending callback first makes repeated calls restart the delay instead of
        // stacking several stop checks.
        if (tasksList.size() == 0) {
            //当没有任务的时候 保证在延迟时间内没有任务再执行 相当于在等待是否还有任务存在
            handle.removeCallbacks(closeRunable);
            handle.postDelayed(closeRunable, delayTime);
        }
    }

    /**
     * 网络监听
     */
    public class NetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action is registered in onRegisterReceiver; the check still filters any
            // other intent.
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int netWorkState = NetUtils.getNetType(context);
                // -1 means no network, and 0 to 2 count as connected. Any other value leaves
                // netConnected unchanged.
                switch (netWorkState) {
                    case -1:
                        TDebug.e(TAG, "手机网络状态发生变化  联网－－无网");
                        if (netConnected) {
                            onNetCutOff();
                        }
                        netConnected = false;
                        break;
                    case 0:
                    case 1:
                    case 2:
                        // Only a change from disconnected to connected reruns the queue; repeated
                        // connected broadcasts do nothing.
                        if (!netConnected) {
                            TDebug.e(TAG, "手机网络状态发生变化  无网－－联网");
                            onNetConnect();
                        }
                        netConnected = true;
                        break;
                }
            }
        }
    }
}

package com.allaren.ficc.easemob.connect;

/**
 * description: 任务回调
 */
public interface OnTaskBackListener {

    /**
     * 异常回调  当任务执行出现不合理逻辑
     * @param errorInfo
     */
    void onTaskException(String errorInfo);

    /**
     * 任务成功回调
     * @param hxStatusTask
     */
    void onTaskCompleted(HxStatusTask hxStatusTask);

    /**
     * 任务失败回调
     * @param hxStatusTask
     * @return true 再登陆    false 任务删除
     */
    boolean onTaskFail(HxStatusTask hxStatusTask);
}

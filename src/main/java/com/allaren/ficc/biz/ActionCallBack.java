package com.allaren.ficc.biz;

/**
 * Success side of user actions; failures arrive through CallBack.onFailed.
 */
public interface ActionCallBack extends CallBack {
	/**
	 * 动作成功
	 * @param result  服务器返回数据(可能为空)
	 * @param clickType	 动作的ID
	 * @param targetId 动作作用的目标ID
	 */
	public void onSuccess(Object result, int clickType, String... targetId);
}

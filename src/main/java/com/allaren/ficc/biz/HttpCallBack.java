package com.allaren.ficc.biz;

/**
 * Plain request callback; CommentLoader passes the response through unchecked.
 */
public interface HttpCallBack extends CallBack {

	/**
	 * 成功
	 * @param response 数据可能为空
	 */
	public void onSuccess(Object response);
}

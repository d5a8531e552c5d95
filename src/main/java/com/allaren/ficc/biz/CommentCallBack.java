/*
 * Returns a posted comment as its CommentModel on success; failures come through the inherited
 * onFailed.
 */
package com.allaren.ficc.biz;

import com.allaren.ficc.model.CommentModel;

public interface CommentCallBack extends CallBack {
	/**
	 * 评论成功
	 * @param response
	 */
	public void onSuccess(CommentModel response);
}

package com.allaren.ficc.biz;

import com.android.volley.VolleyError;

/**
 * Shared failure path; action checks pass short messages such as "not_login".
 */
public interface CallBack {
	/**
	 * 动作失败
	 * @param error 一般是网络请求错误
	 */
	public void onFailed(VolleyError error);
}

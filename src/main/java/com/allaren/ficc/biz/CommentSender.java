/*
 * Posts a CommentModel to /feed/comment. On success it passes the same model object it was given
 * back to onSuccess, not data from the server; errors go to onFailed.
 */
package com.allaren.ficc.biz;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.model.CommentModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.HashMap;
import java.util.Map;

public class CommentSender {

	/**
	 * 回复评论或者某个动态
	 * @param model
	 * @param callBack
	 */
	public void sendComment(final CommentModel model, final CommentCallBack callBack){
		FiccRequest.getInstance().post("/feed/comment", buildParams(model),
				BaseResp.class, new Response.Listener<BaseResp>() {
					@Override
					public void onResponse(BaseResp response) {
						callBack.onSuccess(model);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callBack.onFailed(error);
					}
				});
		
	}
	
	private Map<String, Object> buildParams(CommentModel model){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("feed_id", model.feed_id);
		// type is sent as its decimal string, so 3 becomes "3".
		params.put("type", String.valueOf(model.type));
		// t_uid is the reply target (the author of the comment replied to); none for a comment on the feed.
		params.put("t_uid", model.t_uid);
		// t_name is sent only when it is non-empty, while t_uid is always put, even when it is
		// null.
		if (!TextUtils.isEmpty(model.t_name)) {
			params.put("t_name", model.t_name);
		}
		params.put("content", model.content);
		return params;
	}
}

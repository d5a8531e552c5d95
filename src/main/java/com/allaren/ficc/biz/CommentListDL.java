/*
 * Fetches the next page of up to 10 comments for a feed with GET /feed/comments, starting from the
 * given comment_seq cursor. A response that has a result goes to onSuccess with code 10 and the
 * feed id; request errors go to onFailed.
 */
package com.allaren.ficc.biz;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.model.resp.CommentListResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.HashMap;
import java.util.Map;

public class CommentListDL {
	public void fetchMoreComment(final String targetId, String next,
			final ActionCallBack callBack) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("feedid", targetId);
		params.put("comment_seq", next);
		params.put("length", "10");
		FiccRequest.getInstance().get("/feed/comments", params,
				CommentListResp.class,
				new Response.Listener<CommentListResp>() {
					@Override
					public void onResponse(CommentListResp response) {
						// A response whose result is null triggers neither callback, so the caller
						// hears nothing back.
						if (response.result != null) {
							callBack.onSuccess(response, 10, targetId);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callBack.onFailed(error);
					}
				});
	}
}

/*
 * Sends the same /feed/comments page request as CommentListDL, but keeps the feed id and cursor as
 * public fields. The raw response goes to an HttpCallBack with no check on its result.
 */
package com.allaren.ficc.biz;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.CommentListResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.HashMap;
import java.util.Map;

public class CommentLoader<T extends BaseResp> {

	public String feedid;
	public String seq;

	public CommentLoader(String feedid, String seq) {
		this.feedid = feedid;
		this.seq = seq;
	}

	/**
	 * feedid and seq are read when load is called, so a caller can move seq between calls to page
	 * through the comments.
	 */
	public void load(final HttpCallBack callBack) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("feedid", feedid);
		params.put("comment_seq", seq);
		params.put("length", "10");
		FiccRequest.getInstance().get("/feed/comments", params,
				CommentListResp.class,
				new Response.Listener<CommentListResp>() {
					@Override
					public void onResponse(CommentListResp response) {
						callBack.onSuccess(response);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						callBack.onFailed(error);
					}
				});
	}
}

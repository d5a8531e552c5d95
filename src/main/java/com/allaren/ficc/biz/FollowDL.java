/*
 * Follows or unfollows the user targetId[0] as the current user, after the login and verification
 * checks. Type 0 POSTs /follow and type 1 DELETEs /follow; both send fuid as the current user and
 * uid as the target. On success, onSuccess runs first (with the response for a follow, null for an
 * unfollow), then an "action_user_follow" Intent with a follow flag and the uid is posted on the
 * app bus. Other types send nothing and never call back.
 */
package com.allaren.ficc.biz;

import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.HashMap;
import java.util.Map;

public class FollowDL extends PersonActionDL {
	
	public FollowDL(String... id){
		super(id);
	}
	
	@Override
	public void doAction(final int type, final ActionCallBack callBack){
		if(!UserManager.isLogin()){
			callBack.onFailed(new VolleyError("not_login"));
			return;
		}
		if(!UserManager.isVerify()){
			callBack.onFailed(new VolleyError("not_verify"));
			return;
		}
		
		Map<String, Object> params = new HashMap<String, Object>();
		switch (type) {
		case 0:
			params.put("fuid", UserManager.getUserInfo().id);
			params.put("uid", targetId[0]);
			FiccRequest.getInstance().post("/follow", params, BaseResp.class,
					new Response.Listener<BaseResp>() {

						@Override
						public void onResponse(BaseResp response) {
							// The caller's callback runs before the bus broadcast, so listeners on
							// the bus see the change after the caller has handled it.
							callBack.onSuccess(response, type, targetId);
							FiccApp.getBus().post(
									new Intent("action_user_follow")
											.putExtra("follow", true)
											.putExtra("uid", targetId[0]));
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							callBack.onFailed(error);
						}
					});
			break;
		case 1:
			// The same two keys as in a follow, in a different order; a HashMap ignores the order
			// of puts.
			params.put("uid", targetId[0]);
			params.put("fuid", UserManager.getUserInfo().id);

			FiccRequest.getInstance().delete("/follow", params,
					BaseResp.class, new Response.Listener<BaseResp>() {
						@Override
						public void onResponse(BaseResp response) {
							callBack.onSuccess(null, type, targetId);
							
							FiccApp.getBus().post(
									new Intent("action_user_follow")
											.putExtra("follow", false)
											.putExtra("uid", targetId[0]));
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							callBack.onFailed(error);
						}
					});
			break;
		}
	}
}

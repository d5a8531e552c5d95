/*
 * Handles the phone-call action for a person after checking login and then verification; a failed
 * check reports "not_login" or "not_verify" to onFailed. Type 6 asks /getcalltimes about the
 * target and answers with the phone number, the full response, or a daily-limit failure. Type 11
 * fails at once, and other types do nothing. record_call is static and posts /call on its own,
 * ignoring the outcome.
 */
package com.allaren.ficc.biz;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.CallResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.HashMap;
import java.util.Map;

public class CallDL extends PersonActionDL {
	
	private static Map<String, CallResp.CallModel> models;
	
	public CallDL(String... id){
		super(id);
		// models is static, so each new CallDL replaces the one map shared by all instances.
		models = new HashMap<String, CallResp.CallModel>();
	}
	
	@Override
	public void doAction(final int type, final ActionCallBack callBack) {
		if(!UserManager.isLogin()){
			callBack.onFailed(new VolleyError("not_login"));
			return;
		}
		if(!UserManager.isVerify()){
			callBack.onFailed(new VolleyError("not_verify"));
			return;
		}
		
		switch (type) {
		case 6:{
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("responserid", targetId[0]);
			// nid is sent only when a second id was given; targetId[0] is always required.
			if(targetId.length > 1){
				params.put("nid", targetId[1]);
			}
			FiccRequest.getInstance().get("/getcalltimes", params, CallResp.class, new Response.Listener<CallResp>() {
				@Override
				public void onResponse(CallResp response) {
					// If the two users are friends or the call was already made, the phone number
					// goes straight back with code 6 and the count is not checked.
					if("1".equals(response.result.is_friends)
							||"1".equals(response.result.is_called)) {
						callBack.onSuccess(response.result.tel, 6, targetId);
					} else {
						// at most 10 call requests per day
						if(response.result.times < 10){
							// With times 9 the full response goes back with code 12; with times 10
							// or more the caller gets the used-up-for-today message instead.
							callBack.onSuccess(response, 12, targetId);
						} else {
							callBack.onFailed(new VolleyError("您今天的拨打需求电话次数已用完，请明天再来"));
						}
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					callBack.onFailed(error);
				}
			});
			break;
		}
		case 11:
			callBack.onFailed(new VolleyError("交换过名片才能拨打电话"));
			break;
		default:
			break;
		}
	}

	/**
	 * Needs no instance; targetId[0] is the responder, and an optional [1] becomes nid. Both
	 * listeners are empty, so success and failure are silently dropped.
	 */
	public static void record_call(String[] targetId, int type){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("type", type);
		params.put("callerid", UserManager.getUserId());
		params.put("responserid", targetId[0]);
		if(targetId.length > 1){
			params.put("nid", targetId[1]);
		}
		FiccRequest.getInstance().post("/call", params,	BaseResp.class, new Response.Listener<BaseResp>() {
			@Override
			public void onResponse(BaseResp response) {
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
	}
}

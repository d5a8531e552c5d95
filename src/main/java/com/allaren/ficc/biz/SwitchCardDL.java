package com.allaren.ficc.biz;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.PersonActionResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Business card exchange: type 2 asks targetId[0] for an exchange, type 3 agrees to and type 4
 * refuses the request that targetId[0] sent. An optional targetId[1] (the chat message of the
 * request) is only handed back to the caller. Other types do nothing after the login checks.
 */
public class SwitchCardDL extends PersonActionDL {

	public SwitchCardDL(String... id) {
		super(id);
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

		Map<String, Object> params = new HashMap<String, Object>();
		switch (type) {
		case 2:
			params.put("uid", targetId[0]);
			// The reply code tells sent, already sent, already exchanged or quota used.
			FiccRequest.getInstance().post("/friend", params, PersonActionResp.class,
					new Response.Listener<PersonActionResp>() {
						@Override
						public void onResponse(PersonActionResp response) {
							callBack.onSuccess(response, type, targetId);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							callBack.onFailed(error);
						}
					});
			break;
		case 3:
		case 4:
			params.put("quid", targetId[0]);
			// status 1 exchanges the cards, 2 refuses
			params.put("status", type == 3 ? 1 : 2);
			FiccRequest.getInstance().put("/friend", params, BaseResp.class,
					new Response.Listener<BaseResp>() {
						@Override
						public void onResponse(BaseResp response) {
							callBack.onSuccess(response, type, targetId);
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

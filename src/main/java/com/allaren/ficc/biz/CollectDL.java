/*
 * Sets the favorite status of targetId[0] for the current user with PUT /favorite, after the login
 * and verification checks. Type 4 sends status "1" and type 5 sends "0"; any other type sends no
 * status at all. On success it posts an "action_static_collect" Intent with the type and the full
 * id array on the app bus instead of calling onSuccess; errors go to onFailed.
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

public class CollectDL extends PersonActionDL {

	public CollectDL(String... id) {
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
		// getUserInfo is read only after the login check has passed.
		params.put("uid", UserManager.getUserInfo().id);
		params.put("nid", targetId[0]);
		switch (type) {
		case 4:
			params.put("status", "1");
			break;
		case 5:
			params.put("status", "0");
			break;
		default:
			break;
		}
		FiccRequest.getInstance().put("/favorite", params, BaseResp.class, new Response.Listener<BaseResp>() {
			@Override
			public void onResponse(BaseResp response) {
				// The Intent carries the whole targetId array under "id", not just the first
				// element.
				FiccApp.getBus().post(
						new Intent("action_static_collect")
						.putExtra("type", type)
						.putExtra("id", targetId));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				callBack.onFailed(error);
			}
		});
	}
}

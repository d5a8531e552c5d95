/*
 * Turns chat user ids into user profiles on demand. Each profile found is added to the group
 * contact manager, and the callback is told to refresh for that id. The tasks set holds the ids
 * with a request in flight, so the same id is not requested twice at once. An id leaves the set on
 * either a response or an error, which allows a later retry.
 */
package com.allaren.ficc.dataloader;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.manager.GroupContactManager;
import com.allaren.ficc.model.resp.UserResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.HashMap;
import java.util.HashSet;

public class GroupContactLoader {

    private HashSet<String> tasks;
    private ActionCallBack callBack;

    public GroupContactLoader(ActionCallBack callBack){
        tasks = new HashSet<>();
        this.callBack = callBack;
    }

    public void load(final String hxid){
        if(!tasks.contains(hxid)){
            tasks.add(hxid);
            HashMap<String, Object> params = new HashMap<>();
            params.put("hx_id",hxid);

            FiccRequest.getInstance().get("/activity/userbyid", params, UserResp.class, new Response.Listener<UserResp>() {
                @Override
                public void onResponse(UserResp userResp) {
                    // A result without an id counts as not found: nothing is stored and no
                    // callback fires.
                    if(userResp.result!=null && !TextUtils.isEmpty(userResp.result.id)){
                        userResp.result.huanxin_id = hxid;
                        GroupContactManager.getInstance().addContact(userResp.result);
                        callBack.onSuccess(null, ChatActivity.UPDATE_GROUP_USER, hxid);
                    }
                    tasks.remove(hxid);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    tasks.remove(hxid);
                }
            });
        }
    }
}

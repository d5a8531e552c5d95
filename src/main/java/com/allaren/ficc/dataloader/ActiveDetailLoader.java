/*
 * Fetches one activity by its id from the /activitybyid endpoint and passes the first entry of the
 * result list to the UI callback. A null or empty result produces no callback, and so does any
 * network error, so callers should not wait for one.
 */
package com.allaren.ficc.dataloader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.model.resp.ActiveResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.UICallBack;

import java.util.HashMap;
import java.util.Map;

public class ActiveDetailLoader {

    public static void loadActive(String aid, final UICallBack callBack){
        Map<String, Object> params = new HashMap<>();
        params.put("id", aid);
        FiccRequest.getInstance().get("/activitybyid", params, ActiveResp.class, new Response.Listener<ActiveResp>() {
            @Override
            public void onResponse(ActiveResp activeResp) {
                if(activeResp.result!=null && activeResp.result.size()>0) {
                    callBack.onSuccess(activeResp.result.get(0));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

}

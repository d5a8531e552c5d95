/*
 * Pages through /user/list like the other list loaders. Its query parameters live in a field that
 * lasts across calls, so filters set by siftUser still apply to later loadMore calls. start and
 * length are rewritten on every load, and so is uid when a user id is known.
 */
package com.allaren.ficc.dataloader;

import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.biz.LoaderCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.resp.UserListResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.HashMap;
import java.util.Map;

public class UserLoader extends BaseListLoader<UserListResp> {

    private Map<String, Object> params;

    public UserLoader(int length){
        this.length = length;
        this.params = new HashMap<>();
    }

    @Override
    public String loadInit(LoaderCallBack<UserListResp> cb) {
        this.page = 0;
        return load(cb);
    }

    @Override
    public String loadMore(LoaderCallBack<UserListResp> cb) {
        this.page++;
        return load(cb);
    }

    private String load(final LoaderCallBack<UserListResp> cb){
        // Example: length 10 on page 3 sends start 30.
        params.put("start", String.valueOf(page * length));
        params.put("length", String.valueOf(length));
        // An empty user id leaves any uid put in earlier; only siftUser clears it.
        if(!TextUtils.isEmpty(UserManager.getUserId())) {
            params.put("uid", UserManager.getUserId());
        }

        request = FiccRequest.getInstance().get("/user/list", params, UserListResp.class, new Response.Listener<UserListResp>() {
            @Override
            public void onResponse(UserListResp userListResp) {
                cb.onSuccess(userListResp, page);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                cb.onFailed(volleyError, page);
                // the next loadMore asks for the page that failed again
                if (page > 0) {
                    page--;
                }
            }
        });

        return request;
    }

    /**
     * Replaces the filter parameters with the given non-empty values and reloads from the first page.
     */
    public String siftUser(String defaultName, String ucid, String sids, final LoaderCallBack<UserListResp> cb){
        // Clearing removes any earlier filter and the uid. load then puts start, length and, if
        // known, uid back before sending.
        params.clear();
        if(!TextUtils.isEmpty(defaultName)) {
            params.put("default", defaultName);
        }
        if(!TextUtils.isEmpty(ucid)){
            params.put("ucid", ucid);
        }
        if(!TextUtils.isEmpty(sids)){
            params.put("sids", sids);
        }
        return loadInit(cb);
    }
}

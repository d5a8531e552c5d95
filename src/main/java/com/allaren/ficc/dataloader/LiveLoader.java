/*
 * Pages through the /broadcast list, asking for length items starting at page * length. Each
 * response or error goes to the loader callback together with the page index. Before each new
 * load, pending requests under the previous handle are cancelled. createGroupLive separately sorts
 * live items into buckets by a time label derived from their itime.
 */
package com.allaren.ficc.dataloader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.biz.LoaderCallBack;
import com.allaren.ficc.model.LiveModel;
import com.allaren.ficc.model.resp.LiveResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.TimeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * length is fixed at construction. page restarts at 0 on loadInit, grows by one on each
 * loadMore and goes back by one when a later page fails.
 */
public class LiveLoader extends BaseListLoader<LiveResp> {

    public LiveLoader(int count) {
        this.length = count;
    }

    @Override
    public String loadInit(LoaderCallBack<LiveResp> cb) {
        this.page = 0;
        return load(cb);
    }

    @Override
    public String loadMore(LoaderCallBack<LiveResp> cb) {
        this.page++;
        return load(cb);
    }

    private String load(final LoaderCallBack<LiveResp> cb){
        Map<String, Object> params = new HashMap<>();
        // Example: with length 20, page 2 sends start 40 and length 20.
        params.put("start", String.valueOf(page * length));
        params.put("length", String.valueOf(length));

        // On the first load request is still null, because no handle has been stored yet.
        FiccRequest.getInstance().cancelPendingRequests(request);

        request = FiccRequest.getInstance().get("/broadcast", params, LiveResp.class, new Response.Listener<LiveResp>() {
            @Override
            public void onResponse(LiveResp liveResp) {
                // page is read when the response arrives, not when the request is sent, so the
                // callback gets the loader's current page value.
                cb.onSuccess(liveResp, page);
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
     * Appends each model to the list keyed by its group time label, and also sets its timeMills.
     * It creates the map if it is null and a new list for each label not yet seen. The
     * LinkedHashMap keeps labels in first-seen order. Null or empty input returns groups
     * unchanged, which may be null.
     */
    public static LinkedHashMap<String, List<LiveModel>> createGroupLive(LinkedHashMap<String, List<LiveModel>> groups, List<LiveModel> liveModels){
        if(liveModels != null && liveModels.size()>0){
            if(groups==null){
                groups = new LinkedHashMap<>();
            }

            for(LiveModel model : liveModels){
                model.timeMills = TimeUtil.getLiveTimeMillis(model.itime);
                String time = TimeUtil.getLiveGroupTime(model.itime);

                List<LiveModel> models = null;
                if(groups.containsKey(time)){
                    models = groups.get(time);
                }else{
                    models = new ArrayList<>();
                    groups.put(time, models);
                }

                models.add(model);
            }
        }
        return groups;
    }
}

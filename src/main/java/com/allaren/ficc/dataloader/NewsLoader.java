/*
 * Pages through /information/list, sending start = page * length. Each response or error goes to
 * the callback with the page index. loadInit resets to page 0 and loadMore advances one page. When
 * a later page fails, page steps back so the next loadMore asks for it again. No earlier pending
 * request is cancelled before a new one is sent.
 */
package com.allaren.ficc.dataloader;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.biz.LoaderCallBack;
import com.allaren.ficc.model.resp.NewsResp;
import com.allaren.ficc.net.FiccRequest;

import java.util.HashMap;
import java.util.Map;

public class NewsLoader extends BaseListLoader<NewsResp> {

    public NewsLoader(int length) {
        this.length = length;
    }

    @Override
    public String loadInit(LoaderCallBack<NewsResp> cb) {
        this.page = 0;
        return load(cb);
    }

    @Override
    public String loadMore(LoaderCallBack<NewsResp> cb) {
        this.page++;
        return load(cb);
    }

    private String load(final LoaderCallBack<NewsResp> callBack){
        Map<String, Object> params = new HashMap<>();
        // Example: length 15 on page 1 asks for items from start 15.
        params.put("start", String.valueOf(page * length));
        params.put("length", String.valueOf(length));

        request = FiccRequest.getInstance().get("/information/list", params, NewsResp.class, new Response.Listener<NewsResp>() {
            @Override
            public void onResponse(NewsResp newsResp) {
                callBack.onSuccess(newsResp, page);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                callBack.onFailed(volleyError, page);
                // the next loadMore asks for the page that failed again
                if (page > 0) {
                    page--;
                }
            }
        });

        return request;
    }
}

/*
 * Suggests users to follow, fetched six at a time from "/recommend/user/new" and filtered by the
 * "cids" string passed in the Intent. The change button fetches the next batch and cycles back to
 * the first once the total is passed. The follow-all button posts, in one request, the ids of
 * shown users not yet followed. Skip and next both post "pass_choose_prefer" on the app bus and
 * close the screen. Adapter callbacks through onSuccess flip a single row's follow flag.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.PreferPersonAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.RecommendUserModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.RecommendUserResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreferPersonAct extends BaseAct implements View.OnClickListener, ActionCallBack {
    private ListView listview;
    private TextView tv_all, tv_change, tv_next;
    private PreferPersonAdapter mAdapter;
    private int page;
    /**
     * Taken from the "cids" extra and sent unchanged with each recommendation request.
     */
    private String cids;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_prefer_person, false);
        setTitle("您可能对他们更感兴趣");
        setRightText("跳过");
        tv_all = (TextView) findViewById(R.id.tv_all);
        listview = (ListView) findViewById(R.id.listview);
        tv_change = (TextView) findViewById(R.id.tv_change);
        tv_next = (TextView) findViewById(R.id.tv_next);
        mAdapter = new PreferPersonAdapter(mContext, this);
        listview.setAdapter(mAdapter);
        requestData();
        tv_change.setOnClickListener(this);
        tv_next.setOnClickListener(this);
        tv_all.setOnClickListener(this);
    }

    @Override
    protected void handleIntent(Intent intent) {
        cids = intent.getStringExtra("cids");
    }

    /**
     * 获取推荐的用户
     */
    private void requestData() {
        Map<String, Object> params = new HashMap<>();
        // Offset of the batch to fetch; for example, page 2 gives start "12".
        params.put("start", String.valueOf(page * 6));
        params.put("length", "6");
        params.put("cids", cids);
        params.put("uid", UserManager.getUserInfo().id);
        FiccRequest.getInstance().get("/recommend/user/new", params, RecommendUserResp.class, new Response.Listener<RecommendUserResp>() {
            public void onResponse(RecommendUserResp response) {
                if (response.result != null && response.result.recordsTotal != 0) {
                    // page advances before the batch is shown, then wraps to 0 once the next
                    // offset would reach or pass the total. With 14 records the offsets run 0, 6 and
                    // 12; after the third batch page becomes 3, and since 18 >= 14 it is reset to 0.
                    // With 12 records it is reset after the second batch (12 >= 12).
                    page++;
                    // Each batch is handed over with a fixed 0, whatever the current page.
                    mAdapter.setData(response.result.data, 0);
                    if (page * 6 >= response.result.recordsTotal) {
                        page = 0;
                    }
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
            }
        });
    }

    private void followAll() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", UserManager.getUserInfo().id);
        // No request is sent when build returns false, that is, when the list is empty or every
        // shown user is already followed.
        if (build(params)) {
            FiccRequest.getInstance().post("/follow/batch", params, BaseResp.class, new Response.Listener<BaseResp>() {
                @Override
                public void onResponse(BaseResp response) {
                    FiccAlert.showToast(mContext, "关注成功");
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        RecommendUserModel model = mAdapter.getItem(i);
                        // After success every shown row is set to "1", including rows that were
                        // already followed.
                        model.ifFollow = "1";
                    }
                    mAdapter.notifyDataSetChanged();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        }
    }

    /**
     * Collects the ids of rows whose ifFollow is exactly "0" into "fuids". An empty adapter
     * returns false without a toast. A full list with nothing left to follow shows a toast and
     * returns false.
     */
    private boolean build(Map<String, Object> params) {
        if (mAdapter.getCount() > 0) {
            List<String> fuids = new ArrayList<>();
            RecommendUserModel model;
            for (int i = 0; i < mAdapter.getCount(); i++) {
                model = mAdapter.getItem(i);
                if (model.ifFollow.equals("0")) {
                    fuids.add(model.id);
                }
            }
            if (fuids.size() == 0) {
                FiccAlert.showToast(mContext, "这些人您都关注过了");
                return false;
            } else {
                // The ids go in as a List<String>; how they are encoded is left to FiccRequest.
                params.put("fuids", fuids);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_all:
                followAll();
                break;
            case R.id.tv_change:
                requestData();
                break;
            case R.id.tv_next:
                // The next button does the same as the toolbar skip.
                on_right_click();
                break;
        }
    }

    @Override
    protected void on_right_click() {
        // Tells bus subscribers that this step was passed, before the activity finishes.
        FiccApp.getBus().post(new Intent("pass_choose_prefer"));
        finish();
    }

    @Override
    public void onSuccess(Object o, int clickType, final String... args) {
        RecommendUserModel model;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            model = mAdapter.getItem(i);
            // Updates only the first row whose id equals args[0]. clickType 0 sets it to followed
            // ("1"), 1 sets it to unfollowed ("0"), and other types only redraw.
            if (args[0].equals(model.id)) {
                switch (clickType) {
                    case 0:
                        model.ifFollow = "1";
                        break;
                    case 1:
                        model.ifFollow = "0";
                        break;
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onFailed(VolleyError volleyError) {

    }
}

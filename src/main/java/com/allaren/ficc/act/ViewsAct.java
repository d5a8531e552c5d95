/*
 * Shows a paged list of the users who viewed the item whose id arrives in the "id" intent extra,
 * and titles the screen with the "count" extra. The first load, pull-to-refresh and reaching the
 * last row all go through requestData, which asks "/browse" for 20 rows at offset page*20. The
 * response listener moves page forward only while more rows remain. The activity is also the
 * adapter's ActionCallBack: a successful row action updates that row's status1, and a not_login or
 * not_verify failure sends the user to login or to the limit check.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.ViewsAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.ViewModel;
import com.allaren.ficc.model.resp.ViewsResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class ViewsAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLastItemVisibleListener, ActionCallBack {
    private String nid;
    /**
     * Viewer total taken from the "count" intent extra, defaulting to 0, and shown only in the
     * title.
     */
    int count;
    FiccSwipeRefreshLayout swiperefreshlayout;
    LoadMoreListView lv_views;
    /**
     * Index of the next page to fetch, not the last one shown: page 2 requests rows 40 to 59.
     */
    int page = 0;// page为当前页的下一页.
    private ViewsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_views, true);
        setTitle(count + "人浏览过");

        swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        lv_views = (LoadMoreListView) findViewById(R.id.lv_views);
        lv_views.setOnLastItemVisibleListener(this);
        mAdapter = new ViewsAdapter(mContext, this);
        lv_views.setAdapter(mAdapter);
        lv_views.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewModel model = (ViewModel) parent.getAdapter().getItem(position);
                MobclickAgent.onEvent(mContext, "tap_browselist_header");
                FiccToAct.toActById(mContext, UserDetailAct.class, model.uid);
            }
        });
        swiperefreshlayout.setRefreshing(true);
        requestData();
    }

    @Override
    protected void handleIntent(Intent intent) {
        nid = intent.getStringExtra("id");
        count = intent.getIntExtra("count", 0);
    }

    @Override
    protected boolean needEmptyView() {
        return true;
    }

    private void requestData() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("nid", nid);
        // Offset in rows, so page 1 sends start "20" with length "20".
        params.put("start", String.valueOf(page * 20));
        params.put("length", "20");
        // A user who is not both logged in and verified is sent as uid "-1".
        if (UserManager.isLogin() && UserManager.isVerify()) {
            params.put("uid", UserManager.getUserInfo().id);
        } else {
            params.put("uid", "-1");
        }
        params.put("isadd", "0");
        FiccRequest.getInstance().get("/browse", params, ViewsResp.class, new Response.Listener<ViewsResp>() {
            @Override
            public void onResponse(ViewsResp response) {
                // page 0 means this response answers the first load or a pull-to-refresh, so the
                // swipe spinner stops; otherwise the list footer's loader is finished.
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                } else {
                    lv_views.onLastRefreshComplete();
                }
                // A null result or a zero total clears any rows already shown before showing the
                // empty message, so a refresh that finds nothing leaves no stale rows.
                if (response.result == null || response.result.recordsTotal == 0) {
                    if (mAdapter.getCount() > 0) {
                        mAdapter.clear();
                    }
                    showEmptyView("还没有人浏览过");
                } else {
                    // page is passed so the adapter knows which page these rows belong to.
                    mAdapter.setData(response.result.data, page);
                    // With recordsTotal 45, pages 0 and 1 leave 40 rows, which is below 45, so
                    // page becomes 2; page 2 brings the count to 45, the footer is hidden and page
                    // stays 2.
                    if (mAdapter.getCount() >= response.result.recordsTotal) {
                        lv_views.noMoreAndHideFooter();
                    } else {
                        lv_views.setLoadMoreEnable(true);
                        page += 1;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error page is left unchanged, so the next refresh or scroll to the end asks
                // for the same page again.
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                } else {
                    lv_views.onLastRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onLastItemVisible() {
        requestData();
    }

    @Override
    public void onNoMoreLoad(LinearLayout noMoreLoad, ProgressBar progressBar) {
    }

    @Override
    public void onRefresh() {
        // Restart from the first page so the response goes down the page 0 path.
        page = 0;
        swiperefreshlayout.setRefreshing(true);
        requestData();
    }

    @Override
    public void onSuccess(Object result, int type, String... uid) {
        // Finds the first row whose uid equals uid[0], so at least one uid must be passed. Type 0
        // sets status1 to 1 and type 1 sets it to 0; any other type leaves status1 alone but still
        // redraws the row. The loop stops at the first match.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            ViewModel model = mAdapter.getItem(i);
            if (uid[0].equals(model.uid)) {
                switch (type) {
                    case 0:
                        model.status1 = 1;
                        break;
                    case 1:
                        model.status1 = 0;
                        break;
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onFailed(VolleyError error) {
        // Errors other than these two messages are ignored here.
        if ("not_login".equals(error.getMessage())) {
            FiccToAct.toAct(mContext, LoginAct.class);
        } else if ("not_verify".equals(error.getMessage())) {
            FiccUtil.checkLimit(mContext, "", "");
        }
    }
}

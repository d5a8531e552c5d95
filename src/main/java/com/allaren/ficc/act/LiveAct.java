/*
 * Shows a paged expandable list of live sessions with pull-to-refresh and load-more. LiveLoader
 * delivers each page through onSuccess or onFailed along with its page number. Page 0 comes from
 * loadInit at start or on refresh; later pages come from loadMore when the last item becomes
 * visible. totalSize counts the items received since page 0 and decides whether the footer keeps
 * loading.
 */
package com.allaren.ficc.act;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.LiveAdapter;
import com.allaren.ficc.biz.LoaderCallBack;
import com.allaren.ficc.dataloader.LiveLoader;
import com.allaren.ficc.model.resp.LiveResp;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreExpandListView;

public class LiveAct extends BaseAct implements LoaderCallBack<LiveResp>, SwipeRefreshLayout.OnRefreshListener, LoadMoreExpandListView.OnLastItemVisibleListener {

    private FiccSwipeRefreshLayout swiperefreshlayout;
    private LoadMoreExpandListView lv_live;
    private LiveAdapter liveAdapter;
    private LiveLoader liveLoader;
    private int totalSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_live);
        setTitle("领金直播");

        swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);

        lv_live = (LoadMoreExpandListView) findViewById(R.id.lv_live);
        // Consuming every group click keeps groups from collapsing, since all groups are expanded
        // after each load.
        lv_live.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        lv_live.setOnLastItemVisibleListener(this);

        liveAdapter = new LiveAdapter(this);
        lv_live.setAdapter(liveAdapter);

        liveLoader = new LiveLoader(20);
        swiperefreshlayout.setRefreshing(true);
        liveLoader.loadInit(this);
    }

    @Override
    protected boolean needEmptyView() {
        return true;
    }

    @Override
    public void onSuccess(LiveResp liveResp, int page) {
        // Page 0 is a fresh load, so the spinner stops and the running count restarts; other pages
        // only end the footer's loading state.
        if (page == 0) {
            swiperefreshlayout.setRefreshing(false);
            totalSize = 0;
        }else{
            lv_live.onLastRefreshComplete();
        }

        if (liveResp.result != null && liveResp.result.data != null) {

            totalSize += liveResp.result.data.size();
            liveAdapter.setData(liveResp.result.data, page);
            expandAll();

            // Example: with recordsTotal 45 and pages of 20, 20 and 5 items, totalSize becomes 20,
            // 40 and 45. Only after the third page does it reach 45 and hide the footer.
            if (totalSize >= liveResp.result.recordsTotal) {
                lv_live.noMoreAndHideFooter();
            } else {
                lv_live.setLoadMoreEnable(true);
            }

        } else {
            // The empty view appears only when the adapter holds no groups, so a page without data
            // after earlier pages leaves the list as it is.
            if (liveAdapter.getGroupCount() == 0) {
                showEmptyView("暂无直播");
            }

        }
    }

    @Override
    public void onFailed(VolleyError error, int page) {
        if (page == 0) {
            swiperefreshlayout.setRefreshing(false);
            // Only a failed first page shows the network error view; a failed later page just ends
            // the footer's loading state.
            showNetErro();
        } else {
            lv_live.onLastRefreshComplete();
        }
    }

    private void expandAll() {
        for (int i = 0; i < liveAdapter.getGroupCount(); i++) {
            lv_live.expandGroup(i);
        }
    }

    @Override
    public void onLastItemVisible() {
        liveLoader.loadMore(this);
    }

    @Override
    public void onNoMoreLoad(LinearLayout ll_no_more, ProgressBar progress_bar) {

    }


    @Override
    public void onRefresh() {
        liveLoader.loadInit(this);
    }
}

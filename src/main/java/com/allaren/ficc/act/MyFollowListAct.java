/*
 * Shows the people the current user follows as a paged list with pull-to-refresh and
 * load-on-scroll. requestData fetches 20 rows at offset page × 20. The first page drives the swipe
 * spinner, and later pages use the list footer; page moves on only while the adapter holds fewer
 * rows than recordsTotal. ActionCallBack results from the adapter update the matching row's
 * status, and a tip links to MainAct when the user follows fewer than 50 people.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.MyFollowAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.FollowListModel;
import com.allaren.ficc.model.resp.FollowListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;

import java.util.HashMap;
import java.util.Map;

/**
 * 我关注的人
 */
public class MyFollowListAct extends BaseAct implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        LoadMoreListView.OnLastItemVisibleListener, ActionCallBack {
    private FiccSwipeRefreshLayout swiperefreshlayout;
    private LoadMoreListView loadmorelist;
    private MyFollowAdapter mAdapter;
    /**
     * The index of the next page to fetch. It is 0 for a refresh and rises only after a page that
     * leaves rows still to load.
     */
    private int page;
    private TextView tv_num_tip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.layout_simple_list, true);
        setTitle("我关注的人");
        tv_num_tip = (TextView) findViewById(R.id.tv_num_tip);
        tv_num_tip.setOnClickListener(this);
        swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        loadmorelist = (LoadMoreListView) findViewById(R.id.loadmorelist);
        loadmorelist.setDivider(getResources().getDrawable(R.color.divider));
        loadmorelist.setDividerHeight(FiccUtil.getPXbyDP(mContext, 1));
        loadmorelist.setOnLastItemVisibleListener(this);
        mAdapter = new MyFollowAdapter(mContext, this);
        loadmorelist.setAdapter(mAdapter);
        loadmorelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows and the footer are excluded, so only data rows open a user's detail
                // screen.
                if (position >= loadmorelist.getHeaderViewsCount()
                        && position < loadmorelist.getHeaderViewsCount() + mAdapter.getCount()) {
                    FollowListModel model = (FollowListModel) parent.getAdapter().getItem(position);
                    FiccToAct.toActById(mContext, UserDetailAct.class, model.uid);
                }
            }
        });
        swiperefreshlayout.setRefreshing(true);
        requestData();
    }

    @Override
    protected boolean needEmptyView() {
        return true;
    }

    private void requestData() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", UserManager.getUserInfo().id);
        // For example, page 2 requests start "40" and length "20".
        params.put("start", String.valueOf(page * 20));
        params.put("length", "20");
        FiccRequest.getInstance().get("/myfollow", params, FollowListResp.class, new Response.Listener<FollowListResp>() {
            @Override
            public void onResponse(FollowListResp response) {
                // Page 0 came from a refresh or from onCreate, so it stops the swipe spinner;
                // later pages stop the footer's loading state.
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                } else {
                    loadmorelist.onLastRefreshComplete();
                }
                // A missing result or a total of zero clears any old rows and shows the empty
                // view.
                if (response.result == null || response.result.recordsTotal == 0) {
                    if(mAdapter.getCount()>0){
                        mAdapter.clear();
                    }
                    showEmptyView("您还没有关注的人");
                    return;
                }
                //检查是否显示关注提醒
                if (response.result.recordsTotal < 50 && FiccUtil.isTimeToShowTip("follow_tip_time")) {
                    tv_num_tip.setText("关注者很少，关注更多同行获取实时资讯");
                    tv_num_tip.setVisibility(View.VISIBLE);
                } else {
                    tv_num_tip.setVisibility(View.GONE);
                }
                mAdapter.setData(response.result.data, page);
                // With recordsTotal 45, pages 0 and 1 bring the count to 20 and then 40 and
                // advance page. Page 2 brings it to 45 and hides the footer.
                if (mAdapter.getCount() >= response.result.recordsTotal) {
                    loadmorelist.noMoreAndHideFooter();
                } else {
                    loadmorelist.setLoadMoreEnable(true);
                    page++;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed first page shows the network error view. A failed later page keeps page
                // unchanged, so the next scroll to the end retries the same offset.
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                    showNetErro();
                } else {
                    loadmorelist.onLastRefreshComplete();
                }
            }
        });
    }

    @Override
    protected void on_erro_click() {
        // The error view's retry goes through onRefresh, which sets page back to 0.
        onRefresh();
    }

    @Override
    public void onLastItemVisible() {
        // Each time the last item becomes visible, the next page is requested.
        requestData();
    }

    @Override
    public void onNoMoreLoad(LinearLayout loadmore, ProgressBar progess) {
    }

    @Override
    public void onRefresh() {
        page = 0;
        swiperefreshlayout.setRefreshing(true);
        requestData();
    }

    @Override
    public void onSuccess(Object t, int type, String... value) {

        for (int i = 0; i < mAdapter.getCount(); i++) {
            FollowListModel model = mAdapter.getItem(i);
            if (value[0].equals(model.uid)) {
                switch (type) {
                    case 0:
                        model.status += 2;
                        break;
                    case 1:
                        model.status -= 2;
                        break;
                    default:
                        break;
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onFailed(VolleyError error) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_num_tip:
                // Storing the time here is what FiccUtil.isTimeToShowTip reads for
                // "follow_tip_time".
                SharedPreferencesUtil.instance().putLongExtra("follow_tip_time", System.currentTimeMillis());
                Intent intent = new Intent(mContext, MainAct.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainAct to the front, and the
                // "action" extra tells it which page to show.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("action", "action_to_find");
                startActivity(intent);
                break;

            default:
                break;
        }
    }

}

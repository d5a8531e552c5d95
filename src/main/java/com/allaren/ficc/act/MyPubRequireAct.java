/*
 * Shows the signed-in user's published requirements as a paged list, fetched 10 at a time from
 * "/needhomepage" with the user's id. The shared page field sets the request offset, tells each
 * response whether to stop the pull-to-refresh spinner or the load-more footer, and is passed to
 * the adapter with the rows. Pull-to-refresh resets page to 0; reaching the last item requests the
 * current page. Closing a requirement (adapter action 14) sends a PUT with status 3, then posts an
 * "action_close_req" Intent on the app bus. This activity subscribes to that bus and marks the
 * matching row as status 3 locally.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMMessage;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.MyRequireAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.OnCollectListener;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.PropertyModel;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.RequireListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class MyPubRequireAct extends BaseAct implements LoadMoreListView.OnLastItemVisibleListener, SwipeRefreshLayout.OnRefreshListener, OnCollectListener, ActionCallBack {
    private LoadMoreListView loadmorelist;
    private FiccSwipeRefreshLayout swiperefreshlayout;
    /**
     * Zero-based index of the next page to fetch; the offset is page * 10. It rises only after a
     * successful response that leaves records still unloaded, and onRefresh sets it back to 0.
     */
    int page;
    private MyRequireAdapter mAdapter;
    private TextView header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.layout_simple_list);
        setTitle("我发布的需求");
        // Inflated with no parent so it stands alone as a TextView, later filled with the total
        // count or removed when the list is empty.
        header = (TextView) LayoutInflater.from(mContext).inflate(R.layout.layout_simple_list_head, null);
        swiperefreshlayout = (FiccSwipeRefreshLayout) this.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        swiperefreshlayout.setBackgroundColor(getResources().getColor(R.color.gray_bg_selected));
        loadmorelist = (LoadMoreListView) this.findViewById(R.id.loadmorelist);
        loadmorelist.setOnLastItemVisibleListener(this);
        mAdapter = new MyRequireAdapter(mContext, this, this);
        // Added before setAdapter because older Android versions accept header views only before
        // an adapter is set.
        loadmorelist.addHeaderView(header);
        loadmorelist.setAdapter(mAdapter);
        // The first load is page 0, so its response or error clears this spinner.
        swiperefreshlayout.setRefreshing(true);
        requestData();
    }

    @Override
    protected void handleIntent(Intent intent) {
        // When the activity is started with a chat message under "msg", that message is marked
        // read. Without the extra, nothing changes.
        EMMessage message = intent.getParcelableExtra("msg");
        if (message != null) {//将对应消息标记为已读
            message.setUnread(false);
        }
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Override
    protected boolean needEmptyView() {
        return true;
    }

    private void requestData() {
        Map<String, Object> params = new HashMap<>();
        // Example: with page 2 the request asks for start "20", length "10".
        params.put("start", String.valueOf(page * 10));
        params.put("length", String.valueOf(10));
        params.put("uid", UserManager.getUserInfo().id);
        FiccRequest.getInstance().get("/needhomepage", params, RequireListResp.class, new Response.Listener<RequireListResp>() {
            public void onResponse(RequireListResp response) {
                // page still holds the requested value here, because it advances only further
                // down. A value of 0 means the load came from onCreate or onRefresh; any other
                // value means a load-more.
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                } else {
                    loadmorelist.onLastRefreshComplete();
                }
                // A null result or a zero total both count as "nothing published".
                if (response.result != null && response.result.recordsTotal != 0) {
                    mAdapter.setData(response.result.data, page);
                    if (page == 0) {
                        // The header shows the server's total, so it is set only on the first
                        // page.
                        header.setText("全部需求（" + response.result.recordsTotal + "）");
                    }
                    // Example: with 25 records, the counts after each page are 10, 20 and 25. The
                    // third response gives 25 >= 25, so the footer hides and page stays at 2.
                    // Before that, page advances so the next scroll fetches the next offset.
                    if (mAdapter.getCount() >= response.result.recordsTotal) {
                        loadmorelist.noMoreAndHideFooter();
                    } else {
                        loadmorelist.setLoadMoreEnable(true);
                        page++;
                    }
                } else {
                    // Clears rows left from an earlier load, then drops the header before showing
                    // the empty message.
                    if (mAdapter.getCount() > 0) {
                        mAdapter.clear();
                    }
                    loadmorelist.removeHeaderView(header);
                    showEmptyView("您还没有发布过需求");
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                FiccAlert.showToast(mContext, "网络异常");
                // page is left unchanged, so the next refresh or scroll retries the same offset.
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                } else {
                    loadmorelist.onLastRefreshComplete();
                }
            }
        });
    }

    @Override
    public void onCollectSuccess(int position, String id) {

    }

    @Override
    public void onLastItemVisible() {
        requestData();
    }

    @Override
    public void onNoMoreLoad(LinearLayout footer, ProgressBar pro) {

    }

    @Override
    public void onRefresh() {
        page = 0;
        requestData();
    }

    @Override
    public void onTagClick(Object o) {
        // If the object is neither a String nor a PropertyModel, pid stays "" and is still passed
        // to the next screen.
        String pid = "";
        if (o instanceof String) {
            pid = (String) o;
        } else if (o instanceof PropertyModel) {
            PropertyModel propertyModel = (PropertyModel) o;
            pid = propertyModel.pid;
        }
        FiccToAct.toActById(mContext, RequirementListAct.class, pid);
    }

    @Override
    public void onSuccess(Object o, int clickType, final String... args) {
        switch (clickType) {
            // args[0] is the requirement id as a string. It is parsed to an int for the request,
            // so a non-numeric id throws NumberFormatException before anything is sent.
            case 14://关闭需求
                HashMap<String, Object> params = new HashMap<>();
                params.put("id", Integer.parseInt(args[0]));
                params.put("status", 3);
                FiccRequest.getInstance().put("/need", params, BaseResp.class, new Response.Listener<BaseResp>() {
                    @Override
                    public void onResponse(BaseResp response) {
                        FiccAlert.showToast(mContext, "关闭成功");
                        // The row is not changed here. The bus event reaches onRecIntent in this
                        // activity and any other subscriber, and carries the id as the original
                        // string.
                        FiccApp.getBus().post(new Intent("action_close_req").putExtra("id", args[0]));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
                break;
        }
    }

    @Override
    public void onFailed(VolleyError volleyError) {

    }

    /**
     * Scans for the first row whose id matches, sets its status to 3 and redraws. If no row
     * matches, nothing changes. Every adapter item is cast to RequireListModel.
     */
    private void close(String id) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            RequireListModel requireListModel = (RequireListModel) mAdapter.getItem(i);
            if (requireListModel.id.equals(id)) {
                requireListModel.status = 3;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        // Only "action_close_req" is acted on; other Intents posted on the bus fall through.
        switch (intent.getAction()) {
            case "action_close_req":
                close(intent.getStringExtra("id"));
                break;
        }
    }
}

/*
 * Lists the users who follow the current user, paged 20 at a time from /follow. Pull-to-refresh
 * restarts at page 0, and reaching the last item loads the next page. A tip line shows when there
 * are fewer than 50 followers and the stored tip time allows it. Tapping the tip saves the time
 * and returns to MainAct with "action_to_find". Follow actions on rows come back through
 * onSuccess, which shifts the matching row's status. An optional "title" extra replaces the
 * default title and turns on an analytics event for row taps.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.FansAdapter;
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
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class FansListAct extends BaseAct implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        LoadMoreListView.OnLastItemVisibleListener, ActionCallBack {

    private int page;
    private LoadMoreListView loadmorelist;
    private FansAdapter mAdapter;
    private FiccSwipeRefreshLayout swiperefreshlayout;
    /**
     * Analytics event prefix. It is set only when a custom title was given, and row taps log it
     * with "header" appended.
     */
    private String event;
    private String title;
    private TextView tv_num_tip;

    @Override
    protected boolean needEmptyView() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.layout_simple_list, true);

        tv_num_tip = (TextView) findViewById(R.id.tv_num_tip);
        tv_num_tip.setOnClickListener(this);

        swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        loadmorelist = (LoadMoreListView) findViewById(R.id.loadmorelist);
        loadmorelist.setDivider(getResources().getDrawable(R.color.divider));
        loadmorelist.setDividerHeight(FiccUtil.getPXbyDP(mContext, 1.0F));
        loadmorelist.setOnLastItemVisibleListener(this);
        mAdapter = new FansAdapter(mContext, this);
        loadmorelist.setAdapter(mAdapter);

        // title holds the "title" extra only if handleIntent has already run; otherwise it is null
        // and the default title is used.
        if (TextUtils.isEmpty(title)) {
            setTitle("我的粉丝");
        } else {
            setTitle(title);
            event = "tap_newfans_";
        }

        swiperefreshlayout.setRefreshing(true);
        requestData();

        loadmorelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps on header or footer rows are ignored. Only positions from the header count
                // up to the header count plus the adapter count map to data rows.
                if (position < loadmorelist.getHeaderViewsCount()
                        || position >= loadmorelist.getHeaderViewsCount() + mAdapter.getCount()) {
                    return;
                }

                FollowListModel model = (FollowListModel) parent.getAdapter().getItem(position);
                if (!TextUtils.isEmpty(event)) {
                    MobclickAgent.onEvent(mContext, event + "header");
                }
                FiccToAct.toActById(mContext, UserDetailAct.class, model.uid);

            }

        });
    }

    @Override
    protected void handleIntent(Intent intent) {
        title = intent.getStringExtra("title");
        String from = intent.getStringExtra("from");
        // When opened from a notification while chat is logged in, the unread count of the
        // "fansAdmin" conversation is reset, if that conversation exists.
        if ("noti".equals(from)&&EMChat.getInstance().isLoggedIn()) {
            EMConversation emConversation = EMChatManager.getInstance().getConversation("fansAdmin");
            if (emConversation != null) {
                emConversation.resetUnreadMsgCount();
            }
        }

    }

    private void requestData() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", UserManager.getUserInfo().id);
        // start is a record offset: page 3 requests from record 60, twenty at a time.
        params.put("start", String.valueOf(page * 20));
        params.put("length", "20");
        FiccRequest.getInstance().get("/follow", params, FollowListResp.class, new Response.Listener<FollowListResp>() {

            @Override
            public void onResponse(FollowListResp response) {
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                } else {
                    loadmorelist.onLastRefreshComplete();
                }

                if (response.result == null || response.result.recordsTotal == 0) {
                    if (mAdapter.getCount() > 0) {
                        mAdapter.clear();
                    }
                    showEmptyView("您暂时没有粉丝");
                    return;
                }

                // The tip shows only for fewer than 50 followers and when isTimeToShowTip allows
                // it for "fans_tip_time", the same key written when the tip is tapped.
                if (response.result.recordsTotal < 50 && FiccUtil.isTimeToShowTip("fans_tip_time")) {
                    tv_num_tip.setText("粉丝数量太少，关注他人获取更多粉丝");
                    tv_num_tip.setVisibility(View.VISIBLE);
                } else {
                    tv_num_tip.setVisibility(View.GONE);
                }

                mAdapter.setData(response.result.data, page);

                // For 45 followers, page 0 brings 20 rows and page 1 brings 40, both under 45, so
                // page advances. Page 2 brings 45 and hides the footer.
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
                // Only a failed first page shows the network error view. Its click handler calls
                // onRefresh, which starts again from page 0.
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
        onRefresh();
    }

    @Override
    public void onLastItemVisible() {
        requestData();
    }

    @Override
    public void onNoMoreLoad(LinearLayout layout, ProgressBar pro) {
    }

    @Override
    public void onRefresh() {
        page = 0;
        swiperefreshlayout.setRefreshing(true);
        requestData();
    }

    @Override
    public void onSuccess(Object obj, int type, String... id) {
        // Changes only the first row whose uid equals id[0], shifting its status by 2. Type 0 adds
        // 2 (1 becomes 3) and type 1 subtracts 2 (3 becomes 1). Other types leave the status as is
        // but still refresh the list.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            FollowListModel model = mAdapter.getItem(i);
            if (!id[0].equals(model.uid)) {
                continue;
            }

            switch (type) {

            case 0:
                model.status = model.status + 2;
                break;

            case 1:
                model.status = model.status - 2;
                break;

            default:
                break;
            }

            mAdapter.notifyDataSetChanged();
            break;
        }
    }

    @Override
    public void onFailed(VolleyError error) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

        case R.id.tv_num_tip:
            // The saved time is what isTimeToShowTip checks under the same key on later loads.
            SharedPreferencesUtil.instance().putLongExtra("fans_tip_time", System.currentTimeMillis());
            Intent intent = new Intent(mContext, MainAct.class);
            // CLEAR_TOP with SINGLE_TOP reuses an existing MainAct in the task, closes activities
            // above it, and hands it this intent with the "action" extra.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("action", "action_to_find");
            startActivity(intent);
            break;

        default:
            break;
        }
    }
}

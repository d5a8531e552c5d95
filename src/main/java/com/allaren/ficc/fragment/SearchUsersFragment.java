/*
 * Shows a searchable, filterable list of users with pull-to-refresh and paging. The keyword and
 * the two filter ids, ucid for the unit filter and sids for the biz filter, come from the fragment
 * arguments, bus intents, the search listener or the filter popup. Each change goes through
 * doSift, which starts a new query on UserLoader and relabels the filter bar. UserLoader reports
 * results back through onSuccess and onFailed with a page number, where page 0 is a fresh query.
 * Follow-state events patch matching loaded rows in place without reloading.
 */
package com.allaren.ficc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.act.UserListAct;
import com.allaren.ficc.adapter.UserListAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.LoaderCallBack;
import com.allaren.ficc.dataloader.UserLoader;
import com.allaren.ficc.model.UserListModel;
import com.allaren.ficc.model.resp.UserCategoryResp;
import com.allaren.ficc.model.resp.UserListResp;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.FileUtils;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;
import com.allaren.ficc.view.UserSiftPopWindow;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

public class SearchUsersFragment extends BaseFragment implements View.OnClickListener,
        UserSiftPopWindow.OnUserSiftListener, LoaderCallBack<UserListResp>,ActionCallBack,
        SwipeRefreshLayout.OnRefreshListener,LoadMoreListView.OnLastItemVisibleListener,
        UserListAct.OnUserSearchListener{
    /**
     * Clicking rl_sift_biz opens the popup as type 0, which sets sids, and rl_sift_unit opens it
     * as type 1, which sets ucid; the TextViews show the current choice.
     */
    private RelativeLayout rl_sift_biz, rl_sift_unit;
    private TextView tv_sift_biz, tv_sift_unit;
    private FiccSwipeRefreshLayout swiperefreshlayout;
    private LoadMoreListView lv_users;
    /**
     * Current filter ids passed to UserLoader.siftUser. A null or empty value gets the default
     * label in setSiftName.
     */
    private String ucid, sids;
    private UserCategoryResp userCategoryResp;
    private int[] wh;
    private UserSiftPopWindow userSiftPopWindow;
    private String keyword;
    /**
     * Popup type last opened by showSift; onUserSift reads it to decide which id the picked item
     * sets.
     */
    private int siftType;
    private UserListAdapter adapter;
    private UserLoader userLoader;


    public static SearchUsersFragment newInstance() {
        return new SearchUsersFragment();
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are optional; without them the first query runs with null keyword and filters.
        // Note the key mapping: "fid" fills ucid and "cid" fills sids.
        if (getArguments() != null) {
            keyword = getArguments().getString("key");
            ucid = getArguments().getString("fid");
            sids = getArguments().getString("cid");
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater) {
        View view = inflateContent(inflater, R.layout.frag_search_users);
        rl_sift_biz = (RelativeLayout) view.findViewById(R.id.rl_sift_biz);
        rl_sift_unit = (RelativeLayout) view.findViewById(R.id.rl_sift_unit);
        tv_sift_biz = (TextView) view.findViewById(R.id.tv_sift_biz);
        tv_sift_unit = (TextView) view.findViewById(R.id.tv_sift_unit);
        swiperefreshlayout = (FiccSwipeRefreshLayout) view.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        lv_users = (LoadMoreListView) view.findViewById(R.id.lv_users);
        lv_users.setOnLastItemVisibleListener(this);
        rl_sift_biz.setOnClickListener(this);
        rl_sift_unit.setOnClickListener(this);

        wh = FiccUtil.getWH(getActivity());
        // Read from a file-backed cache; showSift(1) and setSiftName use it whenever ucid is
        // non-empty.
        userCategoryResp = (UserCategoryResp) FileUtils.getObject("user_category");
        // One loader per view: doSift, onRefresh and onLastItemVisible all go through it, and it
        // reports back to this fragment as LoaderCallBack.
        userLoader = new UserLoader(20);
        adapter = new UserListAdapter(getActivity(),this);
        lv_users.setAdapter(adapter);

        swiperefreshlayout.setRefreshing(true);
        // The first query uses whatever onCreate read from the arguments.
        doSift();
        lv_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions count any header or footer views of the list, so the row is taken from
                // the list's own adapter rather than from the adapter field.
                UserListModel model = (UserListModel) parent.getAdapter().getItem(position);
                MobclickAgent.onEvent(mContext,"tap_people_repository_header");
                FiccToAct.toActById(mContext, UserDetailAct.class, model.id);
            }
        });
        return view;
    }
    @Override
    protected boolean needEventBus() {
        return true;
    }
    @Override
    protected boolean needEmptyView() {
        return true;
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        switch (intent.getAction()) {
            case "action_users_frag_sift":
                // Type 0 sets the biz filter and clears the unit filter, type 1 the reverse, so a
                // bus event leaves only one filter active. Any other type keeps both ids and still
                // reruns the query.
                switch (intent.getIntExtra("type", -1)) {
                    case 0:
                        ucid = "";
                        sids = intent.getStringExtra("id");
                        break;
                    case 1:
                        sids = "";
                        ucid = intent.getStringExtra("id");
                        break;
                }
                doSift();
                break;
            case "action_user_follow":
                // A missing "follow" extra counts as a follow, which is type 0.
                dealFollow(intent.getBooleanExtra("follow", true) ? 0 : 1, intent.getStringExtra("uid"));
                break;
        }
    }
    /**
     * Walks the loaded rows for the first one with this id, sets ifFollow to "1" for type 0 or "0"
     * for type 1, then redraws. Rows not yet loaded are left alone, and the loop stops at the
     * first match.
     */
    private void dealFollow(int type, String id) {

        for (int i = 0; i < adapter.getCount(); i++) {
            UserListModel model = adapter.getItem(i);
            if (id.equals(model.id)) {
                switch (type) {
                    case 0:
                        model.ifFollow = "1";
                        break;
                    case 1:
                        model.ifFollow = "0";
                        break;
                }
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_sift_biz:
                MobclickAgent.onEvent(mContext,"tap_people_repository_sizer_business");
                showSift(0);
                break;
            case R.id.rl_sift_unit:
                MobclickAgent.onEvent(mContext,"tap_people_repository_sizer_framework");
                showSift(1);
                break;
        }
    }
    /**
     * @param type 0 //行业分类   1 //机构分类
     */
    public void showSift(int type) {
        // The popup is built once, from wh[0] and from wh[1] less the bottom of rl_sift_biz, and
        // is reused for both types.
        if (userSiftPopWindow == null) {
            userSiftPopWindow = new UserSiftPopWindow(getActivity(), wh[0], wh[1] - rl_sift_biz.getBottom());
            userSiftPopWindow.setOnUserSiftListener(this);
        }
        // Remembered so onUserSift knows which filter the picked item belongs to.
        siftType = type;
        // Type 0 lists SiftUtil's categories against sids, and type 1 lists the cached
        // userCategoryResp against ucid. Any other type stores siftType but shows nothing.
        switch (type) {
            case 0:
                userSiftPopWindow.show(rl_sift_biz, SiftUtil.getSiftUserCategory(), sids);
                break;
            case 1:
                userSiftPopWindow.show(rl_sift_biz, userCategoryResp.getCategory(), ucid);
                break;
        }
    }
    @Override
    public void onUserSift(String id, String name) {
        // Unlike the bus event, a pick here changes only one filter and keeps the other. The label
        // set here is overwritten again by setSiftName inside doSift.
        switch (siftType) {
            case 0:
                sids = id;
                tv_sift_biz.setText(name);
                break;
            case 1:
                ucid = id;
                tv_sift_unit.setText(name);
                break;
        }
        doSift();
    }
    @Override
    public void onFailed(VolleyError error) {
        // Error messages act as codes: "not_login" opens LoginAct and "not_verify" runs the limit
        // check. Any other error is ignored here.
        if ("not_login".equals(error.getMessage())) {
            FiccToAct.toAct(mContext, LoginAct.class);
        } else if ("not_verify".equals(error.getMessage())) {
            FiccUtil.checkLimit(mContext, "", "");
        }
    }
    @Override
    public void onSuccess(Object t, int type, String... id) {

    }
    @Override
    public void onSuccess(UserListResp userListResp, int page) {
        // Page 0 is a fresh query or refresh, so only the pull spinner is stopped; later pages
        // stop the footer loader instead.
        if (page == 0) {
            swiperefreshlayout.setRefreshing(false);
        } else {
            lv_users.onLastRefreshComplete();
        }
        // A null result or a zero total clears the list, shows the empty view and hides the footer
        // so no further page is asked for.
        if (userListResp.result == null || userListResp.result.recordsTotal == 0) {
            if (adapter.getCount() > 0) {
                adapter.clear();
            }
            showEmptyView("暂无搜索结果");

            lv_users.noMoreAndHideFooter();
            return;
        }
        hideEmptyView();
        adapter.setData(userListResp.result.data, page);
        // Example: 40 rows loaded with recordsTotal 45 keeps load-more enabled. Once a later page
        // brings the count to 45, the footer is hidden.
        if (adapter.getCount() >= userListResp.result.recordsTotal) {
            lv_users.noMoreAndHideFooter();
        } else {
            lv_users.setLoadMoreEnable(true);
        }
    }
    @Override
    public void onFailed(VolleyError error, int page) {
        // Each paging path stops its own loading indicator on failure, just as in onSuccess.
        FiccAlert.showToast(mContext, "网络异常");
        if (page == 0) {
            swiperefreshlayout.setRefreshing(false);
        } else {
            lv_users.onLastRefreshComplete();
        }
    }
    @Override
    public void onLastItemVisible() {
        // Asks the loader for the next page of the current query; the result comes back through
        // onSuccess or onFailed with its page number.
        userLoader.loadMore(this);
    }
    @Override
    public void onNoMoreLoad(LinearLayout tips_no_more, ProgressBar pro_load_more) {

    }
    @Override
    public void onRefresh() {
        // Reloads the first page through the loader. Unlike doSift, it leaves the filter labels
        // untouched.
        userLoader.loadInit(this);
    }
    @Override
    public void onSearch(String keyword) {
        // Keeps the current filters and reruns the query with the new keyword.
        this.keyword = keyword;
        doSift();
    }
    private void doSift() {
        // Every query change turns the spinner on first; the matching page callback turns it off.
        swiperefreshlayout.setRefreshing(true);
        userLoader.siftUser(keyword, ucid, sids, this);
        setSiftName();
    }
    /**
     * Empty ids get fixed default labels. Otherwise the names are looked up, ucid in
     * userCategoryResp and sids through SiftUtil.
     */
    private void setSiftName() {
        if (TextUtils.isEmpty(ucid)) {
            tv_sift_unit.setText("机构");
        } else {
            tv_sift_unit.setText(userCategoryResp.getName(ucid));
        }
        if (TextUtils.isEmpty(sids)) {
            tv_sift_biz.setText("业务");
        } else {
            tv_sift_biz.setText(SiftUtil.getCatogeryName(sids));
        }
    }
}

/*
 * Shows a paged, filterable list of requirements fetched from "/needlist", 10 records per page. On
 * creation it loads the category tree on a background thread and preselects the category passed in
 * the intent. It then uses the handler to draw the filter tags on the main thread and start the
 * first newest-first refresh. Sorting, the filter popup, tag clicks, tag removal and keyword
 * searches returned from SearchAct all reset to page 0 through onRefresh, while reaching the
 * list's end fetches the next page. Actions from list rows come back through onSuccess, and
 * collect or close events from elsewhere arrive on the event bus.
 */
package com.allaren.ficc.act;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.RequirementAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CallDL;
import com.allaren.ficc.biz.OnCollectListener;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CategoryModel;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.PropertyModel;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.CallResp;
import com.allaren.ficc.model.resp.RequireListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;
import com.allaren.ficc.view.SiftPopWindow;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apmem.tools.layouts.FlowLayout;

public class RequirementListAct extends BaseAct implements View.OnClickListener,
        OnCollectListener, SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLastItemVisibleListener, SiftPopWindow.OnSiftListener, ActionCallBack {
    private FiccSwipeRefreshLayout swiperefreshlayout;
    /**
     * Used to bring the end of the background tree load back to the main thread, where the tags
     * and first request are started.
     */
    private LoadHandler handler = new LoadHandler(this);
    /**
     * Set on the background thread in onCreate, so every method that reads it runs only after
     * LOAD_TREE has been handled or the user has acted.
     */
    private SiftUtil siftUtil;
    private LinearLayout ll_sift_more, ll_sift_hot, ll_sift_new;
    private TextView tv_sift_hot, tv_sift_new, tv_cancel, tv_search;
    private LoadMoreListView lv_requires;
    private View shadow;
    private FlowLayout fl_req_tags;
    private RequirementAdapter mAdapter;
    /**
     * Category id from the intent's "id" extra, used once in onCreate to preselect a filter.
     */
    private String id;
    /**
     * Sent as the "default" parameter; comes from the "key" extra or a SearchAct result.
     */
    private String keyword;
    /**
     * Either "browse" or "itime" from setSortType, or empty after a keyword search so no "sortby"
     * is sent.
     */
    private String orderBy;
    /**
     * Index of the next page to fetch; it advances only when a current response leaves records
     * still unloaded.
     */
    private int page = 0;
    /**
     * Counts the page requests. Only the answer to the latest one is shown: a refresh, a new sort
     * or filter makes an answer still on its way stale.
     */
    private int requests = 0;
    private static final int LOAD_TREE = 0;
    /**
     * Screen size from FiccUtil.getWH; index 0 is used as the width and index 1 as the height when
     * sizing the filter popup.
     */
    private int[] widthAndheight;
    private SiftPopWindow siftPopWindow;
    private static final int CODE_SIFT = 10001, CODE_SEARCH = 10002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_requirement_list, false);
        initView();
        widthAndheight = FiccUtil.getWH(this);
        // The tree lookup runs off the main thread; the handler message at the end moves the
        // remaining setup back to it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                siftUtil = SiftUtil.getInstanceAddReference();
                if (!TextUtils.isEmpty(id)) {
                    CategoryModel model = siftUtil.getCategory(id, siftUtil.getTree());
                    if (model != null) {
                        // The preselected category goes into the filter slot that matches its
                        // level value.
                        if ("1".equals(model.level))
                            siftUtil.putGroup(model);
                        if ("2".equals(model.level))
                            siftUtil.putType(model);
                        else if ("4".equals(model.level))
                            siftUtil.putAttr(model);
                    }
                }
                // Sent even when no id was given or it was not found, so the first load always
                // happens.
                handler.sendEmptyMessage(LOAD_TREE);
            }
        }).start();
        if (!TextUtils.isEmpty(keyword))
            tv_search.setText(keyword);
    }

    @Override
    public boolean isSupportToolBar() {
        return false;
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Override
    protected boolean needEmptyView() {
        return true;
    }

    @Override
    protected void handleIntent(Intent intent) {
        super.handleIntent(intent);
        id = intent.getStringExtra("id");
        keyword = intent.getStringExtra("key");
    }

    private void requestData() {
        Map<String, Object> params = siftUtil.buildParams();
        if (!TextUtils.isEmpty(keyword))
            params.put("default", keyword);
        if (!TextUtils.isEmpty(orderBy))
            params.put("sortby", orderBy);
        // The offset is the page times the page size, e.g. page 2 gives start "20" and length
        // "10".
        params.put("start", String.valueOf(page * 10));
        params.put("length", String.valueOf(10));
        // Captures this request's number and whether it is a load-more, so the listeners can tell
        // later whether they still answer the newest request.
        final int request = ++requests;
        final boolean more = page > 0;
        FiccRequest.getInstance().get("/needlist", params, RequireListResp.class, new Response.Listener<RequireListResp>() {
            @Override
            public void onResponse(RequireListResp response) {
                // A stale answer only ends the footer's load-more that asked for it.
                if (request != requests) {
                    if (more)
                        lv_requires.onLastRefreshComplete();
                    return;
                }
                // Ends whichever indicator this request started: the pull spinner for page 0, the
                // footer otherwise.
                if (page == 0)
                    swiperefreshlayout.setRefreshing(false);
                else
                    lv_requires.onLastRefreshComplete();

                // No records empties the list, closes the footer and shows the empty message
                // instead.
                if (response.result == null || response.result.recordsTotal == 0) {
                    if (mAdapter.getCount() > 0)
                        mAdapter.clear();
                    lv_requires.noMoreAndHideFooter();
                    showEmptyView("暂无搜索结果，请更换关键词重试");
                } else {
                    hideEmptyView();
                    // Filter counts are taken from the first page only, since later pages share
                    // the same query.
                    if (page == 0)
                        siftUtil.setRequireCount(response.result.facet);
                    mAdapter.setKeyword(response.result.data, page, keyword);
                    // Example: recordsTotal 25 → after pages 0 and 1 the adapter holds 20, so page
                    // becomes 2; after page 2 it holds 25 and loading stops.
                    if (mAdapter.getCount() >= response.result.recordsTotal)
                        lv_requires.isNoMoreLoad();
                    else {
                        lv_requires.setLoadMoreEnable(true);
                        page++;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the indicators stop; page is unchanged, so the next load-more
                // asks for the same page again.
                if (request != requests) {
                    if (more)
                        lv_requires.onLastRefreshComplete();
                    return;
                }
                if (page == 0)
                    swiperefreshlayout.setRefreshing(false);
                else
                    lv_requires.onLastRefreshComplete();
            }
        });
    }

    /**
     * 订阅EventBus
     */
    @Subscribe
    public void onRecIntent(Intent intent) {
        // A collect event is forwarded to onSuccess with its type and id array; a close event
        // marks the row closed.
        switch (intent.getAction()) {
            case "action_static_collect":
                onSuccess(null, intent.getIntExtra("type", -1), intent.getStringArrayExtra("id"));
                break;
            case "action_close_req":
                close(intent.getStringExtra("id"));
                break;
        }
    }

    private void close(String id) {
        // Only the first row with the matching id gets status 3 before the list is redrawn.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            RequireListModel model = mAdapter.getItem(i);
            if (model.id.equals(id)) {
                model.status = 3;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_search:
                FiccToAct.toActForResult(this, SearchAct.class, CODE_SEARCH);
                break;
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.ll_sift_new:
                setSortType(0);
                break;
            case R.id.ll_sift_hot:
                setSortType(1);
                break;
            case R.id.ll_sift_more:
                // The popup is built once and reused; its height is the space below the root view,
                // i.e. screen height minus root height.
                if (siftPopWindow == null)
                    siftPopWindow = new SiftPopWindow(mContext, widthAndheight[0], ll_root.getHeight(), widthAndheight[1] - ll_root.getHeight(), siftUtil, this);
                siftPopWindow.show(shadow);
                break;
        }
    }

    /**
     * Type 1 sorts by "browse", any other value by "itime"; each call restarts from the first
     * page.
     */
    private void setSortType(int type) {
        switch (type) {
            case 1:
                tv_sift_hot.setSelected(true);
                tv_sift_new.setSelected(false);
                orderBy = "browse";
                break;
            case 0:
            default:
                tv_sift_new.setSelected(true);
                tv_sift_hot.setSelected(false);
                orderBy = "itime";
                break;
        }
        onRefresh();
    }

    @Override
    public void onTagClick(Object model) {
        // A String is a type id: the filter is replaced and reapplied only when it differs from
        // the current type.
        if (model instanceof String) {
            String id = (String) model;
            CategoryModel type = siftUtil.getType(false);
            if (type == null || !type.id.equals(id)) {
                siftUtil.putType(siftUtil.getCategory(id, siftUtil.getTree()));
                doSift();
            }
        } else if (model instanceof PropertyModel) {
            // A property is filtered by its parent category, and only when that parent is at level
            // "4" and putAttr reports a change.
            PropertyModel propertyModel = (PropertyModel) model;
            CategoryModel attr = siftUtil.getCategory(propertyModel.pid, siftUtil.getTree());
            if (attr != null && "4".equals(attr.level)) {
                if (siftUtil.putAttr(attr)) {
                    addTags();
                    onRefresh();
                }
            }
        }
    }

    @Override
    public void onLastItemVisible() {
        // page already points past the loaded rows, so this fetches the next one.
        requestData();
    }

    @Override
    public void onNoMoreLoad(LinearLayout ll_no_more, ProgressBar pro_load_more) {

    }

    @Override
    public void onRefresh() {
        // Resets to the first page and scrolls back to the top before asking again.
        swiperefreshlayout.setRefreshing(true);
        page = 0;
        if (mAdapter.getCount() > 0)
            lv_requires.setSelection(0);
        requestData();
    }

    /**
     * Rebuilds the header tags from the current selection, reusing existing tag views by position
     * and hiding extras instead of removing them.
     */
    private void addTags() {
        List<CategoryModel> all = siftUtil.getAllSelected();
        View req_tag;
        int i = 0;
        for (; i < all.size(); i++) {
            final CategoryModel temp = all.get(i);
            // Example: 3 selected filters and 5 existing views → views 0–2 are reused and views
            // 3–4 are hidden below.
            if (i < fl_req_tags.getChildCount()) {
                req_tag = fl_req_tags.getChildAt(i);
            } else {
                req_tag = LayoutInflater.from(mContext).inflate(R.layout.layout_request_tag, null);
                fl_req_tags.addView(req_tag);
            }
            req_tag.setVisibility(View.VISIBLE);
            TextView tv_title = (TextView) req_tag.findViewById(R.id.tv_title);
            tv_title.setText(temp.name);
            req_tag.setTag(temp);
            req_tag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CategoryModel tag = (CategoryModel) v.getTag();
                    // Clicking a tag drops that filter, hides the tag at once and reloads from
                    // page 0; the other tags are not redrawn until the next addTags.
                    siftUtil.remove(tag);
                    v.setVisibility(View.GONE);
                    onRefresh();
                }
            });
        }
        for (; i < fl_req_tags.getChildCount(); i++) {
            req_tag = fl_req_tags.getChildAt(i);
            req_tag.setVisibility(View.GONE);
        }
    }

    @Override
    public void doSift() {
        addTags();
        onRefresh();
    }

    @Override
    public void onCollectSuccess(int type, String id) {
        // Type 4 sets the row's collect flag to "1", type 5 to "0"; other types leave it but still
        // redraw the first matching row.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            RequireListModel model = mAdapter.getItem(i);
            if (model.id.equals(id)) {
                switch (type) {
                    case 4:
                        model.is_collect = "1";
                        break;
                    case 5:
                        model.is_collect = "0";
                        break;
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK answer to the search request triggers a new keyword search.
        if (resultCode != RESULT_OK)
            return;
        switch (requestCode) {
            case CODE_SEARCH:
                keySearch(data.getStringExtra("key"));
                break;
        }
    }

    /**
     * A new keyword clears the sort order and every filter, so results start unsorted and
     * unfiltered.
     */
    private void keySearch(String key) {
        keyword = key;
        orderBy = "";
        siftUtil.resetSift();
        addTags();
        tv_search.setText(keyword);
        onRefresh();
    }

    @Override
    public void onSuccess(Object t, int type, final String... id) {
        switch (type) {
            // t is a phone number to call.
            case 6:
                FiccUtil.call((String) t, this, null);
                break;
            case 7:
                // 不能和自己发起聊天
                RequireListModel model = (RequireListModel) t;
                // The user's own requirement opens no chat; otherwise a contact named "user" plus
                // the uid is created when missing before the chat opens.
                if (model.uid.equals(UserManager.getUserInfo().id)) {
                    FiccAlert.showToast(mContext, "这是你的需求");
                    return;
                }
                Contact contact = EMManager.getInstance().getContact("user" + model.uid);
                if (contact == null)
                    EMManager.getInstance().createNewContact(model.uid, model.headimg, "user" + model.uid, model.name, model.tel);
                // The chat opens only after the Hx login; otherwise checkLogin is called instead.
                if (UserManager.isHxLogin())
                    FiccToAct.toActSingleTask(mContext, new Intent(mContext, ChatActivity.class).putExtra("require", model));
                else
                    UserManager.checkLogin();
                break;
            case 12:
                CallResp resp = (CallResp) t;
                // Dials the number from the response, passing 10 minus result.times and the row
                // ids.
                FiccUtil.call(resp.result.tel, 10 - resp.result.times, this, this, id);
                break;
            case 13:
                CallDL.record_call(id, 1);
                break;
            case 14:
                // Closing sends status 3 for the first id; on success the bus event comes back to
                // onRecIntent, which marks the row closed.
                HashMap<String, Object> params = new HashMap<>();
                params.put("id", Integer.parseInt(id[0]));
                params.put("status", 3);
                FiccRequest.getInstance().put("/need", params, BaseResp.class, new Response.Listener<BaseResp>() {
                    @Override
                    public void onResponse(BaseResp response) {
                        FiccAlert.showToast(mContext, "关闭成功");
                        FiccApp.getBus().post(new Intent("action_close_req").putExtra("id", id[0]));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                break;
            default:
                // Any other type is a collect change for the first id.
                onCollectSuccess(type, id[0]);
                break;
        }
    }

    @Override
    public void onFailed(VolleyError error) {
        // The error message decides the reaction: login page, verification check, or a toast
        // showing the message.
        if ("not_login".equals(error.getMessage())) {
            FiccToAct.toAct(mContext, LoginAct.class);
        } else if ("not_verify".equals(error.getMessage())) {
            FiccUtil.checkLimit(mContext, "", "");
        } else
            FiccAlert.showToast(mContext, error.getMessage());
    }

    private void initView() {
        swiperefreshlayout = ((FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout));
        swiperefreshlayout.setOnRefreshListener(this);
        shadow = findViewById(R.id.shadow);
        ll_sift_new = (LinearLayout) findViewById(R.id.ll_sift_new);
        ll_sift_hot = (LinearLayout) findViewById(R.id.ll_sift_hot);
        ll_sift_more = (LinearLayout) findViewById(R.id.ll_sift_more);
        tv_sift_new = (TextView) findViewById(R.id.tv_sift_new);
        tv_sift_hot = (TextView) findViewById(R.id.tv_sift_hot);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);
        tv_search = (TextView) findViewById(R.id.tv_search);
        lv_requires = (LoadMoreListView) findViewById(R.id.lv_requires);
        lv_requires.setOnLastItemVisibleListener(this);
        // The tag flow layout is added as the list header so the tags scroll with the rows; it is
        // added before the adapter is set.
        fl_req_tags = (FlowLayout) LayoutInflater.from(mContext).inflate(R.layout.layout_req_list_tags, null);
        mAdapter = new RequirementAdapter(mContext, this, this);
        // Gives the adapter a "tap_needlist_" event name.
        mAdapter.setEvent("tap_needlist_");
        lv_requires.addHeaderView(fl_req_tags);
        lv_requires.setAdapter(mAdapter);
        lv_requires.setOnLastItemVisibleListener(this);

        ll_sift_new.setOnClickListener(this);
        ll_sift_hot.setOnClickListener(this);
        ll_sift_more.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the reference taken by getInstanceAddReference in onCreate.
        siftUtil.deleteReference();
    }

    private class LoadHandler extends Handler {
        /**
         * Held weakly so a message arriving after the activity is gone or finishing is ignored.
         */
        WeakReference<Activity> mActivity;

        public LoadHandler(Activity activity) {
            mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null || mActivity.get().isFinishing())
                return;
            switch (msg.what) {
                case LOAD_TREE:
                    // Shows the spinner, draws any preselected tag and sorts newest first, which
                    // starts the first request.
                    swiperefreshlayout.setRefreshing(true);
                    addTags();
                    setSortType(0);
                    break;
            }
        }
    }
}

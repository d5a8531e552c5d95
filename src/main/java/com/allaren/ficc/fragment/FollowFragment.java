/*
 * Shows the home feed of followed users as an expandable list, with each feed as a group and its
 * comments as children, plus pull-to-refresh, cursor-based paging and an inline comment box. Feeds
 * load only for a logged-in, verified user; otherwise an empty view explains what is missing. Each
 * reply stores the server's next cursor, which the following request sends back, and page tells
 * the first load from later ones. Opening the comment box records the tapped row's screen bottom,
 * adds a keyboard-high footer and scrolls that row above the keyboard. Login, logout, verification
 * and posting events arrive over the bus.
 */
package com.allaren.ficc.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.adapter.ExpandCircleAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CommentCallBack;
import com.allaren.ficc.biz.CommentHolder;
import com.allaren.ficc.biz.CommentListDL;
import com.allaren.ficc.biz.ShowCommentListener;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CommentListModel;
import com.allaren.ficc.model.CommentModel;
import com.allaren.ficc.model.FeedListModel;
import com.allaren.ficc.model.FeedModel;
import com.allaren.ficc.model.NextFeedModel;
import com.allaren.ficc.model.resp.CommentListResp;
import com.allaren.ficc.model.resp.FeedListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreExpandListView;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * @Desc 主页的关注
 */
public class FollowFragment extends BaseFragment implements
        SwipeRefreshLayout.OnRefreshListener, LoadMoreExpandListView.OnLastItemVisibleListener,
        CommentCallBack, ShowCommentListener, ActionCallBack {
    /**
     * 下拉刷新
     */
    private FiccSwipeRefreshLayout swiperefreshlayout;
    /**
     * 下拉刷新的List
     */
    private LoadMoreExpandListView lv_follow;
    /**
     * cell的点击bottom
     */
    private int bottom = Integer.MAX_VALUE;
    /**
     * cell的数据适配
     */
    private ExpandCircleAdapter circleAdapter;
    /**
     * 请求的页数
     */
    private int page = 0;
    private InputMethodManager imm;
    private CommentHolder holder;
    /**
     * Retries doScroll every 50 ms while the keyboard height is still unknown.
     */
    private ScrollHandler mHandler;
    private int screenHeight;
    /**
     * Keyboard height in pixels, read from shared preferences under imeheight. A value of 0 means
     * it is not yet known, and doScroll then waits instead of scrolling.
     */
    private int imeHeight;
    /**
     * Blank footer as tall as the keyboard. It is created on the first scroll and reused
     * afterwards.
     */
    private View fill_footer;
    /**
     * Optional uid argument. When it is set, it is sent with every feed request.
     */
    private String uid;
    /**
     * Paging cursor from the last reply. Null makes the next request start from the top, which
     * onRefresh relies on.
     */
    private NextFeedModel nextModel;

    public static FollowFragment newInstance() {
        return new FollowFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null != getArguments()) {
            uid = getArguments().getString("uid");
        }
        // Keyboard height and screen height are captured here, and doScroll uses both to compute
        // its scroll distance.
        getImeHeight();
        screenHeight = FiccUtil.getWH(getActivity())[1];
        imm = (InputMethodManager) mContext
                .getSystemService(Context.INPUT_METHOD_SERVICE);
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
    public View onCreateView(LayoutInflater inflater) {
        View frag_follow = inflater.inflate(R.layout.frag_follow, null);
        holder = new CommentHolder(frag_follow, imm, this);
        holder.setPostAction("action_click_comment_cover");
        // 下拉刷新
        swiperefreshlayout = (FiccSwipeRefreshLayout) frag_follow
                .findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        // 下拉刷新的List
        lv_follow = (LoadMoreExpandListView) frag_follow
                .findViewById(R.id.lv_follow);
        lv_follow.setOnLastItemVisibleListener(this);

        // cell的数据适配
        circleAdapter = new ExpandCircleAdapter(mContext, this);
        circleAdapter.setEvent("tap_circle_follow_");
        lv_follow.setAdapter(circleAdapter);
        // Consuming every group click stops groups from collapsing, so feeds stay open as
        // expandAll leaves them.
        lv_follow.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        lv_follow.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child type 1 is the load-more row of a feed's comments. It fetches comments from
                // the feed's next comment_seq with this fragment as callback, and onSuccess of
                // type 10 merges comment pages by feed id. Without a next cursor the tap does
                // nothing.
                if (circleAdapter.getChildType(groupPosition, childPosition) == 1) {
                    //点击加载更多
                    FeedListModel model = (FeedListModel) circleAdapter.getGroup(groupPosition);
                    if (null != model.comment && null != model.comment.next) {
                        new CommentListDL().fetchMoreComment(model.feed.feed_id, model.comment.next.comment_seq, FollowFragment.this);
                    }
                } else {
                    // When the limit check fails, the comment box stays closed.
                    if (!FiccUtil.checkLimit(mContext, "", "")) {
                        return false;
                    }
                    CommentModel model = (CommentModel) circleAdapter.getChild(groupPosition, childPosition);
                    Rect rect = new Rect();
                    // The row's screen bottom is kept so that doScroll can lift the row above the
                    // keyboard.
                    v.getGlobalVisibleRect(rect);
                    bottom = rect.bottom;
                    holder.setModel(model);
                    holder.showComment();
                    FiccApp.getBus().post(new Intent("action_show_comment"));
                    doScroll();
                }
                return false;
            }
        });
        mHandler = new ScrollHandler(getActivity());
        // Only a logged-in, verified user gets an automatic first load. Others see the empty view
        // set in onViewInflated.
        if (UserManager.isLogin() && UserManager.isVerify()) {
            swiperefreshlayout.setRefreshing(true);
            requestData();
        }
        return frag_follow;
    }

    @Override
    protected void onViewInflated() {
        // Login is checked before verification, so a logged-out user sees the login message.
        // Pull-to-refresh depends on verification alone.
        if (!UserManager.isLogin()) {
            showEmptyView("请您先登录并通过认证，即可添加关注人");
        } else if (!UserManager.isVerify()) {
            showEmptyView("通过认证，即可添加关注人");
        }
        if (!UserManager.isVerify()) {
            swiperefreshlayout.setPulltoRefreshable(false);
        } else {
            swiperefreshlayout.setPulltoRefreshable(true);
        }
    }

    @Override
    protected void onEmpthViewShow() {
        // Clearing the adapter keeps old feeds from showing behind the empty view, and hiding the
        // footer stops paging.
        if (null != circleAdapter && circleAdapter.getGroupCount() > 0) {
            circleAdapter.clear();
        }
        lv_follow.noMoreAndHideFooter();
    }

    @Subscribe
    public void onReceiveIntent(Intent intent) {
        switch (intent.getAction()) {
            // Closing the comment box also removes the keyboard-high footer.
            case "action_hide_comment":
                holder.hideComment();
                if (lv_follow.getFooterViewsCount() > 0)
                    lv_follow.removeFooterView(fill_footer);
                break;
            case "logout":
                onViewInflated();
                break;
            case "verify_success":
            case "phone_login_success":
            case "weixin_login_success":
                // After a login or verification event, a verified user gets pull-to-refresh, the
                // empty view hidden and a fresh first page. Otherwise the empty-view messages are
                // applied again.
                if (UserManager.isVerify()) {
                    swiperefreshlayout.setPulltoRefreshable(true);
                    hideEmptyView();
                    onRefresh();
                } else {
                    onViewInflated();
                }
                break;
            case "pub_status_success":
                onRefresh();
                break;
        }
    }

    private void requestData() {
        Map<String, Object> params = new HashMap<>();
        // Each request carries uid if it is given, plus all four cursor fields from the last reply
        // when there is one.
        if (!TextUtils.isEmpty(uid))
            params.put("uid", uid);
        if (null != nextModel) {
            params.put("hash_uid", nextModel.hash_uid);
            params.put("feed_id", nextModel.feed_id);
            params.put("type", nextModel.type);
            params.put("ref_feed", nextModel.ref_feed);
        }
        FiccRequest.getInstance().get("/feeds", params,
                FeedListResp.class,
                new Response.Listener<FeedListResp>() {
                    @Override
                    public void onResponse(FeedListResp response) {
                        // page is 0 for the first load or a refresh, so that reply stops the top
                        // spinner. Later pages stop the list footer's loading instead.
                        if (page == 0) {
                            swiperefreshlayout.setRefreshing(false);
                        } else {
                            lv_follow.onLastRefreshComplete();
                        }
                        // A reply without a result only stops the loading indicator.
                        if (null != response.result) {
                            // The empty view appears only if nothing is shown yet and this reply
                            // has no feeds. An empty later page leaves the current feeds and the
                            // cursor untouched.
                            if (circleAdapter.getGroupCount() == 0
                                    && (null == response.result.feeds || response.result.feeds.size() == 0)) {
                                showEmptyView("暂无动态，请及时扩展您的人脉");
                            } else {
                                hideEmptyView();
                                nextModel = response.result.next;
                                // setData gets the page number before it is incremented, so the
                                // first reply is passed page 0.
                                circleAdapter.setData(response.result.feeds, page);
                                // A null cursor marks the end of the feed: the footer is hidden
                                // and paging stops. Otherwise page counts up, for example from 0
                                // to 1 after the first reply.
                                if (null == nextModel) {
                                    lv_follow.noMoreAndHideFooter();
                                } else {
                                    lv_follow.setLoadMoreEnable(true);
                                    page++;
                                }
                                // Every group is expanded after each load so that all comments
                                // show.
                                expandAll();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (page == 0) {
                            swiperefreshlayout.setRefreshing(false);
                        } else {
                            lv_follow.onLastRefreshComplete();
                        }
                    }
                });
    }

    private void expandAll() {
        for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
            lv_follow.expandGroup(i);
        }
    }

    @Override
    public void onRefresh() {
        page = 0;
        nextModel = null;
        requestData();
    }

    @Override
    public void onLastItemVisible() {
        // Reuses the stored cursor, so each trigger asks for the page after the last one received.
        requestData();
    }

    @Override
    public void onNoMoreLoad(LinearLayout ll_foot, ProgressBar progressBar) {

    }

    /**
     * 评论弹出时滚动列表
     */
    private void doScroll() {
        // While no keyboard height is stored, message 1 retries after 50 ms and re-reads the
        // height each time.
        if (imeHeight == 0) {
            mHandler.sendEmptyMessageDelayed(1, 50);
        } else {
            // Nothing scrolls while bottom still holds its initial Integer.MAX_VALUE.
            if (bottom != Integer.MAX_VALUE) {
                if (null == fill_footer) {
                    fill_footer = new View(mContext);
                    AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, imeHeight);
                    fill_footer.setLayoutParams(layoutParams);
                }
                // This footer, as tall as the keyboard, gives the last rows room to scroll above
                // it. The "action_hide_comment" case removes it; a second comment box opened
                // before then finds it still there.
                lv_follow.removeFooterView(fill_footer);
                lv_follow.addFooterView(fill_footer);
                // Posting runs the scroll after the footer has been added. The scroll moves the
                // tapped row's bottom, plus 42 dp, up to the keyboard's top edge. With bottom
                // 1500, 42 dp as 126 px, screenHeight 1920 and imeHeight 800, it scrolls 1626 -
                // 1920 + 800 = 506 px over 100 ms.
                lv_follow.post(new Runnable() {
                    @Override
                    public void run() {
                        // 滚动使点击的位置位于输入法之上
                        bottom += FiccUtil.getPXbyDP(mContext, 42);
                        lv_follow.smoothScrollBy(bottom - screenHeight + imeHeight,
                                100);
                    }
                });
            }
        }
    }

    private void getImeHeight() {
        imeHeight = SharedPreferencesUtil.instance().getIntExtra("imeheight",
                0);
    }

    @Override
    public void onSuccess(CommentModel model) {
        // Finds the group whose feed id matches the new comment and updates only the first match.
        for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
            FeedListModel listModel = (FeedListModel) circleAdapter.getGroup(i);
            if (model.feed_id.equals(listModel.feed.feed_id)) {
                // A feed may come without its comment block or with a null comment list.
                if (null == listModel.comment) {
                    listModel.comment = new CommentListModel();
                }
                if (null == listModel.comment.comments) {
                    listModel.comment.comments = new ArrayList<>();
                }
                // The comment is appended only when every comment is already loaded. With 3 of 3
                // loaded, it is added and the count becomes 4. With 3 of 10 loaded, only the count
                // rises, to 11, and the list stays as it was.
                if (listModel.comment.comments.size() == listModel.comment.comment_nums) {
                    listModel.comment.comments.add(model);
                }
                listModel.comment.comment_nums++;
                circleAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onFailed(VolleyError volleyError) {
        // Uses the same message check as the other error handling, but not_verify shows an alert
        // here instead of the limit check.
        if ("not_login".equals(volleyError.getMessage())) {
            FiccToAct.toAct(mContext, LoginAct.class);
        } else if ("not_verify".equals(volleyError.getMessage())) {
            FiccUtil.showAlert("认证完成才能进行此项操作", mContext);
        }
    }

    @Override
    public void show(FeedModel feed, int bottom) {
        // Receives a screen bottom that has already been measured, unlike the child click, which
        // measures the bottom itself.
        this.bottom = bottom;
        holder.setModel(feed);
        holder.showComment();
        FiccApp.getBus().post(new Intent("action_show_comment"));
        doScroll();
    }

    /**
     * Holds the activity weakly, so a pending retry does not keep it alive. Messages are dropped
     * once the activity is gone or finishing.
     */
    private class ScrollHandler extends Handler {

        WeakReference<Activity> mActivity;

        public ScrollHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (null != mActivity.get() && !mActivity.get().isFinishing()) {
                // Message 1 re-reads the keyboard height and retries. If the height is still 0,
                // doScroll queues another retry.
                if (msg.what == 1) {
                    getImeHeight();
                    doScroll();
                }
            }
        }
    }

    @Override
    public void onSuccess(Object t, int type, String... id) {
        // Type 10 carries a page of comments for the feed whose id is in id[0].
        switch (type) {
            case 10:
                for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
                    FeedListModel model = (FeedListModel) circleAdapter.getGroup(i);
                    if (id[0].equals(model.feed.feed_id)) {
                        CommentListResp list = (CommentListResp) t;
                        // The new comments are appended to the feed's list and its next cursor is
                        // replaced. A null page leaves both unchanged.
                        if (null != list.result.result) {
                            model.comment.comments.addAll(list.result.result);
                            model.comment.next = list.result.next;
                        }
                        circleAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
        }
    }
}

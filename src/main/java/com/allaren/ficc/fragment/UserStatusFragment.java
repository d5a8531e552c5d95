/*
 * Lists one user's status posts in an expandable list, where each group is a post and its children
 * are comments or a "more comments" row, with swipe-to-refresh and load-more paging. requestData
 * fetches "/feed/event" for the given uid or the current user, and nextModel carries the paging
 * cursor between calls. page decides whether a reply ends the refresh spinner or the load-more
 * footer. Tapping a post (show) or a comment records the tapped view and hands the target model to
 * CommentHolder. When ACTION_RECEIVE_COMMENT arrives on the Otto bus, the fragment measures that
 * view and doScroll adds a spacer footer the height of the keyboard, then scrolls the row above
 * it. A large growth of the layout posts ACTION_HIDE_COMMENT, which closes the box and removes the
 * spacer. New comments and extra comment pages are merged into the adapter's models in place.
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
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.adapter.ExpandStatusAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CommentCallBack;
import com.allaren.ficc.biz.CommentHolder;
import com.allaren.ficc.biz.CommentListDL;
import com.allaren.ficc.biz.DetailShowCommentListener;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CommentListModel;
import com.allaren.ficc.model.CommentModel;
import com.allaren.ficc.model.FeedListModel;
import com.allaren.ficc.model.FeedModel;
import com.allaren.ficc.model.NextFeedModel;
import com.allaren.ficc.model.resp.CommentListResp;
import com.allaren.ficc.model.resp.FeedListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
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
 * 用户动态
 */
public class UserStatusFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener ,
        LoadMoreExpandListView.OnLastItemVisibleListener,
        CommentCallBack, DetailShowCommentListener, ActionCallBack {



    private FiccSwipeRefreshLayout swiperefreshlayout;
    private LoadMoreExpandListView lv_follow;
    /**
     * Empty or null means the current user's own posts; it also picks which empty-state message is
     * shown.
     */
    private String uid;

    private InputMethodManager imm;



    private ExpandStatusAdapter circleAdapter;


    //Intent filter
    public static final String ACTION_RECEIVE_COMMENT = "user_status_show_comment";
    public static final String ACTION_HIDE_COMMENT = "user_status_hide_comment";

    private CommentHolder holder;
    private NextFeedModel nextModel;


    private View commentView;


    /**
     * Screen y of the bottom of the tapped row; Integer.MAX_VALUE means nothing has been measured
     * yet, and doScroll then skips the spacer and scroll.
     */
    private int bottom = Integer.MAX_VALUE;
    private View header;

    /**
     * The second value returned by FiccUtil.getWH, used as the screen height in pixels for the
     * keyboard threshold and the scroll distance.
     */
    private int screenHeight;
    /**
     * Blank footer as tall as the keyboard; it is created once and then added and removed as the
     * comment box opens and closes.
     */
    private View fill_footer;
    /**
     * Keyboard height in pixels read from shared preferences; 0 means it is not known yet, and
     * doScroll then keeps polling for it.
     */
    private int imeHeight;

    private ScrollHandler mHandler;

    /**
     * 0 means the next reply is a first page or a refresh; it goes up by one after each reply that
     * still has a next cursor.
     */
    private int page = 0;

    /**
     * Holds the activity weakly and drops messages once the activity is gone or finishing, so
     * delayed retries do nothing after the screen closes. Message 1 rereads the keyboard height
     * and tries doScroll again.
     */
    private class ScrollHandler extends Handler {

        WeakReference<Activity> mActivity;

        public ScrollHandler(Activity activity) {
            this.mActivity = new WeakReference<Activity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null && !mActivity.get().isFinishing()) {
                switch (msg.what) {
                    case 1:
                        getImeHeight();
                        doScroll();
                        break;
                }
            }
        }
    }

    public static UserStatusFragment newInstance() {
        return new UserStatusFragment();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            uid = getArguments().getString("uid");
        // Early read so a keyboard height stored by an earlier session is ready before the first
        // comment tap.
        getImeHeight();
        screenHeight = FiccUtil.getWH(getActivity())[1];
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        mHandler = new ScrollHandler(getActivity());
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
        View frag_follow = inflater.inflate(R.layout.frag_user_status, null);
        header=inflateContent(inflater, R.layout.layout_user_detail_list_head);
        holder = new CommentHolder(frag_follow, imm, this);
        swiperefreshlayout = (FiccSwipeRefreshLayout) frag_follow.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        lv_follow = (LoadMoreExpandListView) frag_follow.findViewById(R.id.lv_follow);
        lv_follow.setOnLastItemVisibleListener(this);
        // Added before setAdapter, which older platform versions require for list headers;
        // requestData later removes and re-adds the header as the list becomes empty or not.
        lv_follow.addHeaderView(header);
        circleAdapter = new ExpandStatusAdapter(mContext, this);
        lv_follow.setAdapter(circleAdapter);
        // Returning true consumes group clicks, so posts never collapse; expandAll keeps every
        // group open instead.
        lv_follow.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });

        lv_follow.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child type 1 is the "more comments" row. It fetches the next page of comments
                // from the stored comment_seq cursor, and onSuccess type 10 merges that page into
                // the group whose feed id matches.
                if (circleAdapter.getChildType(groupPosition, childPosition)==1) {
                    FeedListModel model = (FeedListModel) circleAdapter.getGroup(groupPosition);
                    if (model.comment != null && model.comment.next != null) {
                        new CommentListDL().fetchMoreComment(model.feed.feed_id, model.comment.next.comment_seq, UserStatusFragment.this);
                    }
                }else {
                    // Any other child is a comment. Once checkLimit passes, the tapped comment
                    // becomes the target of the reply box, and its view is kept for the scroll
                    // measurement.
                    if (FiccUtil.checkLimit(mContext, "", "")) {
                        FiccApp.getBus().post(new Intent("user_status_hide_top"));
                        CommentModel model = (CommentModel) circleAdapter.getChild(groupPosition, childPosition);
                        commentView = v;
                        holder.setModel(model);
                    }
                }
                return false;
            }
        });
        requestData();
        frag_follow.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The first layout, with oldBottom 0, is ignored. Only growth of more than 30% of
                // the screen closes the box: with screenHeight 1920 the threshold is 576, so a
                // bottom moving from 1100 to 1800 (diff 700) posts ACTION_HIDE_COMMENT, while
                // shrinking does not.
                if (oldBottom > 0 && bottom > 0) {
                    int diff = bottom - oldBottom;
                    if (Math.abs(diff) > screenHeight * 0.3) {
                        if (diff >= 0) {
                            if (diff > 0) {
                                FiccApp.getBus().post(new Intent(ACTION_HIDE_COMMENT));
                            }
                        }
                    }
                }
            }
        });
        return frag_follow;
    }

    /**
     * 接收显示或隐藏评论框的事件
     *
     * @param intent
     */
    @Subscribe
    public void onReceiveIntent(Intent intent) {
        switch (intent.getAction()) {
            case ACTION_RECEIVE_COMMENT:
                Rect rect = new Rect();
                // commentView must already be set by show or a comment tap; the bottom of its
                // global visible rect is in screen coordinates, matching screenHeight.
                commentView.getGlobalVisibleRect(rect);
                bottom = rect.bottom;
                doScroll();
                holder.showComment();
                break;
            case ACTION_HIDE_COMMENT:
                holder.hideComment();
                // The spacer is removed so the list no longer scrolls past its real end.
                lv_follow.removeFooterView(fill_footer);
                break;
        }
    }

    private void requestData() {
        Map<String, Object> params = new HashMap<>();
        if(TextUtils.isEmpty(uid)){
            // With no uid argument, the current user's id is sent.
            params.put("uid", UserManager.getUserInfo().id);
        }else {
            params.put("uid", uid);
        }

        // Sending the cursor asks for the posts after the last loaded one; with nextModel null,
        // the first page is requested.
        if (nextModel != null) {
            params.put("hash_uid", nextModel.hash_uid);
            params.put("feed_id", nextModel.feed_id);
        }
        requestTag = FiccRequest.getInstance().get("/feed/event", params, FeedListResp.class, new Response.Listener<FeedListResp>() {
            @Override
            public void onResponse(FeedListResp response) {
                // A reply that lands after the fragment has left its activity is dropped before
                // any view is touched.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                } else {
                    lv_follow.onLastRefreshComplete();
                }
                if (response.result != null) {
                    // The empty view shows only when nothing is loaded yet and the reply has no
                    // posts. The header is removed so the empty message stands alone; the text
                    // differs for one's own profile and for another user's.
                    if(circleAdapter.getGroupCount() == 0 && (response.result.feeds == null||response.result.feeds.size()==0)){
                        showEmptyView(TextUtils.isEmpty(uid) || uid.equals(UserManager.getUserId())?"您还没有发布过状态":"对方还没有发布过状态");
                        if(lv_follow.getHeaderViewsCount()>0){
                            lv_follow.removeHeaderView(header);
                        }

                    }else {
                        hideEmptyView();
                        if(lv_follow.getHeaderViewsCount()==0){
                            lv_follow.addHeaderView(header);
                        }
                        nextModel = response.result.next;
                        circleAdapter.setData(response.result.feeds, page);
                        TextView tv_title=(TextView) header.findViewById(R.id.tv_title);
                        TextView tv_count=(TextView) header.findViewById(R.id.tv_count);
                        tv_title.setText("全部动态");
                        tv_title.setTextColor(getResources().getColor(R.color.text_333333));
                        // Shows the number of posts loaded so far, not a server total.
                        tv_count.setText("("+circleAdapter.getGroupCount()+")");
                        // A null next cursor ends paging. Otherwise load-more stays on and page
                        // advances, so the next reply goes to the load-more footer.
                        if (nextModel == null) {
                            lv_follow.isNoMoreLoad();
                        } else {
                            lv_follow.setLoadMoreEnable(true);
                            page++;
                        }
                        // New groups must be expanded here, because group clicks are consumed and
                        // the user cannot open them.
                        expandAll();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                FiccAlert.showToast(mContext, "网络异常");
                // On failure, the cursor and page stay as they were, so the same page is asked for
                // again next time.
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
        // Resetting both the page and the cursor makes the next reply count as a first page,
        // starting from the newest post.
        page = 0;
        nextModel = null;
        requestData();
    }

    @Override
    public void onLastItemVisible() {
        // Uses the current nextModel cursor.
        requestData();
    }

    @Override
    public void onNoMoreLoad(LinearLayout layout, ProgressBar pro) {

    }

    /**
     * Example: bottom 1500, screenHeight 1920, imeHeight 800 and 42dp at density 3 (126px) give
     * bottom 1626, then a scroll of 1626 − 1920 + 800 = 506px up. While imeHeight is 0, the
     * handler retries every 50ms until a height is stored.
     */
    private void doScroll() {
        if (imeHeight == 0) {
            mHandler.sendEmptyMessageDelayed(1, 50);
        } else {
            if (bottom != Integer.MAX_VALUE) {
                if(fill_footer==null){
                    fill_footer = new View(mContext);
                    AbsListView.LayoutParams params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, imeHeight);
                    fill_footer.setLayoutParams(params);
                }
                // A second comment box opened before the keyboard hid finds the spacer still there.
                lv_follow.removeFooterView(fill_footer);
                lv_follow.addFooterView(fill_footer);
                // Posted so the scroll runs after the list has laid out the new footer and has
                // room to scroll.
                lv_follow.post(new Runnable() {
                    @Override
                    public void run() {
                        // The 42dp is added to the field itself, so every run adds it again on top
                        // of the last measured value.
                        bottom=bottom+ FiccUtil.getPXbyDP(mContext,42);
                        lv_follow.smoothScrollBy(bottom - screenHeight + imeHeight, 100);
                    }
                });
            }
        }
    }

    /**
     * 获取软键盘高度
     */
    private void getImeHeight() {
        // A stored value of 0, or a missing one, keeps doScroll polling.
        imeHeight = SharedPreferencesUtil.instance().getIntExtra("imeheight", 0);
    }

    @Override
    public void onSuccess(Object t, int type, String... id) {
        switch (type) {
            case 10:
                for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
                    FeedListModel model = (FeedListModel) circleAdapter.getGroup(i);
                    if (id[0].equals(model.feed.feed_id)) {
                        CommentListResp resp = (CommentListResp) t;
                        if (resp.result.result!=null){
                            model.comment.comments.addAll(resp.result.result);
                            model.comment.next = resp.result.next;
                        }
                        circleAdapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
        }
    }

    /**
     * 点击动态显示评论框的回调
     *
     * @param view
     * @param model
     */
    @Override
    public void show(View view, FeedModel model, int y) {
        // Stores the tapped view for the later scroll measurement and makes the post the reply
        // target; the y argument is not used.
        commentView = view;
        holder.setModel(model);
        FiccApp.getBus().post(new Intent("user_status_hide_top"));
    }

    @Override
    public void onSuccess(CommentModel model) {
        for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
            FeedListModel listModel = (FeedListModel) circleAdapter.getGroup(i);
            if (model.feed_id.equals(listModel.feed.feed_id)) {
                if (listModel.comment == null) {
                    listModel.comment = new CommentListModel();
                }
                if (listModel.comment.comments == null) {
                    listModel.comment.comments = new ArrayList<>();
                }
                if(listModel.comment.comments.size()==listModel.comment.comment_nums){
                    listModel.comment.comments.add(model);
                }
                listModel.comment.comment_nums++;
                circleAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onFailed(VolleyError error) {
        // Same handling as elsewhere: "not_login" opens the login screen, "not_verify" shows the
        // verification alert, and other errors are ignored.
        if ("not_login".equals(error.getMessage())) {
            FiccToAct.toAct(mContext, LoginAct.class);
        } else if ("not_verify".equals(error.getMessage())) {
            FiccUtil.showAlert("认证完成才能进行此项操作", mContext);
        }
    }
}

/*
 * Lists the current user's own posts in an expandable list, with one group per feed and its
 * comments as children. Pages come from "/feed/event", using the cursor in nextModel;
 * pull-to-refresh clears the cursor and page counter and reloads. Tapping a comment, or a show()
 * call from the adapter, opens the CommentHolder input and scrolls the tapped view above the
 * keyboard. The keyboard height is learned by a root layout listener and stored under "imeheight";
 * ScrollHandler retries every 50 ms until that value exists. Comment callbacks merge newly fetched
 * or newly posted comments into the matching feed and refresh the adapter.
 */
package com.allaren.ficc.act;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.ExpandStatusAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CommentCallBack;
import com.allaren.ficc.biz.CommentHolder;
import com.allaren.ficc.biz.CommentListDL;
import com.allaren.ficc.biz.DetailShowCommentListener;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CommentModel;
import com.allaren.ficc.model.FeedListModel;
import com.allaren.ficc.model.FeedModel;
import com.allaren.ficc.model.NextFeedModel;
import com.allaren.ficc.model.resp.CommentListResp;
import com.allaren.ficc.model.resp.FeedListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreExpandListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 我发布的状态
 * 
 */
public class StatusAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener, LoadMoreExpandListView.OnLastItemVisibleListener, CommentCallBack, DetailShowCommentListener, ActionCallBack {

	private LoadMoreExpandListView lv_follow;
	private ExpandStatusAdapter circleAdapter;
	private NextFeedModel nextModel;
	private InputMethodManager imm;
	/**
	 * Screen y of the bottom edge of the last tapped view; Integer.MAX_VALUE means no target, so
	 * doScroll does nothing.
	 */
	private int bottom = Integer.MAX_VALUE;
	private FiccSwipeRefreshLayout swiperefreshlayout;
	/**
	 * Blank list footer as tall as the keyboard, letting the last rows scroll above it; created
	 * once and reused.
	 */
	private View fill_footer;
	private CommentHolder holder;
	private ScrollHandler mHandler;
	private int screenHeight;
	/**
	 * Zero until getImeHeight loads a stored value; while it is zero, doScroll keeps scheduling
	 * retries.
	 */
	private int imeHeight;
	/**
	 * Zero means a first load or refresh, which ends the swipe spinner; a larger value means a
	 * load-more, which ends the footer indicator.
	 */
	private int page = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.frag_user_status);
		setTitle("我发布的状态");
		// Uses the second element of getWH as the screen height for the keyboard and scroll
		// arithmetic.
		screenHeight = FiccUtil.getWH(this)[1];
		imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		mHandler = new ScrollHandler(this);
		initView();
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
		params.put("uid", UserManager.getUserInfo().id);
		// Without a cursor the request fetches the first page; with one, it continues after that
		// hash_uid and feed_id.
		if (nextModel != null) {
			params.put("hash_uid", nextModel.hash_uid);
			params.put("feed_id", nextModel.feed_id);
		}
		FiccRequest.getInstance().get("/feed/event", params, FeedListResp.class, new Response.Listener<FeedListResp>() {
			@Override
			public void onResponse(FeedListResp response) {
				if (page == 0) {
					//第一次加载
					swiperefreshlayout.setRefreshing(false);
				}else {
					lv_follow.onLastRefreshComplete();
				}
				if (response.result != null) {
					// The empty view appears only when the list has no rows and this response has
					// no feeds; an empty later page goes to the else branch and is passed to
					// setData.
					if (circleAdapter.getGroupCount() == 0 && (response.result.feeds == null || response.result.feeds.size() == 0)) {
						showEmptyView("您还没有发布过状态");
					}else {
						nextModel = response.result.next;
						circleAdapter.setData(response.result.feeds, page);
						// A null cursor marks the last page; page grows only when more data
						// exists, so it counts the pages loaded with a cursor.
						if (nextModel==null) {
							lv_follow.isNoMoreLoad();
						}else {
							lv_follow.setLoadMoreEnable(true);
							page++;
						}
						// Groups are expanded after every load because the group-click listener
						// below returns true, so users cannot expand or collapse them.
						expandAll();
					}
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				FiccAlert.showToast(mContext, "网络异常");
				if (page == 0) {
					swiperefreshlayout.setRefreshing(false);
				}else {
					lv_follow.onLastRefreshComplete();
				}
			}
		});
	}

	/**
	 * 展开全部
	 */
	private void expandAll() {
		for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
			lv_follow.expandGroup(i);
		}
	}
	
	@Override
	public void onRefresh() {
		// Both resets are needed: page 0 makes the response stop the spinner and replace the data,
		// and a null cursor refetches from the top.
		page = 0;
		nextModel = null;
		requestData();
	}

	@Override
	public void onLastItemVisible() {
		requestData();
	}

	@Override
	public void onNoMoreLoad(LinearLayout foot_loadmore, ProgressBar pb_refreshing) {

	}

	@Override
	public void onSuccess(Object t, int type, String... id) {
		switch (type) {
		// Type 10 carries a CommentListResp, and id[0] holds the feed id it belongs to, so id
		// needs at least one element.
		case 10:
			for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
				FeedListModel model = (FeedListModel) circleAdapter.getGroup(i);
				if (id[0].equals(model.feed.feed_id)) {
					CommentListResp resp = (CommentListResp) t;
					if (resp.result.result != null) {
						// Appends the fetched comments and stores the next cursor; a null result
						// leaves the list unchanged, but it is still redrawn.
						model.comment.comments.addAll(resp.result.result);
						model.comment.next = resp.result.next;
					}
					circleAdapter.notifyDataSetChanged();
					break;
				}
			}
			break;

		default:
			break;
		}
	}
	@Override
	public void show(final View view, FeedModel model, int position) {
		// 获取点击view在屏幕上的可见区域
		Rect rect = new Rect();
		view.getGlobalVisibleRect(rect);
		// Records where the tapped view ends so doScroll can lift that point above the keyboard.
		bottom = rect.bottom;
		holder.setModel(model);
		holder.showComment();
		doScroll();
	}
	@Override
	public void onSuccess(CommentModel model) {
		for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
			FeedListModel feedmodel = (FeedListModel) circleAdapter.getGroup(i);
			if (model.feed_id.equals(feedmodel.feed.feed_id)) {
				if (feedmodel.comment.comments==null) {
					feedmodel.comment.comments=new ArrayList<>();
				}
				//如果评论列表大于评论数，这时候不加，否则会出现重复Item
				if (feedmodel.comment.comments.size()==feedmodel.comment.comment_nums) {
					feedmodel.comment.comments.add(model);
				}
				feedmodel.comment.comment_nums++;
				circleAdapter.notifyDataSetChanged();
				break;
			}
		}
		
	}
	@Override
	public void onFailed(VolleyError error) {
	}

	/**
	 * 初始化控件
	 */
	public void initView() {
		View rl_comment = findViewById(R.id.rl_comment);
		holder = new CommentHolder(rl_comment, imm, this);
		swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		swiperefreshlayout.setOnRefreshListener(this);
		lv_follow = (LoadMoreExpandListView) findViewById(R.id.lv_follow);
		lv_follow.setOnLastItemVisibleListener(this);
		circleAdapter = new ExpandStatusAdapter(mContext, this);
		lv_follow.setAdapter(circleAdapter);
		lv_follow.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		lv_follow.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Child type 1 asks for the next page of comments using the feed's stored cursor;
				// nothing is fetched when the cursor is null.
				if (circleAdapter.getChildType(groupPosition, childPosition) == 1) {
					final FeedListModel model = (FeedListModel) circleAdapter.getGroup(groupPosition);
					if (model.comment!=null&&model.comment.next!=null) {
						new CommentListDL().fetchMoreComment(model.feed.feed_id, model.comment.next.comment_seq, StatusAct.this);
					}
				} else {
					CommentModel model = (CommentModel) circleAdapter.getChild(groupPosition, childPosition);
					Rect rect = new Rect();
					v.getGlobalVisibleRect(rect);
					bottom = rect.bottom;
					holder.setModel(model);
					holder.showComment();
					doScroll();
				}
				// Returns false so the click is not reported as consumed.
				return false;
			}
		});
		requestData();
		ll_root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				// Layouts with no earlier or current bottom are skipped, so the first layout pass
				// is not read as a keyboard change.
				if (oldBottom <= 0 || bottom <= 0) {
					return;
				}
				int result = bottom - oldBottom;
				// A change larger than 30% of the screen counts as the keyboard appearing or
				// leaving; on a 1920 px screen the threshold is 576 px.
				if (Math.abs(result) > screenHeight * 0.3) {
					if (imeHeight == 0) {
						// Stored only while imeHeight is 0, so the height keeps being overwritten
						// until the retry loop loads it.
						SharedPreferencesUtil.instance().putIntExtra("imeheight", Math.abs(result));
					}
					// A negative change means the root shrank, so the keyboard was shown; nothing
					// is done here because doScroll handles that case.
					if (result < 0) {
						return;
					} else if (result > 0) {
						// 说明输入法隐藏
						holder.hideComment();
						// Drops the filler footer once the keyboard closes, so the list no longer
						// has blank space at its end.
						lv_follow.removeFooterView(fill_footer);
					}
				}
			}
		});

	}
	/**
	 * 执行滚动操作
	 */
	private void doScroll() {
		// With no known keyboard height, the scroll is retried through ScrollHandler after 50 ms,
		// which reloads the height and calls back here.
		if (imeHeight == 0) {
			mHandler.sendEmptyMessageDelayed(1, 50);
		} else if (bottom != Integer.MAX_VALUE) {
			if (fill_footer == null) {
				fill_footer = new View(mContext);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, imeHeight);
				fill_footer.setLayoutParams(params);
			}
			// a second tap while the keyboard is open finds the filler already in the list
			lv_follow.removeFooterView(fill_footer);
			// The footer is added before posting, so the list has room to scroll once it has laid
			// out again.
			lv_follow.addFooterView(fill_footer);
			lv_follow.post(new Runnable() {
				@Override
				public void run() {
					// Example: bottom 1500 plus 42 dp, which is 126 px at density 3, gives 1626;
					// with a 1920 px screen and an 800 px keyboard, the list scrolls by 506 px,
					// putting that edge at 1120, the keyboard's top.
					bottom += FiccUtil.getPXbyDP(mContext, 42);
					lv_follow.smoothScrollBy(bottom - screenHeight + imeHeight, 100);
				}
			});
		}
	}

	/**
	 * 获取输入法的高度
	 */
	private void getImeHeight() {
		imeHeight = SharedPreferencesUtil.instance().getIntExtra("imeheight", 0);
	}

	private class ScrollHandler extends Handler {
		/**
		 * A weak reference is checked before each retry, so a finished or collected activity ends
		 * the 50 ms loop.
		 */
		WeakReference<Activity> mActivity;

		public ScrollHandler(Activity act) {
			this.mActivity = new WeakReference<Activity>(act);
		}

		@Override
		public void handleMessage(Message msg) {
			// Only message 1 is handled, and only while the activity is alive and not finishing.
			if (mActivity.get() == null || mActivity.get().isFinishing() || msg.what != 1) {
				return;
			}
			getImeHeight();
			doScroll();
		}
	}
}

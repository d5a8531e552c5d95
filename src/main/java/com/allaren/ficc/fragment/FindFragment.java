/*
 * Feed of active posts shown as an expandable list: each group is a feed, and its children are
 * that feed's comments plus a type-1 row that loads more. Pages of ten feeds come from
 * "/feeds/active" on pull-to-refresh or when the last item becomes visible, and page counts the
 * pages already appended. Tapping a comment, or a feed's comment control, opens a shared comment
 * box. The fragment records the tapped view's bottom edge, adds a footer as tall as the keyboard,
 * and scrolls so the item sits above the keyboard. Bus events and the callbacks for posting and
 * loading comments update the adapter's models in place.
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
import android.view.LayoutInflater;
import android.view.View;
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
import com.allaren.ficc.model.CommentListModel;
import com.allaren.ficc.model.CommentModel;
import com.allaren.ficc.model.FeedListModel;
import com.allaren.ficc.model.FeedModel;
import com.allaren.ficc.model.resp.CommentListResp;
import com.allaren.ficc.model.resp.FeedListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreExpandListView;
import com.allaren.ficc.viewcontroller.ActiveController;
import com.squareup.otto.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FindFragment extends BaseFragment implements
		SwipeRefreshLayout.OnRefreshListener,
		LoadMoreExpandListView.OnLastItemVisibleListener, CommentCallBack,
		ActionCallBack, ShowCommentListener {

	private FiccSwipeRefreshLayout swiperefreshlayout;
	private LoadMoreExpandListView elv_status;
	private ExpandCircleAdapter circleAdapter;
	private CommentHolder holder;
	/**
	 * Number of pages already loaded; the next request starts at page * 10.
	 */
	private int page;
	private View header;
	private InputMethodManager imm;
	/**
	 * Screen y of the bottom edge of the item to keep above the keyboard. Integer.MAX_VALUE means
	 * no item has been recorded, and doScroll then does nothing.
	 */
	private int bottom = Integer.MAX_VALUE;
	private View fill_footer;
	private int screenHeight;
	/**
	 * Keyboard height read from the "imeheight" preference; zero means it is not yet known.
	 */
	private int imeHeight;
	private ScrollHandler mHandler;
	private ActiveController activeController;

	public static FindFragment newInstance() {
		return new FindFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mContext is already set here because onAttach runs before onCreate.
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
	public View onCreateView(LayoutInflater inflater) {
		View frag_find = inflateContent(inflater, R.layout.frag_follow);

		holder = new CommentHolder(frag_find, imm, this);
		holder.setPostAction("action_click_comment_cover");

		header = inflateContent(inflater, R.layout.layout_header_hot_status);

		swiperefreshlayout = (FiccSwipeRefreshLayout) frag_find
				.findViewById(R.id.swiperefreshlayout);
		swiperefreshlayout.setOnRefreshListener(this);
		elv_status = (LoadMoreExpandListView) frag_find
				.findViewById(R.id.lv_follow);
		elv_status.setOnLastItemVisibleListener(this);
		circleAdapter = new ExpandCircleAdapter(mContext, this);
		circleAdapter.setEvent("tap_circle_discover_");
		circleAdapter.setCallBack(this);
		// The header is added before setAdapter, which older platform versions require for header
		// views.
		elv_status.addHeaderView(header);
		elv_status.setAdapter(circleAdapter);
		elv_status
				.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					// Consuming group clicks stops groups from collapsing, so the list stays as
					// expandAll left it.
					@Override
					public boolean onGroupClick(ExpandableListView parent,
							View v, int groupPosition, long id) {
						return true;
					}
				});
		elv_status
				.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						// Child type 1 is the row that loads more comments, with the next
						// comment's sequence number as the cursor; every other child is a comment.
						if (circleAdapter.getChildType(groupPosition,
								childPosition) == 1) {
							FeedListModel model = (FeedListModel) circleAdapter
									.getGroup(groupPosition);
							if (model.comment != null
									&& model.comment.next != null) {
								new CommentListDL().fetchMoreComment(
										model.feed.feed_id,
										model.comment.next.comment_seq,
										FindFragment.this);
							}
						} else {
							// When checkLimit returns false, the tap goes unhandled and no comment
							// box opens.
							if (!FiccUtil.checkLimit(mContext, "", "")) {
								return false;
							}
							CommentModel model = (CommentModel) circleAdapter
									.getChild(groupPosition, childPosition);
							Rect rect = new Rect();
							v.getGlobalVisibleRect(rect);
							bottom = rect.bottom;
							doScroll();
							holder.setModel(model);
							holder.showComment();
							FiccApp.getBus().post(
									new Intent("action_show_comment"));
						}
						return false;
					}
				});

		// The first page is requested as soon as the view is built. Since the base class caches
		// the view, this happens once per fragment instance.
		swiperefreshlayout.setRefreshing(true);
		requestData();
		activeController = new ActiveController(header);
		mHandler = new ScrollHandler(getActivity());
		return frag_find;
	}

	@Subscribe
	public void onReceiveIntent(Intent intent) {
		switch (intent.getAction()) {
		case "action_to_find":
			// The list is scrolled to the top only when it holds at least one feed.
			if (circleAdapter.getGroupCount() > 0)
				elv_status.setSelection(0);
			break;
		case "logout":
		case "phone_login_success":
		case "weixin_login_success":
			onRefresh();
			break;
		// The follow extra defaults to true, which maps to type 0.
		case "action_user_follow":
			// 0: follow, 1: unfollow
			dealFollow(
					intent.getBooleanExtra("follow", true) ? 0
							: 1, intent.getStringExtra("uid"));
			break;
		case "action_hide_comment":
			// Hiding the box also removes the spacer footer, so the list can no longer scroll past
			// its content.
			holder.hideComment();
			elv_status.removeFooterView(fill_footer);
			break;
		}

	}

	private void requestData() {
		Map<String, Object> params = new HashMap<>();
		// Example: page 2 requests start "20" with length "10".
		params.put("start", String.valueOf(page * 10));
		params.put("length", "10");
		FiccRequest.getInstance().get("/feeds/active", params,
				FeedListResp.class, new Response.Listener<FeedListResp>() {
					@Override
					public void onResponse(FeedListResp response) {
						// Page 0 means a refresh, so the swipe spinner stops; otherwise the
						// load-more footer is reset.
						if (page == 0) {
							swiperefreshlayout.setRefreshing(false);
						} else {
							elv_status.onLastRefreshComplete();
						}
						// && binds tighter than ||, so loading stops when the result or its feeds
						// are null, or when both the adapter and the response are empty.
						if (response.result == null
								|| response.result.feeds == null
								|| circleAdapter.getGroupCount() == 0
								&& response.result.feeds.size() == 0){
							elv_status.noMoreAndHideFooter();
						} else {
							circleAdapter.setData(response.result.feeds, page);
							// Loading stops once the loaded count reaches recordsTotal; otherwise
							// page advances so the next call fetches the following ten. Example:
							// with recordsTotal 25, the second page leaves 20 groups and moves
							// page to 2; the third page reaches 25 and ends loading.
							if (circleAdapter.getGroupCount() >= response.result.recordsTotal){
								elv_status.noMoreAndHideFooter();
							}else{
								elv_status.setLoadMoreEnable(true);
								page++;
							}
							expandAll();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Errors leave page unchanged, so the next refresh or last-item trigger
						// asks for the same page again.
						if (page == 0) {
							swiperefreshlayout.setRefreshing(false);
						} else {
							elv_status.onLastRefreshComplete();
						}
					}
				});
	}

	private void expandAll() {
		for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
			elv_status.expandGroup(i);
		}
	}

	@Override
	public void onRefresh() {
		// Resetting page makes the response stop the swipe spinner and pass page 0 to the adapter.
		page = 0;
		swiperefreshlayout.setRefreshing(true);
		requestData();
		activeController.refresh();
	}

	@Override
	public void onLastItemVisible() {
		requestData();
	}

	@Override
	public void onNoMoreLoad(LinearLayout loadmore_layout, ProgressBar pro) {
	}

	// Retries the scroll once the keyboard height is known
	private class ScrollHandler extends Handler {

		/**
		 * The activity is held weakly, and messages that arrive after it is gone or finishing are
		 * dropped.
		 */
		WeakReference<Activity> mActivity;

		public ScrollHandler(Activity activity) {
			mActivity = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			if (mActivity.get() == null
					|| mActivity.get().isFinishing() == true) {
				return;
			}
			switch (msg.what) {
			// Message 1 rereads the keyboard height and tries the scroll again, so doScroll polls
			// every 50 ms until the preference holds a nonzero height.
			case 1:
				getImeHeight();
				doScroll();
				break;
			}
		}

	}

	private void doScroll() {
		if (imeHeight == 0) {
			mHandler.sendEmptyMessageDelayed(1, 50);
		} else {
			// No item has been recorded, so there is nothing to scroll to.
			if (bottom == Integer.MAX_VALUE) {
				return;
			}
			if (fill_footer == null) {
				// The footer is created once, using the keyboard height known at that moment;
				// later changes to that height do not resize it.
				fill_footer = new View(mContext);
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, imeHeight);
				fill_footer.setLayoutParams(params);
			}
			// A second comment box opened before the keyboard hid finds the spacer still there.
			elv_status.removeFooterView(fill_footer);
			elv_status.addFooterView(fill_footer);
			// Posting delays the scroll until after the footer is laid out, so the list has room
			// to move past its last item.
			elv_status.post(new Runnable() {
				@Override
				public void run() {
					// bottom grows by 42 dp, and the scroll distance is how far that point lies
					// below the top of the keyboard. Example: bottom 1500 px, 42 dp = 126 px,
					// screen 1920 px, keyboard 800 px gives 1626 - 1920 + 800 = 506 px.
					bottom += FiccUtil.getPXbyDP(mContext, 42);
					elv_status.smoothScrollBy(
							bottom - screenHeight + imeHeight, 100);
				}
			});
		}
	}

	private void getImeHeight() {
		imeHeight = SharedPreferencesUtil.instance().getIntExtra("imeheight", 0);
	}

	@Override
	public void onSuccess(CommentModel model) {
		// Only the first feed whose feed_id matches the posted comment is updated.
		for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
			FeedListModel listModel = (FeedListModel) circleAdapter.getGroup(i);
			if (model.feed_id.equals(listModel.feed.feed_id)) {
				if (listModel.comment == null) {
					listModel.comment = new CommentListModel();
				}
				if (listModel.comment.comments == null) {
					listModel.comment.comments = new ArrayList<>();
				}
				// The new comment is added to the list only when every comment is already loaded;
				// the count rises either way. Example: 3 of 3 loaded appends the comment and makes
				// the count 4; 3 of 5 loaded only makes the count 6.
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
	public void onFailed(VolleyError error) {
		// The error message carries a code: "not_login" opens the login screen, and "not_verify"
		// runs checkLimit, whose result is ignored here.
		if ("not_login".equals(error.getMessage())) {
			FiccToAct.toAct(mContext, LoginAct.class);
		} else if ("not_verify".equals(error.getMessage())) {
			FiccUtil.checkLimit(mContext, "", "");
		}
	}

	private void dealFollow(int type, String id) {
		// There is no break, so every feed in the list by that user is updated.
		for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
			FeedListModel model = (FeedListModel) circleAdapter.getGroup(i);
			if (model.feed.user.uid.equals(id)) {
				switch (type) {
				case 0:
					// Follow sets m_status to 1, and unfollow sets it to 0.
					model.feed.m_status = 1;
					break;
				case 1:
					model.feed.m_status = 0;
					break;
				}
				circleAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onSuccess(Object object, int type, String... id) {
		switch (type) {
		// more comments loaded
		case 10:
			for (int i = 0; i < circleAdapter.getGroupCount(); i++) {
				FeedListModel model = (FeedListModel) circleAdapter.getGroup(i);
				// id[0] is the feed the comments were fetched for. Its comment list gets the new
				// page appended, and next is replaced by the response's cursor.
				if (id[0].equals(model.feed.feed_id)) {
					CommentListResp resp = (CommentListResp) object;
					if (resp.result.result != null) {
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

	@Override
	public void show(FeedModel feedModel, int bottom) {
		// The adapter supplies the bottom edge of the tapped view; from here on, the steps match a
		// comment child click.
		this.bottom = bottom;
		doScroll();
		holder.setModel(feedModel);
		holder.showComment();
		FiccApp.getBus().post(new Intent("action_show_comment"));
	}

}

/*
 * Lists the users of the activity identified by aid, fetched from "/activity/users" twenty per
 * page. It lets the user leave the group chat and, as owner, toggle its silence setting.
 * handleIntent fills aid, hxid and last, which onCreate reads to decide whether to load and
 * whether to show the speak and silence buttons. Leaving and the silence toggle both end the
 * screen with RESULT_OK and an extra, quit or silence, that tells the caller what happened. Row
 * actions reported by the adapter through onSuccess flip a user's status1 in place.
 */
package com.allaren.ficc.act;

import android.content.DialogInterface;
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
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.ChatUserAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.GroupContactManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.model.ChatUserModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.ChatUserResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.view.FiccAlertDialog;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;

import java.util.HashMap;
import java.util.Map;

public class ChatUsersAct extends BaseAct implements ActionCallBack, LoadMoreListView.OnLastItemVisibleListener,
		View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

	private LoadMoreListView lv_users;
	private TextView tv_speak, tv_silence, tv_quit;
	private ChatUserAdapter mAdapter;
	/**
	 * aid keys the server calls and hxid looks up the group in GroupContactManager; both come only
	 * from the launching intent.
	 */
	private String aid, hxid;
	private ActiveModel activeModel;
	private FiccSwipeRefreshLayout swiperefreshlayout;
	/**
	 * When true, the speak and silence buttons stay hidden even for the owner.
	 */
	private boolean last;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayout(R.layout.act_chat_users);
		this.setTitle("参会人员");
		swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		swiperefreshlayout.setOnRefreshListener(this);
		lv_users = (LoadMoreListView) findViewById(R.id.lv_users);
		tv_speak = (TextView) findViewById(R.id.tv_speak);
		tv_silence = (TextView) findViewById(R.id.tv_silence);
		tv_quit = (TextView) findViewById(R.id.tv_quit);
		tv_speak.setOnClickListener(this);
		tv_silence.setOnClickListener(this);
		tv_quit.setOnClickListener(this);
		lv_users.setOnLastItemVisibleListener(this);
		lv_users.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChatUserModel item = (ChatUserModel) parent.getAdapter().getItem(position);
				FiccToAct.toActById(mContext, UserDetailAct.class, item.uid);
			}
		});
		mAdapter = new ChatUserAdapter(this, this);
		lv_users.setAdapter(mAdapter);
		swiperefreshlayout.setRefreshing(true);
		// Without an aid, no list request is sent from onCreate.
		if (!TextUtils.isEmpty(aid)) {
			requestData();
		}
		activeModel = GroupContactManager.getInstance().getActive(hxid);
		// The speak and silence buttons appear only when the group for hxid is known, the
		// signed-in user is its owner_id, and last is false. Otherwise they keep their layout
		// visibility.
		if (activeModel != null && UserManager.getUserId().equals(activeModel.owner_id) && !last) {
			tv_speak.setVisibility(View.VISIBLE);
			tv_silence.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void handleIntent(Intent intent) {
		aid = intent.getStringExtra("aid");
		hxid = intent.getStringExtra("hxid");
		last = intent.getBooleanExtra("last", false);
	}

	@Override
	protected boolean needEmptyView() {
		return true;
	}

	private int page;

	private void requestData() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("start", String.valueOf(page * 20));
		map.put("length", "20");
		map.put("aid", aid);
		FiccRequest.getInstance().get("/activity/users", map, ChatUserResp.class, new Response.Listener<ChatUserResp>() {

			@Override
			public void onResponse(ChatUserResp resp) {
				if (page == 0) {
					swiperefreshlayout.setRefreshing(false);
				} else {
					lv_users.onLastRefreshComplete();
				}
				// A missing result or a zero total clears earlier rows and shows the empty view.
				if (resp.result == null || resp.result.recordsTotal == 0) {
					if (mAdapter.getCount() > 0) {
						mAdapter.clear();
					}
					showEmptyView("还没有群聊用户");
				} else {
					mAdapter.setData(resp.result.data, page);
					// Page advances only while the loaded count is below the total. With 30 users,
					// page 0 moves page to 1; after page 1 the count is 30, which is not below 30,
					// so the footer is hidden.
					if (mAdapter.getCount() >= resp.result.recordsTotal) {
						lv_users.noMoreAndHideFooter();
					} else {
						lv_users.setLoadMoreEnable(true);
						page++;
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// On failure page stays put, so the next scroll or pull resends the same offset.
				if (page == 0) {
					swiperefreshlayout.setRefreshing(false);
				} else {
					lv_users.onLastRefreshComplete();
				}
			}
		});
	}

	@Override
	public void onSuccess(Object obj, int actionType, String... who) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			ChatUserModel item = mAdapter.getItem(i);
			// who must hold at least one id, and only the first row whose uid matches changes.
			// Action type 0 sets status1 to 1, type 1 sets it to 0, and other types only redraw.
			if (who[0].equals(item.uid)) {
				switch (actionType) {
				case 0:
					item.status1 = 1;
					break;
				case 1:
					item.status1 = 0;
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
	public void onLastItemVisible() {
		requestData();
	}

	@Override
	public void onNoMoreLoad(LinearLayout layout, ProgressBar pro) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_quit: {
			// Leaving needs confirmation. The positive button only reports quit to the caller and
			// finishes, with no server call made here.
			FiccAlertDialog dialog = new FiccAlertDialog.Builder(mContext).setTitle("确认退出群聊？").setPositiveButton("退出",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							setResult(RESULT_OK, new Intent().putExtra("quit", true));
							finish();
						}
					}).setNegativeButton("取消", null).create();
			dialog.show();
			break;
		}

		case R.id.tv_speak: {
			silence(false);
			break;
		}
		case R.id.tv_silence: {
			silence(true);
			break;
		}
		}
	}

	private void silence(final boolean silence) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// aid must be numeric text here, since it is parsed to an int. is_silence is 1 from the
		// silence button and 0 from the speak button.
		map.put("id", Integer.parseInt(aid));
		map.put("is_silence", silence ? 1 : 0);
		FiccRequest.getInstance().put("/activity", map, BaseResp.class, new Response.Listener<BaseResp>() {

			@Override
			public void onResponse(BaseResp resp) {
				// The screen closes only after the server answers, returning the requested state
				// to the caller. A failure shows a toast and keeps the screen open.
				setResult(RESULT_OK, new Intent().putExtra("silence", silence));
				finish();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				FiccAlert.showToast(mContext, "网络异常，请重试");
			}
		});
	}

	@Override
	public void onRefresh() {
		// There is no setRefreshing call here, because the pull gesture that triggers onRefresh
		// already shows the spinner.
		page = 0;
		requestData();
	}
}

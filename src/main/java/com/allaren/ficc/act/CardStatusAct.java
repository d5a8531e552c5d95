/*
 * Shows a paged list of card-status entries for the signed-in user. The rows come from "/friend"
 * twenty at a time and go into a CardStatusAdapter. onResume, the "action_refresh_card_status" bus
 * event, the error-view click and pull-to-refresh all go through onRefresh, which resets page to
 * zero before requesting. Reaching the list's last item requests the next page. The page field is
 * shared by the request and its callbacks, and it only advances after a successful response that
 * leaves records unloaded. The adapter reports row actions back through onSuccess, which patches
 * the matching row in place.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.CardStatusAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CardStatusModel;
import com.allaren.ficc.model.resp.CardStatusResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class CardStatusAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener,
		LoadMoreListView.OnLastItemVisibleListener, ActionCallBack {

	private FiccSwipeRefreshLayout swiperefreshlayout;
	private LoadMoreListView loadmorelist;
	private CardStatusAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayout(R.layout.layout_simple_list);
		this.setTitle("名片动态");
		
		swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		swiperefreshlayout.setOnRefreshListener(this);
		swiperefreshlayout.setBackgroundColor(getResources().getColor(R.color.white));
		loadmorelist = (LoadMoreListView) findViewById(R.id.loadmorelist);
		loadmorelist.setDivider(getResources().getDrawable(R.color.divider));
		loadmorelist.setDividerHeight(FiccUtil.getPXbyDP(mContext, 1.0F));
		loadmorelist.setOnLastItemVisibleListener(this);
		mAdapter = new CardStatusAdapter(mContext, this);
		loadmorelist.setAdapter(mAdapter);
		loadmorelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Opens the other party of the entry: when uid is the signed-in user the detail
				// screen gets quid, otherwise it gets uid.
				CardStatusModel item = (CardStatusModel) parent.getAdapter().getItem(position);
				MobclickAgent.onEvent(mContext, "tap_cardactive_header");
				FiccToAct.toActById(mContext, UserDetailAct.class,
						item.uid.equals(UserManager.getUserId()) ? item.quid : item.uid);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloads from page zero every time the screen resumes, including the first start.
		onRefresh();
	}
	
	@Override
	protected void handleIntent(Intent intent) {
		String from = intent.getStringExtra("from");
		if("noti".equals(from)){ 
			// The unread count of the "cardAdmin" conversation is cleared only when from is "noti"
			// and the chat session is logged in; otherwise nothing happens.
			if(!EMChat.getInstance().isLoggedIn()){
				return;
			}else{
				EMConversation cardAdmin = EMChatManager.getInstance().getConversation("cardAdmin");
				if(cardAdmin!=null){
					cardAdmin.resetUnreadMsgCount();
				}
			}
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
	
	@Subscribe
	public void onRecIntent(Intent intent){
		switch (intent.getAction()) {
		case "action_refresh_card_status":
			onRefresh();
			break;
			
		default:
			break;
		}
	}
	
	private int page;
	
	private void requestData() {
		Map<String, Object> map = new HashMap<String, Object>();
		// The user id must be numeric text, since it is parsed to an int. Start is page times 20,
		// so page 2 asks for rows from offset 40.
		map.put("uid", Integer.parseInt(UserManager.getUserInfo().id));
		map.put("start", String.valueOf(page * 20));
		map.put("length", "20");
		FiccRequest.getInstance().get("/friend", map, CardStatusResp.class, new Response.Listener<CardStatusResp>() {
			
			@Override
			public void onResponse(CardStatusResp resp) {
				// Page zero was started by onRefresh with the pull spinner on, and later pages by
				// the list footer, so only the matching indicator is stopped.
				if (page == 0) {
					swiperefreshlayout.setRefreshing(false);
				} else {
					loadmorelist.onLastRefreshComplete();
				}
				// A missing result or a zero total empties any rows left from an earlier load
				// before the empty view is shown.
				if(resp.result == null || resp.result.recordsTotal == 0){
					if(mAdapter.getCount() > 0){
						mAdapter.clear();
					}
					showEmptyView("暂无名片动态，建议您及时扩展人脉");
				}else{
					mAdapter.setData(resp.result.data, page);
					hideEmptyView();
					// With 45 records, after page 0 the count is 20 and page becomes 1. After page
					// 1 it is 40 and page becomes 2. After page 2 it is 45, so the footer is
					// hidden and page stays at 2.
					if (mAdapter.getCount() >= resp.result.recordsTotal) {
						loadmorelist.noMoreAndHideFooter();
					} else {
						loadmorelist.setLoadMoreEnable(true);
						page++;
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// Only a first-page failure replaces the list with the network-error view. On any
				// failure page is not advanced, so the next attempt asks for the same offset.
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
	public void onNoMoreLoad(LinearLayout footView, ProgressBar pb) {
	}

	@Override
	public void onRefresh() {
		page = 0;
		swiperefreshlayout.setRefreshing(true);
		// Routes through onLastItemVisible, so a refresh and a load-more send the same request and
		// differ only in page.
		onLastItemVisible();
	}

	@Override
	public void onSuccess(Object obj, int actionType, String... arg) {
		for (int i = 0; i < mAdapter.getCount(); i++) {
			CardStatusModel item = mAdapter.getItem(i);
			// arg must carry at least one id, and it is matched against both uid and quid. Only
			// the first matching row is changed. Action type 3 sets rstatus to 1 and type 4 sets
			// it to 2; any other type leaves it as is but still redraws the list.
			if (arg[0].equals(item.uid) || arg[0].equals(item.quid)) {
				switch (actionType) {
				case 3:
					item.rstatus = 1;
					break;
				case 4:
					item.rstatus = 2;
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
}

/*
 * Shows the signed-in user's saved cards from "/myfriend", twenty per page, under a header line
 * that carries the total count. The first page is requested directly from onCreate.
 * Pull-to-refresh resets page to zero, and scrolling to the last row loads the next page. Page
 * advances only after a response that leaves records unloaded. Row actions reported through
 * onSuccess start or record calls.
 */
package com.allaren.ficc.act;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.CardAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CallDL;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CardListModel;
import com.allaren.ficc.model.resp.CallResp;
import com.allaren.ficc.model.resp.CardListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;

import java.util.HashMap;
import java.util.Map;

public class CardsAct extends BaseAct implements SwipeRefreshLayout.OnRefreshListener,
		LoadMoreListView.OnLastItemVisibleListener, ActionCallBack {

	private FiccSwipeRefreshLayout swiperefreshlayout;
	private LoadMoreListView loadmorelist;
	private CardAdapter mAdapter;
	private TextView header;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setLayout(R.layout.layout_simple_list);
		this.setTitle("我的名片夹");
		// Inflated without a parent; it is attached to the list below and removed again when the
		// list turns out empty.
		header = (TextView) LayoutInflater.from(mContext).inflate(R.layout.layout_simple_list_head, null);
		swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		swiperefreshlayout.setOnRefreshListener(this);
		loadmorelist = (LoadMoreListView) findViewById(R.id.loadmorelist);
		loadmorelist.setOnLastItemVisibleListener(this);
		mAdapter = new CardAdapter(mContext, this);
		// The header is added before setAdapter, which older Android list views require.
		loadmorelist.addHeaderView(header);
		loadmorelist.setAdapter(mAdapter);
		loadmorelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions count the header first, so only positions inside the adapter's own
				// range open a card. The header at 0 and the load-more footer are ignored, and
				// getItem on the wrapping adapter undoes the header offset.
				if(position >= loadmorelist.getHeaderViewsCount() 
						&& position < loadmorelist.getHeaderViewsCount() + mAdapter.getCount()){
					CardListModel item = (CardListModel) parent.getAdapter().getItem(position);
					FiccToAct.toActById(mContext, UserDetailAct.class, item.uid);
				}
			}
		});
		swiperefreshlayout.setRefreshing(true);
		requestData();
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
		map.put("uid", UserManager.getUserInfo().id);
		FiccRequest.getInstance().get("/myfriend", map, CardListResp.class, new Response.Listener<CardListResp>() {

			@Override
			public void onResponse(CardListResp resp) {
				if (page == 0) {
					swiperefreshlayout.setRefreshing(false);
				} else {
					loadmorelist.onLastRefreshComplete();
				}
				// On an empty result the header is taken out as well, so no count line sits above
				// the empty view.
				if (resp.result == null || resp.result.recordsTotal == 0) {
					if (mAdapter.getCount() > 0) {
						mAdapter.clear();
					}
					loadmorelist.removeHeaderView(header);
					showEmptyView("您还没有与人交换过名片");
				} else {
					mAdapter.setData(resp.result.data, page);
					// The total is written only from the first page. A total of 45 shows in the
					// header once page 0 arrives, and later pages leave that text unchanged.
					if(page == 0){
						header.setText("全部名片（" + resp.result.recordsTotal + "）");
					}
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
				// A failure leaves page unchanged and shows no message, so the next scroll or pull
				// retries the same offset.
				if (page == 0) {
					swiperefreshlayout.setRefreshing(false);
				} else {
					loadmorelist.onLastRefreshComplete();
				}
			}
		});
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
	public void onSuccess(Object result, int actionType, String... who) {
		switch (actionType) {
		case 6:
			// Action type 6 hands the result, which must be a String, straight to FiccUtil.call.
			FiccUtil.call((String) result, this, null);
			break;
		case 12:
			CallResp resp = (CallResp) result;
			// Action type 12 expects a CallResp and passes 10 minus its times, so times of 3 gives
			// 7. Type 13 records the call with code 3 for the given ids.
			FiccUtil.call(resp.result.tel, 10 - resp.result.times, this, this, who);
			break;
		case 13:
			CallDL.record_call(who, 3);
			break;
		default:
			break;
		}
	}

	@Override
	public void onFailed(VolleyError error) {
		// A failed row action is shown only as a toast of the error's message.
		FiccAlert.showToast(mContext, error.getMessage());
	}
}

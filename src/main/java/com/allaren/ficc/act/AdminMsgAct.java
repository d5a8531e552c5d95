/*
 * Shows the notices stored in the "noticeAdmin" chat conversation as a newest-first list, where a
 * row can be opened or deleted. The list reloads on pull-to-refresh, or when the event bus reports
 * a new message from that sender. onCreate builds the list, then shows it only when logged in and
 * the conversation holds messages; otherwise it shows the empty view. The conversation field is
 * shared: showAll reloads it, and onDeleteClick removes messages from it.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;

import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.AdminMsgAdapter;
import com.allaren.ficc.easemob.adapter.ChatAllHistoryAdapter;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdminMsgAct extends BaseAct implements ChatAllHistoryAdapter.TsSwipeDeleteClickListener,
		SwipeRefreshLayout.OnRefreshListener{
	private LoadMoreListView loadmorelist;
	private FiccSwipeRefreshLayout swiperefreshlayout;
	private AdminMsgAdapter msgAdapter;
	private EMConversation conversation;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.layout_simple_list);
		setTitle("通知");

		swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
		swiperefreshlayout.setOnRefreshListener(this);

		loadmorelist = (LoadMoreListView) findViewById(R.id.loadmorelist);
		// showAll hands every message to the adapter in one call, so the load-more footer is
		// switched off from the start.
		loadmorelist.noMoreAndHideFooter();
		
		msgAdapter = new AdminMsgAdapter(mContext);
		// The adapter reports row taps to onDeleteClick through this listener.
		msgAdapter.setListener(this);
		loadmorelist.setAdapter(msgAdapter);
		
		if (EMChat.getInstance().isLoggedIn()) {
			// conversation is assigned here only while logged in; showAll reads it again.
			conversation = EMChatManager.getInstance().getConversation("noticeAdmin");
			if (conversation != null && conversation.getAllMsgCount() > 0) {
				showAll();
			} else {
				showEmptyView("暂时没有任何通知");
			}
		}else{
			UserManager.checkLogin();
			showEmptyView("暂时没有任何通知");
		}
	}

	/**
	 * Copies the conversation's list before reversing it, so the stored order is untouched; stored
	 * [a, b, c] is shown as [c, b, a]. On an empty or null list the adapter and empty view are
	 * left as they were.
	 */
	private void showAll(){
		conversation = EMChatManager.getInstance().getConversation("noticeAdmin");
		List<EMMessage> list = conversation.getAllMessages();
		if(list != null && list.size() > 0){
			List<EMMessage> data = new ArrayList<EMMessage>(list);
			Collections.reverse(data);

			msgAdapter.setData(data, 0);
			hideEmptyView();
		}
	}

	@Override
	protected void handleIntent(Intent intent) {
		String from = intent.getStringExtra("from");
		if ("noti".equals(from) && EMChat.getInstance().isLoggedIn()) {
			EMConversation conversation = EMChatManager.getInstance().getConversation("noticeAdmin");
			if (conversation != null){
				conversation.resetUnreadMsgCount();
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
	public void onRecIntent(Intent intent) {
		// Only new-message intents whose message comes from "noticeAdmin" reload the list; every
		// other action is ignored.
		switch (intent.getAction()) {
			case "im_main_new_message_accept":
				EMMessage m = intent.getParcelableExtra("message");
				if(m != null && "noticeAdmin".equals(m.getFrom())){
					showAll();
				}
				break;
			default:
				break;
		}
	}
	/**
	 * Type 0 opens the row and type 1 deletes it; index is the adapter position. Message type 5,
	 * 6, 9 or 10 opens MineAct, 7 opens MyPubRequireAct, and 8 opens the message's "url"
	 * attribute.
	 */
	public void onDeleteClick(int type,int index) {
		EMMessage message = msgAdapter.getItem(index);
		switch (type) {
		case 0:// open msg
			try {
				int msgType = message.getIntAttribute("type");
				switch (msgType) {
				case 5:
				case 6:
				case 9:
				case 10:
					FiccToAct.toAct(mContext, MineAct.class);
					break;
				case 7:
					FiccToAct.toAct(mContext, MyPubRequireAct.class);
					break;
				case 8:
					String url = message.getStringAttribute("url");
					FiccToAct.toUri(mContext, url);
					break;
				default:
					break;
				}
			} catch (EaseMobException e) {
			}
			break;
		case 1:// delete
			// Removes the message both from storage and from the adapter so the two stay in step.
			conversation.removeMessage(message.getMsgId());
			msgAdapter.remove(message);
			if(msgAdapter.getCount() == 0){
				showEmptyView("暂时没有任何通知");
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// The reload is synchronous, so the spinner can be stopped at once.
		showAll();
		swiperefreshlayout.setRefreshing(false);
	}
}

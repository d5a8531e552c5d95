/*
 * Opens a chat screen. handleIntent, run by BaseAct.onCreate, reads the chat type and ids into
 * fields. onCreate then adds GroupChatFragment for a group chat and SingleChatFragment otherwise,
 * passing "hxid", and for single chats also "id" and "require", as arguments.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.easemob.chat.EMMessage;
import com.allaren.ficc.R;
import com.allaren.ficc.fragment.GroupChatFragment;
import com.allaren.ficc.fragment.SingleChatFragment;
import com.allaren.ficc.listener.OnUpdateTitleListener;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.util.FiccUtil;

public class BaseChatAct extends BaseAct implements OnUpdateTitleListener {
	private String toChatUsername;
	private RequireListModel requireListModel;
	private String uid;
	/**
	 * An EMMessage.ChatType ordinal, or -1 when the extra is missing; any value but the group
	 * ordinal opens a single chat.
	 */
	int chatType;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setLayout(R.layout.act_simple_frag);

		Bundle b = new Bundle();
		b.putString("hxid", toChatUsername);
		Fragment chatFragment;
        if (chatType == EMMessage.ChatType.GroupChat.ordinal()) { //group chat
            chatFragment = GroupChatFragment.newInstance();
        } else {
			if (requireListModel != null) {
				b.putSerializable("require", requireListModel);
			}
			b.putString("id", uid);
			chatFragment = SingleChatFragment.newInstance();
        }
		chatFragment.setArguments(b);
		getSupportFragmentManager().beginTransaction().add(R.id.fl_container, chatFragment).commit();
	}

	// The chat fragments set the title through their activity.
	@Override
	public void updateTitle(String title) {
		setTitle(title);
	}

	@Override
	protected void handleIntent(Intent intent) {
		chatType = intent.getIntExtra("type", -1);
        if(chatType == EMMessage.ChatType.GroupChat.ordinal()){//group chat
        	toChatUsername = intent.getStringExtra("hxid");
        }else{
            //the chat id is the easemob user name rather than uid, so strip the "user" prefix
            requireListModel = (RequireListModel) intent.getSerializableExtra("require");
            if (requireListModel != null) {
                uid = requireListModel.uid;
            } else {
                uid = intent.getStringExtra("id");
            }
            toChatUsername = intent.getStringExtra("hxid");
			// Without a uid it is taken from hxid, so "user123" gives "123"; with a uid, hxid is
			// rebuilt from it and the intent's hxid is ignored.
			if (TextUtils.isEmpty(uid)) {
				uid = toChatUsername.replace("user", "");
			} else {
				toChatUsername = FiccUtil.buildEasemobName(uid);
			}
        }
	}
}

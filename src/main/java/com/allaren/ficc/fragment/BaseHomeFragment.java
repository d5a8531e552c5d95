/*
 * Shared top bar for home tabs: the left icon opens messages, and the right icon opens the user's
 * own page, or the login screen when no user is logged in. The message-count text view is
 * registered with TopMsgCountController.
 */
package com.allaren.ficc.fragment;

import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.ImAct;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.MineAct;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.viewcontroller.TopMsgCountController;

public abstract class BaseHomeFragment extends TopBarFragment {

	private TextView tv_msg_count;

	@Override
	protected void onCreateLeftAndRight() {
		initLeftAndRight();
		tv_msg_count = (TextView) frag_toolbar.findViewById(R.id.tv_msg_count);
		setLeftIcon(R.drawable.ic_top_msg);
		setRightIcon(R.drawable.ic_top_user);
		TopMsgCountController.getInstance().add(tv_msg_count);
	}

	@Override
	protected void on_right_click() {
		if (checkLogin()) {
			FiccToAct.toAct(mContext, MineAct.class);
		}
	}

	@Override
	protected void on_left_click() {
		FiccToAct.toAct(mContext, ImAct.class);
	}

	/**
	 * When it returns false, it has already started the login screen as a side effect.
	 */
	private boolean checkLogin() {
		boolean is_login = true;
		if (!UserManager.isLogin()) {
			FiccToAct.toAct(mContext, LoginAct.class);
			is_login = false;
		}
		return is_login;
	}
}

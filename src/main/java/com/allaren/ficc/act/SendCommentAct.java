/*
 * Screen that shows the comment layout without a toolbar; a tap on its root view hides the soft
 * keyboard and closes the screen.
 */
package com.allaren.ficc.act;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.allaren.ficc.R;

public class SendCommentAct extends BaseAct {
	/**
	 * 输入法
	 */
	private InputMethodManager ims;
	private LinearLayout ll_bottom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLayout(R.layout.act_send_comment);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		setListenerToRootView();
		// Assigned after the click listener is installed, which works because ims is read only
		// when a click happens.
		ims = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	@Override
	public boolean isSupportToolBar() {
		return false;
	}

	/**
	 * 点击根布局时收起输入法并关闭页面
	 */
	private void setListenerToRootView() {
		// Looks up the root through the window's decor view using the layout's rootview id.
		View rootview = getWindow().getDecorView().findViewById(R.id.rootview);
		rootview.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// HIDE_NOT_ALWAYS asks the system to hide the keyboard unless it was shown
				// explicitly by the user.
				ims.hideSoftInputFromWindow(v.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				SendCommentAct.this.finish();
			}
		});
		rootview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			}
		});
	}
}

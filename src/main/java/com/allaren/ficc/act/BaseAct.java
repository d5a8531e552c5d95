/*
 * Base activity for the app's screens. onCreate pushes it onto ActManager, lets subclasses read
 * the intent, sets the shared frame layout, and optionally joins the event bus; onDestroy undoes
 * each step and cancels tagged requests. Subclasses then call setLayout or setFragmentLayout, and
 * the hooks needEmptyView, needShadowView and isSupportToolBar decide which empty view, shadow and
 * top bar are added. The title, top-bar buttons, loading overlay and empty or network-error view
 * are driven by protected helpers that need those views to exist.
 */
package com.allaren.ficc.act;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.manager.ActManager;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.view.AnimLoadingDialog;
import com.umeng.analytics.MobclickAgent;

public class BaseAct extends FragmentActivity{

	/**
	 * The runtime subclass's simple name, used as the analytics page name in onResume and onPause.
	 */
	protected final String    TAG = getClass().getSimpleName();

	private TextView          tv_left;
	private TextView          tv_right;
	private TextView          tv_title;

	private FrameLayout       fl_container;
	private View              shadow;
	private View              empty;
	private TextView          tv_empty;
	private ImageView         iv_empty;
	
	private RelativeLayout    rl_loading;
	
	protected LinearLayout ll_top_right;
	protected LinearLayout ll_top_left;

	protected RelativeLayout   top_bar;
    private ViewStub vs_toolbar;

	protected LinearLayout ll_root;

	/**
	 * Assigned after handleIntent has run, so it is still null inside handleIntent.
	 */
	protected Context         mContext; 

	private AnimLoadingDialog dialog;
	/**
	 * When non-empty, onDestroy cancels the pending FiccRequest calls tagged with it.
	 */
	protected String          requestTag;
	/**
	 * Set when the launching intent carries data; a screen launched that way which is alone in the
	 * stack goes to the main screen on back.
	 */
	protected boolean isFromAction = false;
	

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActManager.getInstance().push(this);
		// Runs before setContentView, so overrides must not touch views or mContext here.
		handleIntent(getIntent());
		mContext = this;
		setContentView(R.layout.act_base_layout);
		fl_container = (FrameLayout) findViewById(R.id.fl_container);
		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		
		if(needEventBus()){
			FiccApp.getBus().register(this);
		}
		// Returning false runs the handler once, at the first idle moment after the subclass's
		// onCreate has finished.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {  
            @Override  
            public boolean queueIdle() {
            	onFinishInflate();
                return false;  
            }  
        });
	}
	protected boolean isFromAction(){
		return isFromAction;
	}
	protected boolean needEventBus(){
		return false;
	}
	/**
	 * For a "noti" launch the "msg" extra must be present, since its sender's conversation is
	 * looked up to mark it read.
	 */
	protected void handleIntent(Intent intent){
		if(intent.getData() != null){
			isFromAction = true;
		}
		String from = intent.getStringExtra("from");
		if ("noti".equals(from)) {
			EMMessage message = intent.getParcelableExtra("msg");
			EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
			conversation.markMessageAsRead(message.getMsgId());
		}
	}
	protected void onFinishInflate() {
		
	}
	/**
	 * A subclass may return a view that showEmptyView hides.
	 */
	protected View getViewHideErro(){
		return null;
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
		MobclickAgent.onResume(this);
	}

	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
		MobclickAgent.onPause(this);
	}
	public void setLayout(int layoutResID) {
		setLayout(layoutResID, true);
	}
	
	/**
	 * Call after BaseAct.onCreate. Views added later draw above earlier ones in the frame, so the
	 * empty view covers the content and the shadow covers both.
	 */
	public void setLayout(int layoutResID, boolean showHomeAsUp) {
		rl_loading = (RelativeLayout) findViewById(R.id.rl_loading);
		View view = LayoutInflater.from(this).inflate(layoutResID, null);
		fl_container.addView(view);
		if(needEmptyView()){
			empty = LayoutInflater.from(this).inflate(R.layout.layout_empty, null);
			empty.setVisibility(View.GONE);
			tv_empty = (TextView) empty.findViewById(R.id.tv_empty);
			iv_empty = (ImageView) empty.findViewById(R.id.iv_empty);
			fl_container.addView(empty);
		}
		if(needShadowView()){
			shadow = LayoutInflater.from(this).inflate(R.layout.view_shadow, null);
			fl_container.addView(shadow);	
		}
		if(isSupportToolBar()){
			setupToolBar(showHomeAsUp);
		}
	}
	/**
	 * Adds only the top bar; the empty view and loading overlay are set only in setLayout, so
	 * their helpers need setLayout.
	 */
	public void setFragmentLayout() {
		setupToolBar(true);
	}
	public boolean isSupportToolBar() {
		return true;
	}
	protected boolean isToolBarTransparent(){
		return false;
	}
	protected boolean needEmptyView() {
		return false;
	}

	/**
	 * A ViewStub inflates only once and then leaves the hierarchy, so this must run at most once
	 * per activity.
	 */
	public void setupToolBar(boolean showHomeAsUp){
		vs_toolbar = (ViewStub) findViewById(R.id.vs_toolbar);
		vs_toolbar.setLayoutResource(R.layout.top_bar);
        top_bar = (RelativeLayout) vs_toolbar.inflate();
        ll_top_left = (LinearLayout) findViewById(R.id.ll_top_left);
        ll_top_right = (LinearLayout) findViewById(R.id.ll_top_right);
		tv_title = (TextView) findViewById(R.id.tv_top_bar_title);
		tv_left = (TextView) findViewById(R.id.tv_top_bar_left);
		tv_right = (TextView) findViewById(R.id.tv_top_bar_right);
		if(showHomeAsUp){
			ll_top_left.setVisibility(View.VISIBLE);
			ll_top_left.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					on_back_click();
				}
			});
			tv_left.setBackgroundResource(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
		}
		if(isToolBarTransparent()){
			top_bar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
	}

	/**
	 * Both arguments are resource ids; nothing changes when the top bar is not supported.
	 */
	protected void setTopBarBacgroundColor(int bgColor,int leftRightSelector){
		if(isSupportToolBar())
		{
			top_bar.setBackgroundColor(getResources().getColor(bgColor));
			ll_top_left.setBackgroundResource(leftRightSelector);
			ll_top_right.setBackgroundResource(leftRightSelector);
		}
	}

	/**
	 * Makes the title visible as well as setting it, while setTitle(int) sets only the text.
	 */
	protected void setTitle(String title) {
		tv_title.setVisibility(View.VISIBLE);
		tv_title.setText(title);
	}

	public void setTitle(int resId) {

		tv_title.setText(resId);
	}
	/**
	 * Passing -1 hides the right button but keeps its space.
	 */
	protected void setRightIcon(int resId) {
		if(resId != -1){
			ll_top_right.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					on_right_click();
				}
			});
			ll_top_right.setVisibility(View.VISIBLE);
			tv_right.setBackgroundResource(resId);
		}else {
			ll_top_right.setVisibility(View.INVISIBLE);
		}
	}
	protected void setRightText(CharSequence right) {
		setRightText(right, -1);
	}
	/**
	 * A color of -1 keeps the current text color; any other value is a color resource id.
	 */
	protected void setRightText(CharSequence right, int color) {
		if (color != -1) {
			tv_right.setTextColor(getResources().getColor(color));
		}
		ll_top_right.setVisibility(View.VISIBLE);
		tv_right.setText(right);
		ll_top_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				on_right_click();
			}
		});
	}
	protected void setLeftText(CharSequence left) {
		ll_top_left.setVisibility(View.VISIBLE);
		tv_left.setText(left);
		ll_top_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				on_left_click();
			}
		});
	}

	/**
	 * A screen launched with intent data that is alone in the stack opens the main screen and
	 * finishes; any other screen takes the normal back path.
	 */
	protected void on_back_click() {
		if(isFromAction && ActManager.getInstance().isOnlyInStack(this)){
			ActManager.getInstance().toMain(this);
			finish();
		}else{
			onBackPressed();
		}
	}

	protected void on_right_click() {
		
	}

	protected void on_left_click() {
		
	}

	protected boolean needShadowView() {
		return false;
	}
	
	public View getShadowView() {
		return shadow;
	}

	/**
	 * Disables the given view until the dialog is cancelled or dismissAnimLoading runs. Outside
	 * touches do not cancel it, and each call replaces the stored dialog.
	 */
	protected void showAnimLoading(View view) {
		if (view != null) view.setEnabled(false);
		dialog = new AnimLoadingDialog(this).setWatchOutsideTouch(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (view != null) view.setEnabled(true);
			}
		});
		dialog.show();
	}

	protected void dismissAnimLoading(View view) {
		if (view != null) view.setEnabled(true);
		if(dialog != null && dialog.isShowing()){
			dialog.dismiss();
		}
	}
	
	/**
	 * The overlay is found in setLayout, so this needs setLayout first.
	 */
	protected void loading(boolean isLoading) {
		if (isLoading) {
			rl_loading.setVisibility(View.VISIBLE);
		} else {
			rl_loading.setVisibility(View.GONE);
		}
	}
	
	protected void showEmptyView(String tips) {
		if(getViewHideErro() != null){
			getViewHideErro().setVisibility(View.GONE);
		}
		empty.setVisibility(View.VISIBLE);
		iv_empty.setBackgroundResource(R.drawable.ic_no_data);
		tv_empty.setText(tips);
	}
	protected void hideEmptyView() {
		empty.setVisibility(View.GONE);
	}
	/**
	 * Taps on the error view call on_erro_click, and this listener stays set after the view
	 * changes.
	 */
	protected void showNetErro() {
		empty.setVisibility(View.VISIBLE);
		tv_empty.setText("当前网络异常，请稍后重试");

		iv_empty.setBackgroundResource(R.drawable.ic_no_net);
		empty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				on_erro_click();
			}
		});
	}
	protected void on_erro_click(){
		
	}

	/**
	 * BaseFragmentAct adds its fragment to this container.
	 */
	protected int getFragmentContainer() {
		return fl_container.getId();
	}

	public void hideKeyboard() {

	}

	/**
	 * Return true to consume the back key yourself.
	 */
	protected boolean onKeyBack() {
		return false;
	}
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		// Back acts on key release. When onKeyBack returns true, handled stays true and the
		// default back never runs; back key-down events go to the default handling.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if(isFromAction && ActManager.getInstance().isOnlyInStack(this)){
				ActManager.getInstance().toMain(this);
				finish();
			}else{
				if (!onKeyBack()) {
					handled = super.dispatchKeyEvent(event);
				}
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(needEventBus()){
			FiccApp.getBus().unregister(this);
		}
		if (!TextUtils.isEmpty(requestTag)) {
			FiccRequest.getInstance().cancelPendingRequests(requestTag);
		}
		ActManager.getInstance().pop(this);
	}
	
}

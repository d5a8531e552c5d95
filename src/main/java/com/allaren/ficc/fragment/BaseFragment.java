/*
 * Base for the app's fragments: it builds the view once, caches it in root, and hands the same
 * tree back whenever the fragment's view is recreated. Subclasses supply content through the
 * one-argument onCreateView and turn on features with the need* hooks: a themed inflater, an
 * empty-state overlay, and event-bus registration. Lifecycle methods come in pairs, so the bus
 * registration made in onCreate is undone in onDestroy. onDestroy also cancels requests tagged
 * with requestTag, and page timing is reported to analytics between onResume and onPause.
 */
package com.allaren.ficc.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.net.FiccRequest;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {

	protected View root;
	public Context mContext;
	protected String requestTag;
	protected final String TAG = this.getClass().getSimpleName();
	private View base_layout;
	private FrameLayout fl_container;
	protected View empty;
	protected TextView tv_empty;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (needEventBus()) {
			FiccApp.getBus().register(this);
		}

		// Returning false removes the idle handler after its first run, so onFinishInflate fires
		// once, when the main queue first goes idle after creation.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			@Override
			public boolean queueIdle() {
				onFinishInflate();
				return false;
			}
		});
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Only the first call builds the tree. Later calls detach the cached root from its old
		// parent, because a view that already has a parent cannot be added to the new container.
		if (root == null) {
			if (needTheme()) {
				Context contextThemeWrapper = new ContextThemeWrapper(
						getActivity(), getThemeId());
				inflater = inflater.cloneInContext(contextThemeWrapper);
			}
			root = onCreateView(inflater);
			if (needEmptyView()) {
				// The content and the empty view share one FrameLayout. The empty view is added
				// second, so it draws above the content when shown, and root becomes the wrapper.
				base_layout = inflater.inflate(R.layout.act_base_layout,
						null);
				fl_container = (FrameLayout) base_layout
						.findViewById(R.id.fl_container);
				fl_container.addView(root);
				empty = inflater.inflate(R.layout.layout_empty,
						null); 
				empty.setVisibility(View.GONE);
				tv_empty = (TextView) empty.findViewById(R.id.tv_empty);
				fl_container.addView(empty);
				root = base_layout;
			}
		} else {
			if (root.getParent() != null) {
				((ViewGroup) root.getParent()).removeView(root);
			}
		}
		// This runs on every view creation, including when the cached tree is reused.
		onViewInflated();
		return root;
	}

	protected void onFinishInflate() {

	}

	protected void onViewInflated() {

	}

	public abstract View onCreateView(LayoutInflater inflater);

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mContext = activity;
	}

	protected View inflateContent(LayoutInflater inflater, int layoutId) {
		return inflater.inflate(layoutId, null);
	}

	protected boolean needTheme() {
		return false;
	}

	protected int getThemeId() {
		return -1;
	}

	protected boolean needEventBus() {
		return false;
	}

	protected boolean needEmptyView() {
		return false;
	}

	/**
	 * empty and tv_empty exist only when needEmptyView returned true while the view was being
	 * built.
	 */
	protected void showEmptyView(String emptyText) {
		empty.setVisibility(View.VISIBLE);
		tv_empty.setText(emptyText);
		onEmpthViewShow();
	}

	protected void hideEmptyView() {
		if (empty != null) {
			if(empty.getVisibility() == View.VISIBLE)
			empty.setVisibility(View.GONE);
		}
	}

	protected void onEmpthViewShow() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (!TextUtils.isEmpty(requestTag)) {
			FiccRequest.getInstance().cancelPendingRequests(requestTag);
		}
		// needEventBus must give the same answer here as in onCreate, so that this unregister
		// matches the earlier register.
		if (needEventBus()) {
			FiccApp.getBus().unregister(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}

}

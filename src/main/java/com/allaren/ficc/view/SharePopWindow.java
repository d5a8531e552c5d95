/*
 * Shows a share panel popup of a given size with two share targets and a cancel button. share
 * stores the ShareInfo and shadow view, plays the panel's enter animation with a shadow fade-in,
 * and places the window at a vertical offset computed in the constructor. The two targets call
 * ShareUtil.shareWeixin with false for iv_wx_friend and true for iv_wx_circle. dismiss is
 * overridden so the panel plays its exit animation and the window closes only when that animation
 * ends.
 */
package com.allaren.ficc.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.ShareUtil;

/**
 * 自定义分享PopWindow
 * 
 */
public class SharePopWindow extends PopupWindow implements View.OnClickListener {

	private View mContentView, mViewShadow,ll_share;
	private Activity mContext;
	private final ClipboardManager manager;
	private ShareUtil.ShareInfo mInfo;
	ImageView iv_wx_friend;
	ImageView iv_wx_circle;
	TextView tv_cancel;
	/**
	 * Vertical offset for showAtLocation: the second value from FiccUtil.getWH minus the popup
	 * height, computed once.
	 */
	private int y;

	public SharePopWindow(Context context, int width, int height) {
		super(context);
		mContext = (Activity) context;
		y = FiccUtil.getWH(mContext)[1]-height;
		mContentView = LayoutInflater.from(context).inflate(R.layout.pop_share, null);
		ll_share = mContentView.findViewById(R.id.ll_share);
		manager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		this.setContentView(mContentView);
		setWidth(width);
		setHeight(height);
		setFocusable(true);
		setOutsideTouchable(true);
		// A non-null background lets outside touches and back presses dismiss the popup.
		this.setBackgroundDrawable(new ColorDrawable());
		initView();
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				hideShadow();
			}
		});
		// A tap on the content view itself closes the sheet; child views with their own listeners
		// handle their own taps.
		mContentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	@Override
	public void dismiss() {
		Animation animation = AnimationUtils.loadAnimation(mContext,R.anim.share_pop_exit);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// Posting moves the real dismissal out of the animation callback to a later pass
				// of the UI thread's queue.
				mContentView.post(new Runnable() {
					@Override
					public void run() {
						// super.dismiss skips this override, so the exit animation does not
						// restart. The dismiss listener then runs hideShadow a second time.
						SharePopWindow.super.dismiss();
					}
				});
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		ll_share.startAnimation(animation);
		// The shadow fade-out starts alongside the exit animation, not after it.
		hideShadow();
	}

	/**
	 * info must be set here before any share button is tapped, since onClick passes mInfo to
	 * ShareUtil. v is both the shadow layer and the anchor.
	 */
	public void share(View v,ShareUtil.ShareInfo info) {
		this.mInfo=info;
		mViewShadow = v;
		showShadow();
		// Gravity 0 places the window from the top-left, so y is measured down from the top edge.
		showAtLocation(v, 0, 0, y);
	}

	private void initView() {
		iv_wx_friend = (ImageView) mContentView.findViewById(R.id.iv_wx_friend);
		iv_wx_circle = (ImageView) mContentView.findViewById(R.id.iv_wx_circle);
		tv_cancel = (TextView) mContentView.findViewById(R.id.tv_cancel);
		iv_wx_friend.setOnClickListener(this);
		iv_wx_circle.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 取消
		case R.id.tv_cancel:
			dismiss();
			break;
		//点击微信好友
		case R.id.iv_wx_friend:
			ShareUtil.shareWeixin(mContext,mInfo,false);
			dismiss();
			break;
			//点击朋友圈
		case R.id.iv_wx_circle:
			ShareUtil.shareWeixin(mContext,mInfo,true);
			dismiss();
			break;
		}
	}


	private void showShadow() {
		// The panel slides in while the shadow fades to alpha 1 over 300 ms.
		ll_share.startAnimation(AnimationUtils.loadAnimation(mContext,R.anim.share_pop_enter));
		mViewShadow.animate().alpha(1).setDuration(300).setListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
				mViewShadow.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation) {

			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}
		}).start();
	}

	private void hideShadow() {
			// Below API 14 no fade runs and the shadow keeps its current visibility.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mViewShadow.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationStart(Animator animation) {
						mViewShadow.setVisibility(View.VISIBLE);
					}

					@Override
					public void onAnimationEnd(Animator animation) {
						// Set to GONE only after alpha reaches 0, so the fade stays visible to the
						// end.
						mViewShadow.setVisibility(View.GONE);
					}

					@Override
					public void onAnimationCancel(Animator animation) {

					}

					@Override
					public void onAnimationRepeat(Animator animation) {

					}
				}).start();
			}

	}
}

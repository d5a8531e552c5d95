/*
 * Builds a banner carousel: a LoopViewPager with a row of dot indicators laid over its bottom
 * centre, filled by displayBanner from a list of BannerModel. A Runnable posted on mHandler moves
 * the pager forward every MILLISECONDS and reposts itself, so scrolling continues until its
 * callbacks are removed. Touching the view pauses that loop on press and starts it again on
 * release. Each page selection repaints the dots to match.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.allaren.ficc.R;
import com.allaren.ficc.adapter.BannerPagerAdapter;
import com.allaren.ficc.model.BannerModel;
import com.allaren.ficc.util.FiccUtil;

import java.util.List;

public class BannerView extends FrameLayout implements ViewPager.OnPageChangeListener
{
	private LoopViewPager vp;
	/**
	 * Carries the auto-scroll Runnable; release sets it to null, and stopLoop checks for that.
	 */
	private Handler mHandler = new Handler();
	/**
	 * ms
	 */
	private static final int MILLISECONDS = 5000;
	private LinearLayout ll_indicator;
	/**
	 * The pending scroll Runnable keeps the banner count it was built with, so it must be rebuilt
	 * whenever the banner list changes.
	 */
	private AutoScrollThread autoScrollThread;
	/**
	 * Banner count from the last displayBanner call, used when loopBanners builds a new scroll
	 * Runnable.
	 */
	private int size;

	public BannerView(Context context)
	{
		super(context);
		init(context);
	}

	public BannerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
    }

	private void init(Context context)
	{
		int h = FiccUtil.getScaleHeight(600,200);
		int pad = FiccUtil.getPXbyDP(context,6);
		// The pager's height is the scaled height plus the bottom padding, so the padding does not
		// take space from the page area.
		int realH = h+pad;
		//init ViewPager
		vp = new LoopViewPager(context);
		vp.setPadding(0,0,0,pad);
		// These ids let displayBanner find the pager and indicator row again with findViewById.
		vp.setId(R.id.banner_pager);
		FrameLayout.LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, realH);
		vp.setLayoutParams(params);
		addView(vp);
		ll_indicator = new LinearLayout(context);
		ll_indicator.setId(R.id.banner_indicator);
		ll_indicator.setOrientation(LinearLayout.HORIZONTAL);
		int dp_padding = FiccUtil.getPXbyDP(context,4);
		ll_indicator.setPadding(0, dp_padding, 0, dp_padding);
		params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params.setMargins(0,0,0,FiccUtil.getPXbyDP(context, 10));
		// The indicator row overlays the pager's bottom edge, centred and raised by a 10dp margin.
		params.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		ll_indicator.setLayoutParams(params);
		addView(ll_indicator);

		// The page-change listener is attached only after a 500 ms delay, so page selections
		// before then do not repaint the dots.
		postDelayed(new Runnable() {
			@Override
			public void run()
			{
				vp.setOnPageChangeListener(BannerView.this);
			}
		}, 500);

	}

	public void displayBanner(List<BannerModel> models)
	{
		// A null list leaves the current pages, dots and scrolling as they are.
		if(models == null)
			return;
		size = models.size();
		// The field vp, set by init, is the pager found here by its id.
		vp = (LoopViewPager) findViewById(R.id.banner_pager);
		LinearLayout ll_indicator = (LinearLayout) findViewById(R.id.banner_indicator);
		vp.setAdapter(new BannerPagerAdapter(models,getContext()));
		createIndicator(ll_indicator,models.size());
		// the scroll of an earlier display counted that display's banners
		stopLoop();
		autoScrollThread = null;
		// With zero or one banner, no auto-scroll is started.
		if(models.size()>1)
		loopBanners();
	}

	public void startLoop()
	{
		loopBanners();
	}

	public void stopLoop()
	{
		if(mHandler!=null)
		{
			mHandler.removeCallbacks(autoScrollThread);
		}
	}

	private void loopBanners()
	{
		// Builds the Runnable lazily with the current size. Any pending post is removed before
		// posting again, so repeated calls leave one pending post and restart the full delay.
		if(autoScrollThread==null)
			autoScrollThread = new AutoScrollThread(size);
		mHandler.removeCallbacks(autoScrollThread);
		mHandler.postDelayed(autoScrollThread, MILLISECONDS);
	}

	public void release()
	{
		// Drops every pending callback and message on the handler, including the scroll Runnable.
		mHandler.removeCallbacksAndMessages(null);
		autoScrollThread = null;
		mHandler = null;
	}

	private void createIndicator(LinearLayout ll_indicator, int size)
	{
		ll_indicator.removeAllViews();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		for(int i = 0;i<size;i++){
			ImageView iv = new ImageView(getContext());
			// Dot 0 starts selected; changeIndicator repaints all dots when a page is selected.
			if(i==0)
			iv.setImageResource(R.drawable.dot_selected);
			else
			iv.setImageResource(R.drawable.dot_normal);
			if(i<size-1)
			params.setMargins(0, 0, 10, 0);
			ll_indicator.addView(iv,i,params);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	@Override
	public void onPageSelected(int position)
	{
		changeIndicator(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	private void changeIndicator(int position)
	{
		if(ll_indicator!=null)
		{
			// Repaints by index: only the dot whose index equals position is marked selected, so a
			// position at or past the dot count selects none.
			for(int i = 0;i<ll_indicator.getChildCount();i++)
			{
				ImageView iv = (ImageView) ll_indicator.getChildAt(i);
				if(i==position)
					iv.setImageResource(R.drawable.dot_selected);
				else
					iv.setImageResource(R.drawable.dot_normal);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent event)
	{
		// Masking removes the pointer-index bits so the action can be compared with ACTION_DOWN
		// and ACTION_UP. A press pauses the auto-scroll and a release restarts it through
		// loopBanners, with a fresh delay. Other actions change nothing, and every event is still
		// dispatched normally.
		switch (event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
				stopLoop();
				break;
			case MotionEvent.ACTION_UP:
				startLoop();
				break;
		}
		return super.dispatchTouchEvent(event);
	}

	private class AutoScrollThread implements Runnable
	{
		int count;
		public AutoScrollThread(int count)
		{
			this.count = count;
		}
		@Override
		public void run()
		{

			// With count 3 and current item 2, index becomes 3 and wraps to 0. The pager is moved
			// there with animation, and the Runnable reposts itself for the next step.
			int index = vp.getCurrentItem();
			index++;
			if(index>=count)
				index = 0;
			vp.setCurrentItemWithLoop(index,true,count);
			mHandler.postDelayed(this, MILLISECONDS);
		}
	}
}

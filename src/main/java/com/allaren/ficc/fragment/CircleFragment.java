/*
 * Home tab with two pages in a pager tied to the top-bar tab indicator: FollowFragment at position
 * 0 and FindFragment at position 1. It opens on page 1 when no user is logged in or when the
 * "index" argument is 1, and it jumps there later on an "action_to_find" bus event. A red-dot hint
 * on the tab follows the "new_active_tip" preference and the "action_show_active_noti" event.
 * Selecting page 1 clears both the dot and the preference.
 */
package com.allaren.ficc.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.allaren.ficc.R;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

public class CircleFragment extends BaseHomeFragment {

	private ViewPager viewPager;
	private boolean toFind;

	public static CircleFragment newInstance() {
		return new CircleFragment();
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Arguments are optional; without them toFind stays false.
		if (getArguments() != null) {
			toFind = getArguments().getInt("index") == 1;
		}
	}

	private class CirclePagerAdapter extends FragmentPagerAdapter {

		public CirclePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return position == 0 ? FollowFragment.newInstance() : FindFragment
					.newInstance();
		}

		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return position == 0 ? "关注" : "发现";
		}
	}

	@Override
	public View getContentView(LayoutInflater inflater) {
		View frag_circle = inflater.inflate(R.layout.frag_circle, null);
		viewPager = (ViewPager) frag_circle.findViewById(R.id.viewPager);
		// The child fragment manager keeps the pager's fragments scoped to this fragment.
		viewPager.setAdapter(new CirclePagerAdapter(getChildFragmentManager()));
		tabPageIndicator.setViewPager(viewPager);
		// This jump happens before the page listener is attached, so it logs no tab event and does
		// not clear the preference. The dot check below skips the hint whenever page 1 is current.
		if (!UserManager.isLogin() || toFind) {
			viewPager.setCurrentItem(1);
		}
		tabPageIndicator
				.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
					@Override
					public void onPageScrolled(int i, float v, int i1) {

					}

					@Override
					public void onPageSelected(int i) {
						switch (i) {
						case 0:
							MobclickAgent.onEvent(mContext,
									"tap_circle_tab_follow");
							break;
						case 1:
							// 关闭发现更多提示
							showNotiRed(false);
							SharedPreferencesUtil.instance().putBooleanExtra(
									"new_active_tip", false);
							MobclickAgent.onEvent(mContext,
									"tap_circle_tab_discover");
							break;
						}
					}

					@Override
					public void onPageScrollStateChanged(int i) {

					}
				});

		// tabPageIndicator中显示新动态红点
		if (SharedPreferencesUtil.instance().getBooleanExtra("new_active_tip",
				false) && viewPager.getCurrentItem() != 1) {
			showNotiRed(true);
		}

		return frag_circle;
	}

	@Override
	protected int getType() {
		return TYPE_TAB;
	}

	@Override
	protected boolean needEventBus() {
		return true;
	}

	@Subscribe
	public void onRecIntent(Intent intent) {
		switch (intent.getAction()) {
		case "action_to_find":
			// getActivity is checked so that an event arriving while the fragment is detached does
			// not move the pager.
			if (getActivity() != null && viewPager.getCurrentItem() != 1) {
				viewPager.setCurrentItem(1);
			}
			break;
		case "action_show_active_noti":
			if (viewPager.getCurrentItem() != 1) {
				showNotiRed(true);
			}
			break;
		}
	}
}

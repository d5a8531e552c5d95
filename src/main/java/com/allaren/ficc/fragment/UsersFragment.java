/*
 * Top-level people tab that puts two pages in a ViewPager, discovery (FindUsersFragment) and the
 * people repository (SearchUsersFragment), and links it to the tabPageIndicator provided by the
 * base class. Page selections and taps on the search bar are logged as MobclickAgent events.
 * Intents from the event bus switch to the repository page or update the hint that shows how many
 * verified users there are.
 */
package com.allaren.ficc.fragment;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.SearchUserAct;
import com.allaren.ficc.util.FiccToAct;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

/**
 * 一级页面 职场人 主界面
 */
public class UsersFragment extends BaseHomeFragment implements  View.OnClickListener{
    private LinearLayout ll_search;

    private ViewPager viewPager;


    /**
     * The verified-user count is written to this view's hint, not its text, so it shows only while
     * the text is empty.
     */
    private TextView tv_user_total;

    public static UsersFragment newInstance() {
        return new UsersFragment();
    }

    @Override
    public View getContentView(LayoutInflater inflater) {
        View frag_users = inflateContent(inflater, R.layout.frag_users);
        ll_search = (LinearLayout) frag_users.findViewById(R.id.ll_search);
        ll_search.setOnClickListener(this);
        tv_user_total = (TextView) frag_users.findViewById(R.id.tv_user_total);
        viewPager = (ViewPager) frag_users.findViewById(R.id.viewPager);
        viewPager.setAdapter(new UsersPagerAdapter(getChildFragmentManager()));

        tabPageIndicator.setViewPager(viewPager);
        // The listener only logs analytics events; it does not change which page is shown.
        tabPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                switch (position){
                    case 0:
                        MobclickAgent.onEvent(mContext,"tap_people_tab_discover");
                        break;
                    case 1:
                        MobclickAgent.onEvent(mContext,"tap_people_tab_peoplerepository");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        return frag_users;
    }

    @Override
    protected boolean needEventBus() {
        // Must stay true for onRecIntent to receive bus events.
        return true;
    }

    @Override
    protected int getType() {
        return TYPE_TAB;
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        switch (intent.getAction()) {
            // A search request and a filter request both jump to the people repository page at
            // index 1.
            case "action_users_search_frag":
            case "action_users_frag_sift":
                viewPager.setCurrentItem(1);
                break;
            case "action_users_refresh_totalcount":
                // A missing "count" extra shows 0 users.
                tv_user_total.setHint(String.format("已有%d位实名认证的小伙伴",intent.getIntExtra("count", 0)));
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ll_search:
                MobclickAgent.onEvent(mContext,"tap_people_tab_searchbar");
                // Opens user search with "from" set to "index", which tells the search screen
                // where it was opened from.
                FiccToAct.toAct(mContext, SearchUserAct.class, "from", "index");
                break;
        }
    }


    /**
     * A FragmentPagerAdapter keeps the fragments it creates in the child FragmentManager, so
     * getItem runs only when a page is not already there. Position 0 is discovery, and any other
     * position is the repository.
     */
    private class UsersPagerAdapter extends FragmentPagerAdapter {
        public UsersPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return FindUsersFragment.newInstance();
                default:
                    return SearchUsersFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching the two titles in getPageTitle.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ?  "发现" : "人脉库";
        }
    }



}

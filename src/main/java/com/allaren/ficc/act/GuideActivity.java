/*
 * Shows a four-page swipeable guide of full-screen images and closes itself when the user leaves
 * it. GuideAdapter inflates one view per page and caches it by position. A page-change listener
 * swaps the dot indicator for the skip text on the last page. The activity finishes when the user
 * keeps dragging past the last page or taps the skip text.
 */
package com.allaren.ficc.act;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.util.FiccUtil;
import com.viewpagerindicator.CirclePageIndicator;

public class GuideActivity extends Activity {

    private ViewPager viewpager;
    private CirclePageIndicator indicator;
    private TextView tv_break;
    private GuideAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_welcome_guice);
        tv_break = (TextView) findViewById(R.id.tv_break);
        viewpager = (ViewPager) findViewById(R.id.viewpager);
        indicator = (CirclePageIndicator) findViewById(R.id.indicator);

        int width = FiccUtil.getWH(this)[0];
        int height = FiccUtil.getWH(this)[1];

        // The pager is sized explicitly to the width and height from FiccUtil.getWH rather than
        // left to the layout.
        viewpager.getLayoutParams().width = width;
        viewpager.getLayoutParams().height = height;

        mAdapter = new GuideAdapter(this);
        viewpager.setAdapter(mAdapter);
        indicator.setViewPager(viewpager);

        tv_break.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toMain();
            }
        });

        indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Holds the latest scroll state, so onPageScrolled can tell an active drag from a
            // settled position.
            private int currentState;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // dragging further on the last page leaves the guide
                if (position == 3 && positionOffset == 0 && currentState == ViewPager.SCROLL_STATE_DRAGGING) {
                    toMain();
                }
            }

            @Override
            public void onPageSelected(int position) {
                // The last page shows the skip text in place of the dots; any other page shows the
                // dots again.
                if (position == 3) {
                    indicator.setVisibility(View.GONE);
                    tv_break.setVisibility(View.VISIBLE);
                } else {
                    indicator.setVisibility(View.VISIBLE);
                    tv_break.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                currentState = state;
            }
        });


    }


    private void toMain() {
        finish();
    }

    public class GuideAdapter extends PagerAdapter {

        private int[] mRes = {
                R.drawable.img_guide_5,
                R.drawable.img_guide_6,
                R.drawable.img_guide_7,
                R.drawable.img_guide_8
        };
        private Context mContext;
        /**
         * Created lazily on the first instantiateItem; it keeps each inflated page so a revisited
         * position reuses its view.
         */
        private SparseArray<View> mViewCachedArray;

        public GuideAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return mRes.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mViewCachedArray == null) {
                mViewCachedArray = new SparseArray<View>();
            }
            View topLayout = mViewCachedArray.get(position);
            if (topLayout == null) {
                // Inflated without a parent because the view is added to the container by hand
                // below.
                topLayout = LayoutInflater.from(mContext).inflate(R.layout.item_guide, null);
                mViewCachedArray.put(position, topLayout);
            }
            ImageView iv_image = (ImageView) topLayout.findViewById(R.id.iv_image);
            iv_image.setImageResource(mRes[position]);

            container.addView(topLayout);
            return topLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cached view is detached but stays in the cache, so instantiateItem puts the same
            // view back when the page returns.
            View v = mViewCachedArray.get(position);
            if (v != null) {
                container.removeView(v);
            }
        }
    }
}

/*
 * Builds the pages of an activity carousel from a list of ActiveModel. Each page shows the
 * activity image plus either a live countdown to start_at or a status text chosen by comparing
 * limit_at with now. instantiateItem stores the countdown as the page view's tag so that
 * destroyItem can cancel it when the page leaves the pager. setData swaps in a new list and asks
 * the pager to rebuild.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.ActiveAct;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.util.FiccCountDown;
import com.allaren.ficc.util.TimeUtil;
import com.allaren.ficc.view.WebImageView;

import java.util.List;

public class ActivePagerAdapter extends PagerAdapter {
    private List<ActiveModel> models;
    private Context mContext;

    public ActivePagerAdapter(Context ctx, List<ActiveModel> datas) {
        mContext = ctx;
        models = datas;
    }

    public void setData(List<ActiveModel> datas) {
        models = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return models == null ? 0 : models.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // the page's countdown (see instantiateItem) stops with the page
        if (((View) object).getTag() instanceof FiccCountDown) {
            ((FiccCountDown) ((View) object).getTag()).cancel();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the page key, so identity with that view
        // is the match.
        return view.equals(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inflated without a parent; the match-parent size is applied later, when it is added to
        // the container.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_active, null);
        final ActiveModel model;
        WebImageView iv_img = (WebImageView) view.findViewById(R.id.iv_img);
        final LinearLayout ll_time = (LinearLayout) view.findViewById(R.id.ll_time);
        final TextView tv_day = (TextView) view.findViewById(R.id.tv_day);
        final TextView tv_hour = (TextView) view.findViewById(R.id.tv_hour);
        final TextView tv_min = (TextView) view.findViewById(R.id.tv_min);
        final TextView tv_sec = (TextView) view.findViewById(R.id.tv_sec);
        final TextView tv_status = (TextView) view.findViewById(R.id.tv_status);
        model = models.get(position);
        iv_img.setImageUrl(model.icon);
        // Milliseconds until the activity starts; a negative value means it has already started.
        long time = TimeUtil.getMillisSecond(model.start_at) - System.currentTimeMillis();
        // Only a start more than 2 seconds away gets a countdown: 90 seconds ahead ticks down,
        // while 1.5 seconds ahead or already past goes straight to the static status.
        if (time > 2000) {
            FiccCountDown countDown = new FiccCountDown(time);
            countDown.setCounterDownListener(new FiccCountDown.CounterDownListener() {
                @Override
                public void onTick(long millisUntilFinished, String time) {
                    ll_time.setVisibility(View.VISIBLE);
                    // onTick expects a "day:hour:min:sec" string; any other number of fields
                    // leaves the digits as they were but still sets the status text.
                    String[] times = time.split(":");
                    if (times.length == 4) {
                        tv_day.setText(times[0]);
                        tv_hour.setText(times[1]);
                        tv_min.setText(times[2]);
                        tv_sec.setText(times[3]);
                    }
                    tv_status.setText("活动直播");
                }

                @Override
                public void onFinish() {
                    ll_time.setVisibility(View.GONE);
                    tv_status.setText("直播中");
                }
            });
            countDown.start();
            view.setTag(countDown);
        } else {
            ll_time.setVisibility(View.GONE);
            // Past the start, the activity is live while limit_at is still ahead and ended once it
            // has passed.
            if ((TimeUtil.getMillisSecond(model.limit_at) - System.currentTimeMillis()) > 0) {
                tv_status.setText("直播中");
            } else {
                tv_status.setText("已结束");
            }
        }
        // The click captures this page's model, so each page opens ActiveAct with its own
        // activity.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(v.getContext(), ActiveAct.class);
                intent.putExtra("active", model);
                mContext.startActivity(intent);
            }
        });
        container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return view;
    }
}

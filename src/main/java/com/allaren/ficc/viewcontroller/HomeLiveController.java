/*
 * Loads the home screen's live block through a LiveLoader, first in the constructor and again on
 * each refresh(), with this object as the callback. Each callback first calls requestFinished()
 * from MultiRequestController. onSuccess then rebuilds the item rows from scratch, and hides the
 * block when there is nothing to show. One click listener, toLive, serves the title row and every
 * item.
 */
package com.allaren.ficc.viewcontroller;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LiveAct;
import com.allaren.ficc.biz.LoaderCallBack;
import com.allaren.ficc.dataloader.LiveLoader;
import com.allaren.ficc.model.LiveModel;
import com.allaren.ficc.model.resp.LiveResp;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.TimeUtil;

import java.util.List;

/**
 * Home live section (layout_home_live): the latest live items. The title row and each item open
 * LiveAct with the whole list.
 */
public class HomeLiveController extends MultiRequestController implements IController, LoaderCallBack<LiveResp> {

    private Activity mActivity;
    private LinearLayout ll_home_live;
    private LinearLayout ll_live_items;
    private LiveLoader liveLoader;

    public HomeLiveController(Activity activity, View root) {
        mActivity = activity;
        ll_home_live = (LinearLayout) root.findViewById(R.id.ll_home_live);
        ll_live_items = (LinearLayout) root.findViewById(R.id.ll_live_items);
        // toLive is a field initialiser, which runs before the constructor body, so it is already
        // set here.
        root.findViewById(R.id.rl_live_more).setOnClickListener(toLive);
        liveLoader = new LiveLoader(3);
        // The first load starts here, and its callbacks use ll_home_live and ll_live_items, so
        // these must be assigned above this line.
        liveLoader.loadInit(this);
    }

    private View.OnClickListener toLive = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FiccToAct.toAct(mActivity, LiveAct.class);
        }
    };

    @Override
    public void onSuccess(LiveResp resp, int page) {
        // Called first, so every response reaches requestFinished, whether or not it holds data,
        // just as onFailed does.
        requestFinished();
        List<LiveModel> data = resp.result == null ? null : resp.result.data;
        // Old rows are removed before the empty check, so a refresh that returns nothing leaves no
        // stale items inside the hidden block.
        ll_live_items.removeAllViews();
        if (data == null || data.size() == 0) {
            ll_home_live.setVisibility(View.GONE);
            return;
        }
        ll_home_live.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // Each model gives one row. The row shows its time through TimeUtil.getLiveTime, and its
        // content, or its title when the content is empty.
        for (LiveModel model : data) {
            // Inflating with the container as parent but attachToRoot false applies the
            // container's layout params; addView below then attaches the row.
            View item = inflater.inflate(R.layout.item_home_live, ll_live_items, false);
            ((TextView) item.findViewById(R.id.tv_time)).setText(TimeUtil.getLiveTime(model.itime));
            ((TextView) item.findViewById(R.id.tv_content))
                    .setText(TextUtils.isEmpty(model.content) ? model.title : model.content);
            item.setOnClickListener(toLive);
            ll_live_items.addView(item);
        }
    }

    @Override
    public void onFailed(VolleyError error, int page) {
        // A failure leaves the earlier rows and their visibility as they were.
        requestFinished();
    }

    @Override
    public void refresh() {
        liveLoader.loadInit(this);
    }
}

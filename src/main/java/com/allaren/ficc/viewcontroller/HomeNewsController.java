/*
 * Loads the home screen's news block through a NewsLoader, first in the constructor and again on
 * refresh(), with this object as the callback. Each response calls requestFinished() first.
 * onSuccess then rebuilds one row per NewsModel, or hides the block when the list is missing or
 * empty. onFailed leaves what is shown. Each row keeps its own model, so a tap opens that item's
 * url and title in GlobalWebViewActivity.
 */
package com.allaren.ficc.viewcontroller;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.act.GlobalWebViewActivity;
import com.allaren.ficc.act.NewsAct;
import com.allaren.ficc.biz.LoaderCallBack;
import com.allaren.ficc.dataloader.NewsLoader;
import com.allaren.ficc.model.NewsModel;
import com.allaren.ficc.model.resp.NewsResp;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.TimeUtil;

import java.util.List;

/**
 * Home news section (layout_home_news): the first news items. An item opens its page in the web
 * view, and the title row opens NewsAct.
 */
public class HomeNewsController extends MultiRequestController implements IController, LoaderCallBack<NewsResp> {

    private Activity mActivity;
    private LinearLayout ll_home_news;
    private LinearLayout ll_news_items;
    private NewsLoader newsLoader;

    public HomeNewsController(Activity activity, View root) {
        mActivity = activity;
        ll_home_news = (LinearLayout) root.findViewById(R.id.ll_home_news);
        ll_news_items = (LinearLayout) root.findViewById(R.id.ll_news_items);
        root.findViewById(R.id.rl_news_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiccToAct.toAct(mActivity, NewsAct.class);
            }
        });
        newsLoader = new NewsLoader(3);
        // The load starts only after the views and the title-row handler are in place, because
        // onSuccess writes to ll_news_items and ll_home_news.
        newsLoader.loadInit(this);
    }

    @Override
    public void onSuccess(NewsResp resp, int page) {
        requestFinished();
        // A response without a result is treated like an empty list.
        List<NewsModel> data = resp.result == null ? null : resp.result.data;
        // Old rows are cleared before the empty check, so an empty refresh leaves no stale items
        // behind.
        ll_news_items.removeAllViews();
        if (data == null || data.size() == 0) {
            ll_home_news.setVisibility(View.GONE);
            return;
        }
        ll_home_news.setVisibility(View.VISIBLE);
        LayoutInflater inflater = LayoutInflater.from(mActivity);
        // model is final, so each row's click listener keeps its own item after the loop moves on.
        for (final NewsModel model : data) {
            View item = inflater.inflate(R.layout.item_home_news, ll_news_items, false);
            ((TextView) item.findViewById(R.id.tv_title)).setText(model.title);
            ((TextView) item.findViewById(R.id.tv_time)).setText(TimeUtil.getNewsTime(model.itime));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opened the same way as a row of NewsAct.
                    Intent intent = new Intent(mActivity, GlobalWebViewActivity.class);
                    // Unlike FiccToAct.toUri, this does not send "ficc" links to in-app screens:
                    // every url opens in the web view.
                    intent.putExtra("url", model.url);
                    intent.putExtra("title", model.title);
                    // mActivity is an Activity, so no new-task flag is needed, unlike the flag
                    // FiccToAct.start adds for other contexts.
                    mActivity.startActivity(intent);
                }
            });
            ll_news_items.addView(item);
        }
    }

    @Override
    public void onFailed(VolleyError error, int page) {
        // A failure keeps the earlier rows and their visibility.
        requestFinished();
    }

    @Override
    public void refresh() {
        newsLoader.loadInit(this);
    }
}

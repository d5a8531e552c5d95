/*
 * Lists news items in a pull-to-refresh, load-more list, with the paging done by a NewsLoader. The
 * loader reports back through onSuccess and onFailed with a clickType: 0 means an initial or
 * refresh load, and any other value means a load-more. The activity calls loadInit at creation and
 * on refresh, and loadMore when the last row becomes visible. Tapping an item opens
 * GlobalWebViewActivity with the item's url and title.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.NewsAdapter;
import com.allaren.ficc.biz.LoaderCallBack;
import com.allaren.ficc.dataloader.NewsLoader;
import com.allaren.ficc.model.NewsModel;
import com.allaren.ficc.model.resp.NewsResp;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;

public class NewsAct extends BaseListAct implements LoaderCallBack<NewsResp>, SwipeRefreshLayout.OnRefreshListener, LoadMoreListView.OnLastItemVisibleListener {
    private NewsLoader newsLoader;
    private LoadMoreListView lv_news;
    private NewsAdapter newsAdapter;
    private FiccSwipeRefreshLayout swiperefreshlayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_news);
        setTitle("资讯");
        swiperefreshlayout = (FiccSwipeRefreshLayout) this.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        lv_news = (LoadMoreListView) this.findViewById(R.id.lv_news);
        lv_news.setOnLastItemVisibleListener(this);
        newsAdapter = new NewsAdapter(mContext);
        lv_news.setAdapter(newsAdapter);
        // The activity keeps no page counter itself; paging state is whatever NewsLoader holds.
        newsLoader = new NewsLoader(20);
        swiperefreshlayout.setRefreshing(true);
        newsLoader.loadInit(this);
        lv_news.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads the item through parent.getAdapter(), which is whatever adapter the list
                // wraps around newsAdapter, so the row position indexes it directly.
                NewsModel newsModel = (NewsModel) parent.getAdapter().getItem(position);
                Intent intent = new Intent(mContext, GlobalWebViewActivity.class);
                intent.putExtra("url", newsModel.url);
                intent.putExtra("title", newsModel.title);
                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public void onSuccess(NewsResp newsResp, int clickType) {
        // clickType decides which loading indicator to clear: the swipe spinner for a first load,
        // the footer for a load-more.
        if (clickType == 0) {
            swiperefreshlayout.setRefreshing(false);
        } else {
            lv_news.onLastRefreshComplete();
        }
        if (newsResp.result != null && newsResp.result.recordsTotal != 0) {
            // clickType is forwarded so the adapter can tell a first load from a load-more.
            newsAdapter.setData(newsResp.result.data, clickType);
            // Example: with 45 records and 40 loaded, load-more stays on. At 45 loaded the footer
            // hides.
            if (newsAdapter.getCount() >= newsResp.result.recordsTotal) {
                lv_news.noMoreAndHideFooter();
            } else {
                lv_news.setLoadMoreEnable(true);
            }
        } else {
            // The empty view is shown without clearing rows already in the adapter.
            showEmptyView("暂无资讯");
        }
    }

    @Override
    public void onFailed(VolleyError volleyError, int clickType) {
        FiccAlert.showToast(mContext, "网络异常");
        if (clickType == 0) {
            swiperefreshlayout.setRefreshing(false);
        } else {
            lv_news.onLastRefreshComplete();
        }
    }

    @Override
    public void onLastItemVisible() {
        newsLoader.loadMore(this);
    }

    @Override
    public void onNoMoreLoad(LinearLayout footer, ProgressBar pro) {

    }

    @Override
    public void onRefresh() {
        newsLoader.loadInit(this);
    }
}

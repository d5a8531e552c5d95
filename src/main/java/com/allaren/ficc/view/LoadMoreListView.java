/*
 * Adds a load-more footer and end-of-list detection to a plain ListView, the same way the
 * expandable version in this package does. The view takes its own scroll callbacks and forwards
 * each one to an optional outside listener. It then uses two flags to decide what happens when
 * scrolling stops at the bottom. isLoading allows one page request at a time until
 * onLastRefreshComplete. isNoMoreLoad turns that stop into an onNoMoreLoad report instead of a new
 * request.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allaren.ficc.R;

public class LoadMoreListView extends ListView implements AbsListView.OnScrollListener {
    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private View mFooterView;
    private ProgressBar mProgressBar;
    private FrameLayout fl_root;
    private LinearLayout mLayNoMore;
    private TextView tv_more;

    /**
     * True when the last rows are in view as of the latest onScroll; only updated while a
     * last-item listener exists.
     */
    private boolean mLastItemVisible;
    /**
     * Outside listener that still sees every scroll event, since setOnScrollListener is used by
     * the view itself.
     */
    public AbsListView.OnScrollListener mCustomerScrollListener;

    /**
     * Guards against duplicate requests; only onLastRefreshComplete sets it back to false.
     */
    private boolean isLoading;
    private boolean isNoMoreLoad = false;

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Inflating and adding the footer here puts it ahead of any setAdapter call; spinner and
     * no-more row both start as GONE.
     */
    private void init(Context ctx) {
        mFooterView = View.inflate(ctx, R.layout.item_footview, null);
        mProgressBar = (ProgressBar) mFooterView.findViewById(R.id.progressbar);
        mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.text_blue), PorterDuff.Mode.SRC_IN);
        mLayNoMore = (LinearLayout) mFooterView.findViewById(R.id.lay_nomore);
        fl_root = (FrameLayout) mFooterView.findViewById(R.id.fl_root);
        tv_more = (TextView) mFooterView.findViewById(R.id.tv_more);
        mProgressBar.setVisibility(View.GONE);
        mLayNoMore.setVisibility(View.GONE);
        addFooterView(mFooterView);
        setOnScrollListener(this);
    }
    public void setCustomerScrollListener(AbsListView.OnScrollListener customerScrollListener){
        this.mCustomerScrollListener=customerScrollListener;
    }

    public final void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
        mOnLastItemVisibleListener = listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mCustomerScrollListener != null) {
            mCustomerScrollListener.onScrollStateChanged(view, scrollState);
        }
        if (scrollState == SCROLL_STATE_IDLE) {
            // All three conditions must hold: a listener, the end in view, and no request in
            // flight.
            if (mOnLastItemVisibleListener != null && mLastItemVisible && !isLoading) {
                if (isNoMoreLoad) {
                    mOnLastItemVisibleListener.onNoMoreLoad(mLayNoMore, mProgressBar);
                } else {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mLayNoMore.setVisibility(View.GONE);
                    mOnLastItemVisibleListener.onLastItemVisible();
                    // Set after the callback, so a load that the listener finishes synchronously
                    // still leaves the list marked as loading until onLastRefreshComplete runs.
                    isLoading = true;
                }
            }
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (mCustomerScrollListener != null) {
            mCustomerScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }

        if (mOnLastItemVisibleListener != null)
            mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // A new adapter re-enables loading but leaves isLoading and the footer as they were.
        isNoMoreLoad = false;
    }

    /**
     * Marks the end of data, shows the no-more row and lets the listener restyle it.
     */
    public void isNoMoreLoad() {
        isNoMoreLoad = true;
        mLayNoMore.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        if (mOnLastItemVisibleListener != null) {
            mOnLastItemVisibleListener.onNoMoreLoad(mLayNoMore, mProgressBar);
        }
    }

    /**
     * Shows the given text in the no-more row; the flags are not changed.
     */
    public void isEmpty(String tip) {
        mProgressBar.setVisibility(View.GONE);
        mLayNoMore.setVisibility(View.VISIBLE);
        tv_more.setText(tip);
    }

    /**
     * true re-attaches the footer if it was removed and shows the spinner; false shows the no-more
     * row. Either way onNoMoreLoad is called afterwards.
     */
    public void setLoadMoreEnable(boolean visible) {
        if (visible) {
            isNoMoreLoad = false;
            if(getFooterViewsCount()==0) {
                addFooterView(mFooterView);
            }
            mLayNoMore.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);
            if (mOnLastItemVisibleListener != null) {
                mOnLastItemVisibleListener.onNoMoreLoad(mLayNoMore, mProgressBar);
            }
        } else {
            isNoMoreLoad = true;
            mLayNoMore.setVisibility(View.VISIBLE);
            mProgressBar.setVisibility(View.GONE);
            if (mOnLastItemVisibleListener != null) {
                mOnLastItemVisibleListener.onNoMoreLoad(mLayNoMore, mProgressBar);
            }
        }
    }
    /**
     * Ends loading and removes the footer instead of showing the no-more row.
     */
    public void noMoreAndHideFooter(){
        isNoMoreLoad = true;
        if(getFooterViewsCount()>0) {
            removeFooterView(mFooterView);
        }

    }

    /**
     * Goes through setLoadMoreEnable(true), then hides the spinner, leaving an empty attached
     * footer ready for the next request.
     */
    public void onLastRefreshComplete() {
        isNoMoreLoad = false;
        setLoadMoreEnable(true);
        mProgressBar.setVisibility(View.GONE);
        isLoading = false;
    }

    /**
     * Applies the color to the footer frame, not to the list.
     */
    public void setBackgroundColor(int color) {
        fl_root.setBackgroundColor(color);
    }

    public interface OnLastItemVisibleListener {
        public void onLastItemVisible();

        public void onNoMoreLoad(LinearLayout layNoMore, ProgressBar progressBar);
    }
}

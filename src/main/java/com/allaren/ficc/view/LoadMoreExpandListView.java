/*
 * Turns an ExpandableListView into an infinite-scroll list. A footer holding a spinner and a "no
 * more" row is attached at construction, and the view listens to its own scrolling. onScroll
 * records whether the end of the list is in view; once scrolling stops there, onScrollStateChanged
 * either asks the OnLastItemVisibleListener for the next page or reports that nothing more is
 * available. isLoading blocks repeat requests until the caller calls onLastRefreshComplete.
 * isNoMoreLoad, set by isNoMoreLoad, noMoreAndHideFooter or setLoadMoreEnable(false), switches the
 * idle callback to onNoMoreLoad.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allaren.ficc.R;

public class LoadMoreExpandListView extends ExpandableListView implements AbsListView.OnScrollListener {
    private OnLastItemVisibleListener mOnLastItemVisibleListener;
    private View mFooterView;
    private ProgressBar mProgressBar;
    private FrameLayout fl_root;
    private LinearLayout mLayNoMore;
    private TextView tv_more;

    /**
     * Recomputed on each onScroll, but only while a last-item listener is set; it is read when
     * scrolling goes idle.
     */
    private boolean mLastItemVisible;
    /**
     * Gets every scroll event before this class's own handling, since the view registers itself as
     * its own scroll listener.
     */
    public AbsListView.OnScrollListener mCustomerScrollListener;

    /**
     * Set when a page request is sent and cleared only by onLastRefreshComplete, so each load must
     * end with that call or no further request fires.
     */
    private boolean isLoading;
    private boolean isNoMoreLoad = false;

    public LoadMoreExpandListView(Context context) {
        super(context);
        init(context);
    }

    public LoadMoreExpandListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadMoreExpandListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * The footer is added in the constructor, so it is in place before any adapter is set; both
     * footer states start hidden.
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
            // Fires only when scrolling stops with the end in view, so a fling to the bottom
            // yields one request rather than one per frame.
            if (mOnLastItemVisibleListener != null && mLastItemVisible && !isLoading) {
                if (isNoMoreLoad) {
                    mOnLastItemVisibleListener.onNoMoreLoad(mLayNoMore, mProgressBar);
                } else {
                    // The spinner is shown before the listener is called, so the footer shows the
                    // pending load at once.
                    mProgressBar.setVisibility(View.VISIBLE);
                    mLayNoMore.setVisibility(View.GONE);
                    mOnLastItemVisibleListener.onLastItemVisible();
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
    public void setAdapter(ExpandableListAdapter adapter) {
        // Clears only the no-more flag; isLoading and whether the footer is attached are left
        // unchanged.
        super.setAdapter(adapter);
        isNoMoreLoad = false;
    }

    public void isNoMoreLoad() {
        isNoMoreLoad = true;
        mLayNoMore.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
        if (mOnLastItemVisibleListener != null) {
            mOnLastItemVisibleListener.onNoMoreLoad(mLayNoMore, mProgressBar);
        }
    }

    /**
     * Unlike isNoMoreLoad, this removes the footer entirely instead of showing the no-more row;
     * setLoadMoreEnable(true) adds it back.
     */
    public void noMoreAndHideFooter(){
        isNoMoreLoad = true;
        if(getFooterViewsCount()>0) {
            removeFooterView(mFooterView);
        }

    }

    /**
     * Reuses the no-more row to show the given text, without changing isNoMoreLoad.
     */
    public void isEmpty(String tip) {
        mProgressBar.setVisibility(View.GONE);
        mLayNoMore.setVisibility(View.VISIBLE);
        tv_more.setText(tip);
    }

    /**
     * Hides only the no-more row; the spinner and both flags are untouched.
     */
    public void isEmpty() {
        mLayNoMore.setVisibility(View.GONE);
    }

    /**
     * Both branches end by passing the footer views to onNoMoreLoad, so the listener can adjust
     * them after the default visibility is applied.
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
     * setLoadMoreEnable(true) shows the spinner and calls onNoMoreLoad, and then the spinner is
     * hidden again. The net result is an attached footer, both rows hidden, and requests allowed
     * again.
     */
    public void onLastRefreshComplete() {
        isNoMoreLoad = false;
        setLoadMoreEnable(true);
        mProgressBar.setVisibility(View.GONE);
        isLoading = false;
    }

    /**
     * Colors the footer's root frame, not the list itself.
     */
    public void setBackgroundColor(int color) {
        fl_root.setBackgroundColor(color);
    }

    public interface OnLastItemVisibleListener {
        public void onLastItemVisible();

        /**
         * Gets the footer's two views so the listener can restyle them. It is called at the idle
         * end of the list when nothing more is available, and from the state setters.
         */
        public void onNoMoreLoad(LinearLayout layNoMore, ProgressBar progressBar);
    }
}

/*
 * Shows a back-to-top button with pop-in and pop-out animations while a list is scrolled past its
 * first rows, and jumps the list to the top when the button is tapped. Call the constructor first,
 * then setUp. onScroll only records whether the button should show in isShow. The button is
 * animated only when scrolling goes idle or on a tap: handleBackToTop compares isShow with the
 * button's current visibility.
 */
package com.allaren.ficc.viewcontroller;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;

import com.allaren.ficc.R;
import com.allaren.ficc.view.LoadMoreListView;

/**
 * 首页回到顶部按钮本ViewController
 *
 */
public class BackToTopController {

    private View backToTop;
    /**
     * Loaded once and reused. setUp attaches listeners that switch the button's visibility at the
     * right point of each animation.
     */
    private Animation in,out;
    private boolean isShow;

    public BackToTopController(Context context) {
        in = AnimationUtils.loadAnimation(context, R.anim.pub_pop_enter);
        out = AnimationUtils.loadAnimation(context, R.anim.pub_pop_exit);
    }

    /**
     * Hooks into the list's own scroll listener, so its paging keeps working.
     */
    public void setUp(View view, final LoadMoreListView target){
        this.backToTop = view;
        // VISIBLE is set at the start, so the button appears as it pops in. GONE is set at the
        // end, so it stays on screen while it pops out.
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                backToTop.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                backToTop.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        backToTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isShow is cleared first so handleBackToTop plays the hide animation before the
                // list jumps to the top.
                isShow = false;
                handleBackToTop();
                // setSelection jumps straight to the first row without a smooth scroll.
                target.setSelection(0);
            }
        });
        target.setCustomerScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
                    handleBackToTop();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // With 10 items, a first visible position of 2 shows the button and 1 hides it. A
                // list of 3 or fewer items never shows it.
                if(totalItemCount > 3 && firstVisibleItem > 1) {
                    isShow = true;
                } else {
                    isShow = false;
                }
            }
        });
    }

    private void handleBackToTop(){
        // The visibility check stops each idle event from replaying an animation that already
        // matches isShow.
        if(isShow && backToTop.getVisibility() == View.GONE ){
            backToTop.startAnimation(in);
        }else if(!isShow && backToTop.getVisibility() == View.VISIBLE ){
            backToTop.startAnimation(out);
        }
    }
}

package com.allaren.ficc.view;

import android.content.Context;
import android.support.v4.view.ViewPager;

/**
 * ViewPager of a banner whose pages are its real items, one each. Moving on from the last page
 * to the first (or back) closes the loop.
 */
public class LoopViewPager extends ViewPager {

    public LoopViewPager(Context context) {
        super(context);
    }

    /**
     * Shows item out of realCount pages. A step across the loop's seam (last to first or first to
     * last) jumps there at once instead of scrolling back over every page between; any other move
     * scrolls smoothly when smooth is set.
     */
    public void setCurrentItemWithLoop(int item, boolean smooth, int realCount) {
        int current = getCurrentItem();
        boolean acrossSeam = realCount > 2
                && ((current == realCount - 1 && item == 0) || (current == 0 && item == realCount - 1));
        setCurrentItem(item, smooth && !acrossSeam);
    }
}

package com.allaren.ficc.circle;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.fragment.UserStatusFragment;


/** Helpers of the circle tests: the rows of the feed lists as a user scrolls to and taps them. */
abstract class CircleBase extends AppTest {

    /** Scrolls the list until the row showing text is on screen; its flat position. */
    protected static int find(ExpandableListView lv, String text) {
        for (int pos = 0; pos < lv.getCount(); pos++) {
            lv.setSelection(pos);
            idle();
            View v = at(lv, pos);
            if (v != null && texts(v).contains(text)) {
                return pos;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(lv));
    }

    /** True when a row of the list shows text. */
    protected static boolean shows(ExpandableListView lv, String text) {
        try {
            find(lv, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The view of the row at the flat position, while it is on screen. */
    protected static View at(ExpandableListView lv, int pos) {
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    /** Taps the row (a comment, or "more comments") at the flat position. */
    protected static void tapRow(ExpandableListView lv, int pos) {
        lv.performItemClick(at(lv, pos), pos, lv.getItemIdAtPosition(pos));
        idle();
    }

    /** Turns a user's page to its statuses tab (UserStatusFragment); that tab's view. */
    protected static View statusesTab(UserDetailAct detail) {
        ViewPager tabs = detail.findViewById(R.id.viewPager);
        waitFor(() -> tabs.getAdapter() != null);
        tabs.setCurrentItem(1);
        idle();
        View statuses = null;
        for (Fragment f : detail.getSupportFragmentManager().getFragments()) {
            if (f instanceof UserStatusFragment) {
                statuses = f.getView();
            }
        }
        return statuses;
    }

    /** Taps the view with the id inside the row that shows text. */
    protected static void tapIn(ExpandableListView lv, String text, int id) {
        at(lv, find(lv, text)).findViewById(id).performClick();
        idle();
    }
}

package com.allaren.ficc.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.fragment.CircleFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MainActTest extends AppTest {

    @Test
    public void tabsSwitchAndActionToFindOpensDiscover() {
        MainAct act = start(MainAct.class);
        String[] names = {"NewHomeFragment", "TradeFragment", "CircleFragment", "UsersFragment"};
        int[] ids = {R.id.tab_home, R.id.tab_trade, R.id.tab_circle, R.id.tab_users};
        for (int i = 0; i < ids.length; i++) {
            act.findViewById(ids[i]).performClick();
            idle();
            assertEquals(names[i], shownTab(act).getClass().getSimpleName());
            assertTrue(act.findViewById(ids[i]).findViewById(R.id.tv_tab).isSelected());
        }
        Intent toFind = new Intent(act, MainAct.class).putExtra("action", "action_to_find");
        act.findViewById(R.id.tab_home).performClick();
        act.onNewIntent(toFind);
        idle();
        CircleFragment circle = (CircleFragment) shownTab(act);
        assertEquals(1, ((ViewPager) circle.getView().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void guideShowsOnTheFirstStartOnly() {
        start(MainAct.class);
        next(GuideActivity.class);
        start(MainAct.class);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}

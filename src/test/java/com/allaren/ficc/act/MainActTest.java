package com.allaren.ficc.act;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.fragment.CircleFragment;
import com.allaren.ficc.view.FiccAlertDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainActTest extends AppTest {

    @Test
    public void tabsSwitchAndActionToFindOpensDiscover() {
        MainAct act = start(MainAct.class);
        String[] names = {"NewHomeFragment", "TradeFragment", "CircleFragment", "UsersFragment"};
        int[] ids = {R.id.tab_home, R.id.tab_trade, R.id.tab_circle, R.id.tab_users};
        // Tabs are clicked in the order of the ids array, and names[i] is the simple class name of
        // the fragment expected for ids[i], so both arrays must keep the same length and order.
        for (int i = 0; i < ids.length; i++) {
            act.findViewById(ids[i]).performClick();
            idle();
            assertEquals(names[i], shownTab(act).getClass().getSimpleName());
            // The selected state is checked on the tv_tab child inside the clicked tab, not on the
            // tab view itself.
            assertTrue(act.findViewById(ids[i]).findViewById(R.id.tv_tab).isSelected());
        }
        Intent toFind = new Intent(act, MainAct.class).putExtra("action", "action_to_find");
        // Home is selected first so that the action_to_find intent has to switch away from a
        // different tab; the switch can only come from onNewIntent.
        act.findViewById(R.id.tab_home).performClick();
        act.onNewIntent(toFind);
        idle();
        CircleFragment circle = (CircleFragment) shownTab(act);
        // Page index 1 of the circle fragment's ViewPager is where this action is expected to
        // land.
        assertEquals(1, ((ViewPager) circle.getView().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void guideShowsOnTheFirstStartOnly() {
        start(MainAct.class);
        next(GuideActivity.class);
        start(MainAct.class);
        // The first start had to launch GuideActivity; after the second start nothing further was
        // started, so the guide shows once.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void laterStartsOfTheDayStillOfferANewerVersionByItsNumbers() throws Exception {
        // the backend offers 2.1.10 to the installed 2.1.9
        restartServer(seed -> seed.getAsJsonObject("app_version").addProperty("version", "2.1.10"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The installed version is forced to 2.1.9, so the offer needs a part-by-part numeric
            // comparison: compared as text, 2.1.10 would sort before 2.1.9.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.1.9";
            start(MainAct.class);
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof FiccAlertDialog);
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_cancel).performClick();
            // the next start the same day offers it from what the first one kept
            start(MainAct.class);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).startsWith("更新\n"));
        } finally {
            // An empty seed change puts the server back on its default data, so later tests are
            // not offered 2.1.10.
            restartServer(seed -> {});
        }
    }
}

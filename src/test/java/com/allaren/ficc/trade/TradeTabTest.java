/*
 * Drives the trade tab of MainAct against the test server: its paged list, pull to refresh, the
 * category grid, and the back-to-top button. Each test gets the list through trade, which returns
 * once a seeded need and the 资金 grid label both show.
 */
package com.allaren.ficc.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ListView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.RequirementListAct;

import org.junit.Test;

/** The trade tab: the paged requirement list, its category grid and its back-to-top button. */
public class TradeTabTest extends AppTest {

    private static ListView trade(MainAct act) {
        act.findViewById(R.id.tab_trade).performClick();
        idle();
        ListView list = (ListView) act.findViewById(R.id.lv_home);
        waitFor(() -> listed(list).contains("卖出10年期国开债") && listed(list).contains("资金"));
        return list;
    }

    @Test
    public void listPagesLoadsMoreAtTheEndAndRefreshesOnPull() {
        String token = tokenOf("13800000002");
        // Four needs are posted as user 13800000002 before the tab opens, which pushes the 11th
        // older need onto the second page.
        for (int i = 1; i <= 4; i++) {
            call("POST", "/oneed", "{\"content\":\"新发需求第" + i + "条，欢迎来电洽谈\"}", token);
        }
        ListView list = trade(start(MainAct.class));
        assertTrue(listed(list).contains("新发需求第4条"));
        assertFalse("the 11th requirement is on the first page", listed(list).contains("收半年内到期国股银票"));
        scrollToEnd(list);
        waitFor(() -> listed(list).contains("收半年内到期国股银票"));

        // This need is posted after the first load, so only a refresh can show it.
        call("POST", "/oneed", "{\"content\":\"刚刚发布：求购三个月同业存单\"}", token);
        scrollToTop(list);
        // The list's parent is the SwipeRefreshLayout. Pulling reloads from the first page, so the
        // row that came from page two is gone afterwards.
        pull((SwipeRefreshLayout) list.getParent());
        waitFor(() -> listed(list).contains("刚刚发布：求购三个月同业存单"));
        assertFalse(listed(list).contains("收半年内到期国股银票"));
    }

    @Test
    public void categoryGridOpensTheRequirementsOfTheCategory() {
        ListView list = trade(start(MainAct.class));
        // layout_home_cat2 is the grid cell labelled 资金. Its list holds fund needs and no bond
        // need.
        View cell = list.findViewById(R.id.layout_home_cat2);
        assertTrue(texts(cell).contains("资金"));
        cell.performClick();
        RequirementListAct act = next(RequirementListAct.class);
        ListView rows = (ListView) act.findViewById(R.id.lv_requires);
        waitFor(() -> listed(rows).contains("隔夜资金融出5亿"));
        String shown = listed(rows);
        assertTrue(shown.contains("7天质押式回购融入"));
        assertFalse(shown.contains("卖出10年期国开债"));
    }

    @Test
    public void backToTopShowsOnceScrolledAndTakesTheListUp() {
        ListView list = trade(start(MainAct.class));
        // The back-to-top control sits in the list's grandparent layout, beside the refresh
        // layout.
        View button = ((View) list.getParent().getParent()).findViewById(R.id.ll_controller);
        assertFalse(button.isShown());
        scrollToEnd(list);
        waitFor(() -> button.isShown());
        // The first visible position above 1 confirms the list really scrolled before the button
        // showed.
        assertTrue(list.getFirstVisiblePosition() > 1);

        button.performClick();
        // The one-second pause lets the scroll back to the top finish.
        later(1000);
        assertEquals(0, list.getFirstVisiblePosition());
        assertFalse(button.isShown());
    }
}

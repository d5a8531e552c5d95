/*
 * Drives the requirement list screen against a test server that is seeded once for the class with
 * eleven extra certificate needs. Each test reaches the list in one of two ways: from the bond
 * cell of the trade tab's grid, or from the search screen. It then works the filter popup, the
 * sort buttons and the search history, and checks the list's shown text. Opened from the trade
 * tab, the search screen starts the list itself. Opened from the list, it hands its keyword back
 * through deliverResult. The certificates and dragAndLetGo helpers serve the paging test, which
 * taps the hot sort while the second page is still on its way.
 */
package com.allaren.ficc.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.RequirementListAct;
import com.allaren.ficc.act.SearchAct;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** RequirementListAct's filters, sort and tags, and the keyword search with its history. */
public class RequirementListTest extends AppTest {

    /**
     * Eleven older needs "同业存单需求1".."同业存单需求11", the newest first, viewed 1 to 11 times: the
     * hottest first is the other way round, and eleven rows make two pages.
     */
    @BeforeClass
    public static void certificateNeeds() throws IOException {
        // The callback appends each need to the seed's needs array, with ids 101 to 111 and every
        // one owned by uid 2.
        restartServer(seed -> {
            for (int i = 1; i <= 11; i++) {
                JsonObject need = new JsonObject();
                need.addProperty("id", String.valueOf(100 + i));
                need.addProperty("uid", "2");
                need.addProperty("content", "同业存单需求" + i);
                // The itime values run from "-31d" for need 1 to "-41d" for need 11, so a higher
                // number is older and need 1 comes first by newest. The browse count equals the
                // number, so need 11 comes first by hot.
                need.addProperty("itime", "-" + (30 + i) + "d");
                need.addProperty("browse", i);
                seed.getAsJsonArray("needs").add(need);
            }
        });
    }

    /** The numbers of the certificate needs that the list shows, in order. */
    private static String certificates(ListView list) {
        StringBuilder numbers = new StringBuilder();
        // Only the digits after the prefix are captured, and \d+ is greedy, so "同业存单需求10" yields
        // 10 rather than 1 and then 0.
        Matcher m = Pattern.compile("同业存单需求(\\d+)").matcher(listed(list));
        while (m.find()) {
            numbers.append(' ').append(m.group(1));
        }
        // Each number is appended after a space, and trim drops the leading one: needs 1 and 2
        // give "1 2", and no matches gives an empty string.
        return numbers.toString().trim();
    }

    /**
     * A finger drags the list up by a third of its height, rests, and lets go: the list stops at
     * once, and nothing else happens before the next step.
     */
    private static void dragAndLetGo(ListView list) {
        // The drag starts in the middle at 60% of the height, so a drag of a third ends at about
        // 27% and stays inside the list.
        float x = list.getWidth() / 2f, y = list.getHeight() * 0.6f;
        long down = SystemClock.uptimeMillis();
        List<MotionEvent> moves = new ArrayList<>();
        moves.add(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // There are ten moves 50 ms apart, each 1/30 of the height higher, so the finger
            // reaches y minus a third of the height at 500 ms.
            moves.add(MotionEvent.obtain(down, down + 50 * i, MotionEvent.ACTION_MOVE, x, y - list.getHeight() / 30f * i, 0));
        }
        // The finger then rests on the same point until 900 ms, and the 400 ms pause leaves the
        // release with no speed to fling on.
        moves.add(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_MOVE, x, y - list.getHeight() / 3f, 0));
        moves.add(MotionEvent.obtain(down, down + 900, MotionEvent.ACTION_UP, x, y - list.getHeight() / 3f, 0));
        for (MotionEvent e : moves) {
            // Each event except the release waits until its event time. The release shares the
            // last move's 900 ms, so it follows at once.
            if (e.getAction() != MotionEvent.ACTION_UP) {
                later(e.getEventTime() - SystemClock.uptimeMillis());
            }
            // Events go straight to the list's dispatchTouchEvent, without passing through the
            // window.
            list.dispatchTouchEvent(e);
        }
    }

    /**
     * Starts MainAct, switches to the trade tab, and returns the list only once both a seeded need
     * and the 债券 grid label are listed, so callers can click grid cells.
     */
    private ListView tradeTab() {
        MainAct act = start(MainAct.class);
        act.findViewById(R.id.tab_trade).performClick();
        idle();
        ListView list = (ListView) act.findViewById(R.id.lv_home);
        waitFor(() -> listed(list).contains("卖出10年期国开债") && listed(list).contains("债券"));
        return list;
    }

    /** The bond category's list, opened from the trade tab's grid. */
    private RequirementListAct bonds() {
        // layout_home_cat1 is the bond cell. The list counts as loaded once the AAA credit-bond
        // need appears.
        tradeTab().findViewById(R.id.layout_home_cat1).performClick();
        RequirementListAct act = next(RequirementListAct.class);
        waitFor(() -> listed(rows(act)).contains("出AAA城投债一批"));
        return act;
    }

    private static ListView rows(RequirementListAct act) {
        // Returns the requirement rows of the list screen.
        return (ListView) act.findViewById(R.id.lv_requires);
    }

    @Test
    public void filterPopupNarrowsTheListAndItsTagsTakeFiltersOff() {
        RequirementListAct act = bonds();
        ListView lv = rows(act);
        // The fund need is absent from the start, so the narrowing checks below compare only bond
        // needs.
        assertFalse(listed(lv).contains("隔夜资金融出5亿"));
        // The popup is read after a 500 ms pause so that its content view exists.
        act.findViewById(R.id.ll_sift_more).performClick();
        later(500);
        View pop = popup().getContentView();
        ListView cats = (ListView) pop.findViewById(R.id.elv_category);
        // A category row reads its name and then its count: "债券\n3\n" means three bond needs.
        assertTrue(texts(cats), texts(cats).contains("债券\n3\n"));
        // Choosing 利率债 fills the attribute list, hence the second pause. Tapping 方向 and then 卖出
        // picks the sell direction.
        clickRow(cats, "利率债");
        later(500);
        ListView attrs = (ListView) pop.findViewById(R.id.lv_sift_attr);
        clickRow(attrs, "方向");
        clickRow(attrs, "卖出");
        pop.findViewById(R.id.tv_confirm).performClick();
        // The list is taken as refreshed once the buy need leaves. Then only the sell rate-bond
        // need stays, and the credit bond is gone.
        waitFor(() -> !listed(lv).contains("求购1年以内国债"));
        assertTrue(listed(lv).contains("卖出10年期国开债"));
        assertFalse(listed(lv).contains("出AAA城投债一批"));
        // Row 0 is the tag strip, where each chosen filter is followed by its × mark, in the order
        // category, sub-category, direction.
        String tags = texts(lv.getChildAt(0));
        assertTrue(tags, tags.startsWith("债券\n×\n利率债\n×\n卖出\n×\n"));

        // Removing the 卖出 tag brings the buy need back, while 利率债 still keeps the credit bond out.
        // Removing 利率债 then leaves only 债券, so the credit bond returns.
        tap(lv, "卖出");
        waitFor(() -> listed(lv).contains("求购1年以内国债"));
        assertTrue(listed(lv).contains("卖出10年期国开债"));
        assertFalse(listed(lv).contains("出AAA城投债一批"));
        tap(lv, "利率债");
        waitFor(() -> listed(lv).contains("出AAA城投债一批"));
    }

    @Test
    public void hotAndNewestSortTheList() {
        RequirementListAct act = bonds();
        ListView lv = rows(act);
        // Newest is selected by default, and the sell rate-bond need is newer than the AAA credit
        // bond.
        assertTrue(act.findViewById(R.id.tv_sift_new).isSelected());
        assertTrue(listed(lv).indexOf("卖出10年期国开债") < listed(lv).indexOf("出AAA城投债一批"));
        act.findViewById(R.id.ll_sift_hot).performClick();
        // browsed 30, 12 and 0 times
        waitFor(() -> listed(lv).indexOf("出AAA城投债一批") < listed(lv).indexOf("求购1年以内国债")
                && listed(lv).indexOf("求购1年以内国债") < listed(lv).indexOf("卖出10年期国开债"));
        // Choosing hot marks tv_sift_hot as selected. Choosing newest restores the date order and
        // clears that mark.
        assertTrue(act.findViewById(R.id.tv_sift_hot).isSelected());
        act.findViewById(R.id.ll_sift_new).performClick();
        waitFor(() -> listed(lv).indexOf("卖出10年期国开债") < listed(lv).indexOf("出AAA城投债一批"));
        assertFalse(act.findViewById(R.id.tv_sift_hot).isSelected());
    }

    /**
     * A long text posted as a need, so that the search can check the slice the list shows.
     */
    private static final String LONG = "本周出一批高等级信用债，发行人均为AAA央企与地方国企，剩余期限一到三年不等，"
            + "票面利率在百分之二点五到三点二之间，可以整体打包也可以拆分成交，欢迎有配置需求的机构来电询价，量大可再议价格，"
            + "另有少量二级资本债可一并转让。";

    @Test
    public void keywordSearchFromTheTradeTabKeepsItsHistory() {
        // The need is posted as user 13800000002 before any screen opens, so the first load
        // already holds it.
        call("POST", "/oneed", "{\"content\":\"" + LONG + "\"}", tokenOf("13800000002"));
        tradeTab().findViewById(R.id.ll_search).performClick();
        SearchAct search = next(SearchAct.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("国债");
        // tv_cancel doubles as the search button: it reads 搜索 once text is typed and 取消 when the
        // box is empty.
        TextView button = (TextView) search.findViewById(R.id.tv_cancel);
        assertEquals("搜索", button.getText().toString());
        button.performClick();
        // Opened from the trade tab, the search starts the list itself, and the list shows the
        // keyword in its search bar.
        RequirementListAct act = next(RequirementListAct.class);
        waitFor(() -> listed(rows(act)).contains("求购1年以内国债"));
        assertFalse(listed(rows(act)).contains("卖出10年期国开债"));
        assertEquals("国债", ((TextView) act.findViewById(R.id.tv_search)).getText().toString());

        // a new search from the list: the history offers the last keyword, a new one replaces it
        act.findViewById(R.id.tv_search).performClick();
        // Opened from the list, the search screen returns its keyword as a result, which
        // deliverResult passes to the list.
        SearchAct again = next(SearchAct.class);
        ListView history = (ListView) again.findViewById(R.id.lv_history);
        assertEquals("国债\n", listed(history));
        ((EditText) again.findViewById(R.id.et_search)).setText("商票");
        again.findViewById(R.id.tv_cancel).performClick();
        deliverResult(act, again);
        waitFor(() -> listed(rows(act)).contains("出一年期商票"));
        assertFalse(listed(rows(act)).contains("求购1年以内国债"));

        act.findViewById(R.id.tv_search).performClick();
        SearchAct third = next(SearchAct.class);
        ListView list = (ListView) third.findViewById(R.id.lv_history);
        // The history keeps both keywords, the newest first. Tapping a row searches with it
        // without typing.
        assertEquals("商票\n国债\n", listed(list));
        clickRow(list, "国债");
        deliverResult(act, third);
        waitFor(() -> listed(rows(act)).contains("求购1年以内国债"));

        // long keywords in a long text: its shown slice holds the keyword, or starts with it
        for (String keyword : new String[]{LONG.substring(20, 62), LONG.substring(30, 90)}) {
            act.findViewById(R.id.tv_search).performClick();
            SearchAct next = next(SearchAct.class);
            ((EditText) next.findViewById(R.id.et_search)).setText(keyword);
            next.findViewById(R.id.tv_cancel).performClick();
            deliverResult(act, next);
            waitFor(() -> listed(rows(act)).contains(keyword.substring(0, 42)));
        }
    }

    @Test
    public void aKeywordSearchTakesTheCategoryOffTheFilterPopup() {
        RequirementListAct act = bonds();
        act.findViewById(R.id.tv_search).performClick();
        SearchAct search = next(SearchAct.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("国债");
        search.findViewById(R.id.tv_cancel).performClick();
        deliverResult(act, search);
        waitFor(() -> listed(rows(act)).contains("求购1年以内国债"));
        act.findViewById(R.id.ll_sift_more).performClick();
        later(500);
        TextView bond = (TextView) withText(popup().getContentView().findViewById(R.id.elv_category), "债券");
        // The check reads the 债券 row's text color after the keyword search; the message describes
        // the failing case.
        assertEquals("the category still shows as chosen", Color.parseColor("#333333"), bond.getCurrentTextColor());
    }

    @Test
    public void anEmptyKeywordIsRefused() {
        tradeTab().findViewById(R.id.ll_search).performClick();
        SearchAct search = next(SearchAct.class);
        TextView button = (TextView) search.findViewById(R.id.tv_cancel);
        ((EditText) search.findViewById(R.id.et_search)).setText("x");
        ((EditText) search.findViewById(R.id.et_search)).setText("");
        assertEquals("取消", button.getText().toString());
        // Each call removes one queued intent, and the empty loop runs until none is left. That
        // way the assertNull below sees only what the button starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // screens asked for earlier (the first-run guide)
        }
        // With an empty keyword the button only finishes the screen and starts nothing.
        button.performClick();
        assertTrue(search.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        tradeTab().findViewById(R.id.ll_search).performClick();
        SearchAct again = next(SearchAct.class);
        // A fresh search screen shows no history, so the empty keyword was not recorded.
        assertEquals("", listed((ListView) again.findViewById(R.id.lv_history)));
    }

    @Test
    public void hotSortTakenWhileMoreIsLoadingShowsTheHotListOnce() {
        tradeTab().findViewById(R.id.ll_search).performClick();
        SearchAct search = next(SearchAct.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("同业存单");
        search.findViewById(R.id.tv_cancel).performClick();
        RequirementListAct act = next(RequirementListAct.class);
        ListView lv = rows(act);
        // The first page holds ten rows, needs 1 to 10 with the newest first. Need 11 is on the
        // second page.
        waitFor(() -> certificates(lv).equals("1 2 3 4 5 6 7 8 9 10"));
        // the list asks for its second page at its end; the hot sort is tapped before the answer
        while (lv.getLastVisiblePosition() < lv.getCount() - 2) { // the last row, before the footer
            // getCount() - 2 is the last need row, with the footer after it. The loop drags until
            // that row is visible, which asks for the second page.
            dragAndLetGo(lv);
        }
        act.findViewById(R.id.ll_sift_hot).performClick();
        // The hot order starts 11 10 9, with need 11 browsed most.
        waitFor(() -> certificates(lv).startsWith("11 10 9"));
        scrollToEnd(lv);
        waitFor(() -> certificates(lv).endsWith(" 1"));
        // The exact string shows each need exactly once. No newest-order rows from the earlier
        // page request are mixed into the hot list.
        assertEquals("11 10 9 8 7 6 5 4 3 2 1", certificates(lv));
    }
}

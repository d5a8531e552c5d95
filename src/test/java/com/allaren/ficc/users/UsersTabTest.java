/*
 * Tests the users tab of the main activity, the user search and the user list it opens. Before the
 * class runs, the backend restarts with 20 more fund users, so the directory needs a second page.
 * usersTab() opens the tab and waits for both the discover counts and the first directory rows.
 * names() and pick() read and drive the list and the filter popups. Searches go from the search
 * activity to the user list, and each new search is handed back to that same list.
 */
package com.allaren.ficc.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.SearchUserAct;
import com.allaren.ficc.act.UserListAct;
import com.allaren.ficc.view.LoadMoreListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Users tab: the discover page, the directory with its filters and paging, and the user search. */
public class UsersTabTest extends UsersTestBase {

    /** 20 more verified fund people (基金, business 资金), so that the directory has a second page. */
    @BeforeClass
    public static void moreUsers() throws Exception {
        // i from 0 to 19 gives ids 100 to 119 and, through seedUser, phones 13900000100 to
        // 13900000119; the totals then come to 23 users, 21 of them in funds.
        restartServer(seed -> {
            for (int i = 0; i < 20; i++) {
                seedUser(seed, 100 + i, "基金人" + i);
            }
        });
    }

    /** The users tab of MainAct, once its discover page and directory have loaded. */
    private View usersTab() {
        MainAct main = start(MainAct.class);
        main.findViewById(R.id.tab_users).performClick();
        idle();
        View act = usersFragment(main);
        // The count of 21 for funds appears only once the seeded data has been served, so the wait
        // cannot pass on a stale page; the null checks come first because the views are created
        // lazily.
        waitFor(() -> act.findViewById(R.id.ll_units) != null && texts(act.findViewById(R.id.ll_units)).contains("基金\n21人"));
        // A count above 1 means the directory shows rows, not just a single item.
        waitFor(() -> act.findViewById(R.id.lv_users) != null
                && ((ListView) act.findViewById(R.id.lv_users)).getAdapter().getCount() > 1);
        return act;
    }

    private static View usersFragment(MainAct act) {
        // The tab's view is found through its fragment; an AssertionError with a message replaces
        // a null view when the fragment is not attached.
        for (android.support.v4.app.Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f instanceof com.allaren.ficc.fragment.UsersFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no users tab");
    }

    private static String names(ListView list) {
        StringBuilder sb = new StringBuilder();
        // Only UserListModel items count, so rows of any other type are skipped; the names are
        // joined with spaces, and an empty list gives "".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof com.allaren.ficc.model.UserListModel) {
                sb.append(((com.allaren.ficc.model.UserListModel) item).name).append(' ');
            }
        }
        return sb.toString().trim();
    }

    private static void pick(PopupWindow pop, String label) {
        ListView list = pop.getContentView().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each popup item is a string ending in "," plus its label, so the match is on that
            // suffix; an item that is not a String would throw here.
            if (((String) list.getAdapter().getItem(i)).endsWith("," + label)) {
                // The child at the same index is passed, so the chosen row must be among the
                // list's laid-out children.
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + label + " in the popup");
    }

    @Test
    public void discoverCountsAndGridItemOpensFilteredDirectory() {
        View act = usersTab();
        String units = texts(act.findViewById(R.id.ll_units));
        // The units add up to 1+1+21+0 = 23, the total on tv_goto, while the businesses add up to
        // 2+22+1 = 25, so one user can count under more than one business.
        assertTrue(units, units.contains("银行\n1人\n证券\n1人\n基金\n21人\n保险\n0人"));
        String bizs = texts(act.findViewById(R.id.ll_bizs));
        assertTrue(bizs, bizs.contains("债券\n2人\n资金\n22人\n票据\n1人"));
        assertTrue(texts(act.findViewById(R.id.ll_rec_user)).contains("李娜\n中信证券\n关  注"));
        assertEquals("已有23位实名认证的小伙伴", ((TextView) act.findViewById(R.id.tv_goto)).getText().toString());

        // A tap on a unit in the grid moves the pager to the directory, page 1, and sets that unit
        // as the filter and its label.
        tap(act.findViewById(R.id.ll_units), "证券");
        assertEquals(1, ((ViewPager) act.findViewById(R.id.viewPager)).getCurrentItem());
        ListView users = act.findViewById(R.id.lv_users);
        waitFor(() -> "李娜".equals(names(users)));
        assertEquals("证券", ((TextView) act.findViewById(R.id.tv_sift_unit)).getText().toString());
    }

    @Test
    public void recommendedPersonIsFollowed() {
        login("13800000003");
        View act = usersTab();
        View rec = act.findViewById(R.id.ll_rec_user);
        waitFor(() -> texts(rec).startsWith("李娜\n中信证券\n关  注"));
        tap(rec, "关  注");
        waitFor(() -> texts(rec).startsWith("李娜\n中信证券\n相互关注"));
        // The follow is checked on the backend too: the followed name must be in the /myfollow
        // reply.
        assertTrue(get("/myfollow").contains("李娜"));
    }

    @Test
    public void directoryPagesAndFilters() {
        View act = usersTab();
        LoadMoreListView users = act.findViewById(R.id.lv_users);
        // The first page holds 20 users plus the list's footers.
        waitFor(() -> users.getAdapter().getCount() == 20 + users.getFooterViewsCount());
        scrollToEnd(users);
        // After the next page there are 23 names, so the second page brings 3; the split works
        // because no seeded name has a space.
        waitFor(() -> names(users).split(" ").length == 23);

        act.findViewById(R.id.rl_sift_unit).performClick();
        idle();
        PopupWindow pop = popup();
        assertTrue(pop.isShowing());
        // The unit choices are listed as "all" first, then the four units in order, each followed
        // by a newline.
        assertEquals("全部\n银行\n证券\n基金\n保险\n", texts(pop.getContentView().findViewById(R.id.listview)));
        pick(pop, "银行");
        // The bank unit has exactly one user, so the list shrinks to that one name.
        waitFor(() -> "张伟".equals(names(users)));
        assertEquals("银行", ((TextView) act.findViewById(R.id.tv_sift_unit)).getText().toString());

        act.findViewById(R.id.rl_sift_biz).performClick();
        idle();
        pick(popup(), "票据");
        // Bank together with bills matches no one, so the pager shows its empty-result text
        // instead of rows.
        waitFor(() -> texts(act.findViewById(R.id.viewPager)).contains("暂无搜索结果"));
        assertEquals("票据", ((TextView) act.findViewById(R.id.tv_sift_biz)).getText().toString());

        act.findViewById(R.id.rl_sift_unit).performClick();
        idle();
        // Clearing the unit keeps the bills filter, which matches one user; the unit label goes
        // back to its default, not the "all" item's text.
        pick(popup(), "全部");
        waitFor(() -> "李娜".equals(names(users)));
        assertEquals("机构", ((TextView) act.findViewById(R.id.tv_sift_unit)).getText().toString());
    }

    @Test
    public void directoryNextPageWithoutTheBackendStopsLoadingAndSaysSo() throws Exception {
        View act = usersTab();
        LoadMoreListView users = act.findViewById(R.id.lv_users);
        waitFor(() -> users.getAdapter().getCount() == 20 + users.getFooterViewsCount());
        // The backend stops after the first page, so only the request for the next page fails.
        server.stop();
        try {
            scrollToEnd(users);
            // each page asked for fails, says so and hides the footer's spinner
            waitFor(() -> "网络异常".equals(ShadowToast.getTextOfLatestToast())
                    && !users.findViewById(R.id.progressbar).isShown());
        } finally {
            // moreUsers() restarts the server with the same seed, so the backend returns even when
            // an assertion above fails.
            moreUsers();
        }
        // once the backend is back, the page that failed comes when the user scrolls to the end again
        drag(users, users.getHeight() * 0.6f);
        // The drag back up comes first so that the list can reach its end again and ask for the
        // page once more.
        scrollToEnd(users);
        waitFor(() -> users.getAdapter().getCount() > 20 + users.getFooterViewsCount());
    }

    @Test
    public void searchByKeywordWithHistory() {
        View act = usersTab();
        act.findViewById(R.id.ll_search).performClick();
        SearchUserAct search = next(SearchUserAct.class);
        EditText et = search.findViewById(R.id.et_search);
        // Once the field has text, the button's label switches from cancel to search.
        et.setText("中信");
        TextView button = search.findViewById(R.id.tv_cancel);
        assertEquals("搜索", button.getText().toString());
        button.performClick();
        // A search finishes the search activity and opens a user list with the keyword in its bar.
        assertTrue(search.isFinishing());
        UserListAct list = next(UserListAct.class);
        assertEquals("中信", ((TextView) list.findViewById(R.id.tv_search)).getText().toString());
        ListView users = list.findViewById(R.id.lv_users);
        waitFor(() -> "李娜".equals(names(users)));

        // from the list's search bar: the keyword is in the history, a new one searches again
        list.findViewById(R.id.ll_top_bar).performClick();
        SearchUserAct again = next(SearchUserAct.class);
        // The history holds the one keyword searched so far.
        assertEquals("中信\n", texts(again.findViewById(R.id.lv_history)));
        ((EditText) again.findViewById(R.id.et_search)).setText("张");
        ((EditText) again.findViewById(R.id.et_search)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The list takes in the new keyword only when the search activity's result is handed to
        // it.
        deliverResult(list, again);
        waitFor(() -> "张伟".equals(names(users)));
        assertEquals("张", ((TextView) list.findViewById(R.id.tv_search)).getText().toString());

        // a tap on an older keyword of the history searches it
        list.findViewById(R.id.ll_top_bar).performClick();
        SearchUserAct third = next(SearchUserAct.class);
        ListView history = third.findViewById(R.id.lv_history);
        // The history lists the newest keyword first, so position 1 is the older one.
        assertEquals("张\n中信\n", texts(history));
        history.performItemClick(history.getChildAt(1), 1, 1);
        deliverResult(list, third);
        waitFor(() -> "李娜".equals(names(users)));
    }

    @Test
    public void emptyKeywordIsRefused() {
        SearchUserAct search = start(SearchUserAct.class);
        TextView button = search.findViewById(R.id.tv_cancel);
        ((EditText) search.findViewById(R.id.et_search)).setText("x");
        ((EditText) search.findViewById(R.id.et_search)).setText("");
        assertEquals("取消", button.getText().toString());
        button.performClick();
        assertTrue(search.isFinishing());
        // With an empty keyword nothing starts and the activity ends with RESULT_CANCELED, so the
        // caller gets no keyword.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(search).getResultCode());
    }

    @Test
    public void aUserListMadeAnewSearchesInItsOneList() {
        usersTab().findViewById(R.id.ll_search).performClick();
        SearchUserAct search = next(SearchUserAct.class);
        ((EditText) search.findViewById(R.id.et_search)).setText("中信");
        search.findViewById(R.id.tv_cancel).performClick();
        // the list is made anew from its saved state, as after a rotation
        UserListAct list = recreate(next(UserListAct.class));
        list.findViewById(R.id.ll_top_bar).performClick();
        SearchUserAct again = next(SearchUserAct.class);
        ((EditText) again.findViewById(R.id.et_search)).setText("张");
        again.findViewById(R.id.tv_cancel).performClick();
        deliverResult(list, again);
        ListView users = list.findViewById(R.id.lv_users);
        waitFor(() -> "张伟".equals(names(users)));
        // The container holds one child, so the search replaces the list made anew instead of
        // stacking a second one over it.
        assertEquals(1, ((ViewGroup) list.findViewById(R.id.fl_container)).getChildCount());
    }
}

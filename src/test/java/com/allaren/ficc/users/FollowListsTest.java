/*
 * Covers the follow and fan lists reached from Mine for a signed-in user. Rows are found by name,
 * and each row's action button reads 相互关注 when the follow is mutual and 关  注, with two spaces,
 * when it is not. The server side is checked through /myfollow. The last test follows the
 * few-follows tip to the discover tab of MainAct and checks that the tip is hidden when the list
 * is opened again.
 */
package com.allaren.ficc.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.FansListAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.MineAct;
import com.allaren.ficc.act.MyFollowListAct;
import com.allaren.ficc.act.UserDetailAct;

import org.junit.Test;

/** My follows and my fans: unfollow, follow back, and the tip that leads to the discover page. */
public class FollowListsTest extends UsersTestBase {

    @Test
    public void myFollowsUnfollowAndFollowAgain() {
        login("13800000001");
        start(MineAct.class).findViewById(R.id.rl_follow).performClick();
        MyFollowListAct act = next(MyFollowListAct.class);
        ListView list = act.findViewById(R.id.loadmorelist);
        waitFor(() -> texts(list).contains("王强"));
        assertEquals("相互关注", button(row(list, "王强"), R.id.actionbutton));
        assertEquals("相互关注", button(row(list, "李娜"), R.id.actionbutton));

        // Unfollowing changes the label and removes 王强 from /myfollow; tapping again restores
        // both.
        tapButton(row(list, "王强"), R.id.actionbutton);
        waitFor(() -> "关  注".equals(button(row(list, "王强"), R.id.actionbutton)));
        assertFalse(get("/myfollow").contains("王强"));
        tapButton(row(list, "王强"), R.id.actionbutton);
        waitFor(() -> "相互关注".equals(button(row(list, "王强"), R.id.actionbutton)));
        assertTrue(get("/myfollow").contains("王强"));

        // The item click uses the row's child index, and opening 李娜's row passes id "2" to the
        // user page.
        list.performItemClick(row(list, "李娜"), list.indexOfChild(row(list, "李娜")), 0);
        assertEquals("2", next(UserDetailAct.class).getIntent().getStringExtra("id"));
    }

    @Test
    public void fansAreFollowedBack() {
        login("13800000001");
        start(MineAct.class).findViewById(R.id.rl_fans).performClick();
        FansListAct act = next(FansListAct.class);
        assertEquals("我的粉丝", ((TextView) act.findViewById(R.id.tv_top_bar_title)).getText().toString());
        ListView list = act.findViewById(R.id.loadmorelist);
        waitFor(() -> texts(list).contains("赵敏"));
        assertEquals("相互关注", button(row(list, "李娜"), R.id.actionbutton));
        // 赵敏 follows this user without being followed back, so the button offers 关  注 until
        // tapped.
        assertEquals("关  注", button(row(list, "赵敏"), R.id.actionbutton));
        tapButton(row(list, "赵敏"), R.id.actionbutton);
        waitFor(() -> "相互关注".equals(button(row(list, "赵敏"), R.id.actionbutton)));
        assertTrue(get("/myfollow").contains("赵敏"));
    }

    @Test
    public void fewFollowsTipLeadsToDiscoverOnce() {
        login("13800000002");
        // MainAct is started first, so it is already running when the tip's intent is handed to
        // it.
        MainAct main = start(MainAct.class);
        MyFollowListAct act = start(MyFollowListAct.class);
        TextView tip = act.findViewById(R.id.tv_num_tip);
        waitFor(() -> tip.isShown());
        assertEquals("关注者很少，关注更多同行获取实时资讯", tip.getText().toString());
        tip.performClick();
        // The tip only records a started intent for MainAct with action_to_find and
        // FLAG_ACTIVITY_CLEAR_TOP. The test checks the intent and then delivers it itself.
        Intent intent = shadowOf(FiccApp.getApp()).getNextStartedActivity();
        assertEquals(MainAct.class.getName(), intent.getComponent().getClassName());
        assertEquals("action_to_find", intent.getStringExtra("action"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        // MainAct runs below: Android hands it the intent
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, intent);
        idle();
        // The discover action selects the circle tab of MainAct.
        assertTrue(main.findViewById(R.id.tab_circle).findViewById(R.id.tv_tab).isSelected());

        MyFollowListAct again = start(MyFollowListAct.class);
        ListView list = again.findViewById(R.id.loadmorelist);
        waitFor(() -> texts(list).contains("王强"));
        // Opened again, with 王强 listed, the list shows no tip.
        assertFalse(again.findViewById(R.id.tv_num_tip).isShown());
    }
}

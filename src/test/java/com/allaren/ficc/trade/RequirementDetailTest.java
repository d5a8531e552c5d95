/*
 * Tests RequirementAct, the detail of one requirement, reached from the trade tab. trade() opens
 * the tab and waits for the list; open() taps a row and waits for the viewers bar. need() reads a
 * requirement from the backend into JsonNeed to check the content, status and view count. The
 * tests cover what a viewer and the owner see, copy through the long-press option activity, share,
 * the owner's edit and close, and a closed requirement as others see it.
 */
package com.allaren.ficc.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.OptionDialogAct;
import com.allaren.ficc.act.PubRequirementAct;
import com.allaren.ficc.act.PublishedAct;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.act.RequirementListAct;
import com.allaren.ficc.act.ViewsAct;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** RequirementAct: what it shows, its viewers, copy and share, and the owner's edit and close. */
public class RequirementDetailTest extends AppTest {

    private static final String BOND = "求购1年以内国债，量大从优，价格可谈";
    private static final String REPO = "7天质押式回购融入，押利率债";

    private ListView trade() {
        MainAct act = start(MainAct.class);
        act.findViewById(R.id.tab_trade).performClick();
        idle();
        ListView list = (ListView) act.findViewById(R.id.lv_home);
        waitFor(() -> listed(list).contains(BOND));
        return list;
    }

    private RequirementAct open(ListView list, String content) {
        tap(row(list, content), content);
        RequirementAct act = next(RequirementAct.class);
        // The viewers bar's label appears only after the detail has loaded.
        waitFor(() -> texts(act.findViewById(R.id.vl_views)).contains("浏览"));
        return act;
    }

    private static JsonNeed need(String id) {
        // Sent with an empty token; the first element of result is the requirement.
        return new JsonNeed(call("GET", "/need?id=" + id, null, "").getAsJsonArray("result").get(0).getAsJsonObject());
    }

    private static final class JsonNeed {
        final String content;
        final int status;
        final String browse;

        JsonNeed(com.google.gson.JsonObject o) {
            content = o.get("content").getAsString();
            status = o.get("status").getAsInt();
            // The view count is kept as a string.
            browse = o.get("browse").getAsString();
        }
    }

    @Test
    public void showsTheRequirementItsPublisherAndItsViewers() {
        login("13800000003");
        RequirementAct act = open(trade(), BOND);
        String shown = texts(act.getWindow().getDecorView());
        for (String s : new String[]{"需求详情", BOND, "张伟", "华夏银行", "利率债", "1年以内", "买入", "浏览 12 次",
                "打电话", "发消息"}) {
            assertTrue(s + " missing in\n" + shown, shown.contains(s));
        }
        // The owner-only actions stay hidden from another member.
        assertFalse(act.findViewById(R.id.ll_mine).isShown());
        // The screen shows the seeded 12 views, while the backend already counts this opening as
        // the 13th.
        assertEquals("13", need("1").browse);

        act.findViewById(R.id.vl_views).performClick();
        ViewsAct views = next(ViewsAct.class);
        ListView list = (ListView) views.findViewById(R.id.lv_views);
        waitFor(() -> listed(list).contains("王强"));
        // The viewers screen's header counts one viewer.
        assertTrue(texts(views.getWindow().getDecorView()).contains("1人浏览过"));
    }

    @Test
    public void aLongPressCopiesTheText() {
        RequirementAct act = open(trade(), BOND);
        act.findViewById(R.id.tv_desc).performLongClick();
        OptionDialogAct option = next(OptionDialogAct.class);
        option.findViewById(R.id.tv_copy).performClick();
        // Hands the option activity's result back to the detail, which acts on it by copying.
        deliverResult(act, option);
        ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(BOND, clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("已复制到剪切板", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareGoesToWeChat() {
        RequirementAct act = open(trade(), BOND);
        act.findViewById(R.id.ll_top_right).performClick();
        idle();
        popup().getContentView().findViewById(R.id.iv_wx_friend).performClick();
        weChatAnswers();
    }

    @Test
    public void theOwnerEditsTheRequirement() {
        login("13800000001");
        // The member who published this requirement.
        RequirementAct act = open(trade(), REPO);
        assertTrue(act.findViewById(R.id.ll_mine).isShown());
        assertFalse(act.findViewById(R.id.ll_bottom).isShown());
        act.findViewById(R.id.ll_edit).performClick();
        PubRequirementAct edit = next(PubRequirementAct.class);
        EditText content = (EditText) edit.findViewById(R.id.et_content);
        assertEquals(REPO, content.getText().toString());
        edit.findViewById(R.id.ll_top_right).performClick();
        // Saving unchanged content is refused with a toast.
        assertEquals("请修改需求后再发布", ShadowToast.getTextOfLatestToast());

        content.setText("7天质押式回购融入，押利率债，今日可成交");
        edit.findViewById(R.id.ll_top_right).performClick();
        waitFor(edit::isFinishing);
        next(PublishedAct.class);
        // Requirement 4 holds the edited content in the backend.
        assertEquals("7天质押式回购融入，押利率债，今日可成交", need("4").content);
    }

    @Test
    public void theOwnerClosesItAndTheListsShowItClosed() {
        login("13800000001");
        ListView list = trade();
        RequirementAct act = open(list, "卖出10年期国开债，可小量");
        act.findViewById(R.id.tv_close).performClick();
        waitFor(() -> "关闭成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("已关闭", ((TextView) act.findViewById(R.id.tv_close)).getText().toString());
        assertFalse(act.findViewById(R.id.ll_edit).isShown());
        // Requirement 7 has status 3 in the backend, the closed state.
        assertEquals(3, need("7").status);
        View row = row(list, "卖出10年期国开债");
        assertTrue(texts(row).contains("已关闭"));
        // A closed row no longer offers editing.
        assertFalse(texts(row).contains("编辑"));
    }

    @Test
    public void othersSeeAClosedRequirementClosed() {
        login("13800000003");
        ListView grid = trade();
        // The third category cell on the trade grid opens that category's requirement list.
        grid.findViewById(R.id.layout_home_cat3).performClick();
        RequirementListAct bills = next(RequirementListAct.class);
        ListView list = (ListView) bills.findViewById(R.id.lv_requires);
        waitFor(() -> listed(list).contains("收半年内到期国股银票"));
        View row = row(list, "收半年内到期国股银票");
        assertTrue(texts(row).contains("已关闭"));
        // A closed row offers no call button.
        assertFalse(texts(row).contains("打电话"));
        RequirementAct act = open(list, "收半年内到期国股银票");
        assertEquals("已关闭", ((TextView) act.findViewById(R.id.tv_close)).getText().toString());
        assertFalse(act.findViewById(R.id.ll_edit).isShown());
    }
}

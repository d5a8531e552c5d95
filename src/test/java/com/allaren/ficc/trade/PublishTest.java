/*
 * Tests publishing a requirement from MainAct's publish button. publishScreen opens the publish
 * popup and its requirement entry. One test publishes and follows the result through the done
 * screen to the trade list, the backend count and, as another member, the dial dialog. The other
 * feeds invalid content and phone pairs and checks each toast, and also checks that the backend
 * count stays at the seeded 2.
 */
package com.allaren.ficc.trade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.PubRequirementAct;
import com.allaren.ficc.act.PublishedAct;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Publishing a requirement from MainAct's publish button. */
public class PublishTest extends AppTest {

    private PubRequirementAct publishScreen() {
        MainAct main = start(MainAct.class);
        main.findViewById(R.id.tv_pub).performClick();
        // idle lets the popup show before popup() reads it.
        idle();
        popup().getContentView().findViewById(R.id.tv_require).performClick();
        return next(PubRequirementAct.class);
    }

    private static ListView tradeList(MainAct home) {
        home.findViewById(R.id.tab_trade).performClick();
        idle();
        ListView list = (ListView) home.findViewById(R.id.lv_home);
        // Waits for the text published in the first test, so this helper only works after that
        // publish.
        waitFor(() -> listed(list).contains("求购AA+城投债，期限三年以内，量大优先"));
        return list;
    }

    private static int publishedBy(String uid) {
        // Reads recordsTotal from the uid's requirement page, sent with an empty token.
        return call("GET", "/needhomepage?uid=" + uid, null, "").getAsJsonObject("result").get("recordsTotal").getAsInt();
    }

    @Test
    public void publishGoesBackHomeAndTheListsHoldTheNewRequirement() {
        login("13800000002");
        PubRequirementAct pub = publishScreen();
        EditText phone = (EditText) pub.findViewById(R.id.et_phone);
        // The contact phone is prefilled with the logged-in member's number.
        assertEquals("13800000002", phone.getText().toString());
        // A different contact number, so the later dial proves that the entered phone is used and
        // not the account's.
        phone.setText("13912345678");
        ((EditText) pub.findViewById(R.id.et_content)).setText("求购AA+城投债，期限三年以内，量大优先");
        pub.findViewById(R.id.ll_top_right).performClick();
        waitFor(pub::isFinishing);
        PublishedAct done = next(PublishedAct.class);
        done.findViewById(R.id.tv_home).performClick();
        assertTrue(done.isFinishing());
        MainAct home = next(MainAct.class);
        // MainAct is opened with FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((home.getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        assertTrue(texts(row(tradeList(home), "求购AA+城投债")).contains("李娜"));
        // User 2 had 2 requirements in the seed, so one publish makes 3.
        assertEquals(3, publishedBy("2"));

        // another member calls from it: the contact phone that it gives is dialled
        switchTo("13800000003");
        // A fresh MainAct after switching members, so the list loads as the new member sees it.
        tapButton(row(tradeList(start(MainAct.class)), "求购AA+城投债"), R.id.ab_call);
        waitFor(() -> dialogText().contains("消耗1次拨打次数"));
        // The dialled URI carries the contact phone entered at publish time.
        assertEquals("tel:13912345678", callFromDialog());
    }

    @Test
    public void publishRefusesMissingOrShortContentAndAMissingOrWrongPhone() {
        login("13800000002");
        PubRequirementAct pub = publishScreen();
        EditText content = (EditText) pub.findViewById(R.id.et_content);
        EditText phone = (EditText) pub.findViewById(R.id.et_phone);
        // Each row holds the content, the phone and the expected toast: empty content, content
        // under the minimum length, empty phone, and a malformed phone.
        String[][] cases = {
                {"", "13800000002", "请输入要发布的需求"},
                {"太短的需求", "13800000002", "需求不能少于10个字"},
                {"求购AA+城投债，期限三年以内", "", "请输入联系电话"},
                {"求购AA+城投债，期限三年以内", "12345", "请输入正确的联系电话"},
        };
        for (String[] c : cases) {
            content.setText(c[0]);
            phone.setText(c[1]);
            pub.findViewById(R.id.ll_top_right).performClick();
            idle();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // The last content has 15 characters and the counter reads 985 left, so the limit is 1000.
        assertEquals("剩余985字", ((android.widget.TextView) pub.findViewById(R.id.tv_count)).getText().toString());
        // Leaves time for any request a click may have sent before the count is checked.
        later(500);
        assertEquals(2, publishedBy("2"));
    }
}

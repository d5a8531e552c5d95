/*
 * Drives the comment flow on the follow page of MainAct's circle tab. Each test first calls
 * openFollowFeed, which logs in with a seeded phone and fills the act, follow and lv fields; send
 * and every later step read those fields, so that call must come first. Comments are typed into
 * the page's comment box by send. Each outcome is checked twice: on screen through the CircleBase
 * row helpers, and on the backend through call on /feed/comments.
 */
package com.allaren.ficc.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.fragment.FollowFragment;
import com.allaren.ficc.view.LoadMoreExpandListView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Comments on the circle feeds: reading more, writing, replying, with the tab bar giving way. */
public class CommentTest extends CircleBase {

    /**
     * Filled by openFollowFeed for the test now running; null until it has run.
     */
    private MainAct act;
    private View follow;
    private LoadMoreExpandListView lv;

    /**
     * Logs in before MainAct starts, so the feed loads as that user. The last step waits for at
     * least one feed group, because find scans only the rows already loaded and throws when none
     * match.
     */
    private void openFollowFeed(String phone) {
        login(phone);
        act = start(MainAct.class);
        follow = FollowFeedTest.page(FollowFeedTest.circle(act), FollowFragment.class);
        lv = follow.findViewById(R.id.lv_follow);
        waitFor(() -> FollowFeedTest.groups(lv) > 0);
    }

    /**
     * Only types the text and taps send; it checks nothing, so callers assert the toast, the box's
     * visibility or the server's copy.
     */
    private void send(String text) {
        ((EditText) follow.findViewById(R.id.et_comment)).setText(text);
        follow.findViewById(R.id.tv_send).performClick();
        idle();
    }

    @Test
    public void moreCommentsOpenAndACommentIsWrittenWhileTheTabBarGivesWay() {
        // This phone is the user that the server check at the end expects to have written the new
        // comment on feed 3.
        openFollowFeed("13800000001");
        View bar = act.findViewById(R.id.ll_tab_bar);
        // two comments come with the feed; the other two are fetched after comment_seq 2
        tapRow(lv, find(lv, "更多2条评论"));
        // The fetched comments arrive later, so the test waits for one of them with shows; find
        // would throw at once instead of waiting.
        waitFor(() -> shows(lv, "谢谢关注"));
        find(lv, "是的，隔夜又降了");

        // tv_comment on a status row opens the box for a comment on the status itself, so the
        // reply label tv_to stays GONE. The tab bar is hidden while the box is open.
        tapIn(lv, "周末参加了固收沙龙，收获很多", R.id.tv_comment);
        assertEquals(View.VISIBLE, follow.findViewById(R.id.rl_comment).getVisibility());
        assertEquals(View.GONE, follow.findViewById(R.id.tv_to).getVisibility());
        assertEquals(View.GONE, bar.getVisibility());
        send("干货满满");
        // After a successful send, the box closes and the tab bar comes back.
        assertEquals(View.GONE, follow.findViewById(R.id.rl_comment).getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The row is found by a prefix of its text, which works because find matches by contains.
        // Its comment count must reach 1, the comment just sent.
        waitFor(() -> texts(at(lv, find(lv, "周末参加了固收沙龙"))).contains("评论(1)"));
        find(lv, "干货满满");
        // The test expects the new comment as element 0 of feed 3's listing.
        JsonArray onServer = call("GET", "/feed/comments?feedid=3&length=10", null).getAsJsonObject("result")
                .getAsJsonArray("result");
        assertEquals("干货满满", onServer.get(0).getAsJsonObject().get("content").getAsString());
    }

    @Test
    public void aReplyNamesTheCommenterOnTheServer() {
        openFollowFeed("13800000003");
        // 李娜 (uid 2) wrote this comment on 王强's status
        tapRow(lv, find(lv, "月末可能会紧一点"));
        // Tapping a comment row, rather than tv_comment, turns the box into a reply. The label
        // uses an ASCII colon, while the reply row checked below shows a full-width one.
        assertEquals("回复李娜:", ((TextView) follow.findViewById(R.id.tv_to)).getText().toString());
        send("同意，关注月末");
        waitFor(() -> shows(lv, "同意，关注月末"));
        assertTrue(texts(at(lv, find(lv, "同意，关注月末"))).contains("回复李娜："));
        // length=50 asks for all of feed 9's comments, and the reply is taken as the last element.
        JsonArray onServer = call("GET", "/feed/comments?feedid=9&length=50", null).getAsJsonObject("result")
                .getAsJsonArray("result");
        JsonObject reply = onServer.get(onServer.size() - 1).getAsJsonObject();
        assertEquals("同意，关注月末", reply.get("content").getAsString());
        // f_uid is the user who replied (uid 3, logged in above) and t_uid is the commenter
        // replied to.
        assertEquals("3", reply.get("f_uid").getAsString());
        assertEquals("2", reply.get("t_uid").getAsString());
        assertEquals("李娜", reply.get("t_name").getAsString());
        assertEquals(2, reply.get("type").getAsInt()); // a status's, as the comment replied to
    }

    @Test
    public void blankOrLongCommentIsRefusedAndTheCoverClosesTheBox() {
        openFollowFeed("13800000002");
        View bar = act.findViewById(R.id.ll_tab_bar);
        // Counts feed 9's comments before the attempts, so the end of the test can prove that
        // neither refused text reached the server.
        int before = call("GET", "/feed/comments?feedid=9&length=50", null).getAsJsonObject("result")
                .getAsJsonArray("result").size();
        tapIn(lv, "资金面偏松，隔夜利率继续走低", R.id.tv_comment);
        // Whitespace-only text is refused just as empty text is.
        send("   ");
        assertEquals("评论不能为空", ShadowToast.getTextOfLatestToast());
        // new char[141] holds 141 '\0' chars; replace turns them into 141 copies of one character,
        // one over the 140 limit the toast names.
        send(new String(new char[141]).replace('\0', '好'));
        assertEquals("评论不能超过140字", ShadowToast.getTextOfLatestToast());
        // A refused text leaves the box open for editing.
        assertEquals(View.VISIBLE, follow.findViewById(R.id.rl_comment).getVisibility());
        assertEquals(before, call("GET", "/feed/comments?feedid=9&length=50", null).getAsJsonObject("result")
                .getAsJsonArray("result").size());

        // a tap on the shade above the box closes it
        View cover = follow.findViewById(R.id.cover);
        // A DOWN then an UP at (10, 10) in the cover's own coordinates make one tap; both events
        // use time 0 and meta state 0.
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();
        assertEquals(View.GONE, follow.findViewById(R.id.rl_comment).getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
    }
}

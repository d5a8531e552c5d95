/*
 * Robolectric tests of card verification and the first-run steps that follow it. The tests log in
 * and pick the front and back card pictures in TakePicAct, once from an album and once from the
 * camera. Each picker's result goes back to UserAuthAct, whose upload should reach the local
 * server. Others follow VerifySuccessAct, ChoosePropertyAct and PreferPersonAct, checking the
 * ticks, toasts and follows that each screen leaves on the server. The extra members added before
 * the class give the recommendation list enough people to fill and rotate batches.
 */
package com.allaren.ficc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.ChoosePropertyAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.PreferPersonAct;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.act.UserAuthAct;
import com.allaren.ficc.act.VerifySuccessAct;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.util.SiftUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Verification with the card pictures, and the first-run choices after it. */
public class VerifyTest extends AppTest {

    /** Four more verified members like user 3 (ids 7 to 10): each of users 1 to 3 is recommended six people. */
    @BeforeClass
    public static void moreMembers() throws IOException {
        // The seed edit adds users with ids 7 to 10, each cloned from the third seeded user; for
        // id 7 the mobile is formatted as "13700000007".
        restartServer(seed -> {
            JsonArray users = seed.getAsJsonArray("users");
            for (int id = 7; id <= 10; id++) {
                // The deep copy is needed: without it every added entry would be the same object
                // as the third user, so each edit would also rewrite that user and the earlier
                // clones.
                JsonObject u = users.get(2).getAsJsonObject().deepCopy();
                u.addProperty("id", String.valueOf(id));
                u.addProperty("name", "新人" + id);
                u.addProperty("mobile", String.format("137%08d", id));
                users.add(u);
            }
        });
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so the checkbox reflects the
     * adapter's current data rather than whatever row is on screen.
     */
    private static boolean ticked(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((CheckBox) row.findViewById(R.id.cb_selected)).isChecked();
    }

    /**
     * Clicking a card area starts the picker; the caller later hands the picker's result back to
     * the auth screen with deliverResult.
     */
    private TakePicAct openPicker(Activity auth, int card) {
        auth.findViewById(card).performClick();
        return next(TakePicAct.class);
    }

    /**
     * Finds the text "name":" and skips the name plus its four surrounding characters (two quotes,
     * the colon, the opening quote). For "status" that is 10 characters past the match, landing on
     * the value's first character; the value runs to the next quote, so it must be a plain JSON
     * string.
     */
    private static String field(String json, String name) {
        int i = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
        return json.substring(i, json.indexOf('"', i));
    }

    @Test
    public void cardFromAlbumAndCameraGoesToReview() throws Exception {
        // With one photo stored, the "all pictures" grid holds two cells: the camera cell, then
        // the photo.
        mediaStoreHolds(cameraPhoto("card.jpg", 400, 240, Color.BLACK));
        // This member's uid is 5, which the server query at the end asks about.
        login("13800000005");
        UserAuthAct act = next(UserAuthAct.class);

        TakePicAct picker = openPicker(act, R.id.rl_card_front);
        assertTrue(texts(picker.getWindow().getDecorView()).contains("所有图片"));
        assertEquals(2, ((GridView) picker.findViewById(R.id.gv_thumb)).getAdapter().getCount());
        // the album list: all pictures, and the camera's album that holds the photo
        picker.findViewById(R.id.tv_dir).performClick();
        ListView albums = popup().getContentView().findViewById(R.id.lv_album);
        assertTrue(listed(albums).contains("所有图片") && listed(albums).contains("Camera"));
        clickRow(albums, "Camera");
        assertEquals("Camera", ((TextView) picker.findViewById(R.id.tv_dir)).getText().toString());
        // Inside the Camera album only the photo is listed, so cell 0 is that photo.
        assertEquals(1, ((GridView) picker.findViewById(R.id.gv_thumb)).getAdapter().getCount());
        ((GridView) picker.findViewById(R.id.gv_thumb)).performItemClick(null, 0, 0);
        // Only after the front picture arrives is the upload button enabled.
        deliverResult(act, picker);
        assertTrue(act.findViewById(R.id.tv_upload).isEnabled());

        // The back picker opens on all pictures again, so cell 0 is the camera cell and clicking
        // it starts a capture.
        picker = openPicker(act, R.id.rl_card_back);
        ((GridView) picker.findViewById(R.id.gv_thumb)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // the camera writes its shot into the media store's row for the file that the picker named
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(mediaStoreFile(output), 400, 240, Color.BLACK);
        // The camera reports success to the picker first, and the picker's own result is then
        // passed on to the auth screen.
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        deliverResult(act, picker);

        act.findViewById(R.id.tv_upload).performClick();
        // The upload runs in the background, so the test waits for the dialog and its text rather
        // than checking at once.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView()).contains("提交名片成功，我们的工作人员会尽快审核，请耐心等待"));
        // A submitted card leaves the local status at 1, matching the "1" the server returns for
        // uid 5.
        assertEquals(1, UserManager.getVerifyStatus());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(act.isFinishing());

        String me = get("/getuserguestinfo?uid=5");
        assertEquals("1", field(me, "status"));
        // Both stored card URLs must be fetchable and return a non-empty body.
        assertFalse(get(field(me, "card_front_url")).isEmpty());
        assertFalse(get(field(me, "card_back_url")).isEmpty());
    }

    @Test
    public void newUserMustPickTheFrontBeforeSubmitting() {
        // A member not yet verified; the upload button starts disabled, and a click only shows the
        // toast without changing the status.
        login("13900000001");
        UserAuthAct act = next(UserAuthAct.class);
        assertEquals("用户认证", texts(act.findViewById(R.id.tv_top_bar_title)).trim());
        assertFalse(act.findViewById(R.id.tv_upload).isEnabled());
        act.findViewById(R.id.tv_upload).performClick();
        assertEquals("请选择名片正面", ShadowToast.getTextOfLatestToast());
        assertEquals(0, UserManager.getVerifyStatus());
    }

    @Test
    public void afterVerificationChoosesCategoriesAndFollowsPeople() throws Exception {
        login("13800000003");
        // The stored flag makes the main screen open VerifySuccessAct once the category tree has
        // loaded.
        SharedPreferencesUtil.instance().putBooleanExtra("show_verify_success", true);
        start(MainAct.class);
        waitFor(() -> SiftUtil.getInstance().getTree() != null);
        VerifySuccessAct verified = next(VerifySuccessAct.class);
        assertTrue(texts(verified.getWindow().getDecorView()).contains("恭喜您，认证成功"));
        verified.findViewById(R.id.tv_next).performClick();

        ChoosePropertyAct choose = next(ChoosePropertyAct.class);
        ListView categories = choose.findViewById(R.id.listview);
        // The initial ticks come from the member's saved categories: row 1 ticked, row 0 not;
        // ticking row 0 leaves both chosen.
        waitFor(() -> !ticked(categories, 0) && ticked(categories, 1));
        categories.performItemClick(null, 0, 0);
        assertTrue(ticked(categories, 0));
        choose.findViewById(R.id.tv_next).performClick();
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        // The regex accepts a sids array of exactly two entries, each "1" or "2", in either order.
        assertTrue(get("/usercat?uid=3").matches(".*\"sids\":\\[\"[12]\",\"[12]\"].*"));

        PreferPersonAct people = next(PreferPersonAct.class);
        ListView list = people.findViewById(R.id.listview);
        waitFor(() -> listed(list).contains("张伟") && listed(list).contains("李娜"));
        // "关  注" is the follow button's text, so its presence means someone is still unfollowed.
        assertTrue(listed(list).contains("关  注"));
        people.findViewById(R.id.tv_all).performClick();
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(listed(list).contains("关  注"));
        assertTrue(get("/myfollow").contains("\"uid\":\"2\""));
        // Once all shown people are followed, a second follow-all only shows a toast.
        people.findViewById(R.id.tv_all).performClick();
        assertEquals("这些人您都关注过了", ShadowToast.getTextOfLatestToast());
        people.findViewById(R.id.tv_next).performClick();
        assertTrue(people.isFinishing());
    }

    @Test
    public void noCategoryChosenIsRefused() {
        login("13800000001");
        start(MainAct.class);
        waitFor(() -> SiftUtil.getInstance().getTree() != null);
        ChoosePropertyAct choose = start(ChoosePropertyAct.class);
        ListView categories = choose.findViewById(R.id.listview);
        // This member starts with both rows ticked; unticking both leaves no category, and
        // submitting is refused.
        waitFor(() -> ticked(categories, 0) && ticked(categories, 1));
        categories.performItemClick(null, 0, 0);
        categories.performItemClick(null, 1, 1);
        choose.findViewById(R.id.tv_next).performClick();
        assertEquals("请至少选择一种资产分类", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherBatchOfSixRecommendedPeopleStartsAgain() {
        login("13800000001");
        PreferPersonAct people = start(PreferPersonAct.class);
        ListView list = people.findViewById(R.id.listview);
        // Recommendations are fetched in the background; six is the full batch size.
        waitFor(() -> list.getAdapter().getCount() == 6);
        // people not followed come first: following 新人7 puts him last in the next batch
        assertTrue(listed(list).startsWith("新人7"));
        tapButton(row(list, "新人7"), R.id.actionbutton);
        waitFor(() -> get("/myfollow").contains("\"uid\":\"7\""));
        people.findViewById(R.id.tv_change).performClick();
        // After following 新人7 the next batch moves him to the end, so the list now opens with 新人8
        // and still holds six people.
        waitFor(() -> !listed(list).startsWith("新人7"));
        assertTrue(listed(list).startsWith("新人8"));
        assertEquals(6, list.getAdapter().getCount());
    }
}

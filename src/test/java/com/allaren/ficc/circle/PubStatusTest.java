/*
 * Tests publishing a status through MainAct's publish popup and PubStatusAct. Photos are picked in
 * TakePicAct from a media store seeded with generated camera photos. NATIVE graphics mode renders
 * real pixels, so the feed photo's colour can be checked after it loads. openPubStatus is the
 * shared entry, and each test checks the follow feed, the latest toast or the backend's
 * /feed/event listing.
 */
package com.allaren.ficc.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.PubStatusAct;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.fragment.FollowFragment;
import com.allaren.ficc.view.LoadMoreExpandListView;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

/** Publishing a status from the publish button (PubPopWindow, PubStatusAct). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PubStatusTest extends CircleBase {

    /**
     * Runs idle after tapping tv_pub, so the popup is showing before popup() reads its content
     * view; returns the PubStatusAct that the status item starts.
     */
    private PubStatusAct openPubStatus(MainAct act) {
        act.findViewById(R.id.tv_pub).performClick();
        idle();
        popup().getContentView().findViewById(R.id.tv_status).performClick();
        return next(PubStatusAct.class);
    }

    @Test
    public void statusWithPhotoIsPublishedAndShowsInTheFollowFeed() throws IOException {
        // The media store is seeded before the picker opens, so the grid lists the red 200x200
        // photo.
        mediaStoreHolds(cameraPhoto("IMG_0001.jpg", 200, 200, Color.RED));

        login("13800000001");
        MainAct act = start(MainAct.class);
        View follow = FollowFeedTest.page(FollowFeedTest.circle(act), FollowFragment.class);
        LoadMoreExpandListView lv = follow.findViewById(R.id.lv_follow);
        waitFor(() -> FollowFeedTest.groups(lv) > 0);

        PubStatusAct pub = openPubStatus(act);
        ((EditText) pub.findViewById(R.id.et_content)).setText("收盘复盘：利率债全线走强");
        pub.findViewById(R.id.iv_image).performClick();
        TakePicAct pick = next(TakePicAct.class);
        ((GridView) pick.findViewById(R.id.gv_thumb)).performItemClick(null, 1, 1); // the photo after the camera cell
        // Hands the picker's result back to PubStatusAct; a visible iv_delete shows that a photo
        // is attached.
        deliverResult(pub, pick);
        assertEquals(View.VISIBLE, pub.findViewById(R.id.iv_delete).getVisibility());
        // ll_top_right publishes; PubStatusAct finishes only after success.
        pub.findViewById(R.id.ll_top_right).performClick();
        waitFor(pub::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

        // the follow feed refreshes and shows the new status first, with its photo
        waitFor(() -> texts(at(lv, 0)).contains("收盘复盘：利率债全线走强"));
        ImageView photo = at(lv, 0).findViewById(R.id.iv_image);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // The loaded photo must show the same red as the seeded camera photo.
        waitWithTime(() -> showsRed(photo));
        // Element 0 of uid 1's listing is taken as the new status; its first image address must
        // point under /oss/upload/, the upload target.
        JsonObject info = call("GET", "/feed/event?uid=1", null).getAsJsonObject("result").getAsJsonArray("feeds")
                .get(0).getAsJsonObject().getAsJsonObject("feed").getAsJsonObject("info");
        assertTrue(info.getAsJsonArray("images").get(0).getAsString().contains("/oss/upload/"));
    }

    @Test
    public void emptyOrLongStatusIsRefused() {
        login("13800000002");
        PubStatusAct pub = openPubStatus(start(MainAct.class));
        ((EditText) pub.findViewById(R.id.et_content)).setText("   ");
        pub.findViewById(R.id.ll_top_right).performClick();
        idle();
        assertEquals("请输入要发布的内容", ShadowToast.getTextOfLatestToast());
        ((EditText) pub.findViewById(R.id.et_content)).setText(new String(new char[141]).replace('\0', '好'));
        pub.findViewById(R.id.ll_top_right).performClick();
        idle();
        assertEquals("发布内容不能超过140字", ShadowToast.getTextOfLatestToast());
        // The refused attempts leave the screen open and add nothing to the server: uid 2's status
        // count is expected to stay at 5.
        assertFalse(pub.isFinishing());
        assertEquals(5, call("GET", "/feed/event?uid=2", null).getAsJsonObject("result").get("recordsTotal").getAsInt());
    }

    /** The newest status of the user, as the backend holds it. */
    private static JsonObject newestStatus(String uid) {
        // Takes element 0 of the listing as the newest; get(0) throws if the user has no feeds.
        return call("GET", "/feed/event?uid=" + uid, null).getAsJsonObject("result").getAsJsonArray("feeds")
                .get(0).getAsJsonObject().getAsJsonObject("feed").getAsJsonObject("info");
    }

    @Test
    public void photoRemovedAfterAFailedPostIsNotPublished() throws IOException {
        mediaStoreHolds(cameraPhoto("IMG_0002", 200, 200, Color.RED)); // a file name without a dot
        login("13800000002");
        PubStatusAct pub = openPubStatus(start(MainAct.class));
        ((EditText) pub.findViewById(R.id.et_content)).setText("今天只发文字");
        pub.findViewById(R.id.iv_image).performClick();
        TakePicAct pick = next(TakePicAct.class);
        ((GridView) pick.findViewById(R.id.gv_thumb)).performItemClick(null, 1, 1);
        deliverResult(pub, pick);

        // the photo is uploaded, but the status is not taken; the user removes the photo and tries again
        server.failing.add("POST /feed/event");
        pub.findViewById(R.id.ll_top_right).performClick();
        // The publish button is enabled again once the failed attempt has ended. The failure is
        // cleared before the retry; left in place, the retry would fail too.
        waitFor(() -> pub.findViewById(R.id.ll_top_right).isEnabled());
        server.failing.clear();
        // The photo is removed after the failure, so the retry must publish text only, with zero
        // images, even though the photo was already uploaded once.
        pub.findViewById(R.id.iv_delete).performClick();
        pub.findViewById(R.id.ll_top_right).performClick();
        waitFor(pub::isFinishing);
        JsonObject info = newestStatus("2");
        assertEquals("今天只发文字", info.get("text").getAsString());
        assertEquals(0, info.getAsJsonArray("images").size());
    }

    @Test
    public void cameraPhotoComesBackToAPickerMadeAnew() throws IOException {
        // An empty media store leaves only the camera cell, at grid position 0.
        mediaStoreHolds();
        login("13800000003");
        PubStatusAct pub = openPubStatus(start(MainAct.class));
        pub.findViewById(R.id.iv_image).performClick();
        TakePicAct pick = next(TakePicAct.class);
        ((GridView) pick.findViewById(R.id.gv_thumb)).performItemClick(null, 0, 0);
        // The camera intent is captured so that its EXTRA_OUTPUT address can receive the picture
        // later.
        ShadowActivity.IntentForResult camera = shadowOf(pick).getNextStartedActivityForResult();
        // while the camera is in front, Android takes back the picker and makes it anew
        TakePicAct again = recreate(pick);
        // Writes a red picture to the file behind EXTRA_OUTPUT, as the camera would, before the
        // result arrives.
        writePicture(mediaStoreFile(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)), 200, 200, Color.RED);
        shadowOf(again).receiveResult(camera.intent, Activity.RESULT_OK, null);
        deliverResult(pub, again);
        // A visible iv_delete proves that the camera photo reached PubStatusAct through the
        // recreated picker.
        assertEquals(View.VISIBLE, pub.findViewById(R.id.iv_delete).getVisibility());
    }
}

/*
 * Robolectric tests of the profile screen and parts of the personal centre, with native graphics
 * so image views render real pixels for colour checks. The avatar test goes from the picker
 * through the system crop screen to an upload, then checks the stored URL and both avatar views.
 * Other tests cover a refused WeChat bind, re-verification, an empty article list and deleting a
 * favourite category.
 */
package com.allaren.ficc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.R;
import com.allaren.ficc.act.ArticleAct;
import com.allaren.ficc.act.MineAct;
import com.allaren.ficc.act.PropertyFavAct;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.act.UserAuthAct;
import com.allaren.ficc.act.UserInfoAct;
import com.allaren.ficc.manager.UserManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

/** The profile screen (UserInfoAct) and the articles entry of the personal centre. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    /** Each test logs in with a phone of its own: login() reads the phone's last SMS code. */
    private MineAct mine(String phone) {
        // The personal centre is started right after login, so it opens with that member's data.
        login(phone);
        return start(MineAct.class);
    }

    private UserInfoAct profile(MineAct mine) {
        mine.findViewById(R.id.rl_info).performClick();
        return next(UserInfoAct.class);
    }

    @Test
    public void changedAvatarShowsAtOnceAndInPersonalCentre() throws IOException {
        // The stored photo is blue and the crop output red, so a red avatar proves the cropped
        // file, not the original, was shown.
        mediaStoreHolds(cameraPhoto("IMG_0001.jpg", 640, 480, Color.BLUE));

        MineAct mine = mine("13800000001");
        UserInfoAct info = profile(mine);
        info.findViewById(R.id.rl_avatar).performClick();
        TakePicAct pick = next(TakePicAct.class);
        GridView grid = pick.findViewById(R.id.gv_thumb);
        grid.performItemClick(null, 1, 1); // the photo after the camera cell
        // Handing the picked photo back makes the profile screen start the crop.
        deliverResult(info, pick);

        // the system's crop screen writes the square into the file it was given
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The crop is asked for the media store row of the one stored photo, id 1.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", crop.getDataString());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writePicture(new File(output.getPath()), 300, 300, Color.RED);
        // Returning the crop result to the profile screen starts the avatar upload.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());

        waitWithTime(() -> showsRed(info.findViewById(R.id.iv_avatar)));
        waitFor(() -> "保存头像成功".equals(ShadowToast.getTextOfLatestToast()));
        String url = UserManager.getUserInfo().headimg;
        // The uploaded avatar is stored under the local server's /oss/upload/ path.
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/oss/upload/"));
        // The server's stored headimg, cut out of the JSON by the regex, must equal the app's
        // copy.
        assertEquals(url, get("/getuserinfobyid").replaceAll(".*\"headimg\":\"([^\"]*)\".*", "$1"));
        // The personal centre, still alive underneath, must also show the new avatar.
        waitWithTime(() -> showsRed(mine.findViewById(R.id.iv_avatar)));
    }

    @Test
    public void bindWeChatIsRefusedAndTheScreenSaysSo() {
        UserInfoAct info = profile(mine("13800000006")); // a member with no WeChat bound
        TextView wx = info.findViewById(R.id.tv_wx);
        assertEquals("未绑定", wx.getText().toString());
        View row = info.findViewById(R.id.rl_bind_wx);
        row.performClick();
        // The row is disabled while the bind request is pending, and enabled again once it is
        // refused, with the label unchanged.
        assertFalse(row.isEnabled());
        // WeChat's answer hands the authorization code to the screen, which asks /bindwx
        weChatAnswers();
        waitFor(() -> "微信绑定暂不可用".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(row.isEnabled());
        assertEquals("未绑定", wx.getText().toString());
    }

    @Test
    public void verifiedMemberReverifies() {
        UserInfoAct info = profile(mine("13800000002"));
        TextView verify = info.findViewById(R.id.tv_verify);
        assertTrue(verify.isShown());
        // A verified member sees "重新认证", and tapping it opens the verification screen.
        assertEquals("重新认证", verify.getText().toString());
        verify.performClick();
        next(UserAuthAct.class);
    }

    @Test
    public void articlesOpenEmpty() {
        mine("13800000003").findViewById(R.id.rl_article).performClick();
        ArticleAct articles = next(ArticleAct.class);
        ListView list = articles.findViewById(R.id.lv_article);
        assertTrue(list.isShown());
        // The list is visible even with no rows.
        assertEquals(0, list.getCount());
    }

    @Test
    public void favouriteCategoriesAreTheUsersOwnAndOneIsDeleted() {
        login("13800000002");
        PropertyFavAct fav = start(PropertyFavAct.class);
        View tags = fav.findViewById(R.id.fl_fav);
        // texts() ends each tag with a newline, so this member starts with exactly two favourite
        // categories.
        waitFor(() -> texts(tags).equals("债券\n票据\n"));
        tap(tags, "票据");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
        waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("债券\n", texts(tags));
        // After confirming the deletion, the server keeps only category 1 for user 2.
        assertTrue(get("/usercat?uid=2").contains("\"sids\":[\"1\"]"));
    }
}

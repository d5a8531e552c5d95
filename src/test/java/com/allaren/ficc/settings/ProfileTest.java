package com.allaren.ficc.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.ArticleAct;
import com.allaren.ficc.act.MineAct;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.act.UserAuthAct;
import com.allaren.ficc.act.UserInfoAct;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.squareup.picasso.Picasso;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** The profile screen (UserInfoAct) and the articles entry of the personal centre. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AppTest {

    /** The device's media store, holding one photo. */
    public static class Gallery extends ContentProvider {
        static File photo;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"1", photo.getAbsolutePath(), "Camera"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Picasso keeps one instance per process; a new process starts without it. */
    @Before
    public void newPicasso() throws ReflectiveOperationException {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Each test logs in with a phone of its own: login() reads the phone's last SMS code. */
    private MineAct mine(String phone) {
        login(phone);
        return start(MineAct.class);
    }

    private UserInfoAct profile(MineAct mine) {
        mine.findViewById(R.id.rl_info).performClick();
        return next(UserInfoAct.class);
    }

    private static void writeJpeg(File file, int w, int h, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Waits until the view shows a picture that is red in its middle. Picasso hands its pictures
     * over in batches after a short delay, so the clock moves on while waiting.
     */
    private static void waitForRed(ImageView view) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return showsRed(view);
        });
    }

    private static boolean showsRed(ImageView view) {
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80;
    }

    private static String headimgOnServer() throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/getuserinfobyid").openConnection();
        c.setRequestProperty("token", SharedPreferencesUtil.instance().getStringExtra("token", ""));
        try (InputStream in = c.getInputStream()) {
            String body = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
            return body.replaceAll(".*\"headimg\":\"([^\"]*)\".*", "$1");
        }
    }

    @Test
    public void changedAvatarShowsAtOnceAndInPersonalCentre() throws IOException {
        File dcim = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        Gallery.photo = new File(dcim, "IMG_0001.jpg");
        writeJpeg(Gallery.photo, 640, 480, Color.BLUE);
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);

        MineAct mine = mine("13800000001");
        UserInfoAct info = profile(mine);
        info.findViewById(R.id.rl_avatar).performClick();
        TakePicAct pick = next(TakePicAct.class);
        GridView grid = pick.findViewById(R.id.gv_thumb);
        grid.performItemClick(null, 1, 1); // the photo after the camera cell
        assertTrue(pick.isFinishing());
        shadowOf(info).receiveResult(new Intent(info, TakePicAct.class), shadowOf(pick).getResultCode(),
                shadowOf(pick).getResultIntent());

        // the system's crop screen writes the square into the file it was given
        Intent crop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1", crop.getDataString());
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(output.getPath()), 300, 300, Color.RED);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent());

        waitForRed(info.findViewById(R.id.iv_avatar));
        waitFor(() -> "保存头像成功".equals(ShadowToast.getTextOfLatestToast()));
        String url = UserManager.getUserInfo().headimg;
        assertTrue(url, url.startsWith("http://127.0.0.1:" + server.port() + "/oss/upload/"));
        assertEquals(url, headimgOnServer());
        waitForRed(mine.findViewById(R.id.iv_avatar));
    }

    @Test
    public void bindWeChatIsRefusedAndTheScreenSaysSo() {
        UserInfoAct info = profile(mine("13800000006")); // a member with no WeChat bound
        TextView wx = info.findViewById(R.id.tv_wx);
        assertEquals("未绑定", wx.getText().toString());
        View row = info.findViewById(R.id.rl_bind_wx);
        row.performClick();
        assertFalse(row.isEnabled());
        // WeChat's answer hands the authorization code to the screen, which asks /bindwx
        FiccApp.getBus().post(new Intent("weixin_login_resp").putExtra("code", "auth-code"));
        waitFor(() -> "微信绑定暂不可用".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(row.isEnabled());
        assertEquals("未绑定", wx.getText().toString());
    }

    @Test
    public void verifiedMemberReverifies() {
        UserInfoAct info = profile(mine("13800000002"));
        TextView verify = info.findViewById(R.id.tv_verify);
        assertTrue(verify.isShown());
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
        assertEquals(0, list.getCount());
    }
}

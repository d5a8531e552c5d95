package com.allaren.ficc.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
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

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** Verification with the card pictures, and the first-run choices after it. */
public class VerifyTest extends AppTest {

    private ShadowActivity.IntentForResult request;

    private static byte[] jpeg() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(400, 240, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /**
     * One photo in the device's MediaStore (Robolectric's media provider), as the camera app leaves
     * it. Its bytes are handed to the content resolver directly: the provider's file descriptors
     * need reflection into java.io that this JVM does not open.
     */
    private static void albumHasPhoto() throws Exception {
        ContentValues photo = new ContentValues();
        photo.put(MediaStore.Images.Media.DISPLAY_NAME, "card.jpg");
        photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        photo.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/");
        ContentResolver resolver = FiccApp.getApp().getContentResolver();
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo);
        byte[] bytes = jpeg();
        shadowOf(resolver).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    }

    /** The rows of a list as the list draws them. */
    private static String rows(ListView list) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            collect(list.getAdapter().getView(i, null, list), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    private static boolean ticked(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((CheckBox) row.findViewById(R.id.cb_selected)).isChecked();
    }

    private TakePicAct openPicker(Activity auth, int card) {
        auth.findViewById(card).performClick();
        request = shadowOf(auth).getNextStartedActivityForResult();
        return next(TakePicAct.class);
    }

    /** The picker's result, back to the screen that asked for it. */
    private void giveBack(Activity auth, TakePicAct picker) {
        assertTrue(picker.isFinishing());
        shadowOf(auth).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        idle();
    }

    /** A GET on the backend stand-in as the logged-in user. */
    private static String backend(String pathOrUrl) throws Exception {
        String url = pathOrUrl.startsWith("/") ? "http://127.0.0.1:" + server.port() + pathOrUrl : pathOrUrl;
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("token", SharedPreferencesUtil.instance().getStringExtra("token", ""));
        c.setRequestProperty("deviceid", FiccApp.deviceId);
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String field(String json, String name) {
        int i = json.indexOf("\"" + name + "\":\"") + name.length() + 4;
        return json.substring(i, json.indexOf('"', i));
    }

    @Test
    public void cardFromAlbumAndCameraGoesToReview() throws Exception {
        albumHasPhoto();
        login("13800000005");
        UserAuthAct act = next(UserAuthAct.class);

        TakePicAct picker = openPicker(act, R.id.rl_card_front);
        assertTrue(texts(picker.getWindow().getDecorView()).contains("所有图片"));
        assertEquals(2, ((GridView) picker.findViewById(R.id.gv_thumb)).getAdapter().getCount());
        ((GridView) picker.findViewById(R.id.gv_thumb)).performItemClick(null, 1, 1);
        giveBack(act, picker);
        assertTrue(act.findViewById(R.id.tv_upload).isEnabled());

        picker = openPicker(act, R.id.rl_card_back);
        // The manifest's targetSdkVersion (34); Robolectric reports 24 here, and for a target below
        // 30 Android hands the camera's file uri to the media provider's scanner, which Robolectric's
        // provider does not answer.
        FiccApp.getApp().getApplicationInfo().targetSdkVersion = 34;
        ((GridView) picker.findViewById(R.id.gv_thumb)).performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult camera = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(output.getPath()).toPath(), jpeg());
        shadowOf(picker).receiveResult(camera.intent, Activity.RESULT_OK, null);
        giveBack(act, picker);

        act.findViewById(R.id.tv_upload).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow()
                .getDecorView()).contains("提交名片成功，我们的工作人员会尽快审核，请耐心等待"));
        assertEquals(1, UserManager.getVerifyStatus());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(act.isFinishing());

        String me = backend("/getuserguestinfo?uid=5");
        assertEquals("1", field(me, "status"));
        assertFalse(backend(field(me, "card_front_url")).isEmpty());
        assertFalse(backend(field(me, "card_back_url")).isEmpty());
    }

    @Test
    public void newUserMustPickTheFrontBeforeSubmitting() {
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
        SharedPreferencesUtil.instance().putBooleanExtra("show_verify_success", true);
        start(MainAct.class);
        waitFor(() -> SiftUtil.getInstance().getTree() != null);
        VerifySuccessAct verified = next(VerifySuccessAct.class);
        assertTrue(texts(verified.getWindow().getDecorView()).contains("恭喜您，认证成功"));
        verified.findViewById(R.id.tv_next).performClick();

        ChoosePropertyAct choose = next(ChoosePropertyAct.class);
        ListView categories = choose.findViewById(R.id.listview);
        waitFor(() -> !ticked(categories, 0) && ticked(categories, 1));
        categories.performItemClick(null, 0, 0);
        assertTrue(ticked(categories, 0));
        choose.findViewById(R.id.tv_next).performClick();
        waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(backend("/usercat?uid=3").matches(".*\"sids\":\\[\"[12]\",\"[12]\"].*"));

        PreferPersonAct people = next(PreferPersonAct.class);
        ListView list = people.findViewById(R.id.listview);
        waitFor(() -> rows(list).contains("张伟") && rows(list).contains("李娜"));
        assertTrue(rows(list).contains("关  注"));
        people.findViewById(R.id.tv_all).performClick();
        waitFor(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rows(list).contains("关  注"));
        assertTrue(backend("/myfollow").contains("\"uid\":\"2\""));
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
        waitFor(() -> ticked(categories, 0) && ticked(categories, 1));
        categories.performItemClick(null, 0, 0);
        categories.performItemClick(null, 1, 1);
        choose.findViewById(R.id.tv_next).performClick();
        assertEquals("请至少选择一种资产分类", ShadowToast.getTextOfLatestToast());
    }
}

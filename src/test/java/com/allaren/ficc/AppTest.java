package com.allaren.ficc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allaren.ficc.act.LoginByPhoneAct;
import com.allaren.ficc.act.MainAct;
import com.allaren.ficc.act.SettingAct;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.db.DBManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.wxapi.WXEntryActivity;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import server.FiccServer;

/**
 * Runs the app as Android would, against the backend stand-in started in-process for each test
 * class (surefire gives each class its own JVM). Robolectric creates FiccApp before each test, so
 * the guest start (anonymous login) runs first; {@link #restartProcess()} clears what a new
 * process would not hold between two tests of one class. The helpers below act as a user's
 * fingers, as the device (clock, media store, microphone), as the backend's other clients and as
 * other people's phones on the IM stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static FiccServer server;

    /** Classes whose static state lives as long as the app's process. */
    private static final String[] PROCESS_STATE = {
            "com.allaren.ficc.FiccApp", "com.allaren.ficc.net.FiccRequest",
            "com.allaren.ficc.util.SharedPreferencesUtil", "com.allaren.ficc.util.SiftUtil",
            "com.allaren.ficc.manager.UserManager", "com.allaren.ficc.manager.ActManager",
            "com.allaren.ficc.manager.GroupContactManager",
            "com.allaren.ficc.dataloader.CategoryNumLoader", "com.allaren.ficc.easemob.EMManager",
            "com.allaren.ficc.easemob.ImageCache", "com.allaren.ficc.easemob.db.ContactsDao",
            "com.allaren.ficc.easemob.db.DbOpenHelper", "com.allaren.ficc.easemob.hxlib.controller.HXSDKHelper",
            "com.allaren.ficc.viewcontroller.ActiveController", "com.allaren.ficc.viewcontroller.TopMsgCountController",
            "com.allaren.ficc.biz.CallDL",
    };

    private final List<ActivityController<?>> started = new ArrayList<>();
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @BeforeClass
    public static void startServer() {
        server = FiccServer.start(0);
        Constants.BASE_URL = "http://127.0.0.1:" + server.port();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Starts the backend again from stubs/server/seed.json as edit changes it (for a class's @BeforeClass). */
    protected static void restartServer(Consumer<JsonObject> edit) throws IOException {
        JsonObject seed;
        try (FileReader in = new FileReader("stubs/server/seed.json")) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        edit.accept(seed);
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        System.setProperty("ficc.seed", file.getPath());
        server = FiccServer.start(0);
        System.clearProperty("ficc.seed");
        Constants.BASE_URL = "http://127.0.0.1:" + server.port();
    }

    @Before
    public void guestStart() throws Exception {
        // DBManager takes the app's database helper once, when its class loads in a new process
        Field db = DBManager.class.getDeclaredField("helper");
        db.setAccessible(true);
        db.set(null, FiccApp.getDBHelper());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // a phone that a finger has touched is in touch mode (no list selection that follows the
        // rows and scrolls the list); Robolectric's windows are not unless told
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        waitFor(() -> UserManager.isAnonymLogin());
    }

    @After
    public void restartProcess() throws Exception {
        for (ActivityController<?> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished by the app
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        // the libraries' own process-wide instances: the database helper and the picture loader
        Field ormHelper = OpenHelperManager.class.getDeclaredField("helper");
        ormHelper.setAccessible(true);
        ormHelper.set(null, null);
        Field picasso = Picasso.class.getDeclaredField("singleton");
        picasso.setAccessible(true);
        picasso.set(null, null);
        for (String name : PROCESS_STATE) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod) && !field.getType().isPrimitive()
                        && field.getType() != String.class) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    // ---- screens ----

    /** Starts an activity as the launcher or another screen would, and shows it. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /**
     * Starts the activity that the app asked for last, as Android would; it must be of cls. A link
     * (an intent with no class) goes to the screen whose intent filter claims it.
     */
    protected <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        if (intent.getComponent() == null) {
            ResolveInfo screen = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            assertNotNull("no screen claims " + intent, screen);
            intent = new Intent(intent).setClassName(screen.activityInfo.packageName, screen.activityInfo.name);
        }
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(FiccApp.getApp(), cls));
    }

    /**
     * WeChat has answered the app's last request: Android starts the app's WeChat entry with the
     * answer, and the entry hands it on and closes. Meanwhile the phone collects unused memory, as
     * it does while the app waits.
     */
    protected void weChatAnswers() {
        System.gc();
        waitWithTime(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertTrue(next(WXEntryActivity.class).isFinishing());
    }

    /** Hands the result of a finished screen, started for a result, back to the screen that started it. */
    protected static void deliverResult(Activity caller, Activity callee) {
        assertTrue(callee.getClass().getSimpleName() + " has not finished", callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
        idle();
    }

    /** The tab of MainAct that shows. */
    protected static Fragment shownTab(MainAct act) {
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (!f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    // ---- accounts ----

    /** Logs in with the phone and the SMS code that the backend stand-in sent, as a user does. */
    protected void login(String phone) {
        LoginByPhoneAct act = start(LoginByPhoneAct.class);
        ((EditText) act.findViewById(R.id.et_phone)).setText(phone);
        String before = server.lastSmsCode(phone);
        act.findViewById(R.id.tv_fetch_code).performClick();
        waitFor(() -> server.lastSmsCode(phone) != null && !server.lastSmsCode(phone).equals(before));
        ((EditText) act.findViewById(R.id.et_captcha)).setText(server.lastSmsCode(phone));
        act.findViewById(R.id.tv_login).performClick();
        waitFor(() -> UserManager.isLogin() && UserManager.isHxLogin());
    }

    /** Logs out from the settings, as a user does before logging in with another account. */
    protected void logout() {
        start(SettingAct.class).findViewById(R.id.tv_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        waitFor(() -> !UserManager.isLogin() && UserManager.isAnonymLogin());
    }

    /** Logs out through the settings and logs in as another account. */
    protected void switchTo(String phone) {
        logout();
        login(phone);
        waitFor(() -> UserManager.isLogin() && phone.equals(UserManager.getUserInfo().mobile) && UserManager.isHxLogin());
    }

    // ---- time ----

    /**
     * Runs what is due on the main looper, and the services that the app started: Robolectric
     * only records a startService, where Android would run the service.
     */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                try {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets time pass on the main thread (animations, delayed posts, timers, image loading). */
    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    /** Lets the main looper and the app's background threads run until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting", System.currentTimeMillis() < end);
                idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Waits while time passes: the picture loader hands its results over in timed batches. */
    protected static void waitWithTime(Callable<Boolean> condition) {
        waitFor(() -> {
            later(100);
            return condition.call();
        });
    }

    // ---- what the screen shows ----

    /** The texts of the shown views under root, in order. */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        if (root.isShown()) {
            collect(root, sb);
        }
        return sb.toString();
    }

    /** The texts of every row of the list, as each would show when scrolled to. */
    protected static String listed(ListView list) {
        StringBuilder sb = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            collect(a.getView(i, null, list), sb);
        }
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The shown view under root whose text is text. */
    protected static View withText(View root, String text) {
        View v = shownWithText(root, text);
        assertNotNull("no view shows " + text, v);
        return v;
    }

    private static View shownWithText(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shownWithText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row (a direct child) that shows text somewhere in it, scrolled to as a finger does. */
    protected static View row(ListView list, String text) {
        boolean fromTop = false;
        for (int i = 0; i < 40; i++) {
            for (int c = 0; c < list.getChildCount(); c++) {
                View child = list.getChildAt(c);
                if (texts(child).contains(text) && child.getTop() < list.getHeight() && child.getBottom() > 0) {
                    return child;
                }
            }
            if (list.getLastVisiblePosition() >= list.getCount() - 1
                    && list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight()) {
                if (fromTop) {
                    break;
                }
                scrollToTop(list);
                fromTop = true;
            } else {
                drag(list, -list.getHeight() * 0.4f);
            }
        }
        throw new AssertionError("no row shows " + text + " in\n" + listed(list));
    }

    /** The title of an action button. */
    protected static String button(View root, int id) {
        return ((TextView) root.findViewById(id).findViewById(R.id.tv_title)).getText().toString();
    }

    protected static String button(Activity act, int id) {
        return button(act.getWindow().getDecorView(), id);
    }

    /** The texts of the dialog on top, or "" when none shows. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
    }

    /** Taps "呼叫" in the call dialog on top: the number that the phone then dials. */
    protected static String callFromDialog() {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "呼叫");
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        return dial.getDataString();
    }

    /** The popup window that the app showed last. */
    protected static PopupWindow popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", w);
        return w;
    }

    /** Whether the view shows a picture that is red in its middle. */
    protected static boolean showsRed(ImageView view) {
        Drawable d = view.getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) {
            return false;
        }
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80;
    }

    // ---- fingers ----

    /** Taps the shown text under root: the nearest view holding it that answers a click. */
    protected static void tap(View root, String text) {
        View v = withText(root, text);
        while (!v.hasOnClickListeners()) {
            assertTrue("nothing answers a tap on " + text, v.getParent() instanceof View);
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** Taps an action button (its clickable container). */
    protected static void tapButton(View root, int id) {
        root.findViewById(id).findViewById(R.id.container).performClick();
        idle();
    }

    protected static void tapButton(Activity act, int id) {
        tapButton(act.getWindow().getDecorView(), id);
    }

    /** Taps the row that shows text, as a finger on the list does. */
    protected static void clickRow(ListView list, String text) {
        View r = row(list, text);
        int pos = list.getFirstVisiblePosition() + list.indexOfChild(r);
        list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    private static void touch(View v, int action, float x, float y, long down, long at) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A slow finger drag over v by dy pixels (positive = down), in small steps. */
    protected static void drag(View v, float dy) {
        float x = v.getWidth() / 2f;
        float y = dy > 0 ? v.getHeight() / 5f : v.getHeight() * 4 / 5f;
        long down = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, x, y, down, down);
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            later(50);
            touch(v, MotionEvent.ACTION_MOVE, x, y + dy * i / steps, down, SystemClock.uptimeMillis());
        }
        later(50);
        touch(v, MotionEvent.ACTION_UP, x, y + dy, down, SystemClock.uptimeMillis());
        later(1000);
    }

    /**
     * Pulls the list down from its top by half the screen, as for pull-to-refresh. The layout
     * answers with its spinner; its refresh listener is called when the spinner's animation has
     * been drawn to its end, which Robolectric does not draw, so that last step is taken here.
     */
    protected static void pull(SwipeRefreshLayout swipe) {
        drag(swipe, swipe.getRootView().getHeight() * 0.5f);
        assertTrue("the pull was not taken", swipe.isRefreshing());
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Scrolls a list to the row that is its last now, as a finger does, and lets it settle there
     * (where a list that loads more asks for its next page, once).
     */
    protected static void scrollToEnd(ListView list) {
        int last = list.getCount() - 1;
        for (int i = 0; i < 100 && list.getLastVisiblePosition() < last; i++) {
            drag(list, -list.getHeight() * 0.6f);
        }
    }

    /** Jumps a list to its first row and waits until it is laid out there. */
    protected static void jumpToTop(ListView list) {
        waitFor(() -> {
            list.setSelection(0);
            later(100);
            return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0;
        });
    }

    /** Scrolls a list back to its first row, as a finger does. */
    protected static void scrollToTop(ListView list) {
        for (int i = 0; i < 100 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            drag(list, list.getHeight() * 0.6f);
        }
    }

    // ---- the backend, as its clients call it ----

    /** A token of the user with this phone, logged in at the backend as that user's own phone would. */
    protected static String tokenOf(String phone) {
        call("GET", "/sms/mt?phone=" + phone, null, "");
        return call("GET", "/registerphone?phone=" + phone + "&code=" + server.lastSmsCode(phone), null, "")
                .getAsJsonObject("result").get("token").getAsString();
    }

    /** One request to the backend as the user of the token; the reply's envelope. */
    protected static JsonObject call(String method, String path, String json, String token) {
        return JsonParser.parseString(request(method, path, json, token)).getAsJsonObject();
    }

    /** One request to the backend as the app's logged-in user; the reply's envelope. */
    protected static JsonObject call(String method, String path, String json) {
        return call(method, path, json, SharedPreferencesUtil.instance().getStringExtra("token", ""));
    }

    /** A GET as the app's logged-in user, of a path or of an address that the backend gave; the reply. */
    protected static String get(String pathOrUrl) {
        return request("GET", pathOrUrl, null, SharedPreferencesUtil.instance().getStringExtra("token", ""));
    }

    private static String request(String method, String pathOrUrl, String json, String token) {
        try {
            String url = pathOrUrl.startsWith("/") ? Constants.BASE_URL + pathOrUrl : pathOrUrl;
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("token", token);
            c.setRequestProperty("deviceid", FiccApp.deviceId == null ? "" : FiccApp.deviceId);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            assertEquals(pathOrUrl, 200, c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    // ---- other people's phones on the IM stand-in ----

    protected interface ImAction {
        void run() throws Exception;
    }

    /** Does something on another person's phone: that account is logged into the IM stand-in meanwhile. */
    protected static void as(String account, ImAction action) {
        String me = EMChatManager.getInstance().getCurrentUser();
        imLogin(account);
        try {
            action.run();
        } catch (Exception e) {
            throw new AssertionError(e);
        } finally {
            if (me != null) {
                imLogin(me);
            } else {
                EMChatManager.getInstance().logout();
            }
        }
    }

    private static void imLogin(String account) {
        boolean[] done = {false};
        EMChatManager.getInstance().login(account, "", new EMCallBack() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onError(int code, String message) {
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
        waitFor(() -> done[0]);
    }

    /** Sends a text from the current IM account to a user, with the sender's name (nick) when the app adds one. */
    protected static void sendText(String to, String nick, String text) throws Exception {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.addBody(new TextMessageBody(text));
        message.setReceipt(to);
        if (nick != null) {
            message.setAttribute("nick", nick);
        }
        EMChatManager.getInstance().sendMessage(message);
    }

    // ---- the device ----

    /** Writes a picture of one colour, as a JPEG file like a camera's. */
    protected static File writePicture(File file, int width, int height, int color) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** A photo of one colour, as the camera leaves it in its folder. */
    protected static File cameraPhoto(String name, int width, int height, int color) throws IOException {
        File dcim = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        return writePicture(new File(dcim, name), width, height, color);
    }

    /**
     * The device's media store holds these photos in the camera's album (none: an empty album),
     * and serves their bytes by their content uris.
     */
    protected static void mediaStoreHolds(File... photos) {
        MediaStoreProvider.files.clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        for (File photo : photos) {
            MediaStoreProvider.files.add(photo);
            shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(
                    MediaStoreProvider.uriOf(MediaStoreProvider.files.size()), () -> {
                        try {
                            return new FileInputStream(photo);
                        } catch (FileNotFoundException e) {
                            throw new UncheckedIOException(e);
                        }
                    });
        }
    }

    /** The file behind a row of the media store, as the camera writes into it when handed the row. */
    protected static File mediaStoreFile(Uri uri) {
        for (int id = 1; id <= MediaStoreProvider.files.size(); id++) {
            if (MediaStoreProvider.uriOf(id).equals(uri)) {
                return MediaStoreProvider.files.get(id - 1);
            }
        }
        throw new AssertionError("no media store row " + uri);
    }

    /**
     * The device's media store: a row for each file (its id, path and album), and the scan of a
     * file that the camera is to write (an app that targets an SDK below 30 hands the camera the
     * file's new row instead of the file).
     */
    public static class MediaStoreProvider extends ContentProvider {
        static final List<File> files = new ArrayList<>();

        static Uri uriOf(int id) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).build();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            files.add(new File(arg));
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, uriOf(files.size()));
            return out;
        }

        /** The row of a row's uri, or every row. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String last = uri.getLastPathSegment();
            for (int id = 1; id <= files.size(); id++) {
                if (TextUtils.isDigitsOnly(last) && !last.equals(String.valueOf(id))) {
                    continue;
                }
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = MediaStore.Images.Media._ID.equals(projection[i]) ? String.valueOf(id)
                            : MediaStore.Images.Media.DATA.equals(projection[i]) ? files.get(id - 1).getAbsolutePath() : "Camera";
                }
                cursor.addRow(row);
            }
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

    /** The device's microphone (a test's shadow of MediaRecorder): a recording writes sound into its output file. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private String path;

        @Implementation
        @Override
        protected void setOutputFile(String path) {
            super.setOutputFile(path);
            this.path = path;
        }

        @Implementation
        @Override
        protected void start() {
            super.start();
            try (FileOutputStream out = new FileOutputStream(path)) {
                out.write(new byte[]{'#', '!', 'A', 'M', 'R', '\n', 4, 8, 15, 16, 23, 42});
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The screen made anew from its saved state, as Android does on a rotation or after it took
     * back the memory of a screen in the background; the new instance.
     */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T recreate(T act) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == act) {
                controller.recreate();
                idle();
                return (T) controller.get();
            }
        }
        throw new AssertionError(act + " was not started by the test host");
    }
}

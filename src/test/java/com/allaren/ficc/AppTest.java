package com.allaren.ficc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.allaren.ficc.act.LoginByPhoneAct;

import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.db.DBManager;
import com.allaren.ficc.manager.UserManager;
import com.j256.ormlite.android.apptools.OpenHelperManager;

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
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import server.FiccServer;

/**
 * Runs the app as Android would, against the backend stand-in started in-process for each test
 * class (surefire gives each class its own JVM). Robolectric creates FiccApp before each test, so
 * the guest start (anonymous login) runs first; {@link #restartProcess()} clears what a new
 * process would not hold between two tests of one class.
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

    @Before
    public void guestStart() throws Exception {
        // DBManager takes the app's database helper once, when its class loads in a new process
        Field db = DBManager.class.getDeclaredField("helper");
        db.setAccessible(true);
        db.set(null, FiccApp.getDBHelper());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
        Field ormHelper = OpenHelperManager.class.getDeclaredField("helper");
        ormHelper.setAccessible(true);
        ormHelper.set(null, null);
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

    /** Starts an activity as the launcher or another screen would, and shows it. */
    protected <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        started.add(controller);
        idle();
        return controller.get();
    }

    /** Starts the activity that the app asked for last, as Android would; it must be of cls. */
    protected <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    protected <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent(FiccApp.getApp(), cls));
    }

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

    /** The texts of the shown views under root, in order. */
    protected static String texts(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) {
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
}

package com.allaren.ficc.users;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.SettingAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import server.FiccServer;

/** What the tests of the users area share: more seed data, a user's page, taps and reads of what is shown. */
abstract class UsersTestBase extends AppTest {

    /** Starts the backend again from stubs/server/seed.json as edit changes it (for a class's @BeforeClass). */
    static void restartServer(Consumer<JsonObject> edit) throws IOException {
        JsonObject seed;
        try (FileReader in = new FileReader("stubs/server/seed.json")) {
            seed = JsonParser.parseReader(in).getAsJsonObject();
        }
        edit.accept(seed);
        File file = File.createTempFile("seed-users", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        server.stop();
        System.setProperty("ficc.seed", file.getPath());
        server = FiccServer.start(0);
        System.clearProperty("ficc.seed");
        Constants.BASE_URL = "http://127.0.0.1:" + server.port();
    }

    /** A verified user like user 3 (基金, business 资金) with its own id, name and phone "139" + id on 8 digits. */
    static void seedUser(JsonObject seed, int id, String name) {
        JsonArray users = seed.getAsJsonArray("users");
        JsonObject u = users.get(2).getAsJsonObject().deepCopy();
        String phone = String.format("139%08d", id);
        u.addProperty("id", String.valueOf(id));
        u.addProperty("name", name);
        u.addProperty("mobile", phone);
        u.addProperty("account", phone);
        users.add(u);
    }

    /** A card exchange request made today (rstatus 0 pending, 1 exchanged, 2 refused). */
    static void seedCard(JsonObject seed, int from, int to, int rstatus) {
        JsonObject c = new JsonObject();
        c.addProperty("from", String.valueOf(from));
        c.addProperty("to", String.valueOf(to));
        c.addProperty("rstatus", rstatus);
        c.addProperty("at", "now");
        seed.getAsJsonArray("cards").add(c);
    }

    /** Logs out through the settings and logs in as another account. */
    void switchTo(String phone) {
        start(SettingAct.class).findViewById(R.id.tv_logout).performClick();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确认");
        waitFor(() -> !UserManager.isLogin());
        login(phone);
        waitFor(() -> UserManager.isLogin() && phone.equals(UserManager.getUserInfo().mobile) && UserManager.isHxLogin());
    }

    /** A user's page, once its data is shown. */
    UserDetailAct detail(String uid) {
        UserDetailAct act = start(UserDetailAct.class, new Intent(FiccApp.getApp(), UserDetailAct.class).putExtra("id", uid));
        waitFor(() -> ((ViewPager) act.findViewById(R.id.viewPager)).getAdapter() != null);
        return act;
    }

    /** The title of an action button. */
    static String button(View root, int id) {
        return ((TextView) root.findViewById(id).findViewById(R.id.tv_title)).getText().toString();
    }

    static String button(Activity act, int id) {
        return button(act.getWindow().getDecorView(), id);
    }

    /** Taps an action button (its clickable container). */
    static void tap(View root, int id) {
        root.findViewById(id).findViewById(R.id.container).performClick();
        idle();
    }

    static void tap(Activity act, int id) {
        tap(act.getWindow().getDecorView(), id);
    }

    /** Whether the dialog on top shows text. */
    static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
    }

    /** Clicks the shown view with this text (or its nearest clickable parent). */
    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) {
            throw new AssertionError("no view shows " + text);
        }
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    private static View find(View v, String text) {
        if (!v.isShown()) {
            return null;
        }
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The backend's reply to a GET as the logged-in user: what the server holds. */
    static String get(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
            c.setRequestProperty("token", SharedPreferencesUtil.instance().getStringExtra("token", ""));
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

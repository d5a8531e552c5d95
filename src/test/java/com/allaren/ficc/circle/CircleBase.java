package com.allaren.ficc.circle;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.constants.Constants;
import com.allaren.ficc.util.SharedPreferencesUtil;
import com.allaren.ficc.view.LoadMoreExpandListView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import org.junit.Before;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.Callable;

/** Helpers of the circle tests: the feed lists as a user scrolls, pulls and taps them. */
abstract class CircleBase extends AppTest {

    /** A phone is in touch mode once touched; the lists then keep their scroll place. */
    @Before
    public void touchModeAndNewPicasso() throws ReflectiveOperationException {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Picasso keeps one instance per process; a new process starts without it
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** Waits while time passes: the picture loader hands its results over in timed batches. */
    protected static void waitWithTime(Callable<Boolean> condition) {
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.call();
        });
    }

    /** Scrolls the list until the row showing text is on screen; its flat position. */
    protected static int find(ExpandableListView lv, String text) {
        for (int pos = 0; pos < lv.getCount(); pos++) {
            lv.setSelection(pos);
            idle();
            View v = at(lv, pos);
            if (v != null && texts(v).contains(text)) {
                return pos;
            }
        }
        throw new AssertionError("no row shows " + text + " in " + texts(lv));
    }

    /** True when a row of the list shows text. */
    protected static boolean shows(ExpandableListView lv, String text) {
        try {
            find(lv, text);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** The view of the row at the flat position, while it is on screen. */
    protected static View at(ExpandableListView lv, int pos) {
        return lv.getChildAt(pos - lv.getFirstVisiblePosition());
    }

    /** Taps the row (a comment, or "more comments") at the flat position. */
    protected static void tapRow(ExpandableListView lv, int pos) {
        lv.performItemClick(at(lv, pos), pos, lv.getItemIdAtPosition(pos));
        idle();
    }

    /** Taps the view with the id inside the row that shows text. */
    protected static void tapIn(ExpandableListView lv, String text, int id) {
        at(lv, find(lv, text)).findViewById(id).performClick();
        idle();
    }

    /** Scrolls to the end of the list and lets the scroll settle, which asks for the next page. */
    protected static void scrollToEnd(LoadMoreExpandListView lv) {
        lv.setSelection(lv.getCount() - 1);
        idle();
        lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        idle();
    }

    /** Releases a pull on the list: the layout tells its refresh listener. */
    protected static void pull(SwipeRefreshLayout layout) {
        try {
            Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
            f.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Calls the backend as the app's logged-in user does; the result of the envelope. */
    protected static JsonObject api(String method, String path, String json) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("token", SharedPreferencesUtil.instance().getStringExtra("token", ""));
            c.setRequestProperty("deviceid", FiccApp.deviceId == null ? "" : FiccApp.deviceId);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream()) {
                String body = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
                return JsonParser.parseString(body).getAsJsonObject();
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

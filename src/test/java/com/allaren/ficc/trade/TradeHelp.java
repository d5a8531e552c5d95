package com.allaren.ficc.trade;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allaren.ficc.AppTest;
import com.allaren.ficc.constants.Constants;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Scanner;

/** Helpers of the trade area's tests: gestures, time passing, and a second user at the backend. */
abstract class TradeHelp extends AppTest {

    /** Lets time pass on the main thread (animations, delayed posts, image loading). */
    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        idle();
    }

    private static void touch(View v, int action, float x, float y, long down, long at) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A slow finger drag over v by dy pixels (positive = down), in small steps. */
    static void drag(View v, float dy) {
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
     * A window that a finger has touched is in touch mode (no list selection that follows the
     * rows and scrolls the list); Robolectric's windows are not unless told.
     */
    @Before
    public void fingers() {
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    /**
     * Pulls the list down from its top, as for pull-to-refresh. The layout answers with its
     * spinner; its refresh listener is called when the spinner's animation has been drawn to its
     * end, which Robolectric does not draw, so that last step is taken here.
     */
    static void pull(SwipeRefreshLayout swipe) {
        drag(swipe, swipe.getHeight() * 0.7f);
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

    /** Scrolls a list to its last row, as a finger does, and lets it settle. */
    static void scrollToEnd(ListView list) {
        for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            drag(list, -list.getHeight() * 0.6f);
        }
    }

    /** Scrolls a list back to its first row, as a finger does. */
    static void scrollToTop(ListView list) {
        for (int i = 0; i < 20 && (list.getFirstVisiblePosition() > 0 || list.getChildAt(0).getTop() < 0); i++) {
            drag(list, list.getHeight() * 0.6f);
        }
    }

    static View popup() {
        PopupWindow w = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no popup", w);
        return w.getContentView();
    }

    /** The shown view under root whose text is text. */
    static View withText(View root, String text) {
        View v = find(root, text);
        assertNotNull("no view shows " + text, v);
        return v;
    }

    /** Taps the shown text under root: the nearest view holding it that answers a click. */
    static void tap(View root, String text) {
        View v = withText(root, text);
        while (!v.hasOnClickListeners()) {
            assertTrue("nothing answers a tap on " + text, v.getParent() instanceof View);
            v = (View) v.getParent();
        }
        v.performClick();
        idle();
    }

    /** Hands the result of a screen started for a result back to the screen that started it. */
    static void deliverResult(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(),
                shadowOf(callee).getResultIntent());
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
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** The texts of every row of the list, as each would show when scrolled to. */
    static String listed(ListView list) {
        StringBuilder sb = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            visible(a.getView(i, null, list), sb);
        }
        return sb.toString();
    }

    private static void visible(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                visible(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** The list row (a direct child) that shows text somewhere in it, scrolled to as a finger does. */
    static View row(ListView list, String text) {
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

    /** Taps the row that shows text, as a finger on the list does. */
    static void clickRow(ListView list, String text) {
        View r = row(list, text);
        int pos = list.getFirstVisiblePosition() + list.indexOfChild(r);
        list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
        idle();
    }

    /** A token of the user with this phone, logged in at the backend as that user's own phone would. */
    static String tokenOf(String phone) {
        call("GET", "/sms/mt?phone=" + phone, null, "");
        return call("GET", "/registerphone?phone=" + phone + "&code=" + server.lastSmsCode(phone), null, "")
                .getAsJsonObject("result").get("token").getAsString();
    }

    /** One request to the backend; the reply's envelope. */
    static JsonObject call(String method, String path, String json, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(Constants.BASE_URL + path).openConnection();
            c.setRequestMethod(method);
            c.setRequestProperty("token", token);
            if (json != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = c.getOutputStream()) {
                    out.write(json.getBytes(StandardCharsets.UTF_8));
                }
            }
            try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                return JsonParser.parseString(s.next()).getAsJsonObject();
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}

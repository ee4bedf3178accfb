package com.ralmeto.detective;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralmeto.detective.model.Login;
import com.ralmeto.detective.server.StandInServer;
import com.ralmeto.detective.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a fresh server stand-in for each test that the app is pointed at, a
 * stored login, and driving the screens while the main looper runs the server's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerSupport {

    protected StandInServer server;
    private HttpServer pageServer;
    protected final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        System.setProperty("detective.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        if (pageServer != null) {
            pageServer.stop(0);
        }
    }

    /** Points the app at a port where nothing listens, so every request fails, until online(). */
    protected static void offline() throws IOException {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("detective.server", "http://127.0.0.1:" + free.getLocalPort());
        }
    }

    protected void online() {
        System.setProperty("detective.server", server.url());
    }

    /** Runs load with the network down, lets it fail, then runs it again with the network back. */
    protected void failThenRetry(Runnable load) throws IOException {
        offline();
        load.run();
        settle();
        online();
        load.run();
    }

    /** Points the app at a server that answers every call with a web page instead of JSON. */
    protected void answerWithPage() throws IOException {
        pageServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pageServer.createContext("/", exchange -> {
            byte[] page = "<html><body>busy</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        pageServer.start();
        System.setProperty("detective.server", "http://127.0.0.1:" + pageServer.getAddress().getPort());
    }

    protected Login.Data login(String userid) {
        for (Login.Data user : server.users) {
            if (user.userid.equals(userid)) {
                SharedPreferencesUtils.setParam(context, "username", user.username);
                SharedPreferencesUtils.setParam(context, "userid", user.userid);
                SharedPreferencesUtils.setParam(context, "score", user.score);
                return user;
            }
        }
        throw new AssertionError("no user " + userid);
    }

    /** Runs the main looper until the condition holds (the server answers on OkHttp's threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets requests in flight come back, for checks that something did not happen. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the screen that activity asked for last, as the system would. */
    protected static Activity next(Activity activity) throws ClassNotFoundException {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return start(type, intent);
    }

    /** Every visible text under view, a line each. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    /** The view of the activity's page that is a fragment of that type. */
    protected static View page(FragmentActivity main, Class<? extends Fragment> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + type);
    }

    protected static String texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    protected static void click(View view) {
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulls the list up at its end, as a finger would. */
    protected static void pullUp(View refreshView) {
        long t = SystemClock.uptimeMillis();
        refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 250, 0));
        refreshView.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }
}

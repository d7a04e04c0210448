/*
 * Base for the app's Robolectric tests. Before each test it copies everything written to
 * System.out into console while still printing it, and starts Server on the port taken from
 * api_url. After each test it stops whichever server is answering, restores System.out and clears
 * the activity ClientUtils holds. Tests read console through served, servedCount and
 * waitForServed, and drive the app with waitFor, which runs the main looper until a condition
 * holds. The static helpers start the app, find shown dialogs by tag, click views and read texts,
 * and most of them end in waitFor so the app's answers are handled before the test goes on.
 */
package com.synerio.recargasgratis;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.sun.net.httpserver.HttpServer;
import com.synerio.library.activities.InitializerActivity;
import com.synerio.library.data.services.BaseService;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.Server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on the port of the app's api_url, keeps what the
 * server prints, and waits for Volley and AsyncTask answers by running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected Server server;
    private HttpServer fixedServer;
    /**
     * Volatile because the HttpServer's handler thread reads it while the test thread may replace
     * it.
     */
    private volatile String fixedAnswer;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Kept so stopServer can put the real stream back; the copying stream set in startServer also
     * writes through it.
     */
    private PrintStream realOut;

    @Before
    public void startServer() throws Exception {
        realOut = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            // Synchronized so writes from the server's threads and the test thread reach console
            // and the real stream one at a time.
            @Override
            public synchronized void write(int b) {
                console.write(b);
                realOut.write(b);
            }
        }, true));
        // The server listens on the port from api_url, so the app's calls reach it without any
        // change to the app.
        server = Server.start(port());
    }

    @After
    public void stopServer() throws Exception {
        // Stopping the servers first frees the port for the next test's server.
        stopAnswering();
        System.setOut(realOut);
        // ClientUtils keeps its first activity for the process; each test is a new app.
        Field context = ClientUtils.class.getDeclaredField("mContext");
        context.setAccessible(true);
        // The field is static, so set takes null as the object.
        context.set(null, null);
    }

    protected static int port() throws IOException {
        // URL.getPort gives -1 when api_url names no port.
        return new URL(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort();
    }

    /** Replaces the server stand-in by one that answers every call with this JSON. */
    protected void answerEveryCall(String json) throws IOException {
        fixedAnswer = json;
        // A second call only swaps the answer, which the running fixed server uses from its next
        // request on.
        if (fixedServer != null) {
            return;
        }
        // The regular server is stopped first so that its port is free for the fixed one.
        stopAnswering();
        fixedServer = HttpServer.create(new InetSocketAddress(port()), 0);
        fixedServer.createContext("/", exchange -> {
            byte[] body = fixedAnswer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The body length is sent up front and the connection is closed, so each answer is
            // complete when the client reads it.
            exchange.getResponseHeaders().set("Connection", "close");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        fixedServer.start();
    }

    /** Stops the server, so that calls fail as on a lost connection. */
    protected void stopAnswering() {
        if (server != null) {
            server.stop();
            server = null;
        }
        if (fixedServer != null) {
            fixedServer.stop(0);
            fixedServer = null;
        }
    }

    /** What the server printed so far: one line per call served. */
    protected String served() {
        synchronized (this) {
            // toByteArray copies what was written so far, so the returned text does not change as
            // more is printed.
            return new String(console.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    protected int servedCount(String text) {
        // Splitting with limit -1 keeps empty trailing pieces, so every match counts: " x a x"
        // split on "x" gives three pieces, which is two matches. The text is quoted so that
        // characters such as + or { match literally.
        return served().split(java.util.regex.Pattern.quote(text), -1).length - 1;
    }

    protected void waitForServed(String text) {
        waitFor(() -> served().contains(text));
    }

    /** Runs the main looper, letting its clock go on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // Fails after ten seconds of wall time.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Each round moves the looper's clock forward 50 ms and runs the posted and delayed
            // tasks due by then. The short sleep gives Volley's threads and the server real time
            // to answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One last idle runs what the final round posted, so waitFor(() -> true) simply drains the
        // main looper once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Holds the app's calls while the action runs, then lets them go and runs the main looper a second for their answers. */
    public static void answeredAfter(Runnable action) {
        RequestQueue queue = BaseService.getQueue();
        // Stopping the queue holds the requests the action makes; starting it again sends them
        // together.
        queue.stop();
        action.run();
        queue.start();
        long end = System.currentTimeMillis() + 1000;
        // Runs the looper for one second of wall time, so the answers arrive and are handled
        // within it.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Starts the app at its launcher and follows it to the main screen. */
    public static ActivityController<MainActivity> startApp() {
        InitializerActivity initializer = Robolectric.buildActivity(InitializerActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The array lets the lambda keep the intent it found, since a lambda may not assign a
        // local variable.
        waitFor(() -> (next[0] = shadowOf(initializer).getNextStartedActivity()) != null);
        // MainActivity is built from the very intent the launcher started, so it sees the
        // launcher's extras.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
        // Runs the looper once so that MainActivity's first posted work is done before the test
        // uses it.
        waitFor(() -> true);
        return main;
    }

    /** The dialog fragment of that tag while it shows. */
    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment found by tag whose dialog is gone or hidden counts as no dialog.
        return f != null && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
    }

    /** Waits for the dialog of that tag and gives its text (the view "text"). */
    public static String dialogText(FragmentActivity activity, String tag) {
        waitFor(() -> dialog(activity, tag) != null);
        // The text is looked up in the dialog window's decor view, because the dialog has its own
        // window apart from the activity.
        return text(dialog(activity, tag).getDialog().getWindow().getDecorView(), R.id.text);
    }

    /** Clicks a button of the dialog of that tag. */
    public static void clickDialog(FragmentActivity activity, String tag, int buttonId) {
        waitFor(() -> dialog(activity, tag) != null);
        click(dialog(activity, tag).getDialog().findViewById(buttonId));
    }

    public static void click(View view) {
        // A missing view fails here with an assertion rather than a NullPointerException inside
        // performClick.
        assertNotNull(view);
        view.performClick();
        waitFor(() -> true);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The fragment in MainActivity's content area. */
    public static Fragment content(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}

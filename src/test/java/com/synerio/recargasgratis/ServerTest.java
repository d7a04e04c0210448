package com.synerio.recargasgratis;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.synerio.library.activities.InitializerActivity;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.Server;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh server stand-in on the port of the app's api_url, and waits for
 * Volley and AsyncTask answers by running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected Server server;

    @Before
    public void startServer() throws Exception {
        server = Server.start(new URL(RuntimeEnvironment.getApplication().getString(R.string.api_url)).getPort());
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // ClientUtils keeps its first activity for the process; each test is a new app.
        Field context = ClientUtils.class.getDeclaredField("mContext");
        context.setAccessible(true);
        context.set(null, null);
    }

    /** Runs the main looper, letting its clock go on, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app at its launcher and follows it to the main screen. */
    protected ActivityController<MainActivity> startApp() {
        final InitializerActivity initializer = Robolectric.buildActivity(InitializerActivity.class).setup().get();
        waitFor(() -> shadowOf(initializer).getNextStartedActivity() != null || dialog(initializer, "infoDialog") != null);
        return null;
    }

    public static DialogFragment dialog(FragmentActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return f != null && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing() ? (DialogFragment) f : null;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}

/*
 * Drives the launcher InitializerActivity under Robolectric against the server run by ServerTest.
 * Each test first decides how that server answers, then checks whether the launcher starts
 * MainActivity, which dialog or retry controls it shows, and what App and the shared preferences
 * hold afterwards. App state carries over between the launchers built within one test, so later
 * assertions there can depend on earlier answers.
 */
package com.synerio.recargasgratis;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;

import com.synerio.library.activities.InitializerActivity;
import com.synerio.library.app.App;
import com.synerio.library.data.model.User;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import stubs.server.Server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends ServerTest {
    private final App app = (App) RuntimeEnvironment.getApplication();
    private SharedPreferences prefs() {
        return app.getSharedPreferences(ClientUtils.preferences(), Context.MODE_PRIVATE);
    }

    private static Intent nextScreen(InitializerActivity init) {
        // A one-element array, since the lambda passed to waitFor cannot assign a local; it
        // carries the intent out of the polling condition.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so a second call for the same
        // launch gives null.
        waitFor(() -> (next[0] = shadowOf(init).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static boolean retryShown(InitializerActivity init) {
        // Both the retry button and the no-connection label must be visible; either one alone does
        // not count.
        return init.findViewById(R.id.initializer_try_again_button).getVisibility() == View.VISIBLE
                && init.findViewById(R.id.initializer_no_connection_label).getVisibility() == View.VISIBLE;
    }

    /** Starts the launcher against a server answering every call with this JSON. */
    private InitializerActivity startWith(String json) throws Exception {
        // The answer is set before the activity is built, so the launcher's first request already
        // gets it.
        answerEveryCall(json);
        return Robolectric.buildActivity(InitializerActivity.class).setup().get();
    }

    @Test
    public void startRegistersAndRetriesAfterAFailure() throws Exception {
        // With the server silent, the first start fails, shows the retry controls and starts
        // nothing.
        stopAnswering();
        InitializerActivity init = Robolectric.buildActivity(InitializerActivity.class).setup().get();
        waitFor(() -> retryShown(init));
        assertNull(shadowOf(init).getNextStartedActivity());

        // A new server on the same port(), so the launcher's retry reaches it with nothing else
        // changed.
        server = Server.start(port());
        click(init.findViewById(R.id.initializer_try_again_button));
        nextScreen(init);
        // The token saved in preferences must appear as a token field in the server's traffic.
        String token = prefs().getString("recargadobleacuba_identifier_for_vendor", "");
        assertTrue(served().contains("{\"token\":\"" + token + "\""));
        // With no user in the answer, the session gets 10 SMS, kept both in App and as the stored
        // string "10", an empty name and mobile, and no like required.
        assertEquals(Integer.valueOf(10), app.getMySMS());
        assertEquals("10", ClientUtils.storeString("saldo_sms"));
        assertEquals("", app.getMyName());
        assertEquals("", app.getMyMobile());
        assertFalse(app.getLikeRequired());
        // Push: a registration id is made and sent with the session's token.
        waitForServed("POST /push token=" + token.substring(0, 4));
        String regId = prefs().getString("recargadobleacuba_registration_id", "");
        assertTrue(served().contains(" token=" + regId + " "));
    }

    @Test
    public void leavingTheLauncherWhileItWaitsAsksAgainOnReturn() throws Exception {
        answerEveryCall("{\"error\":\"Sin servicio\"}");
        ActivityController<InitializerActivity> launcher = Robolectric.buildActivity(InitializerActivity.class);
        // The launcher is set up, paused and stopped inside answeredAfter; the next assertion
        // shows that the error answer brings no dialog while it is stopped.
        answeredAfter(() -> launcher.setup().pause().stop());
        assertNull(dialog(launcher.get(), "errorDialog"));
        // After restart and resume, the same launcher shows the error dialog with the server's
        // text.
        launcher.restart().resume();
        assertEquals("Sin servicio", dialogText(launcher.get(), "errorDialog"));
    }

    @Test
    public void unconnectedInTheOfflineCountryStartsOffline() {
        ClientUtils.store("name", "Ana");
        ClientUtils.store("mobile", "+5355512345");
        ClientUtils.store("saldo_sms", "3");
        // No active network info means no connection, and together with the SIM country "cu" this
        // is the offline case the launcher allows.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cu");

        InitializerActivity init = Robolectric.buildActivity(InitializerActivity.class).setup().get();
        // Instead of starting the next screen, the launcher shows the info dialog and starts
        // nothing until its Aceptar button is pressed.
        assertEquals(app.getString(R.string.not_connected_msg_but_allowed), dialogText(init, "infoDialog"));
        assertNull(shadowOf(init).getNextStartedActivity());
        clickDialog(init, "infoDialog", R.id.button_aceptar);
        nextScreen(init);
        // Offline mode takes the name, mobile and SMS balance from the values stored above, with
        // the string "3" becoming the Integer 3.
        assertTrue(app.getOffline());
        assertEquals("Ana", app.getMyName());
        assertEquals("+5355512345", app.getMyMobile());
        assertEquals(Integer.valueOf(3), app.getMySMS());
        assertFalse(app.getLikeRequired());
        assertEquals(0, servedCount("POST /init"));
    }

    @Test
    public void initAnswerRules() throws Exception {
        // A session with a user: kept in App and stored; like_required 0 is false.
        InitializerActivity init = startWith("{\"token\":\"t1\",\"like_required\":0,\"saldo_sms\":\"7\","
                + "\"name\":\"Ana\",\"mobile\":\"+5355512345\",\"user\":{\"sms\":7,\"name\":\"Ana\","
                + "\"mobile\":\"+5355512345\",\"email\":\"ana@example.com\",\"latitude\":23.1}}");
        nextScreen(init);
        assertEquals("t1", prefs().getString("recargadobleacuba_identifier_for_vendor", ""));
        assertFalse(app.getLikeRequired());
        // saldo_sms "7" becomes Integer 7 in App and is stored again as the string "7".
        assertEquals(Integer.valueOf(7), app.getMySMS());
        assertEquals("7", ClientUtils.storeString("saldo_sms"));
        assertEquals("Ana", ClientUtils.storeString("name"));
        assertEquals("+5355512345", app.getMyMobile());
        // The nested user object is parsed into a User; delta 0 asks for exactly the latitude
        // 23.1.
        User user = app.getMyUser();
        assertEquals("+5355512345", user.Mobile);
        assertEquals("ana@example.com", user.Email);
        assertEquals(7, user.Sms);
        assertEquals(23.1, user.Latitude, 0);

        // A server msg is shown first; only its button opens the main screen. "1" is true.
        init = startWith("{\"token\":\"t1\",\"like_required\":\"1\",\"msg\":\"Hay promoción\",\"title\":\"Hola\"}");
        assertEquals("Hay promoción", dialogText(init, "infoDialog"));
        assertEquals("Hola", text(dialog(init, "infoDialog").getDialog().getWindow().getDecorView(), R.id.title));
        assertNull(shadowOf(init).getNextStartedActivity());
        clickDialog(init, "infoDialog", R.id.button_aceptar);
        nextScreen(init);
        assertTrue(app.getLikeRequired());

        // No token, with an error: the error dialog and the retry button.
        init = startWith("{\"error\":\"Actualiza la aplicación\",\"like_required\":0}");
        assertEquals("Actualiza la aplicación", dialogText(init, "errorDialog"));
        assertTrue(retryShown(init));
        assertNull(shadowOf(init).getNextStartedActivity());
        // like_required 0 takes effect even without a token, turning back the true left by the
        // previous answer.
        assertFalse(app.getLikeRequired());

        // 1.7 counts as 1.
        nextScreen(startWith("{\"token\":\"t1\",\"like_required\":1.7}"));
        assertTrue(app.getLikeRequired());

        // No token and no error: the retry button only.
        InitializerActivity last = startWith("{\"name\":\"Eva\"}");
        waitFor(() -> retryShown(last));
        assertNull(dialog(last, "errorDialog"));
        assertNull(dialog(last, "infoDialog"));
        assertNull(shadowOf(last).getNextStartedActivity());
    }
}

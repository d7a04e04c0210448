/*
 * Tests the settings tab of MainActivity: the version and name it shows, renaming through an
 * AlertDialog, activating the mobile through phone sign-in, and the error shown without a SIM. It
 * also covers the buttons that open bundled pages, the market, sharing and help. openSettings sets
 * the SIM country, starts the app and clicks the second tab, leaving main and screen for the tests
 * to use. rename and openPage each drive one dialog or one page and check what the app does with
 * it.
 */
package com.synerio.recargasgratis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.google.firebase.auth.FirebaseAuth;
import com.synerio.library.activities.NavigatorActivity;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends ServerTest {
    /**
     * Set by openSettings, which the tests and helpers need to have called first.
     */
    private MainActivity main;
    /**
     * The settings fragment's view, read once the tab is shown.
     */
    private View screen;

    /** Starts the app with this SIM country (empty: no SIM) and opens the settings tab. */
    private ActivityController<MainActivity> openSettings(String sim) {
        Context app = RuntimeEnvironment.getApplication();
        // An empty country, as passed by the no-SIM test, reports no SIM.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(sim);
        // Stored before startApp so the value is already set while the app starts.
        ClientUtils.store("skip_help", "true");
        ActivityController<MainActivity> controller = startApp();
        main = controller.get();
        // The settings screen sits behind tab_2.
        click(main.findViewById(R.id.tab_2));
        screen = content(main).getView();
        // Forget the start's own activity starts.
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        return controller;
    }

    private void rename(String name) {
        click(screen.findViewById(R.id.mi_nombre_container));
        // The name row opens an AlertDialog whose view is the EditText for the new name.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void showsVersionAndChangesTheName() {
        openSettings("cu");
        assertEquals("1.0", text(screen, R.id.ajustes_details_version));
        assertEquals("", text(screen, R.id.mi_nombre));
        // A blank name brings an error dialog and leaves the shown name empty.
        rename(" ");
        assertEquals("Escribe tu nombre.", dialogText(main, "errorDialog"));
        clickDialog(main, "errorDialog", R.id.button_aceptar);
        assertEquals("", text(screen, R.id.mi_nombre));
        rename("Ana");
        assertEquals(main.getString(R.string.tus_datos_ok), dialogText(main, "infoDialog"));
        assertEquals("Ana", text(screen, R.id.mi_nombre));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        // An empty name brings no dialog to close, so the next rename follows at once.
        rename("");
        rename("Luis");
        assertEquals(main.getString(R.string.tus_datos_ok), dialogText(main, "infoDialog"));
        assertEquals("Luis", text(screen, R.id.mi_nombre));
        // The empty name never reached the server.
        assertEquals(3, servedCount("POST /settings"));
    }

    @Test
    public void activatesTheMobileThroughPhoneSignIn() {
        ActivityController<MainActivity> controller = openSettings("cu");
        assertEquals("", text(screen, R.id.mi_celular));
        click(screen.findViewById(R.id.button_activar));
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals("com.firebase.ui.auth.SIGN_IN", signIn.getAction());
        // The test signs in that number first, so the OK result that follows comes after a
        // completed sign-in.
        FirebaseAuth.getInstance().signInWithPhoneNumberForTest("+5355512345");
        shadowOf(main).receiveResult(signIn, Activity.RESULT_OK, new Intent());
        // The activity goes through pause and resume before the activation dialog is checked.
        controller.pause().resume();
        assertEquals("Tu móvil +5355512345 está activado.", dialogText(main, "infoDialog"));
        String validate = served().split("POST /code/validate ")[1].split("\n")[0];
        // The validate line carries the mobile and no code parameter.
        assertTrue(validate, validate.contains(" mobile=+5355512345 ") && !validate.contains(" code="));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        assertEquals("+5355512345", text(screen, R.id.mi_celular));
        // Once the mobile is active, the activate button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.button_activar).getVisibility());
    }

    @Test
    public void activarWithoutSimShowsError() {
        openSettings("");
        click(screen.findViewById(R.id.button_activar));
        assertEquals(main.getString(R.string.error_no_sim), dialogText(main, "errorDialog"));
        // Without a SIM no sign-in activity was started.
        assertEquals(null, shadowOf(main).getNextStartedActivityForResult());
    }

    /** Clicks the button, checks NavigatorActivity gets and loads the bundled page. */
    private void openPage(int button, String asset) throws Exception {
        click(screen.findViewById(button));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(NavigatorActivity.class.getName(), page.getComponent().getClassName());
        String url = page.getStringExtra("url");
        // The page is a file in the app's assets, and the language is passed as lang=es.
        assertTrue(url, url.startsWith("file:///android_asset/" + asset + "?lang=es"));
        // AssetManager.open throws if the file is missing, so this proves the page is bundled; the
        // stream is closed right away.
        main.getAssets().open(asset).close();
        NavigatorActivity navigator = Robolectric.buildActivity(NavigatorActivity.class, page).setup().get();
        // The WebView is taken as the first child of the content view.
        WebView web = (WebView) ((ViewGroup) navigator.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void informationButtonsOpenPagesMarketShareAndHelp() throws Exception {
        openSettings("cu");
        openPage(R.id.button_terminos, "terminos.html");
        openPage(R.id.button_privacidad, "privacidad.html");
        click(screen.findViewById(R.id.button_valorar));
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // valorar opens the store page at market_url.
        assertEquals(main.getString(R.string.market_url), market.getDataString());
        click(screen.findViewById(R.id.button_fb));
        assertEquals(main.getString(R.string.share_gracias), dialogText(main, "infoDialog"));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        click(screen.findViewById(R.id.button_ayuda));
        assertEquals(main.getString(R.string.ayuda_desc), dialogText(main, "infoDialog"));
    }
}

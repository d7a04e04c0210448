/*
 * Tests the shared library code on its own: BaseActivity's dialogs and saved state, analytics
 * events, and the ClientUtils and FormatUtils rules for stored values, offline use, request
 * headers and phone numbers. Dialogs are found by tag, and their views are read through the dialog
 * window's decor view. Saved state is checked by saving a Bundle from one activity, overwriting
 * the App values, then building a new activity from that Bundle. Analytics are read back from
 * Robolectric's ShadowLog under the CleverTap tag.
 */
package com.synerio.recargasgratis;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.synerio.library.activities.BaseActivity;
import com.synerio.library.app.App;
import com.synerio.library.data.model.User;
import com.synerio.library.utils.ClientUtils;
import com.synerio.library.utils.DigestUtils;
import com.synerio.library.utils.FormatUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LibraryTest extends ServerTest {
    /**
     * The Robolectric application cast to App; tests write and read its shared state through this
     * field.
     */
    private final App app = (App) RuntimeEnvironment.getApplication();

    private static View dialogView(BaseActivity activity, String tag) {
        waitFor(() -> dialog(activity, tag) != null);
        // A dialog's views sit in its window's decor view, so lookups start there.
        return dialog(activity, tag).getDialog().getWindow().getDecorView();
    }

    private static void waitGone(BaseActivity activity, String tag) {
        waitFor(() -> dialog(activity, tag) == null);
    }

    @Test
    public void libraryDialogs() {
        // A bare BaseActivity is enough, because the dialogs are the library's own.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        List<String> heard = new ArrayList<>();

        activity.showInfoDialog("Aviso", "Tu recarga está en camino", v -> heard.add("info"));
        assertEquals("Tu recarga está en camino", dialogText(activity, "infoDialog"));
        assertEquals("Aviso", text(dialogView(activity, "infoDialog"), R.id.title));
        clickDialog(activity, "infoDialog", R.id.button_aceptar);
        waitGone(activity, "infoDialog");

        activity.showErrorDialog("Número no válido");
        assertEquals("Número no válido", dialogText(activity, "errorDialog"));
        // The error dialog takes only a message, and its title is the error string resource.
        assertEquals(activity.getString(R.string.error), text(dialogView(activity, "errorDialog"), R.id.title));
        clickDialog(activity, "errorDialog", R.id.button_aceptar);
        waitGone(activity, "errorDialog");

        activity.showQuestionDialog("Enviar", "¿Enviar la recarga?", "Sí, enviar", "No, volver",
                v -> heard.add("yes"), v -> heard.add("no"));
        assertEquals("¿Enviar la recarga?", dialogText(activity, "questionDialog"));
        assertEquals("Sí, enviar", text(dialogView(activity, "questionDialog"), R.id.button_aceptar));
        assertEquals("No, volver", text(dialogView(activity, "questionDialog"), R.id.button_cancelar));
        // Cancel on this dialog and accept on the next, so heard records no before yes.
        clickDialog(activity, "questionDialog", R.id.button_cancelar);
        waitGone(activity, "questionDialog");
        activity.showQuestionDialog("Enviar", "¿Enviar la recarga?", "Sí, enviar", "No, volver",
                v -> heard.add("yes"), v -> heard.add("no"));
        clickDialog(activity, "questionDialog", R.id.button_aceptar);
        waitGone(activity, "questionDialog");

        // The name entered next has spaces and a newline around it, to show that the callback gets
        // the trimmed text.
        activity.showInputDialog("Tu nombre", InputType.TYPE_CLASS_TEXT, input -> heard.add("input " + input));
        ((EditText) dialogView(activity, "inputDialog").findViewById(R.id.input)).setText("  Ana Pérez \n");
        clickDialog(activity, "inputDialog", R.id.button_aceptar);
        waitGone(activity, "inputDialog");
        // Each callback ran once, in the order its button was pressed, and the input arrived as
        // Ana Pérez with no spaces around it.
        assertEquals(List.of("info", "no", "yes", "input Ana Pérez"), heard);

        activity.showProgressDialog("Enviando…");
        assertEquals("Enviando…", text(dialogView(activity, "progressDialog"), R.id.sending_data));
        // The same dialog's text changes in place; no second dialog opens.
        activity.updateProgressDialog("Validando…");
        assertEquals("Validando…", text(dialogView(activity, "progressDialog"), R.id.sending_data));
        activity.hideProgressDialog();
        waitGone(activity, "progressDialog");
    }

    @Test
    public void stateKeptAcrossAProcessRestart() {
        app.setMyName("Ana");
        app.setMyMobile("+5355512345");
        app.setSendBalanceCountry("cu");
        app.setMySMS(7);
        app.setLikeRequired(false);
        User user = new User();
        user.Name = "Ana";
        user.Mobile = "+5355512345";
        user.Sms = 7;
        app.setUser(user);
        Location where = new Location("gps");
        where.setLatitude(23.1);
        where.setLongitude(-82.4);
        app.setMyLocation(where);
        Bundle saved = new Bundle();
        // The first activity saves App's values into the Bundle.
        Robolectric.buildActivity(BaseActivity.class).setup().saveInstanceState(saved);

        // The process dies: App comes back with other values.
        app.setMyName("");
        app.setMyMobile("");
        app.setSendBalanceCountry("");
        app.setMySMS(0);
        app.setLikeRequired(true);
        app.setUser(null);
        app.setMyLocation(null);
        // A new activity built from the Bundle writes them back into App.
        Robolectric.buildActivity(BaseActivity.class).setup(saved);
        assertEquals("Ana", app.getMyName());
        assertEquals("+5355512345", app.getMyMobile());
        assertEquals("cu", app.getSendBalanceCountry());
        assertEquals(Integer.valueOf(7), app.getMySMS());
        assertFalse(app.getLikeRequired());
        assertEquals("+5355512345", app.getMyUser().Mobile);
        assertEquals(7, app.getMyUser().Sms);
        assertEquals(23.1, app.getMyLocation().getLatitude(), 0);
        assertEquals(-82.4, app.getMyLocation().getLongitude(), 0);
        // The user's longitude was never set, yet after the restore it holds the location's -82.4.
        assertEquals(-82.4, app.getMyUser().Longitude, 0);

        // A coordinate of exactly 0 is not restored.
        app.getMyLocation().setLatitude(0);
        // The saved location now has latitude 0 and longitude -82.4; after the restore it comes
        // back null.
        ActivityController<BaseActivity> before = Robolectric.buildActivity(BaseActivity.class).setup();
        Bundle onEquator = new Bundle();
        before.saveInstanceState(onEquator);
        // Cleared first, so a null afterwards shows the restore put nothing back.
        app.setMyLocation(null);
        Robolectric.buildActivity(BaseActivity.class).setup(onEquator);
        assertNull(app.getMyLocation());
    }

    @Test
    public void analyticsEventsReachCleverTap() {
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.analytics_event("Video visto", Collections.singletonMap("progreso", 25));
        activity.analytics_charge(7, 3, 5.0f, "CUC", "+5355512345");
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CleverTap")) {
            // Only lines starting with "event " count; other CleverTap log lines are skipped.
            if (item.msg.startsWith("event ")) {
                events.add(item.msg);
            }
        }
        assertEquals(2, events.size());
        // The map prints in the form Java's toString gives it.
        assertEquals("event Video visto {progreso=25}", events.get(0));
        String charge = events.get(1);
        assertTrue(charge, charge.startsWith("event Charged {"));
        // Parts are checked with contains, so their order does not matter: the first argument 7
        // shows as Charged ID=7, the second 3 as TopUpItem=3, and the number sits in an items list
        // with Quantity=1.
        for (String part : new String[]{"Amount=5.0", "Currency=CUC", "TopUpItem=3", "Charged ID=7",
                "items [{", "Number=+5355512345", "Quantity=1"}) {
            assertTrue(charge, charge.contains(part));
        }
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void clientStoreReadsStringsIntsAndBooleans() {
        // Unset keys read as null, 0 and false.
        assertNull(ClientUtils.storeString("nombre"));
        assertEquals(0, ClientUtils.storeInt("saldo"));
        assertFalse(ClientUtils.storeBoolean("skip"));
        assertFalse(ClientUtils.isStoreEquals("nombre", "Ana"));
        // An empty string still reads as 0 and as false.
        ClientUtils.store("saldo", "");
        ClientUtils.store("skip", "");
        assertEquals(0, ClientUtils.storeInt("saldo"));
        assertFalse(ClientUtils.storeBoolean("skip"));
        ClientUtils.store("nombre", "Ana");
        ClientUtils.store("saldo", "42");
        // Upper-case TRUE reads as true, while any other word, such as sí, reads as false.
        ClientUtils.store("skip", "TRUE");
        assertEquals("Ana", ClientUtils.storeString("nombre"));
        assertTrue(ClientUtils.isStoreEquals("nombre", "Ana"));
        assertFalse(ClientUtils.isStoreEquals("nombre", "Eva"));
        assertEquals(42, ClientUtils.storeInt("saldo"));
        assertTrue(ClientUtils.storeBoolean("skip"));
        ClientUtils.store("skip", "sí");
        assertFalse(ClientUtils.storeBoolean("skip"));
    }

    @Test
    public void offlineOnlyWithASimOfTheOfflineCountry() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Upper-case CU is accepted; es and an empty country are not.
        shadowOf(phone).setSimCountryIso("CU");
        assertTrue(ClientUtils.isAllowedOffline());
        shadowOf(phone).setSimCountryIso("es");
        assertFalse(ClientUtils.isAllowedOffline());
        shadowOf(phone).setSimCountryIso("");
        assertFalse(ClientUtils.isAllowedOffline());
    }

    @Test
    public void clientInfoAndHeaders() {
        Map<String, String> headers = ClientUtils.clientHeaders();
        // No token stored yet, so the token header is present but empty.
        assertEquals("", headers.get("X-Recargadobleacuba-Token"));
        Map<String, String> info = ClientUtils.clientInfo();
        // Without a stored mobile, carrier_coff is left out.
        assertFalse(info.containsKey("carrier_coff"));
        // The device header is the MD5 of ANDROID_ID, the Bluetooth adapter's name and the model
        // from clientInfo, joined by bars.
        String device = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID)
                + "|" + BluetoothAdapter.getDefaultAdapter().getName() + "|" + info.get("model");
        assertEquals(DigestUtils.md5(device), headers.get("X-Recargadobleacuba"));
        // The digest is 32 lower-case hex digits.
        assertTrue(headers.get("X-Recargadobleacuba").matches("[0-9a-f]{32}"));

        // The token header takes the stored vendor identifier.
        ClientUtils.store("recargadobleacuba_identifier_for_vendor", "t0k3n");
        assertEquals("t0k3n", ClientUtils.clientHeaders().get("X-Recargadobleacuba-Token"));
        // Once a mobile is stored, carrier_coff appears.
        ClientUtils.store("mobile", "+12345");
        assertEquals("4140", ClientUtils.clientInfo().get("carrier_coff"));
        // 53555 * 12345 in float precision.
        ClientUtils.store("mobile", "+5355512345");
        assertEquals("661136448", ClientUtils.clientInfo().get("carrier_coff"));
        // A mobile with spaces gives no coff; the rest of the info is still built.
        ClientUtils.store("mobile", "+53 5 5512345");
        assertFalse(ClientUtils.clientInfo().containsKey("carrier_coff"));
    }

    @Test
    public void phoneFormattingAndMatching() {
        // A national number with region CU gains +53 and the spaced international form.
        assertEquals("+53 5 5512345", FormatUtils.formatPhoneInternational("55512345", "CU"));
        // E.164 drops the spaces, and the region is accepted in lower case.
        assertEquals("+5355512345", FormatUtils.formatPhoneE164("+53 5 5512345", "cu"));
        // A number from another country gives an empty string for CU, in both forms.
        assertEquals("", FormatUtils.formatPhoneInternational("+34612345678", "CU"));
        assertEquals("", FormatUtils.formatPhoneE164("+34612345678", "CU"));
        // Too short to be valid, so both forms give an empty string.
        assertEquals("", FormatUtils.formatPhoneInternational("+531234", "CU"));
        assertEquals("", FormatUtils.formatPhoneE164("+531234", "CU"));
        // Letters and empty input give an empty string rather than an error.
        assertEquals("", FormatUtils.formatPhoneE164("abc", "CU"));
        assertEquals("", FormatUtils.formatPhoneE164("", "CU"));

        // With prefix +535 and limits 6 and 7, the digits after the prefix must number 6 or 7:
        // 123456 and 1234567 pass, 12345 and 12345678 fail.
        assertTrue(FormatUtils.matchesMobile("+535123456", "+535", 6, 7));
        assertTrue(FormatUtils.matchesMobile("+5351234567", "+535", 6, 7));
        assertFalse(FormatUtils.matchesMobile("+53512345", "+535", 6, 7));
        assertFalse(FormatUtils.matchesMobile("+53512345678", "+535", 6, 7));
        // Right length, but the prefix +534 does not match.
        assertFalse(FormatUtils.matchesMobile("+5341234567", "+535", 6, 7));
        assertFalse(FormatUtils.matchesMobile("", "+535", 6, 7));
    }
}

/*
 * Exercises VerifyActivity, the screen that confirms a mobile number by an SMS code, with the SIM
 * country set to "cu" before every test so that +53 is the default code. The first test reaches it
 * from the settings tab after the sign-in activity is cancelled, then follows it through to the
 * result MainActivity receives. The second test checks number validation, a region that shares +1,
 * and both ways to cancel.
 */
package com.synerio.recargasgratis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.synerio.library.activities.VerifyActivity;
import com.synerio.library.app.App;
import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VerifyTest extends ServerTest {

    @Before
    public void cubanSim() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("cu");
    }

    /** Types into a field of the screen and presses Enviar. */
    private static EditText send(VerifyActivity verify, int field, String value) {
        // Returns the field so the caller can read the error that the press set on it.
        EditText edit = verify.findViewById(field);
        edit.setText(value);
        click(verify.findViewById(R.id.button_enviar));
        return edit;
    }

    @Test
    public void signInWithoutNumberFallsBackToTheSmsCode() {
        ClientUtils.store("skip_help", "true");
        MainActivity main = startApp().get();
        click(main.findViewById(R.id.tab_2));
        View settings = content(main).getView();
        while (shadowOf(main).getNextStartedActivityForResult() != null) ;
        click(settings.findViewById(R.id.button_activar));
        Intent signIn = shadowOf(main).getNextStartedActivityForResult().intent;
        // When the sign-in is cancelled with no data, MainActivity starts VerifyActivity for a
        // result instead.
        shadowOf(main).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(VerifyActivity.class.getName(), started.intent.getComponent().getClassName());

        // Built from the started intent so the screen gets whatever MainActivity put in it.
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class, started.intent).setup().get();
        send(verify, R.id.celular, "55512345");
        // A national number typed with a Cuban SIM is shown for confirmation in international form
        // with +53.
        assertEquals("+53 5 5512345", text(dialog(verify, "questionDialog").getDialog().getWindow().getDecorView(), R.id.title));
        clickDialog(verify, "questionDialog", R.id.button_aceptar);
        assertEquals("Te enviamos un código por SMS al +5355512345.", dialogText(verify, "infoDialog"));
        // The code row stays hidden until the info dialog is accepted.
        assertEquals(View.GONE, verify.findViewById(R.id.codigo_row).getVisibility());
        clickDialog(verify, "infoDialog", R.id.button_aceptar);
        assertEquals(View.VISIBLE, verify.findViewById(R.id.codigo_row).getVisibility());

        // An empty code gets the required error on the field itself.
        assertEquals(verify.getString(R.string.campo_required), send(verify, R.id.codigo, "").getError().toString());
        // The four-digit code is read from the server's log of the SMS it sends.
        Matcher sms = Pattern.compile("SMS to \\+5355512345: code (\\d{4})").matcher(served());
        assertTrue(sms.find());
        String code = sms.group(1);
        // Any four-digit code other than the real one is wrong, so this sends 1111, or 2222 when
        // the real code is 1111.
        send(verify, R.id.codigo, code.equals("1111") ? "2222" : "1111");
        assertEquals("El código no es correcto.", dialogText(verify, "errorDialog"));
        clickDialog(verify, "errorDialog", R.id.button_aceptar);
        send(verify, R.id.codigo, code);
        assertEquals("Tu móvil +5355512345 está activado.", dialogText(verify, "infoDialog"));
        clickDialog(verify, "infoDialog", R.id.button_aceptar);

        assertTrue(verify.isFinishing());
        // The result carries the mobile in the display form "+53 5 5512345" and the SMS balance
        // 10, while App keeps the compact "+5355512345"; the default of -1 would show a missing
        // extra.
        assertEquals(Activity.RESULT_OK, shadowOf(verify).getResultCode());
        Intent result = shadowOf(verify).getResultIntent();
        assertEquals("+53 5 5512345", result.getStringExtra("mobile"));
        assertEquals(10, result.getIntExtra("saldo_sms", -1));
        assertEquals("+5355512345", ((App) verify.getApplication()).getMyMobile());
        // Back in settings the mobile shows and Activar is gone.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals("+5355512345", text(settings, R.id.mi_celular));
        assertEquals(View.GONE, settings.findViewById(R.id.button_activar).getVisibility());
    }

    @Test
    public void checksTheNumberBeforeAskingAndCancels() {
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        ImageView flag = verify.findViewById(R.id.country_flag);
        // A fresh screen shows the unknown flag even though the SIM country already gives the code
        // +53.
        assertEquals(R.drawable.flag_unknown, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("(+53)", text(verify.getWindow().getDecorView(), R.id.country_code));

        assertEquals(verify.getString(R.string.campo_required), send(verify, R.id.celular, "").getError().toString());
        // "abc" gets the error dialog rather than a field error.
        send(verify, R.id.celular, "abc");
        assertEquals(verify.getString(R.string.celular_invalido), dialogText(verify, "errorDialog"));
        clickDialog(verify, "errorDialog", R.id.button_aceptar);
        String notMobile = verify.getString(R.string.celular_invalido3);
        assertEquals(notMobile, send(verify, R.id.celular, "123").getError().toString());
        assertEquals(notMobile, send(verify, R.id.celular, "+34 612 34 56 78").getError().toString());
        assertNull(dialog(verify, "questionDialog"));
        // A region that shares its country code with the main one (Canada's +1 is the US's) takes its own numbers.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ca");
        VerifyActivity canada = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        send(canada, R.id.celular, "5062345678");
        assertEquals("+1 506-234-5678", text(dialog(canada, "questionDialog").getDialog().getWindow().getDecorView(), R.id.title));

        click(verify.findViewById(R.id.button_cancelar));
        assertTrue(verify.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).getResultCode());
        VerifyActivity back = Robolectric.buildActivity(VerifyActivity.class).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}

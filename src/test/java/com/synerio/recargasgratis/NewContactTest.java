/*
 * Drives the new-contact form, NewContactActivity, through Robolectric. One test reaches the form
 * from the contacts screen's keyboard menu item and follows the returned name and mobile into the
 * products screen and its POST /products call. The other checks which field the form flags first,
 * the messages for invalid numbers, and that both cancel and back finish with RESULT_CANCELED.
 * Both tests fill the two EditTexts and click Aceptar through submit, and read field errors
 * through error.
 */
package com.synerio.recargasgratis;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;

import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.activities.NewContactActivity;
import com.synerio.recargasgratis.fragments.ContactsFragment;
import com.synerio.recargasgratis.fragments.ProductsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewContactTest extends ServerTest {

    /** Types into the form and presses Aceptar. */
    private static void submit(NewContactActivity form, String name, String phone) {
        ((EditText) form.findViewById(R.id.destinatario)).setText(name);
        ((EditText) form.findViewById(R.id.celular)).setText(phone);
        click(form.findViewById(R.id.button_aceptar));
    }

    /**
     * Gives the EditText's error as a string, or null when the field shows none, so a test can
     * assert that a field is clean.
     */
    private static String error(NewContactActivity form, int field) {
        CharSequence error = ((EditText) form.findViewById(field)).getError();
        return error == null ? null : error.toString();
    }

    @Test
    public void typedMobileLeadsToProducts() {
        MainActivity main = startApp().get();
        // Three info dialogs must be closed before the keyboard menu item can be used: two after
        // the start and one more once the contacts screen shows.
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        main.showFragment(ContactsFragment.newInstance());
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        shadowOf(main).clickMenuItem(R.id.keyboard);
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The form is built from a copy of the intent main asked to start, as the system would
        // launch it, so its result can later be handed back to main with that same request.
        NewContactActivity form = Robolectric.buildActivity(NewContactActivity.class, new Intent(request)).setup().get();

        submit(form, "Luis", "");
        // An empty mobile is flagged as required on the mobile field before the number is checked
        // any further.
        assertEquals(form.getString(R.string.campo_required), error(form, R.id.celular));
        submit(form, "Luis", "5 234 5678");
        waitFor(() -> dialog(form, "questionDialog") != null);
        // The confirmation title shows the typed number in the +53 form, so "5 234 5678" becomes
        // "+53 5 2345678", while the mobile extra in the result holds "+5352345678" with no
        // spaces.
        assertEquals("+53 5 2345678", text(dialog(form, "questionDialog").getDialog().getWindow().getDecorView(), R.id.title));
        clickDialog(form, "questionDialog", R.id.button_aceptar);
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        Intent result = shadowOf(form).getResultIntent();
        assertEquals("Luis", result.getStringExtra("nombre"));
        assertEquals("+5352345678", result.getStringExtra("mobile"));

        // Handing the result back to main opens ProductsFragment, which then posts the returned
        // name and mobile.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, result);
        waitFor(() -> content(main) instanceof ProductsFragment);
        waitForServed("POST /products");
        assertTrue(served().contains("name=Luis") && served().contains("mobile=+5352345678"));
    }

    @Test
    public void formChecksInOrderAndCancelOrBackReturnNothing() {
        NewContactActivity form = Robolectric.buildActivity(NewContactActivity.class).setup().get();
        ImageView flag = form.findViewById(R.id.country_flag);
        assertEquals(R.drawable.flag_unknown, shadowOf(flag.getDrawable()).getCreatedFromResId());

        // With both fields empty only the mobile gets an error, so the mobile is checked before
        // the name.
        submit(form, "", "");
        assertEquals(form.getString(R.string.campo_required), error(form, R.id.celular));
        assertNull(error(form, R.id.destinatario));
        submit(form, "", "51234567");
        assertNull(error(form, R.id.celular));
        assertEquals(form.getString(R.string.campo_required), error(form, R.id.destinatario));
        // Letters are refused with an error dialog rather than a field error, and that dialog must
        // be closed before the next submit.
        submit(form, "Luis", "abc");
        assertEquals(form.getString(R.string.celular_invalido), dialogText(form, "errorDialog"));
        clickDialog(form, "errorDialog", R.id.button_aceptar);
        // A number that is too short and a foreign one both get the celular_invalido4 field error.
        // The wrong value is passed as the assertion message, so a failure names it.
        for (String wrong : new String[]{"5123", "+34 612 345 678"}) {
            submit(form, "Luis", wrong);
            assertEquals(wrong, form.getString(R.string.celular_invalido4), error(form, R.id.celular));
        }
        assertNull(dialog(form, "questionDialog"));

        // Cancel and the back key each finish their own form with RESULT_CANCELED, so a second
        // form is built to test back.
        click(form.findViewById(R.id.button_cancelar));
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(form).getResultCode());
        NewContactActivity other = Robolectric.buildActivity(NewContactActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(other).getResultCode());
    }
}

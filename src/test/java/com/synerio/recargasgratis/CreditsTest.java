package com.synerio.recargasgratis;

import android.view.View;

import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.fragments.ContactsFragment;
import com.synerio.recargasgratis.fragments.MoPubCreditsFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CreditsTest extends ServerTest {

    @Test
    public void watchingAdsFillsTheBarAndLeadsToContacts() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = controller.get();
        assertTrue(content(main) instanceof MoPubCreditsFragment);
        // First run: the welcome, then the help.
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        assertEquals(main.getString(R.string.ayuda_desc), dialogText(main, "infoDialog"));
        clickDialog(main, "infoDialog", R.id.button_aceptar);

        View screen = content(main).getView();
        for (int ad = 1; ad <= 4; ad++) {
            String progress = (ad * 25) + ",00%";
            int loaded = ad;
            waitFor(() -> servedCount("POST /impression") >= loaded);
            click(screen.findViewById(R.id.button_video));
            // The ad covers the app while it shows.
            controller.pause().resume();
            if (ad < 4) {
                waitFor(() -> text(screen, R.id.progreso).equals(progress));
                assertEquals(View.GONE, screen.findViewById(R.id.progress_button).getVisibility());
            }
        }
        // At 100% the server's message comes first, then the bar fills.
        assertTrue(dialogText(main, "infoDialog").contains("100%"));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        assertEquals("100,00%", text(screen, R.id.progreso));
        click(screen.findViewById(R.id.progress_button));
        assertTrue(content(main) instanceof ContactsFragment);
    }
}

/*
 * Checks MainActivity's three bottom tabs and its back stack: which fragment each tab shows, which
 * tab view is selected, and how the home arrow, back and reselecting a tab pop screens pushed with
 * showFragment.
 */
package com.synerio.recargasgratis;

import android.support.v4.app.Fragment;

import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.fragments.HistoryFragment;
import com.synerio.recargasgratis.fragments.MoPubCreditsFragment;
import com.synerio.recargasgratis.fragments.SettingsFragment;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends ServerTest {

    private static void assertTab(MainActivity main, int selected, Class<?> screen) {
        assertTrue(screen.isInstance(content(main)));
        // A tab switch replaces the content without adding to the back stack.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        int[] tabs = {R.id.tab_0, R.id.tab_1, R.id.tab_2};
        for (int i = 0; i < tabs.length; i++) {
            // Only the selected tab's view may be selected.
            assertEquals(i == selected, main.findViewById(tabs[i]).isSelected());
        }
    }

    private static void show(MainActivity main, Fragment second) {
        main.showFragment(second);
        // Waits for this very instance, since showFragment applies the change later.
        waitFor(() -> content(main) == second);
    }

    @Test
    public void tabsBackStackAndHelp() {
        // Stored before start, so the first-run welcome and help do not open over the tabs.
        ClientUtils.store("skip_help", "true");
        MainActivity main = startApp().get();
        assertTab(main, 0, MoPubCreditsFragment.class);

        click(main.findViewById(R.id.tab_1));
        assertTab(main, 1, HistoryFragment.class);
        // History's list request is served before the test leaves the tab.
        waitForServed("POST /recharges");
        click(main.findViewById(R.id.tab_2));
        assertTab(main, 2, SettingsFragment.class);
        click(content(main).getView().findViewById(R.id.button_ayuda));
        assertEquals(main.getString(R.string.ayuda_desc), dialogText(main, "infoDialog"));
        assertEquals(main.getString(R.string.ayuda_title),
                text(dialog(main, "infoDialog").getDialog().getWindow().getDecorView(), R.id.title));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        click(main.findViewById(R.id.tab_0));
        assertTab(main, 0, MoPubCreditsFragment.class);

        // A second screen goes on the back stack; the home arrow, then back, return to the first.
        show(main, SettingsFragment.newInstance());
        // A screen shown with showFragment, unlike a tab, adds one back-stack entry.
        assertEquals(1, main.getSupportFragmentManager().getBackStackEntryCount());
        // The home arrow is handled, returning true, and pops back to the first screen.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        waitFor(() -> content(main) instanceof MoPubCreditsFragment);
        show(main, HistoryFragment.newInstance());
        main.onBackPressed();
        waitFor(() -> content(main) instanceof MoPubCreditsFragment);
        // Back with an entry on the stack pops it rather than closing the activity.
        assertFalse(main.isFinishing());

        // Reselecting the first tab clears a deeper stack.
        show(main, SettingsFragment.newInstance());
        show(main, HistoryFragment.newInstance());
        // Reselecting tab 0 clears both entries at once.
        main.onTabReselected(0);
        waitFor(() -> content(main) instanceof MoPubCreditsFragment);
        assertTab(main, 0, MoPubCreditsFragment.class);

        // Back on the first screen leaves the app.
        main.onBackPressed();
        // With an empty stack, back finishes the activity.
        assertTrue(main.isFinishing());
    }
}

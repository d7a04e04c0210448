/*
 * Drives the two credits screens under Robolectric against the test server from ServerTest,
 * checking the bar's percentage, the dialogs and the button that leads on. Every ad follows one
 * order: wait until no spinner turns, tap the video card, wait for the loading dialog to close,
 * then pause and resume the activity as the ad opens over it and closes. Four reports take the bar
 * from 0 to 100 in steps of 25. At 100 a message shows, then the contacts button. Other tests
 * destroy the activity before an answer comes back, so the late answer has no living screen to
 * reach.
 */
package com.synerio.recargasgratis;

import android.view.View;

import com.synerio.library.utils.ClientUtils;
import com.synerio.recargasgratis.activities.MainActivity;
import com.synerio.recargasgratis.fragments.ContactsFragment;
import com.mopub.common.MoPub;
import com.synerio.recargasgratis.fragments.CreditsFragment;
import com.synerio.recargasgratis.fragments.HistoryFragment;
import com.synerio.recargasgratis.fragments.MoPubCreditsFragment;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import com.victor.loading.rotate.RotateLoading;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
        watchFourAds(controller, screen);
        // At 100% the server's message comes first, then the bar fills.
        assertTrue(dialogText(main, "infoDialog").contains("100%"));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        // The literal assumes the default locale writes the decimal with a comma.
        assertEquals("100,00%", text(screen, R.id.progreso));
        // Only a full bar makes this button lead on to the contacts screen.
        click(screen.findViewById(R.id.progress_button));
        assertTrue(content(main) instanceof ContactsFragment);
    }

    /** Watches four ads, each once the last load has ended; the bar moves a quarter each time until the last. */
    private static void watchFourAds(ActivityController<MainActivity> controller, View screen) {
        for (int ad = 1; ad <= 4; ad++) {
            // The text expected after this ad, e.g. ad 3 gives 75,00%.
            String progress = (ad * 25) + ",00%";
            waitForAd(screen);
            watchAd(controller, screen);
            // The fourth step is left to the caller, because at 100 a dialog comes before the bar
            // shows its value.
            if (ad < 4) {
                waitFor(() -> text(screen, R.id.progreso).equals(progress));
                // Below 100 the button to go on stays hidden.
                assertEquals(View.GONE, screen.findViewById(R.id.progress_button).getVisibility());
            }
        }
    }

    /** Taps the video card; once the server's answer closes the loading dialog, the ad covers the app. */
    private static void watchAd(ActivityController<MainActivity> controller, View screen) {
        click(screen.findViewById(R.id.button_video));
        // Waiting here keeps the pause from landing while the video request is still open.
        waitFor(() -> dialog(controller.get(), "progressDialog") == null);
        // Pausing and resuming is how the activity sees the full-screen ad open over it and close.
        controller.pause().resume();
    }

    /** Watches an ad; as it closes, the user leaves the app before the server answers the report. */
    private static void watchAdAndLeave(ActivityController<MainActivity> controller) {
        View screen = content(controller.get()).getView();
        waitForAd(screen);
        click(screen.findViewById(R.id.button_video));
        waitFor(() -> dialog(controller.get(), "progressDialog") == null);
        // The activity is paused, resumed, then paused, stopped and destroyed, so the report's
        // answer arrives after it is gone.
        answeredAfter(() -> controller.pause().resume().pause().stop().destroy());
    }

    /** Starts the app and passes the MoPub tab's first-run welcome and help. */
    private static MainActivity mainAfterFirstRun(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        // Two accepts in turn: the first closes the welcome, the second the help, each aimed at
        // whichever infoDialog is showing.
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        return main;
    }

    /** Waits until neither the progress request nor an ad load spins. */
    private static void waitForAd(View screen) {
        // Waiting on both spinners keeps the next tap from landing while either load is still
        // under way.
        RotateLoading progress = screen.findViewById(R.id.loading), ad = screen.findViewById(R.id.loading_ad);
        waitFor(() -> !progress.isStart() && !ad.isStart());
    }

    @Test
    public void adMobAdsFillTheBarUntilTheServerRefusesMore() {
        ActivityController<MainActivity> controller = startApp();
        MainActivity main = mainAfterFirstRun(controller);
        main.showFragment(CreditsFragment.newInstance());
        // showFragment swaps the screen later, so the view is read only once CreditsFragment is
        // the content.
        waitFor(() -> content(main) instanceof CreditsFragment);
        View screen = content(main).getView();
        // This screen asks for the progress when it opens, and the first ad waits until that
        // request has been served.
        waitForServed("POST /progress");
        watchFourAds(controller, screen);
        assertTrue(dialogText(main, "infoDialog").contains("100%"));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        assertEquals("100,00%", text(screen, R.id.progreso));
        // Unlike below 100, the button is now shown.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.progress_button).getVisibility());
        // At 100% the server refuses another video: its error shows and no ad is watched.
        waitForAd(screen);
        click(screen.findViewById(R.id.button_video));
        // The refusal's text comes from the server's answer.
        assertTrue(dialogText(main, "errorDialog").startsWith("Ya completaste"));
        controller.pause().resume();
        // The condition already holds, so this call counts only for what waitFor does before its
        // first check.
        waitFor(() -> true);
        assertNull(dialog(main, "progressDialog"));
        // Only the four watched ads were reported, and the refused tap added none.
        assertEquals(4, servedCount("POST /video/visited"));
    }

    @Test
    public void answersAfterLeavingAreDropped() throws Exception {
        ActivityController<MainActivity> mopub = startApp();
        mainAfterFirstRun(mopub);
        watchAdAndLeave(mopub);
        ActivityController<MainActivity> admob = startApp();
        admob.get().showFragment(CreditsFragment.newInstance());
        waitFor(() -> content(admob.get()) instanceof CreditsFragment);
        watchAdAndLeave(admob);
        // Each report reached the server, though its answer came after its activity was destroyed.
        assertEquals(2, servedCount("POST /video/visited"));

        // The MoPub SDK ends its first start after the user went on to another tab.
        MainActivity main = startApp().get();
        // Reflection clears MoPub's private static flag, so the SDK counts as not yet started
        // while the tabs are used.
        Field initialized = MoPub.class.getDeclaredField("sdkInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        // Tapping the MoPub tab in that state and then going to history must still leave the
        // history screen shown.
        main.findViewById(R.id.tab_0).performClick();
        click(main.findViewById(R.id.tab_1));
        assertTrue(content(main) instanceof HistoryFragment);

        // Asking for a video on a lost connection: the failure comes after the user left.
        ActivityController<MainActivity> lost = startApp();
        lost.get().showFragment(CreditsFragment.newInstance());
        waitFor(() -> content(lost.get()) instanceof CreditsFragment);
        View screen = content(lost.get()).getView();
        waitForAd(screen);
        // From here no call is answered, so the video request can only fail.
        stopAnswering();
        answeredAfter(() -> {
            screen.findViewById(R.id.button_video).performClick();
            // The activity is destroyed right after the tap, before the failure is reported.
            lost.pause().stop().destroy();
        });
    }

    @Test
    public void welcomeOnlyOnFirstRunAndProgressCappedAt100() throws IOException {
        MainActivity main = mainAfterFirstRun(startApp());
        // With skip_help false, the credits screen shows its welcome and help again.
        ClientUtils.store("skip_help", "false");
        // Every call now answers a progress of 120, above the 100 the bar can show.
        answerEveryCall("{\"progress\": 120}");
        main.showFragment(CreditsFragment.newInstance());
        assertEquals(main.getString(R.string.bienvenido_desc), dialogText(main, "infoDialog"));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        assertEquals(main.getString(R.string.ayuda_desc), dialogText(main, "infoDialog"));
        clickDialog(main, "infoDialog", R.id.button_aceptar);
        // The next start skips the welcome and asks for the progress, which tops out at 100.
        main.showFragment(CreditsFragment.newInstance());
        // Built with the default locale, so it matches the screen's formatting, e.g. 100,00% where
        // the decimal is a comma.
        String full = String.format(Locale.getDefault(), "%.2f%%", 100f);
        // The new fragment's view may not exist yet, so it is checked before its text is read.
        waitFor(() -> content(main).getView() != null && text(content(main).getView(), R.id.progreso).equals(full));
        // On the second start neither the welcome nor the help opens.
        assertNull(dialog(main, "infoDialog"));
        // The capped 120 counts as a full bar, so the button to go on shows.
        assertEquals(View.VISIBLE, content(main).getView().findViewById(R.id.progress_button).getVisibility());
    }
}

/*
 * Checks how the app turns its reminder alarm and push messages into notifications, or into toasts
 * when the app is in front. It also checks what the app posts when a notification is opened or
 * dismissed and when a push token is registered. start runs the launcher activity until it hands
 * over to the next screen, and appInFront sets what the ActivityManager reports for the app's
 * process. reminder reads the alarm that the start scheduled and checks when it fires. The
 * preferences file named after the package with "_prefs" is read directly to see what the app
 * stored.
 */
package com.synerio.recargasgratis;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import com.synerio.library.activities.InitializerActivity;
import com.synerio.library.receivers.AlarmReceiver;
import com.synerio.library.receivers.GCMBroadcastReceiver;
import com.synerio.library.receivers.NotificationDismissReceiver;
import com.synerio.library.services.GCMIntentService;
import com.synerio.library.utils.ClientUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationsTest extends ServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds values the tests assert on, such as the registration id, its app version and promo_id.
     */
    private final SharedPreferences store = app.getSharedPreferences(app.getPackageName() + "_prefs", Context.MODE_PRIVATE);

    /** Starts the app at its launcher (with this intent) until it opens the main screen. */
    private void start(Intent intent) {
        InitializerActivity initializer = Robolectric.buildActivity(InitializerActivity.class, intent).setup().get();
        // Waiting for the next started activity makes sure the launcher has finished and handed
        // over before the test goes on.
        waitFor(() -> shadowOf(initializer).getNextStartedActivity() != null);
    }

    /** Robolectric lists the app's process as in front (IMPORTANCE_FOREGROUND) unless told otherwise. */
    private void appInFront(boolean front) {
        RunningAppProcessInfo process = new RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // IMPORTANCE_CACHED reports the process as in the background, which is the case where the
        // tests expect notifications instead of toasts.
        process.importance = front ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND : RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private Intent reminder() {
        ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The alarm must fire 21 days from now: 21 × 24 × 3600 × 1000 = 1,814,400,000 ms. It may
        // be off by up to one minute, which covers the time since it was scheduled.
        assertEquals(new Date().getTime() + 21L * 24 * 3600 * 1000, alarm.triggerAtTime, 60000);
        // The PendingIntent's saved intent is what AlarmReceiver would be given when the alarm
        // fires.
        return shadowOf(alarm.operation).getSavedIntent();
    }

    /** A push message through the receiver and the service it starts. */
    private void push(String title, String message) {
        new GCMBroadcastReceiver().onReceive(app, new Intent().putExtra("title", title).putExtra("message", message));
        Intent started = shadowOf(app).getNextStartedService();
        // The receiver must start GCMIntentService. The shadow only records that start, so the
        // test builds and runs the service itself.
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // onHandleIntent runs on the service's own thread; its answer comes back on the main looper.
        Robolectric.buildService(GCMIntentService.class, started).create().startCommand(0, 1);
    }

    private static String extra(Notification n, String key) {
        // String.valueOf turns a missing extra into the text "null", so an assertion fails with a
        // readable value instead of throwing.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    @Test
    public void reminderNotificationReportsReadAndDismissed() {
        start(null);
        ClientUtils.store("name", "Ana");
        appInFront(false);
        // Feeding the alarm's own saved intent to AlarmReceiver plays the alarm firing.
        new AlarmReceiver().onReceive(app, reminder());
        waitFor(() -> notifications().size() == 1);
        Notification n = notifications().get(0);
        assertEquals(app.getString(R.string.app_name), extra(n, Notification.EXTRA_TITLE));
        assertEquals("Ana, " + app.getString(R.string.notif_unvisited), extra(n, Notification.EXTRA_TEXT));

        // Opening the notification runs the launcher with the notification's content intent, which
        // makes the app post /notification/read.
        start(shadowOf(n.contentIntent).getSavedIntent());
        waitForServed("POST /notification/read");
        // Keeps only the rest of the first served read line, so the checks apply to that one call
        // and not to the rest of the output.
        String read = served().split("POST /notification/read ")[1].split("\n")[0];
        assertTrue(read, read.contains(" promo_id=0") && read.contains(" msg=Ana, "));
        // The read call also leaves the promo id stored as "0".
        assertEquals("0", store.getString("promo_id", null));

        new NotificationDismissReceiver().onReceive(app, shadowOf(n.deleteIntent).getSavedIntent());
        waitForServed("POST /notification/dismiss");
    }

    @Test
    public void pushTokenIsRegisteredOncePerAppVersion() {
        start(null);
        // The first start stores a registration id and posts it. The served line ends in " -> {}",
        // the server's empty answer.
        waitFor(() -> !store.getString("recargadobleacuba_registration_id", "").isEmpty());
        String id = store.getString("recargadobleacuba_registration_id", "");
        waitForServed("POST /push token=");
        assertTrue(served().contains(" token=" + id + " -> {}"));
        start(null);
        // A second start with the same app version posts the same token again instead of fetching
        // a new one, so the token appears twice.
        waitFor(() -> servedCount(" token=" + id + " ") == 2);
        assertEquals(id, store.getString("recargadobleacuba_registration_id", ""));

        // Setting the stored app version to 0 makes the next start fetch a new registration id.
        store.edit().putInt("recargadobleacuba_appVersion", 0).commit();
        start(null);
        waitFor(() -> !store.getString("recargadobleacuba_registration_id", "").equals(id));
        String renewed = store.getString("recargadobleacuba_registration_id", "");
        waitForServed(" token=" + renewed + " ");
        // The old token is not posted again after renewal, so its count stays at 2.
        assertEquals(2, servedCount(" token=" + id + " "));
    }

    @Test
    public void pushMessagesBecomeNotifications() {
        // No start here: the push path shows notifications without the launcher having run.
        ClientUtils.store("name", "Ana");
        appInFront(false);
        push("Recarga doble", "Hoy recargas el doble");
        waitFor(() -> notifications().size() == 1);
        push("Nauta gratis", "Mañana hay horas gratis");
        waitFor(() -> notifications().size() == 2);
        // Each push text gets the stored name in front and its first letter lowered, e.g. "Hoy
        // recargas el doble" shows as "Ana, hoy recargas el doble", while the title is kept as
        // sent.
        List<String> shown = new ArrayList<>();
        for (Notification n : notifications()) {
            shown.add(extra(n, Notification.EXTRA_TITLE) + ": " + extra(n, Notification.EXTRA_TEXT));
        }
        // Sorted so the check does not depend on the order in which the notification manager lists
        // them.
        Collections.sort(shown);
        assertEquals(Arrays.asList("Nauta gratis: Ana, mañana hay horas gratis",
                "Recarga doble: Ana, hoy recargas el doble"), shown);
    }

    @Test
    public void inFrontReminderAndPushAreToasts() {
        start(null);
        appInFront(true);
        new AlarmReceiver().onReceive(app, reminder());
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        // In front, the reminder toast carries notif_unvisited alone, with no name before it.
        assertEquals(app.getString(R.string.notif_unvisited), text(ShadowToast.getLatestToast().getView(), R.id.message));
        push("Recarga doble", "Hoy recargas el doble");
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("Recarga doble", text(ShadowToast.getLatestToast().getView(), R.id.title));
        assertEquals("Hoy recargas el doble", text(ShadowToast.getLatestToast().getView(), R.id.message));
        // Neither event left a notification behind.
        assertEquals(0, notifications().size());
    }
}

/*
 * Robolectric tests that open the signed-in app on Home and then act as the device's clock: each
 * test finds a pending alarm through the shadow AlarmManager, fires it, lets the host settle, and
 * checks what followed, such as the notifications posted, the database entries written or the
 * alarms armed again. armed() and fire() both identify an alarm by the receiver class in its saved
 * intent. holidaysFile points the app at a local holiday file through two system properties, and
 * deviceBack undoes those properties and any locale change after each test.
 */
package com.galvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.galvero.activities.HomeActivity;
import com.galvero.data.GalveRoPreferences;
import com.galvero.host.ShadowDeviceGeocoder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Issue 10: alarms, notifications, place names and the device record. */
public class AlarmsNotificationsTest extends SignedInApp {

    /**
     * JUnit builds a new instance for every test, so this holds the default locale from before the
     * test runs, which lets deviceBack undo holidayGreetingInDeviceLanguage switching to es_ES.
     */
    private final Locale mLocale = Locale.getDefault();

    @After
    public void deviceBack() {
        // Without this reset, a later test in the same JVM would still see the Spanish locale, the
        // remote config and the storage directory.
        Locale.setDefault(mLocale);
        System.clearProperty("galvero.remoteconfig");
        System.clearProperty("galvero.storage.dir");
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The receivers the armed alarms will reach, by simple name. */
    private List<String> armed() {
        List<String> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // When the receiver class is in a receiver subpackage of the component's package, its
            // short class name is ".receiver.X", and the replace leaves just "X", e.g.
            // "HolidayReceiver", the same form fire() takes.
            out.add(shadowOf(a.operation).getSavedIntent().getComponent().getShortClassName().replace(".receiver.", ""));
        }
        return out;
    }

    /** The device's clock reaches the alarm of that receiver, which fires. */
    private void fire(String receiver) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Matching on "." plus the name keeps "HolidayReceiver" from matching a longer class
            // name that ends in it; only the first matching alarm is fired.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("." + receiver)) {
                alarms().fireAlarm(a);
                // Settling lets the receiver's work finish before the caller checks notifications
                // or the database.
                host.settle();
                return;
            }
        }
        // The message lists what is armed, so a misspelt or missing receiver is easy to spot.
        throw new AssertionError(receiver + " not armed: " + armed());
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n) {
        // Gives e.g. "GalveRo: Your photos are waiting to be organised", the form the assertions
        // compare against.
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** Remote config names the scheduled-notifications file, which Storage holds. */
    private void holidaysFile(String json) throws Exception {
        File dir = new File(host.app.getCacheDir(), "storage");
        new File(dir, "notifications").mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, "notifications/holidays.json"))) {
            o.write(json.getBytes(StandardCharsets.UTF_8));
        }
        File config = new File(host.app.getCacheDir(), "remote.properties");
        try (FileOutputStream o = new FileOutputStream(config)) {
            // The URL's path after the bucket, notifications/holidays.json, is the same relative
            // path as the file written under dir.
            o.write(("scheduled_notifications_version=2\n"
                    + "scheduled_notifications_url=gs://galvero.appspot.com/notifications/holidays.json\n").getBytes(StandardCharsets.UTF_8));
        }
        // Both properties are cleared again in deviceBack.
        System.setProperty("galvero.remoteconfig", config.getPath());
        System.setProperty("galvero.storage.dir", dir.getPath());
    }

    // J56: after a reboot (alarms and their intents gone) the boot broadcast arms them again.
    @Test
    public void bootSchedulesAlarmsAgain() throws Exception {
        holidaysFile("{\"version\":\"2\",\"days\":[{\"day\":25,\"month\":12,\"texts\":{\"en\":{\"title\":\"Merry Christmas\",\"msg\":\"Hi\"}}}]}");
        home();
        List<String> before = armed();
        assertTrue(before.toString(), before.containsAll(Arrays.asList("LastTimeLaunchedReceiver", "NewPhotosReceiver",
                "UpdateDeviceReceiver", "HolidayReceiver")));
        AlarmManager am = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Cancelling both the alarm and its PendingIntent stands in for a reboot, which drops
            // both, so armed() is empty before the boot broadcast.
            am.cancel(a.operation);
            a.operation.cancel();
        }
        assertTrue(armed().isEmpty());
        host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.settle();
        // Checking the size as well as containsAll makes sure the boot does not arm duplicates or
        // extra alarms.
        assertEquals(before.size(), armed().size());
        assertTrue(armed().containsAll(before));
    }

    // J57: no reminder right after a launch; one once four days have passed without a launch.
    @Test
    public void reminderAfterFourDaysWithoutLaunch() {
        home();
        fire("LastTimeLaunchedReceiver");
        assertTrue(shown().isEmpty());
        // Sets the last launch four days plus one minute (345,600,000 + 60,000 ms) before now,
        // just past the threshold, so the second firing must notify.
        GalveRoPreferences.setTimeStampLastLaunch(host.app, System.currentTimeMillis() - 4L * 24 * 3600 * 1000 - 60000);
        fire("LastTimeLaunchedReceiver");
        assertEquals("GalveRo: Your photos are waiting to be organised", text(shown().get(0)));
    }

    // J58: the new-photos notice only when the camera album has photos newer than the last scan.
    @Test
    public void newPhotosNotification() {
        host.photo("Camera", "c1", at(2023, 3));
        home();
        fire("NewPhotosReceiver");
        assertTrue(shown().isEmpty());
        // Newer than the last scan, but outside the camera album, so it must not produce the
        // notice.
        host.photo("Trip", "t1", System.currentTimeMillis() + 60000);
        fire("NewPhotosReceiver");
        assertTrue(shown().isEmpty());
        // A camera photo one minute in the future is newer than any scan, so this firing must
        // notify.
        host.photo("Camera", "c2", System.currentTimeMillis() + 60000);
        fire("NewPhotosReceiver");
        assertEquals("GalveRo: You have new photos to organise", text(shown().get(0)));
    }

    // J59: the holiday greeting in the device's language, else in English.
    @Test
    public void holidayGreetingInDeviceLanguage() throws Exception {
        holidaysFile("{\"version\":\"2\",\"days\":["
                + "{\"day\":25,\"month\":12,\"texts\":{\"en\":{\"title\":\"Merry Christmas\",\"msg\":\"Time for photos\"},"
                + "\"es\":{\"title\":\"Feliz Navidad\",\"msg\":\"Hora de fotos\"}}},"
                + "{\"day\":1,\"month\":1,\"texts\":{\"en\":{\"title\":\"Happy New Year\",\"msg\":\"New photos ahead\"},"
                + "\"de\":{\"title\":\"Frohes neues Jahr\",\"msg\":\"Neue Fotos\"}}}]}");
        Locale.setDefault(new Locale("es", "ES"));
        home();
        List<String> greetings = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            // Only the holiday alarms are fired; the other receivers would post notices that do
            // not belong to this check.
            if (!shadowOf(a.operation).getSavedIntent().getComponent().getClassName().endsWith("HolidayReceiver")) continue;
            Calendar when = Calendar.getInstance();
            when.setTimeInMillis(a.triggerAtTime);
            alarms().fireAlarm(a);
            host.settle();
            // Each greeting is keyed by the alarm's month, day and hour, e.g. "12/25 10h", so the
            // assertion also checks when it fires.
            greetings.add((when.get(Calendar.MONTH) + 1) + "/" + when.get(Calendar.DAY_OF_MONTH) + " "
                    + when.get(Calendar.HOUR_OF_DAY) + "h " + text(shown().get(0)));
        }
        // Alarm order is not fixed, so the strings are sorted: "1/1" comes before "12/25" as text.
        java.util.Collections.sort(greetings);
        // Christmas has Spanish text and uses it; New Year has only English and German, so it
        // falls back to English.
        assertEquals(Arrays.asList("1/1 10h Happy New Year: New photos ahead", "12/25 10h Feliz Navidad: Hora de fotos"), greetings);
    }

    // J60: tapping a notification opens the app and is counted; dismissing one is counted.
    @Test
    public void notificationTapAndDismissAreCounted() throws Exception {
        home();
        // A launch time of 0 is far more than four days ago, so the reminder fires at once.
        GalveRoPreferences.setTimeStampLastLaunch(host.app, 0);
        fire("LastTimeLaunchedReceiver");
        Notification n = shown().get(0);
        host.start(shadowOf(n.contentIntent).getSavedIntent());
        host.top(HomeActivity.class);
        assertTrue(events().toString(), events().contains("Notifications / inactive_tap"));
        // Sending the delete intent is what the system does when the notification is swiped away.
        n.deleteIntent.send();
        host.settle();
        assertTrue(events().toString(), events().contains("Notifications / inactive_dismiss"));
    }

    // J61: the device's last launch is written under the user.
    @Test
    public void deviceRecordWrittenUnderUser() {
        home();
        fire("UpdateDeviceReceiver");
        @SuppressWarnings("unchecked")
        Map<String, Object> devices = (Map<String, Object>) db("devices", "");
        assertEquals(1, devices.size());
        // The pattern puts the day before the month, so the expected value is built with the same
        // yyyyddMM format.
        assertEquals("and_" + new SimpleDateFormat("yyyyddMM", Locale.US).format(new Date()), devices.values().iterator().next());
    }

    // J55: leaving Home resolves place names with the Geocoder (nothing without a network); the
    // list by place then shows the photo under its place.
    @Test
    public void placeNamesFromGeocoder() throws Exception {
        host.photo("Camera", "c1", at(2023, 3));
        gpsPhoto("Trip", "t1", at(2022, 5), 40.4168, -3.7038);
        ShadowDeviceGeocoder.place(40.4168, -3.7038, "Madrid", "Spain");
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after the offline half of the test.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        home();
        host.back();
        String trip = photosOf(tag("Trip")).get(0);
        // Offline, the Trip photo stays unresolved and no locations entry is written.
        assertEquals(Boolean.FALSE, db("photos", trip + "/data/located"));
        assertEquals(null, db("locations", ""));

        shadowOf(cm).setActiveNetworkInfo(network);
        host.start();
        host.back();
        // With the network back, leaving Home again resolves the photo to the place the shadow
        // geocoder returns.
        assertEquals(Boolean.TRUE, db("photos", trip + "/data/located"));
        host.start();
        sortBy(R.id.order_location);
        List<String> texts = host.texts();
        // The camera photo has no GPS, so it appears under "No location", while Madrid shows its
        // one photo.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Madrid", "1 photo", "No location")));
        tap(row("Madrid"));
        assertEquals(1, ((android.support.v7.widget.RecyclerView) host.view(R.id.grid_view)).getAdapter().getItemCount());
        // Inside Madrid's grid, only its single photo is listed, and the "No location" group is
        // gone.
        assertFalse(host.texts().contains("No location"));
    }
}

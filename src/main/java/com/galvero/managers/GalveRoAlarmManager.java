package com.galvero.managers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.galvero.data.GalveRoPreferences;
import com.galvero.data.GalveroConstants;
import com.galvero.model.ddbb.Holidays;
import com.galvero.receiver.HolidayReceiver;
import com.galvero.receiver.LastTimeLaunchedReceiver;
import com.galvero.receiver.NewPhotosReceiver;
import com.galvero.receiver.UpdateDeviceReceiver;
import com.galvero.utils.Logger;
import com.google.gson.Gson;

import java.util.Calendar;

/**
 * Schedules the app's alarms. Safe to call on every start: an alarm that is still armed is left as
 * it is, so its next run is not pushed back.
 * <ul>
 * <li>LastTimeLaunchedReceiver once a week (so an inactive user is reminded at most weekly),</li>
 * <li>NewPhotosReceiver and UpdateDeviceReceiver once a day,</li>
 * <li>one HolidayReceiver alarm per holiday of the remote holidays file, with its texts in the
 * HolidayReceiver.MSG extra. They are armed again when the remote version changes, or when none is
 * armed (after a reboot, or once they have all fired).</li>
 * </ul>
 */
public class GalveRoAlarmManager {

    private static final String TAG = "GalveRoAlarmManager";

    private static final int REQUEST_LAST_LAUNCHED = 1;
    private static final int REQUEST_NEW_PHOTOS = 2;
    private static final int REQUEST_UPDATE_DEVICE = 3;
    /** Holiday i uses request code HOLIDAY_BASE + i, for i below MAX_HOLIDAYS. */
    private static final int HOLIDAY_BASE = 1000;
    private static final int MAX_HOLIDAYS = 100;
    /** Local hour at which a holiday notification is shown. */
    private static final int HOLIDAY_HOUR = 10;

    public static void scheduleAlarms(Context context) {
        final Context appContext = context.getApplicationContext();

        scheduleRepeating(appContext, LastTimeLaunchedReceiver.class, REQUEST_LAST_LAUNCHED, GalveroConstants.ONE_WEEK);
        scheduleRepeating(appContext, NewPhotosReceiver.class, REQUEST_NEW_PHOTOS, AlarmManager.INTERVAL_DAY);
        scheduleRepeating(appContext, UpdateDeviceReceiver.class, REQUEST_UPDATE_DEVICE, AlarmManager.INTERVAL_DAY);

        scheduleHolidays(appContext);
    }

    private static void scheduleRepeating(Context context, Class<?> receiver, int requestCode, long interval) {
        Intent intent = new Intent(context, receiver);
        if (PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_NO_CREATE | immutable()) != null) {
            return; // already armed
        }
        PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis() + interval, interval, pi);
        Logger.debug(TAG + " scheduled " + receiver.getSimpleName());
    }

    private static void scheduleHolidays(final Context context) {
        new DBManager().fetchRemoteConfig(new DBManager.RemoteConfigListener() {
            @Override
            public void onSuccess(final String scheduledVersion, String urlHolidaysJSON, long latestApk) {
                if (scheduledVersion == null || scheduledVersion.isEmpty()) {
                    return;
                }
                if (scheduledVersion.equals(GalveRoPreferences.getHolidaysVersion(context)) && isAnyHolidayArmed(context)) {
                    return;
                }
                try {
                    new DBManager().getFileFromUrl(urlHolidaysJSON, new DBManager.FirebaseStorageListener() {
                        @Override
                        public void onSuccess(String content) {
                            if (armHolidays(context, content)) {
                                GalveRoPreferences.setHolidaysVersion(context, scheduledVersion);
                            }
                        }

                        @Override
                        public void onFailure() {
                            Logger.error(TAG + " holidays file not downloaded");
                        }
                    });
                } catch (Exception e) {
                    // getFileFromUrl throws for a URL it cannot parse
                    Logger.error(TAG + " holidays url " + urlHolidaysJSON + ": " + e.getMessage());
                }
            }

            @Override
            public void onFailure() {
                Logger.error(TAG + " remote config not fetched");
            }
        });
    }

    /**
     * Replaces the holiday alarms with one per day of the holidays JSON, each at the next
     * occurrence of its day and month (1-12).
     *
     * @return false if the JSON could not be read
     */
    private static boolean armHolidays(Context context, String json) {
        Holidays holidays;
        Gson gson = new Gson();
        try {
            holidays = gson.fromJson(json, Holidays.class);
        } catch (Exception e) {
            Logger.error(TAG + " holidays file not parsed: " + e.getMessage());
            return false;
        }
        if (holidays == null || holidays.days == null) {
            return false;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        for (int i = 0; i < MAX_HOLIDAYS; i++) {
            PendingIntent old = PendingIntent.getBroadcast(context, HOLIDAY_BASE + i,
                    new Intent(context, HolidayReceiver.class), PendingIntent.FLAG_NO_CREATE | immutable());
            if (old != null) {
                alarmManager.cancel(old);
                old.cancel();
            }
        }

        int count = Math.min(holidays.days.size(), MAX_HOLIDAYS);
        for (int i = 0; i < count; i++) {
            Holidays.Holiday day = holidays.days.get(i);
            if (day == null || day.texts == null || day.month < 1 || day.month > 12 || day.day < 1 || day.day > 31) {
                continue;
            }
            Intent intent = new Intent(context, HolidayReceiver.class);
            intent.putExtra(HolidayReceiver.MSG, gson.toJson(day.texts));
            PendingIntent pi = PendingIntent.getBroadcast(context, HOLIDAY_BASE + i, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable());
            alarmManager.set(AlarmManager.RTC_WAKEUP, nextOccurrence(day.day, day.month), pi);
        }
        Logger.debug(TAG + " scheduled " + count + " holidays");
        return true;
    }

    private static long nextOccurrence(int day, int month) {
        Calendar now = Calendar.getInstance();
        Calendar when = Calendar.getInstance();
        when.set(Calendar.MONTH, month - 1);
        when.set(Calendar.DAY_OF_MONTH, day);
        when.set(Calendar.HOUR_OF_DAY, HOLIDAY_HOUR);
        when.set(Calendar.MINUTE, 0);
        when.set(Calendar.SECOND, 0);
        when.set(Calendar.MILLISECOND, 0);
        if (!when.after(now)) {
            when.add(Calendar.YEAR, 1);
        }
        return when.getTimeInMillis();
    }

    private static boolean isAnyHolidayArmed(Context context) {
        for (int i = 0; i < MAX_HOLIDAYS; i++) {
            if (PendingIntent.getBroadcast(context, HOLIDAY_BASE + i, new Intent(context, HolidayReceiver.class),
                    PendingIntent.FLAG_NO_CREATE | immutable()) != null) {
                return true;
            }
        }
        return false;
    }

    private static int immutable() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }
}

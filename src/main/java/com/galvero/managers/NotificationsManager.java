/*
 * Builds and posts one notification per type on a single channel, and on Android 8 and later it
 * creates that channel first if it is missing. The three-argument sendNotification uses the app
 * name as the title and passes everything to the four-argument one. That method works from the
 * application context. It builds a tap PendingIntent and a dismiss PendingIntent that share the
 * same flags and the same request code, then posts the notification through
 * NotificationManagerCompat.
 */
package com.galvero.managers;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.galvero.R;
import com.galvero.activities.SplashActivity;
import com.galvero.receiver.NotificationDismissedReceiver;

/**
 * Posts the app's notifications (inactive user, new photos, holidays). The notification type
 * (GalveroConstants.NOTIFICATION_TYPE_*) is the notification id, so a newer notification of a
 * type replaces the older one. Tapping opens SplashActivity with the int extra "NOTIFICATION";
 * dismissing reaches NotificationDismissedReceiver with the int extra NOTIFICATION_ID.
 */
public class NotificationsManager {

    /**
     * If this id changes, the next post creates a new channel, and the old channel stays in the
     * system settings.
     */
    private static final String CHANNEL_ID = "galvero_default";
    private static final String EXTRA_NOTIFICATION = "NOTIFICATION";

    /**
     * Notification titled with the app name.
     */
    public static void sendNotification(Context context, String text, int notificationType) {
        sendNotification(context, context.getString(R.string.app_name), text, notificationType);
    }

    public static void sendNotification(Context context, String title, String text, int notificationType) {
        Context appContext = context.getApplicationContext();
        // On API 26 and later a notification posted to a channel that does not exist is not shown,
        // so the channel is created before notify.
        createChannel(appContext);

        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists only from API 23 (M). FLAG_UPDATE_CURRENT puts the new extras
            // into an existing matching PendingIntent.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }

        Intent tapIntent = new Intent(appContext, SplashActivity.class);
        tapIntent.putExtra(EXTRA_NOTIFICATION, notificationType);
        // CLEAR_TOP closes any activities that sit above a running SplashActivity in its task.
        tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The type as request code keeps each type's PendingIntent (and its extra) apart
        PendingIntent contentIntent = PendingIntent.getActivity(appContext, notificationType, tapIntent, flags);

        Intent dismissIntent = new Intent(appContext, NotificationDismissedReceiver.class);
        dismissIntent.putExtra(NotificationDismissedReceiver.NOTIFICATION_ID, notificationType);
        // It reuses the request code without clashing with contentIntent, because activity and
        // broadcast PendingIntents are matched separately.
        PendingIntent deleteIntent = PendingIntent.getBroadcast(appContext, notificationType, dismissIntent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent);

        NotificationManagerCompat.from(appContext).notify(notificationType, builder.build());
    }

    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                // Once the channel exists the user controls its importance, so changing
                // IMPORTANCE_DEFAULT does not affect channels already created.
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
}

package com.galvero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.data.GalveroConstants;
import com.galvero.managers.NotificationsManager;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.Logger;

/**
 * When received, this class checks if the time spent from the last launch is
 * > GalveroConstants.MIN_UNTIL_NOTIFICATION.
 * If the condition is true, the notification is dispatched.
 * Events are sent to analytics here.
 */
public class LastTimeLaunchedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("LastTimeLaunchedReceiver - onReceive");
        long backupDate = GalveRoPreferences.getTimeStampLastLaunch(context);
        long now = System.currentTimeMillis();
        // Milliseconds since the stored last-launch timestamp. MIN_UNTIL_NOTIFICATION is compared
        // in this unit.
        long delta = now - backupDate;
        Logger.debug("LastTimeLaunchedReceiver - delta: " + delta);

        // The comparison is strict, so a delta equal to the threshold sends nothing. The timestamp
        // is not updated here, so every later broadcast past the threshold notifies again.
        if (delta > GalveroConstants.MIN_UNTIL_NOTIFICATION) {
            NotificationsManager.sendNotification(context, context.getString(R.string.notifications_come_back), GalveroConstants.NOTIFICATION_TYPE_LAST_LAUNCHED);
            AnalyticsWrapper.getAnalyticsWrapper(context).sendEvent(GlobalEnums.Category.NOTIFICATIONS.getName(), GlobalEnums.Action.NOTI_INACTIVE_RECEIVED.getName());
        }
    }
}

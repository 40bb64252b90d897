/*
 * Sends the analytics dismissal event that matches the type of notification the user swiped away,
 * read from the NOTIFICATION_ID extra.
 */
package com.galvero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveroConstants;
import com.galvero.utils.AnalyticsWrapper;

public class NotificationDismissedReceiver extends BroadcastReceiver {

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The notification id doubles as its type, so it is compared against the NOTIFICATION_TYPE
        // constants; an id matching none of them sends nothing, and a missing key reads as 0.
        int notificationId = intent.getExtras().getInt(NOTIFICATION_ID);

        if (GalveroConstants.NOTIFICATION_TYPE_LAST_LAUNCHED == notificationId) {
            AnalyticsWrapper.getAnalyticsWrapper(context).sendEvent(GlobalEnums.Category.NOTIFICATIONS.getName(), GlobalEnums.Action.NOTI_INACTIVE_DISMISS.getName());
        } else if (GalveroConstants.NOTIFICATION_TYPE_NEW_PHOTOS == notificationId) {
            AnalyticsWrapper.getAnalyticsWrapper(context).sendEvent(GlobalEnums.Category.NOTIFICATIONS.getName(), GlobalEnums.Action.NOTI_NEW_PICS_DISMISS.getName());
        } else if (GalveroConstants.NOTIFICATION_TYPE_HOLIDAYS == notificationId) {
            AnalyticsWrapper.getAnalyticsWrapper(context).sendEvent(GlobalEnums.Category.NOTIFICATIONS.getName(), GlobalEnums.Action.NOTI_HOLIDAY_DISMISS.getName());
        }
    }

}

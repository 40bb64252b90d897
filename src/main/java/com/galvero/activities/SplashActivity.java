/*
 * Records which notification type, if any, opened the app as an analytics tap event, then forwards
 * to LoginActivity.
 */
package com.galvero.activities;

import android.os.Bundle;

import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveroConstants;
import com.galvero.managers.ScreenManager;
import com.galvero.utils.AnalyticsWrapper;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // manage notifications
        if (getIntent().hasExtra("NOTIFICATION")) {
            // A NOTIFICATION value that matches none of the three constants sends no event; -1 is
            // used when the extra holds no int.
            int notificationId = getIntent().getIntExtra("NOTIFICATION", -1);
            if( GalveroConstants.NOTIFICATION_TYPE_LAST_LAUNCHED == notificationId ) {
                // inactive user tap
                AnalyticsWrapper.getAnalyticsWrapper(this)
                        .sendEvent(GlobalEnums.Category.NOTIFICATIONS.getName(),
                                GlobalEnums.Action.NOTI_INACTIVE_TAP.getName());
            } else if( GalveroConstants.NOTIFICATION_TYPE_NEW_PHOTOS == notificationId ) {
                // new photos tap
                AnalyticsWrapper.getAnalyticsWrapper(this)
                        .sendEvent(GlobalEnums.Category.NOTIFICATIONS.getName(),
                                GlobalEnums.Action.NOTI_NEW_PICS_TAP.getName());
            } else if( GalveroConstants.NOTIFICATION_TYPE_HOLIDAYS == notificationId ) {
                // holiday tap
                AnalyticsWrapper.getAnalyticsWrapper(this)
                        .sendEvent(GlobalEnums.Category.NOTIFICATIONS.getName(),
                                GlobalEnums.Action.NOTI_HOLIDAY_TAP.getName());
            }
        }


        // Runs on every launch, whether or not a notification opened the app.
        ScreenManager.navigateToActivity(this, LoginActivity.class);
    }
}

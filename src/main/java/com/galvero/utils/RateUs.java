/*
 * Decides on each launch whether to show the rate-us dialog: unless don't-show-again is set, the
 * launch count is incremented, and the dialog appears on exactly the threshold launch and, on
 * later launches, once 14 days have passed since the stored rate-later time.
 */
package com.galvero.utils;

import android.content.Context;

import com.galvero.GalveRo;
import com.galvero.data.GalveRoPreferences;
import com.galvero.data.GalveroConstants;

public class RateUs {

    private static final int DAYS_UNTIL_PROMPT = 14;

    public static void appLaunched(Context context) {
        if (!GalveRoPreferences.isDontShowAgain(context)) {
            // Increment launch counter
            GalveRoPreferences.incrementLaunchCount(context);

            // Get number of launches so far
            int launchCount = GalveRoPreferences.getLaunchCount(context);

            if(launchCount == GalveroConstants.LAUNCHES_UNTIL_RATE_US_PROMPT) {
                GalveRo.getDialogManager().showRateUsDialog(context);
            } else if(launchCount > GalveroConstants.LAUNCHES_UNTIL_RATE_US_PROMPT) {
                long dateWhenAsked = GalveRoPreferences.getTimeRateUsLater(context);
                // 14 * 24 * 60 * 60 * 1000 is 1,209,600,000 ms, still within int range before it
                // is added to the long.
                long dateWhenNextAsk = dateWhenAsked + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000);

                if (System.currentTimeMillis() >= dateWhenNextAsk) {
                    GalveRo.getDialogManager().showRateUsDialog(context);
                }
            }
        }
    }
}

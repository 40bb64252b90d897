package com.galvero.utils;

import android.content.Context;

/**
 * Single entry point for usage tracking: screen views and events named by GlobalEnums' Screen,
 * Category and Action labels. No analytics service is configured, so every hit goes to the log.
 */
public class AnalyticsWrapper {

    private static AnalyticsWrapper sInstance;

    /**
     * Only the application context is kept, so the activities passed in are not held.
     */
    private final Context mContext;

    private AnalyticsWrapper(Context context) {
        mContext = context;
    }

    /**
     * A null context (a callback after the screen was closed) still gets a working instance.
     */
    public static synchronized AnalyticsWrapper getAnalyticsWrapper(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsWrapper(context != null ? context.getApplicationContext() : null);
        }
        return sInstance;
    }

    public void sendView(String screenName) {
        Logger.info("Analytics view: " + screenName);
    }

    public void sendEvent(String category, String action) {
        Logger.info("Analytics event: " + category + " / " + action);
    }

}

package com.galvero.utils;

import android.content.Context;

/**
 * Single entry point for usage tracking: screen views and events named by GlobalEnums' Screen,
 * Category and Action labels. No analytics service is configured, so every hit goes to the log.
 */
public class AnalyticsWrapper {

    private static AnalyticsWrapper sInstance;

    private AnalyticsWrapper() {
    }

    /**
     * One instance for the whole process. The context is not kept, and a null context (a callback
     * after its screen was closed) still gets a working instance.
     */
    public static synchronized AnalyticsWrapper getAnalyticsWrapper(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsWrapper();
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

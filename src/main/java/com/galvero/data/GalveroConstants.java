package com.galvero.data;

public class GalveroConstants {
    public static int MAX_CHANGES_BEFORE_APPLY_THEM = 10;

    public static int MAX_RESULTS =20; // max results to show in tag list of tags
    public static int MAX_RESULTS_RECENT_TAGS =5; // max recent tags to show
    public static int MAX_BATCH_SIZE_OPERATIONS =300;// max operations to execute in batch
    public static int MAX_BATCH_SIZE_IMPORT =500;// max operations to execute in batch
    public static int MIN_MILLISECONDS_MULTICLICK =500; //multiclick button time
    /**
     * 7*24*60*60*1000 = 604,800,000 ms. The L on the last factor makes the product long. This
     * value fits in int, but a span over about 24.8 days would overflow int without it.
     */
    public static long ONE_WEEK=7*24*60*60*1000L;
    /**
     * Four days: 4*24*60*60*1000 = 345,600,000 ms.
     */
    public static long MIN_UNTIL_NOTIFICATION=4*24*60*60*1000L;

    public static final int LAUNCHES_UNTIL_RATE_US_PROMPT = 4;

    public static int SIZE_PAGE_PHOTOS =40;

    public static String URL_PRIVACY_POLICY ="https://app-host.example/privacy_policy.html";
    public static String URL_TERMS_OF_USE ="https://app-host.example/tos.html";
    public static String URL_ENDPOINT ="app-host.example";



    public static String SCHEDULE_NOTIFICATION_VERSION = "scheduled_notifications_version";
    public static String SCHEDULE_NOTIFICATION_URL = "scheduled_notifications_url";
    public static int NOTIFICATION_TYPE_LAST_LAUNCHED = 1;
    public static int NOTIFICATION_TYPE_NEW_PHOTOS = 2;
    public static int NOTIFICATION_TYPE_HOLIDAYS = 3;

    public static String LATEST_APP_VERSION_CODE = "android_latest_app_version_code";

}

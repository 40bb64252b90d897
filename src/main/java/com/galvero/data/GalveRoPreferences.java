/*
 * Stores app settings and small counters as key/value pairs in one private SharedPreferences file,
 * using static setters and getters that all go through the getSharedPreferences helper. Each
 * setter opens an editor, writes one key and calls apply, so the in-memory value changes at once
 * and the disk write happens in the background. Each getter passes its own default, which it
 * returns when the key was never written or after clearPreferences wiped the file.
 */
package com.galvero.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps no state of its own; each call reopens the same file by name through the given Context, so
 * all callers in the app process share the values.
 */
public class GalveRoPreferences {

    /**
     * File name passed to Context.getSharedPreferences; every key below lives in this one file, so
     * renaming it would make the getters read a fresh, empty file.
     */
    private static final String APP_SETTINGS = "APP_SETTINGS";
    /**
     * These key strings are the stored identifiers; changing one makes values already saved under
     * it unreachable, and the getter falls back to its default.
     */
    private static final String AUTO_BACKUP_ENABLE = "AUTO_BACKUP_ENABLE";
    private static final String OPENING_CAMERA_MODE = "OPENING_CAMERA_MODE";
    private static final String BACKUP_ONLY_WIFI ="BACKUP_ONLY_WIFI";
    private static final String TUTORIAL_SHOWN ="TUTORIAL_SHOWN";
    private static final String CONNECT_DRIVE_SHOWN ="CONNECT_DRIVE_SHOWN";
    private static final String TIME_STAMP_LAST_SCAN ="TIME_STAMP_LAST_SCAN";
    private static final String TIME_STAMP_LAST_LAUNCH ="TIME_STAMP_LAST_LAUNCH";
    private static final String LAUNCH_COUNT ="LAUNCH_COUNT";
    private static final String DONT_SHOW_AGAIN ="DONT_SHOW_AGAIN";
    private static final String TIME_RATE_US_LATER ="TIME_RATE_US_LATER";
    private static final String HOLIDAYS_VERSION ="HOLIDAYS_VERSION";
    private static final String SORT_OPTION ="SORT_OPTION";
    private static final String GDRIVE_ROOT_ID ="GDRIVE_ROOT_ID";
    private static final String DRIVE_EMAIL ="DRIVE_EMAIL";
    private static final String DROPBOX_TOKEN ="DROPBOX_TOKEN";
    private static final String CAMERA_FLASH_MODE ="CAMERA_FLASH_MODE";
    private static final String CAMERA_MODE ="CAMERA_MODE";



    /**
     * MODE_PRIVATE keeps the file private to this app; apart from clearPreferences, this helper is
     * the only place the file name is resolved.
     */
    private static SharedPreferences getSharedPreferences(Context context){
        return context.getSharedPreferences(
                APP_SETTINGS, Context.MODE_PRIVATE);
    }

    /**
     * Private constructor, so the class is used only through its static methods.
     */
    private GalveRoPreferences(){}

    public static void setAutoBackupEnable(Context context, boolean enable){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(AUTO_BACKUP_ENABLE,enable);
        editor.apply();
    }

    public static boolean isAutoBackupEnable(Context context){
        return getSharedPreferences(context).getBoolean(AUTO_BACKUP_ENABLE,false);
    }

    public static void setOpeningCameraMode(Context context, boolean enable){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(OPENING_CAMERA_MODE,enable);
        editor.apply();
    }

    public static boolean isOpeningCameraMode(Context context){
        return getSharedPreferences(context).getBoolean(OPENING_CAMERA_MODE,false);
    }

    public static void setBackupOnlyWifi(Context context, boolean enable){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(BACKUP_ONLY_WIFI,enable);
        editor.apply();
    }

    public static boolean isBackupOnlyWifi(Context context){
        // Defaults to true, the only boolean getter here that does, so the flag reads as set until
        // setBackupOnlyWifi(false) has been stored.
        return getSharedPreferences(context).getBoolean(BACKUP_ONLY_WIFI,true);
    }

    /**
     * Only ever writes true; nothing in this class stores false, though clearPreferences removes
     * the key and then calls this method again.
     */
    public static void setTutorialShown(Context context){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(TUTORIAL_SHOWN,true);
        editor.apply();
    }

    public static boolean isTutorialShown(Context context){
        return getSharedPreferences(context).getBoolean(TUTORIAL_SHOWN,false);
    }

    /**
     * A one-way flag like the tutorial flag: it can only be set to true, and only clearPreferences
     * returns it to the false default.
     */
    public static void setConnectDriveShown(Context context){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(CONNECT_DRIVE_SHOWN,true);
        editor.apply();
    }

    public static boolean isConnectDriveShown(Context context){
        return getSharedPreferences(context).getBoolean(CONNECT_DRIVE_SHOWN,false);
    }

    public static void setTimeStampLastScan(Context context, long timeStamp){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(TIME_STAMP_LAST_SCAN,timeStamp);
        editor.apply();
    }

    public static long getTimeStampLastScan(Context context){
        return getSharedPreferences(context).getLong(TIME_STAMP_LAST_SCAN,0L);
    }

    public static void setTimeStampLastLaunch(Context context, long timeStamp){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(TIME_STAMP_LAST_LAUNCH,timeStamp);
        editor.apply();
    }

    public static long getTimeStampLastLaunch(Context context){
        return getSharedPreferences(context).getLong(TIME_STAMP_LAST_LAUNCH,0L);
    }

    /**
     * Reads the current count through getLaunchCount and writes that count plus one: a stored 3
     * becomes 4, and a missing key, read as 0, becomes 1.
     */
    public static void incrementLaunchCount(Context context){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(LAUNCH_COUNT,getLaunchCount(context)+1);
        editor.apply();
    }

    /**
     * A one-way flag like setTutorialShown; only clearPreferences resets it.
     */
    public static void setDontShowAgain(Context context){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putBoolean(DONT_SHOW_AGAIN,true);
        editor.apply();
    }

    public static boolean isDontShowAgain(Context context){
        return getSharedPreferences(context).getBoolean(DONT_SHOW_AGAIN,false);
    }

    public static int getLaunchCount(Context context){
        return getSharedPreferences(context).getInt(LAUNCH_COUNT,0);
    }

    public static void setTimeRateUsLater(Context context, long timeStamp){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putLong(TIME_RATE_US_LATER,timeStamp);
        editor.apply();
    }

    public static long getTimeRateUsLater(Context context){
        return getSharedPreferences(context).getLong(TIME_RATE_US_LATER,0L);
    }

    public static void setHolidaysVersion(Context context, String holidaysVersion){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(HOLIDAYS_VERSION,holidaysVersion);
        editor.apply();
    }

    public static String getHolidaysVersion(Context context){
        // Returns an empty string rather than null when nothing has been stored.
        return getSharedPreferences(context).getString(HOLIDAYS_VERSION,"");
    }

    public static void setSortingOption(Context context, int sortingOption){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(SORT_OPTION,sortingOption);
        editor.apply();
    }

    public static int getSortingOption(Context context){
        return getSharedPreferences(context).getInt(SORT_OPTION,0);
    }

    public static void setGDriveRootId(Context context, String gDriveRootId){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(GDRIVE_ROOT_ID,gDriveRootId);
        editor.apply();
    }

    public static String getGDriveRootId(Context context){
        return getSharedPreferences(context).getString(GDRIVE_ROOT_ID,"");
    }

    public static void setCameraFlashMode(Context context, String cameraFlashMode){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(CAMERA_FLASH_MODE,cameraFlashMode);
        editor.apply();
    }

    public static String getDriveEmail(Context context){
        return getSharedPreferences(context).getString(DRIVE_EMAIL,"");
    }

    public static void setDriveEmail(Context context, String driveEmail){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(DRIVE_EMAIL,driveEmail);
        editor.apply();
    }

    /**
     * True once any non-null token has been saved; this check relies on getDropboxToken defaulting
     * to null, unlike the other string getters here, which default to an empty string.
     */
    public static boolean hasDropboxToken(Context context) {
        return getDropboxToken(context)!=null;
    }

    public static String getDropboxToken(Context context){
        return getSharedPreferences(context).getString(DROPBOX_TOKEN,null);
    }

    /**
     * SharedPreferences treats putString with null as removing the key, so
     * setDropboxToken(context, null) makes hasDropboxToken return false again.
     */
    public static void setDropboxToken(Context context, String token){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putString(DROPBOX_TOKEN,token);
        editor.apply();
    }

    public static String getCameraFlashMode(Context context){
        // Defaults to the string "auto" when no flash mode has been stored.
        return getSharedPreferences(context).getString(CAMERA_FLASH_MODE,"auto");
    }

    public static void setCameraMode(Context context, int cameraMode){
        SharedPreferences.Editor editor = getSharedPreferences(context).edit();
        editor.putInt(CAMERA_MODE,cameraMode);
        editor.apply();
    }

    public static int getCameraMode(Context context){
        return getSharedPreferences(context).getInt(CAMERA_MODE,0);
    }

    /**
     * Wipes every key with clear, then sets the tutorial flag again so the tutorial stays marked
     * as shown after a reset. The clear editor is applied first and setTutorialShown uses a second
     * editor; calling it before the clear would let the clear remove the flag again.
     */
    public static void clearPreferences(Context context){
        SharedPreferences prefs = context.getSharedPreferences(
                APP_SETTINGS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
        setTutorialShown(context);
    }


}

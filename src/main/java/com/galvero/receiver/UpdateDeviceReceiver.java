/*
 * Writes this install's persistent random id and a dated last-launch marker to the database
 * through DBManager. getUUID creates the id once, stores it in shared preferences and caches it in
 * a static field, so later calls in the same process skip the preference read.
 */
package com.galvero.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvero.managers.DBManager;
import com.galvero.utils.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * This class is responsible to update the device info in the database when received.
 */
public class UpdateDeviceReceiver extends BroadcastReceiver {
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    private static String uniqueID = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("UpdateDeviceReceiver - onReceive");

        updateDeviceInfoInDDBB(context);
    }

    private void updateDeviceInfoInDDBB(Context context) {
        String deviceID = getUUID(context);

        Date now = Calendar.getInstance().getTime();
        // The pattern orders year, then day, then month, giving an eight-digit string that is
        // prefixed with "and_".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyddMM", Locale.US);
        String today = formatter.format(now);
        String lastLaunch = "and" + "_" + today;

        DBManager dbManager = new DBManager();
        dbManager.updateDeviceInfo(deviceID, lastLaunch);
    }


    /**
     * Synchronized so two broadcasts handled at once on first use cannot generate and store two
     * different ids; commit writes synchronously, so the id is saved before it is returned.
     */
    private synchronized static String getUUID(Context context) {
        if (uniqueID == null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                editor.commit();
            }
        }
        return uniqueID;
    }
}

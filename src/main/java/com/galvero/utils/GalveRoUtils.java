package com.galvero.utils;

import android.content.Context;

import com.galvero.data.GalveRoPreferences;

import java.util.Locale;

public class GalveRoUtils {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    /**
     * Backup may run when the user turned automatic backup on and, if backup is restricted to
     * Wi-Fi, the device is on Wi-Fi now. Cheap enough to call before every upload (no network probe).
     */
    public static boolean isBackupEnable(Context context) {
        if (!GalveRoPreferences.isAutoBackupEnable(context)) {
            return false;
        }
        return !GalveRoPreferences.isBackupOnlyWifi(context) || NetworkUtils.isWiFiConnected(context);
    }

    /**
     * Text of the cloud quota, e.g. "1.2 GB / 15 GB". A null or non-positive limit (unlimited
     * Drive accounts) shows only the used amount; a null used amount counts as 0.
     */
    public static String getSpaceUsage(Long used, Long limit) {
        String usedText = formatBytes(used != null ? used : 0L);
        if (limit == null || limit <= 0) {
            return usedText;
        }
        return usedText + " / " + formatBytes(limit);
    }

    private static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return Math.max(bytes, 0) + " " + UNITS[0];
        }
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        String number = String.format(Locale.getDefault(), "%.1f", value);
        // "15.0 GB" reads better as "15 GB"
        if (number.endsWith(".0") || number.endsWith(",0")) {
            number = number.substring(0, number.length() - 2);
        }
        return number + " " + UNITS[unit];
    }
}

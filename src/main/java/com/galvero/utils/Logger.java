/*
 * Static wrappers over android.util.Log that send debug, error or info messages under one shared
 * tag with a level prefix.
 */
package com.galvero.utils;

import android.util.Log;

import com.galvero.model.Entity;

/**
 * Each level prefixes the shared tag, for example "DBG ->GalveRoLogger".
 */
public class Logger {

    private static String TAG = "GalveRoLogger";

    public static void debug(String message) {
        Log.d("DBG ->"+ TAG, message);
    }

    /**
     * Logs entity.toString(), so it needs a non-null entity.
     */
    public static void debug(Entity entity) {
        Log.d("DBG ->"+ TAG, entity.toString());
    }

    public static void error(String message) {
        Log.e("ERR ->" + TAG, message);
    }

    public static void info(String message) {
        Log.i("INF ->" + TAG, message);
    }

}

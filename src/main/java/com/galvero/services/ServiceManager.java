/*
 * Static helpers that start each background service only when it is not already listed as running
 * by the ActivityManager. The import and backup services also need the storage write permission,
 * and backup is also held back while an import is running.
 */
package com.galvero.services;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.galvero.data.GlobalEnums;
import com.galvero.model.Action;
import com.galvero.utils.AnalyticsWrapper;

import java.util.ArrayList;
import java.util.List;

public class ServiceManager {

    public static void runImportPhotosService(Context context) {
        // The import screen view is sent to analytics only when the service is actually started.
        if (!isServiceRunning(context, "ImportGalleryService") && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            AnalyticsWrapper.getAnalyticsWrapper(context).sendView(GlobalEnums.Screen.IMPORT_SCREEN.getName());
            Intent intent = new Intent(context, ImportGalleryService.class);
            context.startService(intent);
        }
    }

    public static void runBackupService(Context context) {

        // Backup is not started while an import runs, so it does not act on a gallery that is
        // still being imported.
        if (!isServiceRunning(context, "BackupService") && !isServiceRunning(context, "ImportGalleryService") && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(context, BackupService.class);
            context.startService(intent);
        }
    }

    public static void runResolveLocationsService(Context context) {
        if (!isServiceRunning(context, "ResolveLocationsService")) {
            Intent intent = new Intent(context, ResolveLocationsService.class);
            context.startService(intent);
        }
    }

    public static void runSyncCloudService(Context context) {
        if (!isServiceRunning(context, "SyncCloudService")) {
            Intent intent = new Intent(context, SyncCloudService.class);
            context.startService(intent);
        }
    }

    public static void runApplyChangesService(Context context, ArrayList<Action> simpleActions) {
        if (!isServiceRunning(context, "ApplyChangesService")) {
            Intent intent = new Intent(context, ApplyChangesService.class);
            // The action list travels in the intent under the key "KEY_ACTIONS".
            intent.putExtra("KEY_ACTIONS", simpleActions);
            context.startService(intent);
        }
    }

    /**
     * serviceName must be the simple class name, because it is matched against
     * "com.galvero.services." plus that name.
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        // Every running service is checked against the full class name; getRunningServices is
        // given no practical limit, and on recent Android versions it lists only the caller's own
        // services.
        boolean serviceRunning = false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo aux : services) {
            if (("com.galvero.services." + serviceName).equals(aux.service.getClassName())) {
                serviceRunning = true;
            }
        }
        return serviceRunning;
    }

}

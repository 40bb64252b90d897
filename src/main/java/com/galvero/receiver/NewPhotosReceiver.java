/*
 * Checks the gallery's "Camera" album for photos added since the last stored scan time and, if any
 * are found, posts a new-photos notification and sends an analytics event. It does nothing without
 * storage permission, and it reads the scan timestamp without updating it.
 */
package com.galvero.receiver;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.data.GalveroConstants;
import com.galvero.managers.NotificationsManager;
import com.galvero.managers.PhotoGalleryManager;
import com.galvero.model.GalleryPhoto;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.Logger;

import java.util.ArrayList;

public class NewPhotosReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("NewPhotosReceiver - onReceive");
        // Permission is checked before touching the album, since reading it needs storage access;
        // if it is denied the receiver returns silently.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            long lastPhotoScan = GalveRoPreferences.getTimeStampLastScan(context);
            ArrayList<GalleryPhoto> photosList = PhotoGalleryManager.getInstance().getAlbumPhotosListSince(context, "Camera", lastPhotoScan);
            Logger.debug("NewPhotosReceiver: " + photosList.size() + "  lastScan:" + lastPhotoScan);
            // Only whether the count is above zero matters; the count itself does not appear in
            // the notification.
            int cantNewPhotos = photosList.size();
            if (cantNewPhotos > 0) {
                NotificationsManager.sendNotification(context, context.getString(R.string.notifications_new_photos), GalveroConstants.NOTIFICATION_TYPE_NEW_PHOTOS);
                AnalyticsWrapper.getAnalyticsWrapper(context).sendEvent(GlobalEnums.Category.NOTIFICATIONS.getName(), GlobalEnums.Action.NOTI_NEW_PICS_RECEIVED.getName());
            }
        }
    }
}

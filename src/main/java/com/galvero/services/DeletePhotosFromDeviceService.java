/*
 * Deletes the files at the paths passed under KEY_PHOTOS, then posts EndDeleting with the number
 * of paths received.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galvero.eventbus.EndDeleting;
import com.galvero.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DeletePhotosFromDeviceService extends IntentService {
    private static final String TAG = "DeletePhotosFromDeviceService";
    public static final String KEY_PHOTOS = "KEY_PHOTOS";
	 
	private ArrayList<String> mPhotos;

    public DeletePhotosFromDeviceService() {
        super("DeletePhotosFromDeviceService");
        mPhotos = new ArrayList<>();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            Bundle bundle = intent.getExtras();
            if(bundle != null){
                mPhotos = (ArrayList<String>) bundle.getSerializable(KEY_PHOTOS);
            }
            if(mPhotos != null) {
                deletePictures();
            }
            
            // The count is the number of paths requested. The result of File.delete is not
            // checked, so files that could not be removed are counted too.
            EventBus.getDefault().post(new EndDeleting(mPhotos != null ? mPhotos.size() : 0));
            Logger.debug("DeletePhotosFromDeviceService - End up service");
        }
    }

    private void deletePictures() {
        for (String photo : mPhotos) {
            File file = new File(photo);
            file.delete();
            // Asks the media scanner to rescan each path so the gallery stops listing the removed
            // file.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(photo))));
        }
    }

}

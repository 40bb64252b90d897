/*
 * onHandleIntent walks the received photos in order and adds a file URI for each one it can
 * provide. It then posts a single EndShare whose flag is true only when every photo produced a
 * URI. Drive downloads run synchronously on the worker thread, so the latch is already at zero
 * when it is awaited. onDestroy raises mServiceHasBeenStopped, which ends the loop after a
 * download and suppresses the end event.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import com.google.api.services.drive.Drive;
import com.galvero.GalveRo;
import com.galvero.eventbus.EndShare;
import com.galvero.model.ddbb.Photo;
import com.galvero.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import org.greenrobot.eventbus.EventBus;

/**
 * Builds file URIs for sharing: files already on the device are used as they are, and missing ones
 * are downloaded from Drive into DCIM/GalveRoInternal as "cloudId.png".
 */
public class DownloadPhotosService extends IntentService {
    private static final String TAG = "DownloadPhotosService";
    public static final String KEY_PHOTOS = "KEY_PHOTOS";
    private ArrayList<Photo> mPhotos;
    /**
     * Set by onDestroy. The loop reads it only after a Drive download, and it is read once more
     * before the end event.
     */
    private boolean mServiceHasBeenStopped = false;
    private Drive mService;
    private ArrayList<Uri> mUris;
    private CountDownLatch latch;

    public DownloadPhotosService() {
        super("DownloadPhotosService");
        mUris = new ArrayList<>();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("DownloadPhotosService onHandleIntent");

        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mPhotos = (ArrayList<Photo>) bundle.getSerializable(KEY_PHOTOS);
            }
            // Reset for each intent so URIs from an earlier run are not shared again.
            mUris = new ArrayList<>();
            for (final Photo photo : mPhotos) {
                Logger.debug("DownloadPhotosService start download " + photo.data.hash);

                latch = new CountDownLatch(1);
                File file = new File(photo.data.internalId);
                if(file.exists()) {
                    mUris.add(Uri.fromFile(file));
                    latch.countDown();
                } else {
                    mService = GalveRo.getDriveService();
                    try {
                        File parent = new File(Environment.getExternalStorageDirectory() + "/DCIM/GalveRoInternal");
                        if(!parent.exists()){
                            parent.mkdirs();
                        }
                        file = new File(Environment.getExternalStorageDirectory() + "/DCIM/GalveRoInternal", photo.data.cloudId + ".png");
                        // An existing file with the same name is replaced, so an earlier download
                        // is never reused.
                        if (file.exists())
                            file.delete();
                        file.createNewFile();

                        OutputStream out = new FileOutputStream(file);
                        try {
                            // Download errors are only printed; the file may stay empty, and that
                            // is caught by the length check below.
                            mService.files().get(photo.data.cloudId).executeMediaAndDownloadTo(out);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // On stop the stream is closed and the loop ends without adding this
                        // file's URI.
                        if (mServiceHasBeenStopped) {
                            out.flush();
                            out.close();
                            latch.countDown();
                            break;
                        } else {
                            out.flush();
                            out.close();
                            // An empty file means nothing was downloaded, so it gets no URI.
                            if(file.length() != 0) {
                                mUris.add(Uri.fromFile(file));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    latch.countDown();
                }

                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (!mServiceHasBeenStopped) {
                // Comparing the counts catches any photo without a URI. For example, with 3 photos
                // where one download leaves an empty file, 2 URIs are posted with false.
                if(mPhotos.size() == mUris.size()) {
                    EventBus.getDefault().post(new EndShare(mUris, true));
                } else {
                    EventBus.getDefault().post(new EndShare(mUris, false));
                }
            }
            Logger.debug("DownloadPhotosService service done");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mServiceHasBeenStopped = true;
        Logger.debug("DownloadPhotosService service destroyed");
    }

    public interface OnDownloadCompleted {
        void onCompleted(OutputStream response);
    }
}

/*
 * Deletes photo records from the database in fixed-size batches and then removes the matching
 * files from the device. Each id in a batch is fetched with getPhotoById while the thread waits on
 * a per-call latch, and the delete updates for the fetched record are merged into one map. The map
 * is written with a single insertUpdates call, and the batch's files are deleted and rescanned
 * only when that write succeeds. EndDeleting is posted once, after the last batch.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.galvero.data.GalveroConstants;
import com.galvero.eventbus.EndDeleting;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.utils.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections4.ListUtils;
import org.greenrobot.eventbus.EventBus;

public class DeletePhotosFromDatabaseService extends IntentService {
    private static final String TAG = "DeletePhotosFromDatabaseService";
    public static final String KEY_PHOTOS = "KEY_PHOTOS";

    private DBManager mDbManager;
    private ArrayList<String> mPhotos;
    /**
     * Running total across intents handled by this instance; used only for the log.
     */
    private int cantPhotos;

    public DeletePhotosFromDatabaseService() {
        super("DeletePhotosFromDatabaseService");
        cantPhotos = 0;
        mDbManager = new DBManager();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mPhotos = (ArrayList<String>) bundle.getSerializable(KEY_PHOTOS);
            }
            int batchSize = GalveroConstants.MAX_BATCH_SIZE_OPERATIONS;
            // Splits the ids into consecutive sublists of at most batchSize; for example, 250 ids
            // with a batch size of 100 give groups of 100, 100 and 50.
            List<List<String>> batches = ListUtils.partition(mPhotos, batchSize);
            for (List<String> photoGroup : batches) {
                Map<String, Object> childUpdates = new HashMap<>();
                final ArrayList<Photo> callbackUpdates = new ArrayList<>();
                for (String photoId : photoGroup) {
                    final CountDownLatch latch = new CountDownLatch(1);
                    mDbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
                        @Override
                        public void onSuccess(Photo entity) {
                            // Ids whose lookup fails add nothing to the map and are not in
                            // callbackUpdates, so no file is deleted for them.
                            mDbManager.setChildUpdatesDelete(childUpdates, entity);
                            callbackUpdates.add(entity);
                            latch.countDown();
                        }

                        @Override
                        public void onFailure(PMError error) {
                            latch.countDown();
                        }
                    });
                    try {
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                final CountDownLatch latch = new CountDownLatch(1);
                mDbManager.insertUpdates(childUpdates, new DBManager.OnPhotosCompleted() {
                    @Override
                    public void onSuccess(ArrayList<Photo> entities) {
                        // Adds the whole group size, so ids whose lookup failed are counted too.
                        cantPhotos += photoGroup.size();
                        Logger.debug(TAG + " " + cantPhotos + " images deleted");
                        for (Photo photo : callbackUpdates) {
                            File file = new File(photo.data.internalId);
                            file.delete();
                            // The broadcast asks the media scanner to rescan the path so the
                            // gallery index drops the deleted file.
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(photo.data.internalId))));
                        }
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(PMError error) {
                        // When a batch write fails, that batch's files stay on the device and the
                        // next batch still runs.
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            EventBus.getDefault().post(new EndDeleting());
        }
    }

}

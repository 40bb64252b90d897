/*
 * Moves a list of photos to the trash in batches. Photo ids come from the intent extras and are
 * split into sublists of MAX_BATCH_SIZE_OPERATIONS. Each photo and its active tag are looked up,
 * and DBManager adds the trash change for that pair into the batch's update map. Each map is
 * written with one insertUpdates call. Latches make each lookup and write finish before the next
 * starts, and EndTrashing is posted after all batches.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.galvero.data.GalveroConstants;
import com.galvero.eventbus.EndTrashing;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections4.ListUtils;
import org.greenrobot.eventbus.EventBus;

public class TrashPhotosService  extends IntentService {
    private static final String TAG = "TrashPhotosService";

    public static final String KEY_PHOTOS = "KEY_PHOTOS";
    private ArrayList<String> mPhotos;

    /**
     * Sum of the sizes of batches whose write succeeded, used only for the progress log.
     */
    private int cantPhotos = 0;

    private DBManager mDbManager = new DBManager();

    public TrashPhotosService() {
        super(TrashPhotosService.class.getSimpleName());
    }

    /**
     * Cache of active tags keyed by id, so each tag is read from the database once while this
     * service instance lives.
     */
    private HashMap<String, Tag> hashTags = new HashMap<>();
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mPhotos = (ArrayList<String>) bundle.getSerializable(KEY_PHOTOS);
            }

            // For example, a batch size of 100 splits 230 ids into batches of 100, 100 and 30.
            List<List<String>> partitions = ListUtils.partition(mPhotos, GalveroConstants.MAX_BATCH_SIZE_OPERATIONS);
            for (final List<String> p : partitions) {
                final Map<String, Object> userUpdates = new HashMap<String, Object>();

                for (final String photoId : p) {
                    // Each photo gets its own latch, so its trash change is in userUpdates before
                    // the next photo is requested.
                    final CountDownLatch latch = new CountDownLatch(1);
                    mDbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
                        @Override
                        public void onSuccess(final Photo photo) {
                            // setChildUpdatesTrash needs the photo's current tag, taken from the
                            // cache when possible.
                            final Tag tag = hashTags.get(photo.getActiveTagId());
                            if (tag != null) {
                                mDbManager.setChildUpdatesTrash(userUpdates, photo, tag);
                                latch.countDown();
                            } else {
                                mDbManager.getTagById(photo.getActiveTagId(), new DBManager.OnTagCompleted() {
                                    @Override
                                    public void onSuccess(Tag t) {
                                        hashTags.put(photo.getActiveTagId(), t);
                                        mDbManager.setChildUpdatesTrash(userUpdates, photo, t);
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onFailure(PMError error) {
                                        // A failed tag lookup leaves this photo out of the batch
                                        // write.
                                        latch.countDown();
                                    }
                                });
                            }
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

                // One write per batch; the map may be empty if every lookup in the batch failed.
                final CountDownLatch latch2 = new CountDownLatch(1);
                mDbManager.insertUpdates(userUpdates, new DBManager.OnPhotosCompleted() {
                    @Override
                    public void onSuccess(ArrayList<Photo> photos) {
                        latch2.countDown();
                        // Counts the whole batch, but only when the write succeeded.
                        cantPhotos += p.size();
                        Logger.debug(TAG + " "+ cantPhotos +" images trashed");
                    }

                    @Override
                    public void onFailure(PMError error) {
                        latch2.countDown();
                    }
                });
                try {
                    latch2.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Posted after every batch has been attempted, regardless of failures.
            EventBus.getDefault().post(new EndTrashing());
        }
    }
}

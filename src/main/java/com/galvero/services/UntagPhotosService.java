/*
 * Reassigns photos to per-photo tags in batches. The intent carries a map from photo id to a tag
 * id, and the map's keys are split into sublists of MAX_BATCH_SIZE_OPERATIONS. For each photo, its
 * active tag is looked up and cached, and DBManager adds a change toward that photo's mapped tag
 * into the batch's update map. Each map is written with one insertUpdates call. Latches keep every
 * step sequential, and EndUntagging is posted after the last batch.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.galvero.data.GalveroConstants;
import com.galvero.eventbus.EndUntagging;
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

public class UntagPhotosService extends IntentService {
    private static final String TAG = "UntagPhotosService";

    public static final String KEY_PHOTOS = "KEY_PHOTOS";
    /**
     * Maps each photo id to the tag id passed to setChildUpdatesTag for that photo. This is the
     * argument TagPhotosService fills with its single target tag.
     */
    private HashMap<String, String> mPhotos;
    private ArrayList<String> mPhotosIds;

    /**
     * Sum of the sizes of successfully written batches, used only for the progress log.
     */
    private int cantPhotos = 0;

    private DBManager mDbManager = new DBManager();

    public UntagPhotosService() {
        super(UntagPhotosService.class.getSimpleName());
    }

    /**
     * Active tags cached by id, so each is read from the database once while this service instance
     * lives.
     */
    private HashMap<String, Tag> hashTags = new HashMap<>();

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mPhotos = (HashMap<String, String>) bundle.getSerializable(KEY_PHOTOS);
            }

            // The keys are copied into a list because partition needs a List. Their order follows
            // HashMap iteration and is unspecified.
            mPhotosIds = new ArrayList<>();
            for (String key : mPhotos.keySet()) {
                mPhotosIds.add(key);
            }

            List<List<String>> partitions = ListUtils.partition(mPhotosIds, GalveroConstants.MAX_BATCH_SIZE_OPERATIONS);
            for (final List<String> p : partitions) {
                final Map<String, Object> childUpdates = new HashMap<String, Object>();

                for (final String photoId : p) {
                    // Each photo gets its own latch, so its change is in childUpdates before the
                    // next photo is requested.
                    final CountDownLatch latch = new CountDownLatch(1);
                    mDbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
                        @Override
                        public void onSuccess(final Photo photo) {
                            final Tag tag = hashTags.get(photo.getActiveTagId());
                            if (tag != null) {
                                // The cached active tag is the current tag, and the mapped value
                                // for this photo id is the new one.
                                mDbManager.setChildUpdatesTag(childUpdates, photo, tag, mPhotos.get(photoId));
                                latch.countDown();
                            } else {
                                mDbManager.getTagById(photo.getActiveTagId(), new DBManager.OnTagCompleted() {
                                    @Override
                                    public void onSuccess(Tag t) {
                                        hashTags.put(photo.getActiveTagId(), t);
                                        mDbManager.setChildUpdatesTag(childUpdates, photo, t, mPhotos.get(photoId));
                                        latch.countDown();
                                    }

                                    @Override
                                    public void onFailure(PMError error) {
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

                // One write per batch, even if no change was added to the map.
                final CountDownLatch latch2 = new CountDownLatch(1);
                mDbManager.insertUpdates(childUpdates, new DBManager.OnPhotosCompleted() {
                    @Override
                    public void onSuccess(ArrayList<Photo> photos) {
                        latch2.countDown();
                        // Counts the whole batch, but only on a successful write.
                        cantPhotos += p.size();
                        Logger.debug(TAG + " " + cantPhotos + " images untagged");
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
            EventBus.getDefault().post(new EndUntagging());
        }
    }

}

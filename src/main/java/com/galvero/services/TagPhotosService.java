/*
 * Moves a list of photos to one target tag. Photo ids and the target tag id come from the intent
 * extras, and the ids are split into batches of MAX_BATCH_SIZE_OPERATIONS. For each id the photo
 * is fetched; it is skipped if its active tag already is the target, otherwise DBManager adds the
 * reassignment to that batch's update map. Each map is written with one insertUpdates call.
 * Latches keep every lookup and write in sequence on the worker thread. EndTagging is posted after
 * all batches, whether or not individual steps failed.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.galvero.data.GalveroConstants;
import com.galvero.eventbus.EndTagging;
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

public class TagPhotosService extends IntentService {
    private static final String TAG = "TagPhotosService";

    public static final String KEY_PHOTOS = "KEY_PHOTOS";
    public static final String KEY_TAG = "KEY_TAG";

    private ArrayList<String> mPhotos;
    private String mTag;
    /**
     * Running total of ids in batches whose write succeeded. It adds the whole batch size,
     * including photos skipped because they already had the target tag.
     */
    private int cantPhotos = 0;
    private DBManager mDbManager = new DBManager();

    public TagPhotosService() {
        super(TagPhotosService.class.getSimpleName());
    }

    /**
     * Tags cached by id and filled on first lookup, so each active tag is read from the database
     * once while this service instance lives.
     */
    private HashMap<String, Tag> hashTags = new HashMap<>();

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                mPhotos = (ArrayList<String>) bundle.getSerializable(KEY_PHOTOS);
                mTag = bundle.getString(KEY_TAG);
            }

            // ListUtils.partition returns consecutive sublists, with only the last one shorter.
            // For example, a batch size of 100 splits 250 ids into 100, 100 and 50.
            List<List<String>> partitions = ListUtils.partition(mPhotos, GalveroConstants.MAX_BATCH_SIZE_OPERATIONS);
            for (final List<String> p : partitions) {
                final Map<String, Object> childUpdates = new HashMap<>();

                for (final String photoId : p) {
                    // Each photo gets its own latch, so its callbacks finish adding to
                    // childUpdates before the next photo is requested.
                    final CountDownLatch latch = new CountDownLatch(1);
                    mDbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
                        @Override
                        public void onSuccess(final Photo p) {
                            // A photo already in the target tag adds nothing to the batch.
                            if (p.getActiveTagId().equals(mTag)) {
                                latch.countDown();
                            } else {
                                // Obtain active tag
                                final Tag tag = hashTags.get(p.getActiveTagId());
                                if (tag != null) { // Prepare update
                                    mDbManager.setChildUpdatesTag(childUpdates, p, tag, mTag);
                                    latch.countDown();
                                } else { // Get active tag and prepare update
                                    // If this tag lookup fails, the photo is left out of the
                                    // batch.
                                    mDbManager.getTagById(p.getActiveTagId(), new DBManager.OnTagCompleted() {
                                        @Override
                                        public void onSuccess(Tag tag) {
                                            // Save in memory it won't be neccesary to read again from ddbb
                                            hashTags.put(p.getActiveTagId(), tag);

                                            mDbManager.setChildUpdatesTag(childUpdates, p, tag, mTag);
                                            latch.countDown();
                                        }

                                        @Override
                                        public void onFailure(PMError error) {
                                            latch.countDown();
                                        }
                                    });
                                }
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

                // The map can be empty when every photo was skipped or failed its lookup, and it
                // is still passed to insertUpdates.
                final CountDownLatch latch2 = new CountDownLatch(1);
                mDbManager.insertUpdates(childUpdates, new DBManager.OnPhotosCompleted() {

                    @Override
                    public void onSuccess(ArrayList<Photo> listPhoto) {
                        latch2.countDown();
                        // The count grows only after a successful batch write.
                        cantPhotos += p.size();
                        Logger.debug(TAG + " " + cantPhotos + " images tagged");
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

            // Posted once, after every batch has finished, including batches that failed.
            EventBus.getDefault().post(new EndTagging());
        }
    }

}

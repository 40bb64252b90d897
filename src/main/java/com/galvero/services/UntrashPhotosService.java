/*
 * Restores trashed photos whose ids arrive in the intent extras, then posts an EndUntrashing event
 * on the default EventBus. The ids are split into groups; for each photo the previous tag is taken
 * from the hashTags cache or fetched, and path-to-null entries go into one map per group that
 * insertUpdates writes at once. CountDownLatches turn each asynchronous DBManager callback into a
 * blocking wait, so photos and groups are handled strictly one after another on the IntentService
 * worker thread.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.auth.FirebaseAuth;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveroConstants;
import com.galvero.eventbus.EndUntrashing;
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

public class UntrashPhotosService extends IntentService {
	private static final String TAG = "UntrashPhotosService";
    /**
     * Intent extra holding a serializable ArrayList of photo id strings.
     */
    public static final String KEY_PHOTOS = "KEY_PHOTOS";
    /**
     * Running total of ids in groups whose write succeeded, used only for the debug log.
     */
    private int cantPhotos = 0;
    private DBManager mDbManager;
	private ArrayList<String> mPhotos;
	/**
	 * Caches each tag returned by getTagById under the id it was requested with; a hit lets later
	 * photos with that previous tag skip the lookup.
	 */
	private HashMap<String,Tag> hashTags;

	public UntrashPhotosService() {
		super(TAG);
        mDbManager = new DBManager();
        hashTags = new HashMap<>();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
                mPhotos = (ArrayList<String>) extras.getSerializable(KEY_PHOTOS);
			}

            int maxOperations = GalveroConstants.MAX_BATCH_SIZE_OPERATIONS;
            // ListUtils.partition returns consecutive sublists of at most maxOperations ids, the
            // last one shorter; a limit of 2 turns ids a, b, c, d, e into [a, b], [c, d], [e].
            List<List<String>> photoGroups = ListUtils.partition(mPhotos, maxOperations);

            for (final List<String> photoGroup : photoGroups) {
                // Every photo in the group adds its paths to this one map, which is written in a
                // single insertUpdates call after the inner loop.
                final Map<String, Object> childUpdates = new HashMap<>();

                //Create hashmap of child updates to perform write batch
                for (final String photoId : photoGroup) {
                    // Counted down on every success and failure branch of the nested callbacks, so
                    // the await below returns once this photo is done.
                    final CountDownLatch latch = new CountDownLatch(1);
                    mDbManager.getPhotoById(photoId,new DBManager.OnPhotoCompleted() {
                        @Override
                        public void onSuccess(final Photo photoUpdated) {

                            Tag tagFromHash = hashTags.get(photoUpdated.getPreviousTagId());

                            if (tagFromHash != null) {

                                HashMap<String, Boolean> tagsIds = new HashMap<>();

                                // When the previous tag is deleted, the photo's tags become its
                                // active tag marked true and UNSORTED marked false, and both sides
                                // of the link to that tag (the photo's tagIds entry and the tag's
                                // photos entry) are mapped to null.
                                if (tagFromHash.data.deleted) {
                                    tagsIds.put(photoUpdated.getActiveTagId(), true);
                                    tagsIds.put(GlobalEnums.SystemTags.UNSORTED.toString(), false);
                                    photoUpdated.setTagsIds(tagsIds);

                                    childUpdates.put("/photos/" +
                                            FirebaseAuth.getInstance().getCurrentUser().getUid() +
                                            "/" + photoUpdated.photoId + "/tagIds/" + tagFromHash.tagId, null);

                                    childUpdates.put("/tags/" +
                                            FirebaseAuth.getInstance().getCurrentUser().getUid() +
                                            "/" + tagFromHash.tagId + "/photos/" + photoUpdated.photoId, null);
                                }

                                mDbManager.setChildUpdatesUntrash(childUpdates, photoUpdated);
                                latch.countDown();

                            } else {
                                mDbManager.getTagById(photoUpdated.getPreviousTagId(), new DBManager.OnTagCompleted() {
                                    @Override
                                    public void onSuccess(Tag tag) {
                                        hashTags.put(photoUpdated.getPreviousTagId(),tag);
                                        HashMap<String, Boolean> tagsIds = new HashMap<>();

                                        // Same rewrite as the cached branch, also applied when no
                                        // tag came back.
                                        if (tag == null || tag.data.deleted) {
                                            tagsIds.put(photoUpdated.getActiveTagId(), true);
                                            tagsIds.put(GlobalEnums.SystemTags.UNSORTED.toString(), false);
                                            photoUpdated.setTagsIds(tagsIds);

                                            // A missing tag falls back to the id it was requested with
                                            String previousTagId = tag != null ? tag.tagId : photoUpdated.getPreviousTagId();

                                            childUpdates.put("/photos/" +
                                                    FirebaseAuth.getInstance().getCurrentUser().getUid() +
                                                    "/" + photoUpdated.photoId + "/tagIds/" + previousTagId, null);

                                            childUpdates.put("/tags/" +
                                                    FirebaseAuth.getInstance().getCurrentUser().getUid() +
                                                    "/" + previousTagId + "/photos/" + photoUpdated.photoId, null);
                                        }

                                        mDbManager.setChildUpdatesUntrash(childUpdates, photoUpdated);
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
                            // A failed lookup still releases the latch, so that photo adds nothing
                            // to the map and the loop moves on.
                            latch.countDown();
                        }
                    });

                    try {
                        // Blocks until this photo's callbacks finish; an interrupt is only printed
                        // and the next id is processed.
                        latch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


                final CountDownLatch outerLatch = new CountDownLatch(1);
                // The outer latch keeps the next group from starting until this write reports
                // back.
                mDbManager.insertUpdates(childUpdates,new DBManager.OnPhotosCompleted() {
                    @Override
                    public void onSuccess(ArrayList<Photo> photos) {
                        outerLatch.countDown();

                        // Groups of 2 and 1 that both succeed log 2, then 3.
                        cantPhotos += photoGroup.size();
                        Logger.debug(TAG + " " + cantPhotos + " images untrashed");
                    }

                    @Override
                    public void onFailure(PMError error) {
                        outerLatch.countDown();
                    }
                });

                try {
                    outerLatch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Posted once every group has been written or has failed, whatever the outcome.
            EventBus.getDefault().post(new EndUntrashing());
		}
	}
}

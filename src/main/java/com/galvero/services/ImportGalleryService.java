/*
 * Imports the device gallery into the database as tagged photos, on the IntentService worker
 * thread. onHandleIntent loads the album list, and importAlbums runs the steps in order: it
 * creates the system tags, turns each album into a tag and collects the album's photos taken since
 * the last scan into mPhotos, fetches the stored hashes, drops duplicates and inserts the rest in
 * batches while posting ProgressEvent. Each asynchronous DBManager call is made blocking with a
 * CountDownLatch, so a step only starts after the one before it has returned. An auth listener,
 * registered in the constructor, clears mIsAuthenticated on sign-out, which skips the insert and
 * the saving of the scan timestamp.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.data.GalveroConstants;
import com.galvero.eventbus.EndImportEvent;
import com.galvero.eventbus.ProgressEvent;
import com.galvero.managers.DBManager;
import com.galvero.managers.PhotoGalleryManager;
import com.galvero.model.GalleryAlbum;
import com.galvero.model.GalleryPhoto;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.collections4.ListUtils;
import org.greenrobot.eventbus.EventBus;

public class ImportGalleryService extends IntentService {

    /**
     * Running count of photos whose batch has returned, counted on success and on failure alike,
     * so the last ProgressEvent reaches total; reset to 0 before the first batch.
     */
    private int mCurrent = 0;
    private DBManager dbManager = new DBManager();
    /**
     * Tag id to that album's photos since the last scan, filled by addToPhotos from the tag
     * callbacks; only non-empty lists are stored, and a later put with the same tag id replaces
     * the earlier list.
     */
    private HashMap<String, ArrayList<GalleryPhoto>> mPhotos = new HashMap<>();
    /**
     * Hashes already stored, plus each hash queued in this run, compared against the lower-cased
     * hash of every candidate photo.
     */
    private ArrayList<String> mHashList;
    private static final String TAG = "ImportGalleryService";
    /**
     * Starts true and is only ever set to false, by mAuthListener when there is no current user.
     */
    private boolean mIsAuthenticated = true;


    public ImportGalleryService() {
        super("ImportGalleryService");
        // The listener stays registered until the end of a non-empty import in onHandleIntent; the
        // empty-album path does not remove it.
        FirebaseAuth.getInstance().addAuthStateListener(mAuthListener);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("ImportGalleryService onHandleIntent");

        if (intent != null) {
            ArrayList<GalleryAlbum> res = PhotoGalleryManager.getInstance().getAlbumList(this.getApplicationContext());
            // With no albums the import ends at once, without saving the scan timestamp.
            if (res.size() <= 0) {
                //bus event -> no albums to import
                EventBus.getDefault().post(new EndImportEvent());
            } else {
                importAlbums(res);
                // Saving the timestamp moves the "since" point used by registerAlbumAsTag; if the
                // user signed out during the run it is not saved, so the next scan reconsiders the
                // same photos.
                if (mIsAuthenticated) {  //si estoy logado guardo fecha de scaneo
                    GalveRoPreferences.setTimeStampLastScan(getApplicationContext(), System.currentTimeMillis());
                }
                if (mAuthListener != null) {
                    FirebaseAuth.getInstance().removeAuthStateListener(mAuthListener);
                }
                Logger.debug("ImportGalleryService end up Service");
                //bus event -> end import ok
                EventBus.getDefault().post(new EndImportEvent());
                stopSelf();
            }
        }
    }


    private void importAlbums(final ArrayList<GalleryAlbum> result) {
        createSystemsTags();
        Logger.debug("importing: tags");

        // One count per album, and every path in registerAlbumAsTag counts down exactly once
        // (empty album, empty title, tag failure, or addToPhotos for Camera and for a created
        // tag), so the await returns once all albums are handled.
        final CountDownLatch latch = new CountDownLatch(result.size());
        for (GalleryAlbum aux : result) {
            registerAlbumAsTag(latch, aux.getTitle());
        }
        try {
            // An interrupt is only logged, and the import carries on with whatever mPhotos holds.
            latch.await();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        final CountDownLatch latchAux = new CountDownLatch(1);
        // After a sign-out no hashes are read and nothing is inserted.
        if (!mIsAuthenticated) {  //si ya no estoy logado termino
            stopSelf();
        } else {
            boolean insert = false;
            for (String tagTmp : mPhotos.keySet()) {
                if (mPhotos.get(tagTmp).size() > 0) {
                    insert = true;
                }
            }
            if (insert) {
                // On failure the hash list is empty, so every photo found is treated as new.
                dbManager.getPhotoHashes(new DBManager.OnPhotoHashesCompleted() {
                    @Override
                    public void onSuccess(ArrayList<String> hashes) {
                        mHashList = hashes;
                        latchAux.countDown();
                    }

                    @Override
                    public void onFailure(PMError error) {
                        mHashList = new ArrayList<>();
                        latchAux.countDown();
                    }
                });
                try {
                    latchAux.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                final ArrayList<Photo> photos = new ArrayList<>();
                for (final String tagTmp : mPhotos.keySet()) {
                    for (GalleryPhoto aux : mPhotos.get(tagTmp)) {
                        // getPhotoInfo can return null, and such photos are skipped.
                        final Photo photo = PhotoGalleryManager.getInstance().getPhotoInfo(getApplicationContext(), aux);
                        if (photo != null) {
                            // Adding the hash right after queuing also drops repeats within this
                            // run: a photo with hash "AB12" in two albums is queued once, under
                            // the tag of whichever album the HashMap iterates first, and the
                            // second copy finds "ab12" already listed.
                            if (!mHashList.contains(photo.data.hash.toLowerCase())) {
                                HashMap<String, Boolean> tagsIds = new HashMap<>();
                                tagsIds.put(tagTmp, true);
                                photo.setTagsIds(tagsIds);

                                photos.add(photo);
                                mHashList.add(photo.data.hash.toLowerCase());
                            }
                        }
                    }
                }
                Logger.debug("importing: photos size: " + photos.size());
                int max = GalveroConstants.MAX_BATCH_SIZE_IMPORT;

                // partition gives consecutive sublists of at most max photos; if max were 100, 250
                // photos would go as batches of 100, 100 and 50.
                List<List<Photo>> listsPhotos = ListUtils.partition(photos, max);
                final int total = photos.size();
                mCurrent = 0;
                EventBus.getDefault().post(new ProgressEvent(0, total));

                for (final List<Photo> auxPhoto : listsPhotos) {
                    // A fresh latch per batch makes the batches go out one at a time.
                    final CountDownLatch latchPhotos = new CountDownLatch(1);
                    dbManager.insertBulkPhotos(auxPhoto, new DBManager.OnPhotosCompleted() {
                        @Override
                        public void onSuccess(ArrayList<Photo> photos) {
                            latchPhotos.countDown();
                            //update exito fotos
                            mCurrent += auxPhoto.size();
                            Logger.debug("ImportGalleryService " + auxPhoto.size() + " images imported");
                            EventBus.getDefault().post(new ProgressEvent(mCurrent, total));

                        }
                        @Override
                        public void onFailure(PMError error) {
                            latchPhotos.countDown();
                            //update fallo fotos
                            mCurrent += auxPhoto.size();
                            EventBus.getDefault().post(new ProgressEvent(mCurrent, total));
                        }
                    });
                    try {
                        latchPhotos.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    private void registerAlbumAsTag(final CountDownLatch latch, final String albumTitle) {
        // Only photos newer than the last saved scan time are returned, so a repeat scan picks up
        // just the additions.
        final ArrayList<GalleryPhoto> pictures = PhotoGalleryManager.getInstance().getAlbumPhotosListSince(getApplicationContext(), albumTitle, GalveRoPreferences.getTimeStampLastScan(getApplicationContext()));

        if (pictures.size() == 0) {
            latch.countDown();
            return;
        } else if (albumTitle.equals("Camera")) { //the camera folder you will not get the tag, the photo will be assigned to UNSORTED
            addToPhotos(latch, GlobalEnums.SystemTags.UNSORTED.toString(), albumTitle, pictures);
        } else if (albumTitle.isEmpty()) {
            latch.countDown();
            return;
        } else {
            Tag tag = new Tag(albumTitle);
            tag.data.visible = true;
            dbManager.createTag(tag, new DBManager.OnTagCompleted() {
                @Override
                public void onSuccess(Tag tag) {
                    // The tag id comes from the created tag returned in the callback, not from the
                    // album title.
                    addToPhotos(latch, tag.tagId, albumTitle, pictures);
                }

                @Override
                public void onFailure(PMError err) {
                    latch.countDown();
                }
            });
        }
    }

    /**
     * Starts two asynchronous creations and counts the latch down once for each outcome, so the
     * caller's latch needs a count of exactly 2.
     */
    private void createSystemTags(final CountDownLatch latch) {

        dbManager.createTrashTag(new DBManager.OnTagCompleted() {
            @Override
            public void onSuccess(Tag tag) {
                latch.countDown();
            }

            @Override
            public void onFailure(PMError err) {
                latch.countDown();
            }
        });
        dbManager.createUnsortedTag(this, new DBManager.OnTagCompleted() {
            @Override
            public void onSuccess(Tag tag) {
                latch.countDown();
            }

            @Override
            public void onFailure(PMError err) {
                latch.countDown();
            }
        });
    }

    /**
     * The latch is counted down even when nothing is stored, keeping the per-album count in
     * importAlbums balanced.
     */
    private void addToPhotos(final CountDownLatch latch, final String tagId, final String albumTitle, final ArrayList<GalleryPhoto> pictures) {
        if (pictures.size() > 0) {
            mPhotos.put(tagId, pictures);
        }
        latch.countDown();
    }

    /**
     * Blocks until both system tags have returned, so UNSORTED exists before Camera photos are
     * mapped to it.
     */
    private void createSystemsTags() {
        Logger.debug("importing: system tags");

        final CountDownLatch latch = new CountDownLatch(2);
        createSystemTags(latch);
        try {
            latch.await();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

    }

    /**
     * Reacts only to a missing user; signing back in does not set mIsAuthenticated to true again.
     */
    protected FirebaseAuth.AuthStateListener mAuthListener = new FirebaseAuth.AuthStateListener() {
        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            Logger.debug("ImportGalleryService onAuthStateChanged");
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user == null) {
                mIsAuthenticated = false;
            }
        }
    };

}

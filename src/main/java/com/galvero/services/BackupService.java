/*
 * Uploads gallery photos that the database lists as not backed up to the cloud provider named in
 * the user's preferences, then marks each uploaded record in the database. Every DBManager and
 * provider call is asynchronous, so the worker thread waits on the shared latch field after each
 * one. The field is replaced before each call, and the callbacks count down whichever latch it
 * holds. onHandleIntent picks the provider, backupPhotos fills mPhotos, and iterateAndBackup
 * chains a tag lookup, the upload and updatePhotoInDDBB for each photo.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;

import com.galvero.backup.DropboxProvider;
import com.galvero.backup.GDriveProvider;
import com.galvero.backup.IBackupProvider;
import com.galvero.data.GlobalEnums;
import com.galvero.eventbus.EndBackupPhotoEvent;
import com.galvero.managers.DBManager;
import com.galvero.managers.PhotoGalleryManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.model.ddbb.User;
import com.galvero.utils.Logger;
import com.galvero.utils.GalveRoUtils;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FilenameUtils;
import org.greenrobot.eventbus.EventBus;

public class BackupService extends IntentService {
    private static final String TAG = "BackupService";
    private IBackupProvider mBackupProvider;
    /**
     * total is the number of photos queued for upload and success the number whose database update
     * succeeded; the final log derives failures as total minus success.
     */
    int total = 0;
    int success = 0;
    /**
     * Replaced before each asynchronous step. Every callback path that ends a step must count it
     * down exactly once, or the worker thread stays blocked.
     */
    private CountDownLatch latch;
    private DBManager dbManager;
    /**
     * Photos queued for upload in the current run; cleared and refilled by backupPhotos.
     */
    private CopyOnWriteArrayList<Photo> mPhotos;

    public BackupService() {
        super("BackupService");
        dbManager = new DBManager();
        mPhotos = new CopyOnWriteArrayList<>();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("BackupService onHandleIntent");

        // Verificar estado desactivado de backup
        if (intent != null && GalveRoUtils.isBackupEnable(getApplicationContext())) {
            // Conectar al provider
            mBackupProvider = null;
            // mBackupProvider was reset just before this. If the preferences lookup fails or names
            // an unknown provider, a provider from an earlier intent is therefore not reused.
            latch = new CountDownLatch(1);
            dbManager.getUserPreferences(new DBManager.OnUserCompleted() {
                @Override
                public void onSuccess(User user) {
                    final String cloudProvider = user.cloudProvider;
                    // The stored cloudProvider string is compared with the names of the gd and db
                    // enum constants; any other value, null included, leaves no provider and skips
                    // the backup.
                    if(GlobalEnums.CloudProviderType.gd.toString().equals(cloudProvider)) {
                        mBackupProvider = new GDriveProvider(getBaseContext());
                    } else if(GlobalEnums.CloudProviderType.db.toString().equals(cloudProvider)) {
                        mBackupProvider = new DropboxProvider(getBaseContext());
                    } else {
                        latch.countDown();
                        return;
                    }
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

            // isAvailable is checked only once here, not again between photos.
            if(mBackupProvider != null && mBackupProvider.isAvailable()) {
                // Subir las imagenes no respaldadas
                backupPhotos();

                Logger.debug("BackupService - End up service - All done - with success: " + success + " and fails: " + (total - success));
            } else {
                Logger.debug("BackupService - End up service - provider not available");
            }
        } else {
            Logger.debug("BackupService - End up service - backup not enable");
        }
    }

    /***
     * Recuperar las fotos de la galeria que no estan respaldadas en la nube
     */
    private void backupPhotos() {
        ArrayList<Photo> galleryPhotos = PhotoGalleryManager.getInstance().getAllPhotos(this);

        latch = new CountDownLatch(1);
        final ArrayList<Photo> ddbbPhotos = new ArrayList<>();

        // Passes false to getUnBackedUpPhotos; the loop below still filters on backedUp, so only
        // records with that flag false are queued.
        dbManager.getUnBackedUpPhotos(false, new DBManager.OnPhotosCompleted() {
            @Override
            public void onSuccess(ArrayList<Photo> photos) {
                ddbbPhotos.addAll(photos);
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

        // Buscar las imagenes que aun no han sido respaldadas en la nube
        mPhotos.clear();
        // Only database records whose hash matches a photo now in the gallery are queued. For
        // example, a record with hash h1 is skipped if no gallery photo has h1, and it is added
        // twice if two gallery photos share h1.
        for(Photo photo : ddbbPhotos) {
            if(!photo.data.backedUp) {
                for (Photo aux : galleryPhotos) {
                    if (aux.data.hash.equals(photo.data.hash)) {
                        mPhotos.add(photo);
                    }
                }
            }
        }

        // Respaldarlas en la nube
        iterateAndBackup();
    }

    private void iterateAndBackup() {
        Logger.debug("BackupService " + mPhotos.size() + " ready to be backed up");

        total = mPhotos.size();
        int index = 1;
        for(final Photo photo : mPhotos) {
            // The backup setting is read again before each photo, so turning it off stops the run
            // between uploads; an upload already under way still completes.
            if(!GalveRoUtils.isBackupEnable(getApplicationContext())) {
                break;
            }
            // The latch is released by a failed tag lookup, by a tag without cloudId, by a failed
            // upload, or by updatePhotoInDDBB after a successful upload.
            latch = new CountDownLatch(1);
            Logger.debug("BackupService start backup ( " + index + " out of " + total + " ): " + photo.data.hash + " from: " + photo.data.internalId);

            dbManager.getTagById(photo.getActiveTagId(), new DBManager.OnTagCompleted() {
                @Override
                public void onSuccess(final Tag tag) {
                    // A photo is uploaded only into a tag that already has a cloudId; tags with no
                    // cloud copy count as failures.
                    if(tag != null && !tag.data.cloudId.isEmpty()) {
                        mBackupProvider.createFile(tag, photo, new IBackupProvider.OnFileCreated() {
                            @Override
                            public void onSuccess(final String driveId) {
                                // The latch is not counted down here; updatePhotoInDDBB releases
                                // it after its database write.
                                updatePhotoInDDBB(photo, driveId, tag.data.name);
                            }
                            @Override
                            public void onFailure() {
                                Logger.error("BackupService failed in drive: " + photo.data.hash);
                                latch.countDown();
                            }
                        });
                    } else {
                        latch.countDown();
                        Logger.error("BackupService failed (tag is not in the cloud): " + photo.data.hash);
                    }
                }
                @Override
                public void onFailure(PMError error) {
                    latch.countDown();
                    Logger.error("BackupService failed to get tag: " + photo.data.hash);
                }
            });

            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            index++;
        }
    }

    /**
     * Runs from the upload callback and is responsible for releasing the current photo's latch. It
     * stores the provider's file id, marks the record backed up and synced, and replaces all its
     * paths with the single key tagName/hash.extension. For example, tag Trips, hash a1 and
     * internalId /sdcard/DCIM/x.jpg give Trips/a1.jpg.
     */
    private void updatePhotoInDDBB(final Photo photo, String driveId, String tagName) {
        photo.data.cloudId = driveId;
        photo.data.backedUp = true;
        photo.data.synced = true;
        photo.data.getPaths().clear();
        photo.data.getPaths().put(tagName + "/" + photo.data.hash + "." + FilenameUtils.getExtension(photo.data.internalId), true);

        dbManager.updatePhoto(photo, new DBManager.OnPhotoCompleted() {
            @Override
            public void onSuccess(Photo photoUpdated) {
                Logger.debug("BackupService success in ddbb: " + photo.data.hash);
                EventBus.getDefault().post(new EndBackupPhotoEvent(photo));
                // Only successful database updates are counted; an upload whose record update
                // fails counts as a failure.
                success++;
                latch.countDown();
            }

            @Override
            public void onFailure(PMError error) {
                Logger.error("BackupService failed in ddbb: " + photo.data.hash);
                latch.countDown();
            }
        });

    }
}

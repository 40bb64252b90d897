/*
 * Backs up unsynced tags and photos to the cloud provider the user chose, running on the
 * IntentService worker thread. Each asynchronous DBManager or provider call is made blocking: the
 * code assigns a fresh latch to the shared field, has every callback count it down, then awaits
 * it. Steps therefore run strictly in order: choose the provider, ensure a root folder id exists,
 * load unsynced photos and tags, sync the tags, then sync the photos. Tags go first because a
 * photo is only moved once its active tag has a cloud id. The run ends early when backup is
 * disabled or no provider is available.
 */
package com.galvero.services;

import android.app.IntentService;
import android.content.Intent;

import com.galvero.backup.DropboxProvider;
import com.galvero.backup.GDriveProvider;
import com.galvero.backup.IBackupProvider;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.managers.DBManager;
import com.galvero.model.Entity;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.model.ddbb.User;
import com.galvero.utils.Logger;
import com.galvero.utils.GalveRoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.io.FilenameUtils;

public class SyncCloudService extends IntentService {
    private static final String TAG = "SyncCloudService";
    /**
     * Shared by every phase and helper. Each phase assigns a new latch before starting its call,
     * and callbacks read this field when they fire, so a phase must await its own latch before the
     * next phase replaces it. Any callback path that skips countDown leaves the worker thread
     * blocked in await.
     */
    private CountDownLatch latch;
    /**
     * Chosen from the user's stored cloudProvider value. It stays null when that value matches
     * neither provider type or when the user lookup fails.
     */
    private IBackupProvider mBackupProvider;

    public SyncCloudService() {
        super(SyncCloudService.class.getSimpleName());
    }

    private DBManager dbManager = new DBManager();
    /**
     * Replaced wholesale by the loaded list. If the load fails, the empty initial list is kept and
     * the sync loop runs zero times.
     */
    private ArrayList<Photo> mPhotosToSync = new ArrayList<>();
    private ArrayList<Tag> mTagsToSync = new ArrayList<>();

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug("SyncCloudService onHandleIntent");

        // A null intent or disabled backup ends the run with only a log line.
        if (intent != null && GalveRoUtils.isBackupEnable(getApplicationContext())) {
            latch = new CountDownLatch(1);
            dbManager.getUserPreferences(new DBManager.OnUserCompleted() {
                @Override
                public void onSuccess(User user) {
                    String cloudProvider = user.cloudProvider;

                    // Calling equals on the enum constant's name means a null cloudProvider falls
                    // through to the last branch instead of throwing.
                    if (GlobalEnums.CloudProviderType.gd.toString().equals(cloudProvider)) {
                        mBackupProvider = new GDriveProvider(getBaseContext());
                        latch.countDown();
                    } else if (GlobalEnums.CloudProviderType.db.toString().equals(cloudProvider)) {
                        mBackupProvider = new DropboxProvider(getBaseContext());
                        latch.countDown();
                    } else {
                        // An unrecognised provider still releases the latch but leaves
                        // mBackupProvider unset, so the availability check below ends the run.
                        latch.countDown();
                    }
                }

                @Override
                public void onFailure(PMError error) {
                    latch.countDown();
                }
            });
            // An interrupt is only printed, and the run continues with whatever state the callback
            // had set by then.
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // This check covers a failed lookup, an unknown provider, and a provider that reports
            // itself unavailable.
            if (mBackupProvider == null || !mBackupProvider.isAvailable()) {
                Logger.debug("SyncCloudService - End up service - provider not available");
                return;
            }

            // The root folder id is persisted in preferences, so creation runs only when none is
            // stored yet. On failure nothing is saved, and a later run tries again.
            if (GalveRoPreferences.getGDriveRootId(getApplicationContext()).isEmpty()) {
                latch = new CountDownLatch(1);
                mBackupProvider.createRootGalveRoFolder(new IBackupProvider.OnFolderCreated() {
                    @Override
                    public void onSuccess(String driveId) {
                        GalveRoPreferences.setGDriveRootId(getApplicationContext(), driveId);
                        latch.countDown();
                    }

                    @Override
                    public void onFailure() {
                        latch.countDown();
                    }
                });
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Photos are loaded before tags but synced after them.
            latch = new CountDownLatch(1);
            dbManager.getUnSyncedPhotos(new DBManager.OnPhotosCompleted() {
                @Override
                public void onSuccess(ArrayList<Photo> photos) {
                    mPhotosToSync = photos;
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
            Logger.debug("SyncCloudService " + mPhotosToSync.size() + " photos ready to be synced");

            latch = new CountDownLatch(1);
            dbManager.getUnSyncedTags(new DBManager.OnTagsCompleted() {
                @Override
                public void onSuccess(ArrayList<Tag> tags) {
                    mTagsToSync = tags;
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
            Logger.debug("SyncCloudService " + mTagsToSync.size() + " tags ready to be synced");

            // The backup setting is rechecked before each item, so turning it off mid-run stops
            // before the next tag or photo. The item already in progress still completes.
            for (Tag tag : mTagsToSync) {
                if (!GalveRoUtils.isBackupEnable(getApplicationContext())) break;
                syncTag(tag);
            }

            for (Photo photo : mPhotosToSync) {
                if (!GalveRoUtils.isBackupEnable(getApplicationContext())) break;
                syncPhoto(photo);
            }

            Logger.debug("SyncCloudService End up service");
        } else {
            Logger.debug("SyncCloudService not enable to sync");
        }
    }

    /**
     * Pushes one tag's pending change to the provider and blocks until its chain of provider and
     * database callbacks ends. The branch is chosen from the tag's flags: a synced tag is skipped,
     * a tag with no cloud id that is not deleted gets a new folder, a deleted tag is removed, and
     * any other tag has its remote folder renamed to the current name. Failures only log or count
     * down, leaving the tag unsynced so a later run retries it.
     */
    private void syncTag(final Tag tag) {
        Logger.debug("SyncCloudService  started syncing tag: " + tag.data.name);
        latch = new CountDownLatch(1);

        if (tag.data.synced) {
            latch.countDown();
        } else if (tag.data.cloudId.isEmpty() && !tag.data.deleted) { // create folder
            mBackupProvider.createFolder(tag.data.name, new IBackupProvider.OnFolderCreated() {
                @Override
                public void onSuccess(String driveId) {
                    tag.data.cloudId = driveId;
                    tag.data.synced = true;

                    dbManager.updateTag(tag, new DBManager.OnTagCompleted() {
                        @Override
                        public void onSuccess(Tag t) {
                            Logger.debug("SyncCloudService success in ddbb: " + tag.data.name);
                            latch.countDown();
                        }

                        @Override
                        public void onFailure(PMError error) {
                            Logger.error("SyncCloudService failed in ddbb: " + tag.data.name);
                            latch.countDown();
                        }
                    });
                }

                @Override
                public void onFailure() {
                    Logger.error("SyncCloudService failed in drive: " + tag.data.name);
                    latch.countDown();
                }
            });
        } else if (tag.data.deleted) { // delete folder
            // With no cloud id the remote folder was never created, so only the local record is
            // removed.
            if (tag.data.cloudId.isEmpty()) { // fails create -> not launch remove files
                dbManager.remove(tag, new DBManager.OnActionCompleted() {
                    @Override
                    public void onSuccess(List<Entity> entities) {
                        latch.countDown();
                    }

                    @Override
                    public void onFailure(PMError error) {
                        latch.countDown();
                    }
                });
            } else { // check no files
                // The folder is deleted only when the provider reports zero children. For example,
                // a count of 3 leaves both the remote folder and the local deleted tag in place,
                // so the tag is retried on a later run.
                mBackupProvider.getChildrenInFolder(tag, new IBackupProvider.OnSearchCompleted() {
                    @Override
                    public void onCompleted(int count) {
                        if (count == 0) {
                            mBackupProvider.deleteFolder(tag, new IBackupProvider.OnFileDeleted() {
                                @Override
                                public void onCompleted(boolean isDeleted) {
                                    if (isDeleted) {
                                        dbManager.remove(tag, new DBManager.OnActionCompleted() {
                                            @Override
                                            public void onSuccess(List<Entity> entities) {
                                                latch.countDown();
                                            }
                                            @Override
                                            public void onFailure(PMError error) {
                                                latch.countDown();
                                            }
                                        });
                                    } else {
                                        latch.countDown();
                                    }
                                }
                            });
                        } else {
                            latch.countDown();
                        }
                    }

                    @Override
                    public void onFailure() {
                        latch.countDown();
                    }
                });
            }
        } else { // rename tag
            // Reached by any unsynced, non-deleted tag that has a cloud id. The synced flag is set
            // only when the provider confirms the rename.
            mBackupProvider.renameFolder(tag, tag.data.name, new IBackupProvider.OnFileUpdated() {
                @Override
                public void onCompleted(boolean isUpdated) {
                    if (isUpdated) {
                        tag.data.synced = true;
                        dbManager.updateTag(tag, new DBManager.OnTagCompleted() {
                            @Override
                            public void onSuccess(Tag tag1) {
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(PMError error) {
                                latch.countDown();
                            }
                        });
                    } else {
                        latch.countDown();
                    }
                }
            });
        }

        // A single wait covers whichever branch ran, since that branch's final callback counts
        // down exactly once.
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs one photo and blocks until done. A deleted photo has its remote file removed and then
     * its local record removed. Any other photo has its remote file moved into the folder of its
     * active tag, and the result is persisted.
     */
    private void syncPhoto(final Photo photo) {
        Logger.debug("SyncCloudService  started syncing photo: " + photo.data.hash);
        latch = new CountDownLatch(1);

        // Photos already synced are skipped, as are photos whose cloudId is present but empty. A
        // null cloudId does not take this branch.
        if (photo.data.synced || (photo.data.cloudId != null && photo.data.cloudId.isEmpty())) {
            latch.countDown();
        } else if (photo.data.deleted) {
            // The local record is removed only after the provider confirms the deletion. Otherwise
            // the photo stays marked deleted and is retried on a later run.
            mBackupProvider.deleteFile(photo, new IBackupProvider.OnFileDeleted() {
                @Override
                public void onCompleted(boolean isDeleted) {
                    if (isDeleted) {
                        dbManager.remove(photo, new DBManager.OnActionCompleted() {
                            @Override
                            public void onSuccess(List<Entity> entities) {
                                latch.countDown();
                            }

                            @Override
                            public void onFailure(PMError error) {
                                latch.countDown();
                            }
                        });
                    } else {
                        latch.countDown();
                    }
                }
            });
        } else {
            // The active tag supplies the destination folder for the move.
            dbManager.getTagById(photo.getActiveTagId(), new DBManager.OnTagCompleted() {
                @Override
                public void onSuccess(Tag tag) {
                    // If the tag has no cloud id, for example because its folder creation failed,
                    // the photo is left unmoved and unsynced.
                    if (tag.data.cloudId != null && !tag.data.cloudId.isEmpty()) {
                        mBackupProvider.moveFile(photo, tag, new IBackupProvider.OnFileUpdated() {
                            @Override
                            public void onCompleted(boolean isUpdated) {
                                if (isUpdated) {
                                    //update paths as metadata changed
                                    if (photo.data.backedUp) {
                                        // The paths are replaced with a single entry built from
                                        // the tag name, the photo hash and the extension of
                                        // internalId. For example, tag "Trips", hash "a1b2" and
                                        // internalId "img.jpg" give "Trips/a1b2.jpg". Only
                                        // backed-up photos are marked synced here.
                                        photo.data.getPaths().clear();
                                        photo.data.getPaths().put(tag.data.name + "/" + photo.data.hash + "." + FilenameUtils.getExtension(photo.data.internalId), true);
                                        photo.data.synced = true;
                                    }

                                    // The photo is saved even when backedUp is false; in that case
                                    // it stays unsynced.
                                    dbManager.updatePhoto(photo, new DBManager.OnPhotoCompleted() {
                                        @Override
                                        public void onSuccess(Photo photo) {
                                            latch.countDown();
                                        }

                                        @Override
                                        public void onFailure(PMError error) {
                                            latch.countDown();
                                        }
                                    });

                                } else {
                                    latch.countDown();
                                }
                            }
                        });
                    } else {
                        latch.countDown();
                    }
                }

                @Override
                public void onFailure(PMError error) {
                    latch.countDown();
                }
            });
        }

        // Waits for whichever branch ran to count down once.
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Connects a photo detail screen to DBManager and to the cloud backup providers. Each action
 * starts an asynchronous DBManager call, and its callbacks update a view that is held only through
 * a weak reference. Tagging records the previous tag so that undoTagged can apply it again, and
 * both undo paths check the network first. Uploading picks a provider from the user's preferences
 * and makes sure the photo's active tag has a cloud folder, creating the root and tag folders if
 * needed. It then creates the file and saves the photo's new cloud state.
 */
package com.galvero.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.galvero.GalveRo;
import com.galvero.R;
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
import com.galvero.utils.NetworkUtils;
import com.galvero.views.IDetailView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DetailPresenter {

    private static final String TAG = "DetailPresenter";

    /**
     * Used to read string resources, start the share chooser, run network checks, show dialogs and
     * build backup providers.
     */
    private Context mContext;
    /**
     * Held weakly so the presenter does not keep the screen alive, which is why every callback
     * checks get() for null before touching the view.
     */
    private WeakReference<IDetailView> mView;
    private DBManager mDbManager;
    /**
     * Replaced on each uploadPhoto call and read by the nested upload callbacks, so it belongs to
     * the upload that most recently chose a provider.
     */
    private IBackupProvider mBackupProvider;
    /**
     * Set by the caller before tagging; tagPhoto looks up its name and undoTagged applies this id
     * again.
     */
    private String mLastTagId;
    /**
     * Filled only when tagPhoto's tag lookup returns, so it stays null or stale until that
     * callback runs.
     */
    private String mLastTagName;


    /**
     * getPhoto calls this only when the lookup succeeds; on failure it is never called.
     */
    public interface OnPhotoRequested {
        void onDone(Photo thePhoto);
    }

    /**
     * Each presenter creates its own DBManager, and all of its data calls go through that
     * instance.
     */
    public DetailPresenter(Context ctx, IDetailView view) {
        mContext = ctx;
        mView  = new WeakReference<>(view);
        mDbManager = new DBManager();
    }

    /**
     * Once the trash succeeds, the photo is removed from the view and an undo offer is shown. The
     * flag is true here, while tagPhoto passes false.
     */
    public void trashPhoto(String photoId) {
        mDbManager.trashPhoto(photoId, new DBManager.OnPhotosCompleted() {
            @Override
            public void onSuccess(ArrayList<Photo> photos) {
                if (mView.get() != null) {
                    mView.get().delete();
                    mView.get().showUndo(true);

                    mView.get().updateMenuActionButtons();
                }
            }

            // On failure the view is left unchanged.
            @Override
            public void onFailure(PMError mError) {

            }
        });
    }

    /**
     * Forwards the loaded photo to the caller's callback, so a caller waiting on onDone gets
     * nothing if the lookup fails.
     */
    public void getPhoto(String id, final OnPhotoRequested onPhotoRequestedCallback) {
        mDbManager.getPhotoById(id, new DBManager.OnPhotoCompleted() {
            @Override
            public void onSuccess(Photo photo) {
                onPhotoRequestedCallback.onDone(photo);
            }

            @Override
            public void onFailure(PMError mError) {

            }
        });
    }

    /**
     * Should hold the photo's current tag before tagPhoto runs, because tagPhoto and undoTagged
     * both treat it as the tag to return to.
     */
    public void setLastTagId(String lastTagId) {
        mLastTagId = lastTagId;
    }

    /**
     * Applies newTagId and then, in the success callback, resolves the name of the previous tag
     * (mLastTagId, not newTagId) for a later undo.
     */
    public void tagPhoto(String photoId, final String newTagId, final String newTagName, final boolean showUndo) {
        mDbManager.tagPhoto(photoId, newTagId, new DBManager.OnActionCompleted() {
            @Override
            public void onSuccess(List<Entity> obj) {

                if (mView.get() != null) {
                    // This lookup runs alongside the view updates below and does not delay them;
                    // mLastTagName is set only when its callback returns.
                    mDbManager.getTagById(mLastTagId, new DBManager.OnTagCompleted() {
                        @Override
                        public void onSuccess(Tag lastTag) {
                            mLastTagName = lastTag.data.name;
                        }

                        @Override
                        public void onFailure(PMError mError) {

                        }
                    });
                    // The view shows the new tag immediately, using the name the caller passed in.
                    mView.get().updateTagName(newTagId, newTagName);
                    // The undo offer appears only when the caller asks for it.
                    if (showUndo) mView.get().showUndo(false);

                    mView.get().updateMenuActionButtons();
                }

            }

            @Override
            public void onFailure(PMError mError) {

            }
        });
    }

    /**
     * When the network check fails, only the no-connection dialog is shown and the photo keeps its
     * current tag. Otherwise the photo is tagged again with mLastTagId.
     */
    public void undoTagged(final String photoId) {
        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                mDbManager.tagPhoto(photoId, mLastTagId, new DBManager.OnActionCompleted() {
                    @Override
                    public void onSuccess(List<Entity> obj) {
                        if (mView.get() != null) {
                            // Shows the remembered name of the previous tag, which is the value
                            // the earlier lookup stored in mLastTagName.
                            mView.get().updateTagName(mLastTagId, mLastTagName);
                            mView.get().updateMenuActionButtons();
                        }
                    }

                    @Override
                    public void onFailure(PMError mError) {

                    }
                });
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });



    }

    /**
     * Works only online. The photo is reloaded by id because untrashPhoto takes a Photo object
     * rather than an id.
     */
    public void undoTrashed(final String photoId) {
        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                mDbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
                    @Override
                    public void onSuccess(final Photo photo) {
                        mDbManager.untrashPhoto(photo, new DBManager.OnPhotosCompleted() {
                            @Override
                            public void onSuccess(ArrayList<Photo> photos) {
                                if (mView.get() != null) {
                                    // Adds back the photo loaded above, not the list passed to
                                    // this callback.
                                    mView.get().addTrashedPhoto(photo);
                                    mView.get().updateMenuActionButtons();
                                }
                            }

                            @Override
                            public void onFailure(PMError mError) {

                            }
                        });
                    }

                    @Override
                    public void onFailure(PMError mError) {

                    }
                });
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });




    }

    /**
     * Sends every URI as EXTRA_STREAM in one ACTION_SEND_MULTIPLE intent typed image/png. The
     * chooser lets the user pick the receiving app.
     */
    public void sharePhotos(ArrayList<Uri> photoUris) {
        Intent emailIntent = new Intent();
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.subject_sharing));

        emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("image/png");

        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);
        mContext.startActivity(Intent.createChooser(emailIntent, mContext.getString(R.string.body_sharing)));
    }

    /**
     * Chain: load photo, load user preferences, choose provider, look up the active tag, make sure
     * the tag folder exists, create the file, save the photo.
     */
    public void uploadPhoto(final String photoId) {
        mDbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
            @Override
            public void onSuccess(final Photo photo) {
                mDbManager.getUserPreferences(new DBManager.OnUserCompleted() {
                    @Override
                    public void onSuccess(User user) {
                        if (user != null) {
                            // Compared against the names of the enum constants gd and db. A null
                            // or unknown value matches neither, because equals is called on the
                            // constant.
                            String cloudProvider = user.cloudProvider;

                            // For example, "gd" selects GDriveProvider and "db" selects
                            // DropboxProvider; any other value shows the no-cloud alert and stops.
                            if (GlobalEnums.CloudProviderType.gd.toString().equals(cloudProvider)) {
                                mBackupProvider = new GDriveProvider(mContext);
                            } else if (GlobalEnums.CloudProviderType.db.toString().equals(cloudProvider)) {
                                mBackupProvider = new DropboxProvider(mContext);
                            } else {
                                GalveRo.getDialogManager().showAlertDialog(mContext,
                                        mContext.getString(R.string.title_upload_no_cloud),
                                        mContext.getString(R.string.msg_upload_no_cloud));
                                return;
                            }

                            // An unavailable provider gets the same no-cloud alert, and no
                            // uploading dialog is opened.
                            if (!mBackupProvider.isAvailable()) {
                                GalveRo.getDialogManager().showAlertDialog(mContext,
                                        mContext.getString(R.string.title_upload_no_cloud),
                                        mContext.getString(R.string.msg_upload_no_cloud));
                            } else {
                                // The uploading dialog opens here, and each later path, success or
                                // failure, hides it.
                                if (mView.get() != null) mView.get().showUploadingDialog();

                                // The photo is filed under its active tag, so the tag's cloud
                                // folder decides where the file goes.
                                mDbManager.getTagById(photo.getActiveTagId(), new DBManager.OnTagCompleted() {
                                    @Override
                                    public void onSuccess(final Tag tag) {




                                        if (tag == null) {
                                            // No tag to file the photo under: as a failed lookup.
                                            onFailure(null);
                                        } else if (!tag.data.cloudId.isEmpty()) {
                                            // A non-empty cloudId means the tag's folder already
                                            // exists, so the file is created directly.
                                            createFile(tag, photo);
                                        } else {
                                            // Otherwise the root folder is created first, and its
                                            // id is stored in preferences before the tag folder is
                                            // made.
                                            mBackupProvider.createRootGalveRoFolder(new IBackupProvider.OnFolderCreated() {
                                                @Override
                                                public void onSuccess(String rootId) {
                                                    GalveRoPreferences.setGDriveRootId(mContext, rootId);
                                                    // The cloud folder is named after the tag.
                                                    mBackupProvider.createFolder(tag.data.name, new IBackupProvider.OnFolderCreated() {
                                                        @Override
                                                        public void onSuccess(String folderId) {

                                                            // Once updateTag saves these fields, later uploads
                                                            // for this tag see a non-empty cloudId and skip
                                                            // folder creation.
                                                            tag.data.cloudId = folderId;
                                                            tag.data.synced = true;

                                                            mDbManager.updateTag(tag, new DBManager.OnTagCompleted() {
                                                                @Override
                                                                public void onSuccess(final Tag tag) {
                                                                    // Uses the tag returned by updateTag, which carries
                                                                    // the new folder id.
                                                                    createFile(tag, photo);
                                                                }

                                                                @Override
                                                                public void onFailure(PMError mError) {
                                                                    // If saving the tag fails, the file is not created,
                                                                    // even though the cloud folder already exists.
                                                                    if (mView.get() != null) {
                                                                        mView.get().hideUploadingDialog();
                                                                        mView.get().showSnackBar(mContext.getString(R.string.error_failed_uploading));
                                                                    }
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void onFailure() {
                                                            if (mView.get() != null) {
                                                                mView.get().hideUploadingDialog();
                                                                mView.get().showSnackBar(mContext.getString(R.string.error_failed_uploading));
                                                            }
                                                        }
                                                    });
                                                }

                                                @Override
                                                public void onFailure() {
                                                    if (mView.get() != null) {
                                                        mView.get().hideUploadingDialog();
                                                        mView.get().showSnackBar(mContext.getString(R.string.error_failed_uploading));
                                                    }
                                                }
                                            });
                                        }
                                    }

                                    // Shared by both branches above: a tag that already has a
                                    // folder and a tag whose folder was just created.
                                    private void createFile(final Tag tag, final Photo photo) {
                                        mBackupProvider.createFile(tag, photo, new IBackupProvider.OnFileCreated() {
                                            @Override
                                            public void onSuccess(String fileId) {
                                                // Records the provider's file id and sets backedUp
                                                // and synced before saving, so the stored photo
                                                // matches the upload.
                                                photo.data.cloudId = fileId;
                                                photo.data.backedUp = true;
                                                photo.data.synced = true;

                                                mDbManager.updatePhoto(photo, new DBManager.OnPhotoCompleted() {
                                                    @Override
                                                    public void onSuccess(Photo photo) {

                                                        if (mView.get() != null) {
                                                            mView.get().hideUploadingDialog();
                                                            // The backup action is turned off only after the
                                                            // updated photo has been saved.
                                                            mView.get().enableBackup(false);
                                                        }

                                                    }

                                                    @Override
                                                    public void onFailure(PMError mError) {

                                                        // The file exists in the cloud at this point, but
                                                        // the photo record was not updated, so the error
                                                        // snackbar is shown.
                                                        if (mView.get() != null) {
                                                            mView.get().hideUploadingDialog();
                                                            mView.get().showSnackBar(mContext.getString(R.string.error_failed_uploading));
                                                        }

                                                    }
                                                });
                                            }

                                            @Override
                                            public void onFailure() {
                                                if (mView.get() != null) {
                                                    mView.get().hideUploadingDialog();
                                                    mView.get().showSnackBar(mContext.getString(R.string.error_failed_uploading));
                                                }
                                            }
                                        });
                                    }

                                    // Also reached for a null tag through onFailure(null). This
                                    // path hides the dialog without showing a snackbar.
                                    @Override
                                    public void onFailure(PMError mError) {
                                        if (mView.get() != null) mView.get().hideUploadingDialog();
                                    }
                                });
                            }
                        } else {
                            // A null user is treated as having no cloud provider.
                            GalveRo.getDialogManager().showAlertDialog(mContext,
                                    mContext.getString(R.string.title_upload_no_cloud),
                                    mContext.getString(R.string.msg_upload_no_cloud));
                        }
                    }

                    // If the preferences cannot be loaded, the same no-cloud alert is shown.
                    @Override
                    public void onFailure(PMError mError) {
                        GalveRo.getDialogManager().showAlertDialog(mContext,
                                mContext.getString(R.string.title_upload_no_cloud),
                                mContext.getString(R.string.msg_upload_no_cloud));
                    }
                });
            }

            // If the photo lookup fails, nothing is shown; the uploading dialog has not been
            // opened yet.
            @Override
            public void onFailure(PMError mError) {

            }
        });

    }

}

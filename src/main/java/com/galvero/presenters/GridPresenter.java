/*
 * Runs a photo grid screen for one tag, or for a plain list of photo ids when no tag is given.
 * With a tag, photos load in batches through DBManager; without one, they load through
 * GetPhotosFromListTask. Each batch goes to IGridView, and the tag's name and cover are kept in
 * step with stored data. Bulk actions (tag, trash and their undo) check the network, record the
 * chosen photos in mSelected and start a background service; the matching end method then updates
 * the grid from that saved state. A tag observer reloads photos on change, postponed through
 * isReadyToUpdate and needToUpdate while the view is not ready.
 */
package com.galvero.presenters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.asynctasks.GetPhotosFromListTask;
import com.galvero.data.GlobalEnums;
import com.galvero.interactors.FBAuthProvider;
import com.galvero.interactors.FBDbProvider;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.services.TagPhotosService;
import com.galvero.services.TrashPhotosService;
import com.galvero.services.UntagPhotosService;
import com.galvero.services.UntrashPhotosService;
import com.galvero.utils.NetworkUtils;
import com.galvero.views.IGridView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Keeps two photo lists: allPhotos holds the ids from the constructor or the latest initial
 * callback and is used to pick a fallback cover, while mPhotos holds the loaded Photo objects that
 * grid positions index into.
 */
public class GridPresenter {

    // views
    private IGridView mView;


    // support
    private ArrayList<String> allPhotos;
    private DBManager dbManager;
    private Context mContext;
    /**
     * Kept so cancelRequest can stop a list load started by getPhotosFromIds; stays null until the
     * first such load.
     */
    private GetPhotosFromListTask asyncTask;

    // photos
    private ArrayList<Photo> mPhotos;
    /**
     * Null when the grid shows a plain id list; updateTagName, updateCoverPhoto, observeTag and
     * deleteTag read it directly and so require a tag to be set.
     */
    private Tag mTag;
    /**
     * Set by deleteTag so that endTagging marks the tag deleted and navigates back instead of
     * offering undo.
     */
    private boolean mComeFromDeleteTag = false;
    /**
     * Filled in selection order by tagPhotos or trashPhotos and read by the end and undo methods
     * that follow them.
     */
    private ArrayList<Photo> mSelected; // list to restore any deleted or trashed photo
    /**
     * Parallel to mSelected: entry i holds the active tag id that photo i had before tagPhotos
     * replaced its tags, and untagPhotos reads it back by the same index.
     */
    private ArrayList<String> mPreviousTagIds; // list to cancel tagging

    // listeners and observers
    private DBManager.TagEventListener tagEventListener;

    // flags
    private boolean hasEnded = false;
    /**
     * Set when an observed tag change arrives while the view is not ready; setReadyToUpdate
     * replays it and getPhotosFromTag clears it.
     */
    private boolean needToUpdate = false;
    /**
     * Starts true, so tag changes reload at once until the view calls setReadyToUpdate(false).
     */
    private boolean isReadyToUpdate = true;

    // arguments
    private String mTagName;


    /**
     * Starts with an empty mPhotos; when tag is null, allPhotos and name describe what to show and
     * are used by getPhotosFromIds and setCoverPhoto.
     */
    public GridPresenter(Context context, IGridView view,
                         DBManager dbManager, Tag tag, ArrayList<String> allPhotos, String name) {

        this.mContext = context;
        this.mView = view;
        this.dbManager = dbManager;
        this.mPhotos = new ArrayList<>();
        this.mTag = tag;
        this.allPhotos = allPhotos;
        this.mTagName = name;
    }

    /**
     * Updates the photos from Grid adapter
     */
    public void updatePhotosFromGrid(boolean withDialog) {

        // The load starts before the observer is attached; with a null tag it loads allPhotos by
        // id and no observer is registered.
        getPhotosFromTag(withDialog);

        if (mTag != null) observeTag();
    }

    /**
     * Updates tag name
     */
    public void updateTagName(final String tagName) {
        // Captured before the network check so every rejection and failure branch can put back the
        // name shown before the edit.
        final String oldName = mTag.data.name;
        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {

                // Trimming comes before all checks, so a blank name counts as empty and
                // surrounding spaces never reach the reserved or duplicate checks.
                final String result = tagName.trim();
                if (result.isEmpty()) {

                    GalveRo.getDialogManager().showAlertDialog(mContext,
                            mContext.getString(R.string.title_error_empty_tag),
                            mContext.getString(R.string.msg_error_empty_tag));

                    mView.updateTagName(oldName);

                } else if (GlobalEnums.SystemTags.TRASH.toString().equalsIgnoreCase(result)
                        || GlobalEnums.SystemTags.UNSORTED.toString().equalsIgnoreCase(result)
                        || mContext.getString(R.string.unsorted_name).equalsIgnoreCase(result)) {

                    // Reached when the trimmed name equals, ignoring case, either system tag name
                    // or the localized Unsorted label; such names are rejected and the old name
                    // restored.
                    GalveRo.getDialogManager().showAlertDialog(mContext,
                            mContext.getString(R.string.title_error_reserved_tag),
                            mContext.getString(R.string.msg_error_reserved_tag));

                    mView.updateTagName(oldName);

                } else {

                    // first check if the tag already exists
                    dbManager.getTagByName(result, new DBManager.OnTagCompleted() {
                        @Override
                        public void onSuccess(Tag tag) {
                            // A non-null result means some tag already has this name, so the
                            // rename is refused and the view reverts.
                            if (tag != null) {
                                mView.updateTagName(oldName);
                                // The message shows the tagName argument as typed, not the trimmed
                                // result.
                                mView.showSnackBar(mContext.getResources().getString(R.string.msg_tag_in_use, tagName));
                            } else {

                                // update the change
                                mTag.data.name = result;
                                // The new name goes into mTag before the update and the tag is
                                // marked unsynced; onFailure puts only the name back, leaving
                                // synced false.
                                mTag.data.synced = false;
                                dbManager.updateTag(mTag, new DBManager.OnTagCompleted() {
                                    @Override
                                    public void onSuccess(Tag tag) {
                                        // mTag is replaced by the object the update hands back, so
                                        // later calls work on that instance.
                                        mTag = tag;
                                        mView.updateTagName(result);
                                        mView.showSnackBar(mContext.getString(R.string.msg_tag_updated));
                                    }

                                    @Override
                                    public void onFailure(PMError error) {
                                        mTag.data.name = oldName;
                                        mView.updateTagName(oldName);
                                        mView.showSnackBar(mContext.getString(R.string.msg_tag_updated_failed));
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(PMError error) {
                            mView.updateTagName(oldName);
                            mView.showSnackBar(mContext.getString(R.string.msg_tag_updated_failed));
                        }
                    });
                }
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
                mView.updateTagName(oldName);
            }
        });
    }

    /**
     * Sets the selected image as the tag cover
     */
    public void updateCoverPhoto(int position) {

        // position indexes mPhotos, so it must point at a loaded photo; an out-of-range value
        // throws before the tag is touched.
        final Photo photo = mPhotos.get(position);
        final String oldCover = mTag.data.cover;
        // The cover is written into mTag first so updateTag stores it; onFailure restores
        // oldCover.
        mTag.data.cover = photo.photoId;
        dbManager.updateTag(mTag, new DBManager.OnTagCompleted() {
            @Override
            public void onSuccess(Tag tag) {
                mView.setCoverPhoto(photo.photoId);
                mView.showSnackBar(mContext.getString(R.string.msg_cover_updated));
                mTag.data.cover = photo.photoId;
            }

            @Override
            public void onFailure(PMError error) {
                mTag.data.cover = oldCover;
                mView.showSnackBar(mContext.getString(R.string.msg_cover_updated_failed));
            }
        });
    }

    /**
     * Updates photos from external change
     */
    public void updatePhotos(Photo photo) {

        // Matching relies on Photo.equals; a photo not in the grid is ignored, and a found one is
        // marked backed up and synced and takes the given photo's cloud id.
        int pos = mPhotos.indexOf(photo);
        if (pos >= 0) {
            mPhotos.get(pos).data.backedUp = true;
            mPhotos.get(pos).data.synced = true;
            mPhotos.get(pos).data.cloudId = photo.data.cloudId;
            this.mView.updateUI();
        }
    }

    /**
     * Observes current tag changes
     */
    public void observeTag() {

        // The listener is built once and reused, so calling observeTag again registers the same
        // object with observeTagByPath.
        if (tagEventListener == null)
            tagEventListener = new DBManager.TagEventListener() {
                @Override
                public void onTagAdded(Tag tag) {
                    // do nothing
                }

                @Override
                public void onTagChanged(Tag tag) {
                    // Reloads with a waiting dialog straight away when the view is ready;
                    // otherwise only sets needToUpdate so setReadyToUpdate reloads later.
                    if (tag != null) {
                        mTag = tag;
                        if (isReadyToUpdate)
                            getPhotosFromTag(true);
                        else
                            needToUpdate = true;
                    }
                }

                @Override
                public void onTagRemoved(Tag tag) {
                    // do nothing
                }

                @Override
                public void onInitialLoadCompleted() {
                    // do nothing
                }
            };

        // mTag must be non-null here; the path is its tagId.
        dbManager.observeTagByPath(mTag.tagId, tagEventListener);
    }

    /**
     * Updates the flag to look for changes
     */
    public void setReadyToUpdate(boolean flag) {
        // A replayed reload passes false, so no waiting dialog appears for it.
        isReadyToUpdate = flag;
        // A pending reload runs once the view is ready again.
        if (isReadyToUpdate && needToUpdate)
            getPhotosFromTag(false);
    }

    /**
     * Cancels any partial request
     */
    public void cancelRequest() {
        // Stops DBManager's pending load and the list task if one was started; cancel(true) may
        // interrupt the task's running thread.
        dbManager.cancelRequest();
        if (asyncTask != null)
            asyncTask.cancel(true);
    }

    /* APP METHODS */

    /**
     * Gets the photos from current selected tag
     */
    public void getPhotosFromTag(boolean withDialog) {

        // Resets both flags before loading so areAllImagesLoaded reports false and any postponed
        // reload is considered done.
        hasEnded = false;
        needToUpdate = false;
        if (withDialog) this.mView.showWaitingDialog();
        // The same list object is emptied rather than replaced, so a reference from getAllPhotos
        // sees the new batches.
        mPhotos.clear();

        if (mTag != null) {
            dbManager.getPhotosFrom(mTag.tagId, new DBManager.OnPhotosCompletedWithProgress() {
                @Override
                public void onInitial(ArrayList<String> photos) {
                    // The initial callback brings the full id list before any Photo arrives; it
                    // sets the counter and name, and setCoverPhoto may fall back to one of these
                    // ids.
                    allPhotos = photos;
                    mView.updatePhotoCounter(photos.size());
                    mView.updateTagName(mTag.data.name);
                    setCoverPhoto();
                }

                @Override
                public void onSuccess(ArrayList<Photo> photos) {
                    // Only the final batch marks the load as ended.
                    hasEnded = true;
                    mPhotos.addAll(photos);
                    mView.hideWaitingDialog();
                    // Select-all is turned on only here; partial batches turn it off, so it stays
                    // disabled until every photo has arrived.
                    mView.enableSelectAll(true);
                    // mPhotos already includes this batch, so equal sizes mean it is the first one
                    // and the grid is rebuilt; later batches are appended. Example: a first batch
                    // of 20 gives 20 == 20 and populates, and a second batch of 20 gives 20 != 40
                    // and updates.
                    if (photos.size() == mPhotos.size()) mView.populateGridView(photos);
                    else mView.updateGridView(photos);
                }

                @Override
                public void onPartial(ArrayList<Photo> photos) {
                    mPhotos.addAll(photos);
                    mView.hideWaitingDialog();
                    mView.enableSelectAll(false);
                    if (photos.size() == mPhotos.size()) mView.populateGridView(photos);
                    else mView.updateGridView(photos);
                }

                @Override
                public void onFailure(PMError error) {
                    mView.hideWaitingDialog();
                }
            });
        } else {
            // Without a tag, reloads use the ids from the constructor or from the last initial
            // callback.
            getPhotosFromIds(allPhotos);
        }
    }

    /**
     * Gets the photos by id from given list
     */
    public void getPhotosFromIds(ArrayList<String> photos) {

        // Unlike getPhotosFromTag, a new list replaces mPhotos, so a reference taken earlier from
        // getAllPhotos or passed to setPhotos stops changing; flags and the waiting dialog are not
        // handled here.
        mPhotos = new ArrayList<>();

        // The task gets its own FBDbProvider built with a new FBAuthProvider rather than using
        // dbManager.
        asyncTask = new GetPhotosFromListTask(null, photos, new DBManager.OnPhotosCompletedWithProgress() {
            @Override
            public void onInitial(ArrayList<String> photos) {
                allPhotos = photos;
                // Counter, name and cover are set only when a display name was given to the
                // constructor.
                if (mTagName != null) {
                    mView.updatePhotoCounter(photos.size());
                    mView.updateTagName(mTagName);
                    setCoverPhoto();
                }
            }

            @Override
            public void onSuccess(ArrayList<Photo> photos) {
                hasEnded = true;
                mPhotos.addAll(photos);
                mView.hideWaitingDialog();
                mView.enableSelectAll(true);
                if (photos.size() == mPhotos.size()) mView.populateGridView(photos);
                else mView.updateGridView(photos);
            }

            @Override
            public void onPartial(ArrayList<Photo> photos) {
                mPhotos.addAll(photos);
                mView.hideWaitingDialog();
                mView.enableSelectAll(false);
                if (photos.size() == mPhotos.size()) mView.populateGridView(photos);
                else mView.updateGridView(photos);
            }

            @Override
            public void onFailure(PMError error) {
                mView.hideWaitingDialog();
            }
        }, new FBDbProvider(new FBAuthProvider()));

        // Running on the thread pool executor keeps this load from queuing behind other AsyncTasks
        // on the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Gets a photo from given id
     */
    public void getPhotoById(String photoId, final DBManager.OnPhotoCompleted listener) {

        // Failures are dropped, so the caller's listener hears only about success.
        dbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
            @Override
            public void onSuccess(Photo photo) {
                listener.onSuccess(photo);
            }

            @Override
            public void onFailure(PMError error) {
                // do nothing
            }
        });
    }

    /**
     * Tags images to given tag
     */
    public void tagPhotos(final String tagId, final Integer[] items) {

        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                // Nothing happens when the target is the tag already shown; with no tag, any
                // target is accepted.
                if (mTag == null || !mTag.tagId.equals(tagId)) {

                    // New lists on each run mean undo only covers the latest tagging.
                    mSelected = new ArrayList<>();
                    mPreviousTagIds = new ArrayList<>();

                    // start task
                    mView.showWaitingDialog();
                    Intent mServiceIntent = new Intent(mContext, TagPhotosService.class);

                    ArrayList<String> array = new ArrayList<>();
                    for (Integer it : items) {

                        // items are positions in mPhotos, and each selected photo is changed in
                        // memory before the service starts.
                        Photo photo = mPhotos.get(it.intValue());

                        // keep the previous tag to allow undoing
                        mPreviousTagIds.add(photo.getActiveTagId());
                        // The whole tag map is replaced, so the photo ends with exactly one tag,
                        // tagId; its previous active tag was saved just above for undo.
                        photo.setTagsIds(new HashMap<String, Boolean>());
                        photo.tagIds.put(tagId, true);

                        array.add(photo.photoId);
                        mSelected.add(photo);
                    }

                    // The service gets the photo ids under KEY_PHOTOS and the target tag under
                    // KEY_TAG, the same keys deleteTag uses.
                    mServiceIntent.putExtra("KEY_PHOTOS", array);
                    mServiceIntent.putExtra("KEY_TAG", tagId);
                    mContext.startService(mServiceIntent);
                }
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });

    }

    /**
     * Runs after the tagging service finishes. A normal tagging updates the grid and offers undo,
     * while after deleteTag it marks the tag deleted and unsynced, then hides the dialog and
     * navigates back on success.
     */
    public void endTagging() {
        if (!mComeFromDeleteTag) {
            endAction(false, false);
            // The undo count comes from mSelected as filled by tagPhotos.
            mView.showUndo(mSelected.size(), false);
        } else if (mTag != null) {
            // delete tag
            dbManager.getTagById(mTag.tagId, new DBManager.OnTagCompleted() {
                @Override
                public void onSuccess(Tag tag) {
                    tag.data.deleted = true;
                    tag.data.synced = false;
                    dbManager.updateTag(tag, new DBManager.OnTagCompleted() {
                        @Override
                        public void onSuccess(Tag tag) {
                            mView.hideWaitingDialog();
                            mView.navigateBack();
                        }

                        @Override
                        public void onFailure(PMError error) {
                            mView.hideWaitingDialog();
                            mView.showSnackBar(mContext.getString(R.string.msg_tag_updated_failed));
                        }
                    });
                }

                @Override
                public void onFailure(PMError error) {
                    mView.hideWaitingDialog();
                    mView.showSnackBar(mContext.getString(R.string.msg_tag_updated_failed));
                }
            });
        }
    }

    /**
     * Undoes tagPhotos by restoring each photo in mSelected to the tag saved at the same index in
     * mPreviousTagIds.
     */
    public void untagPhotos() {

        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {

                // start task
                mView.showWaitingDialog();
                Intent mServiceIntent = new Intent(mContext, UntagPhotosService.class);

                HashMap<String, String> array = new HashMap<>();
                int i = 0;
                // The counter i keeps mSelected and mPreviousTagIds aligned, so both must come
                // from the same tagPhotos run.
                for (Photo it : mSelected) {

                    // restore the previous tag
                    it.setTagsIds(new HashMap<String, Boolean>());
                    it.tagIds.put(mPreviousTagIds.get(i), true);

                    // The service receives a map from photo id to the active tag id read back
                    // after the restore.
                    array.put(it.photoId, it.getActiveTagId());

                    i++;
                }

                // A HashMap is Serializable, so it travels in the intent as a single extra.
                mServiceIntent.putExtra("KEY_PHOTOS", array);
                mContext.startService(mServiceIntent);
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });
    }

    /**
     * Puts the restored photos back into the grid, then reports how many were restored.
     */
    public void endUntagging() {

        endAction(true, false);
        // mSelected.size() both picks the plural form and fills the count in the message.
        mView.showSnackBar(mContext.getResources().getQuantityString(R.plurals.snackbar_message_restored,
                mSelected.size(), mSelected.size(), -1));
    }

    /**
     * Running loads are cancelled first, so no further batches reach mPhotos while it is being
     * changed.
     */
    public void trashPhotos(final Integer[] items) {
        cancelRequest();

        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                // Only mSelected is kept for trashing; no previous tags are needed because
                // untrashPhotos sends just the ids back.
                mSelected = new ArrayList<>();

                // start task
                mView.showWaitingDialog();
                Intent mServiceIntent = new Intent(mContext, TrashPhotosService.class);

                ArrayList<String> array = new ArrayList<>();
                for (Integer it : items) {
                    // items index mPhotos, and the same Photo objects go into mSelected so
                    // removeAll and undo can match them later.
                    array.add(mPhotos.get(it.intValue()).photoId);
                    mSelected.add(mPhotos.get(it.intValue()));
                }

                mServiceIntent.putExtra("KEY_PHOTOS", array);
                mContext.startService(mServiceIntent);
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });
    }

    /**
     * Trashed photos leave the grid whether or not a tag is shown, then undo is offered.
     */
    public void endTrashing() {
        endAction(false, true);
        mView.showUndo(mSelected.size(), true);
    }

    /**
     * Sends the ids of the photos from the last trashPhotos run to UntrashPhotosService.
     */
    public void untrashPhotos() {

        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {

                // start task
                mView.showWaitingDialog();
                Intent mServiceIntent = new Intent(mContext, UntrashPhotosService.class);

                ArrayList<String> array = new ArrayList<>();
                // Order follows mSelected, which is the order of the original selection.
                for (Photo it : mSelected) {
                    array.add(it.photoId);
                }

                mServiceIntent.putExtra("KEY_PHOTOS", array);
                mContext.startService(mServiceIntent);
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });
    }

    public void endUntrashing() {

        endAction(true, true);
        mView.showSnackBar(mContext.getResources().getQuantityString(R.plurals.snackbar_message_restored,
                mSelected.size(), mSelected.size(), -1));
    }

    /**
     * Refreshes the grid after an action or its undo
     */
    private void endAction(boolean undo, boolean trash) {

        // undo and trash decide how mPhotos changes. With a tag shown, or when trashing, selected
        // photos are removed by the action and added back and sorted on undo; tagging from a
        // tag-less list leaves mPhotos as it is. Example: tag X shows 10 photos and 3 are moved
        // elsewhere, leaving 7; undo adds them back for 10.
        if (undo) {
            if (mTag != null || trash) {
                mPhotos.addAll(mSelected);
                // Photo's natural order puts restored photos back in place rather than at the end.
                Collections.sort(mPhotos);
            }
        } else {
            // removeAll relies on Photo.equals to match the objects held in mSelected.
            if (mTag != null || trash) mPhotos.removeAll(mSelected);
        }

        mView.updatePhotoCounter(mPhotos.size());
        mView.populateGridView(mPhotos);
        mView.clearSelected();
        mView.updateToolbarStatus();
        mView.hideWaitingDialog();

        // Reloads the tag so mTag and the cover reflect stored data; allPhotos is not refreshed,
        // so a fallback cover still comes from the last initial id list.
        if (mTag != null) {
            // reload the tag and update its cover
            dbManager.getTagById(mTag.tagId, new DBManager.OnTagCompleted() {
                @Override
                public void onSuccess(Tag tag) {
                    mTag = tag;
                    setCoverPhoto();
                }

                @Override
                public void onFailure(PMError error) {
                    // do nothing
                }
            });
        }
    }

    /**
     * Deletes tag from system
     */
    public void deleteTag() {

        // Deleting takes two stages: here every photo of the tag is moved to Unsorted through
        // TagPhotosService, then endTagging, seeing mComeFromDeleteTag, marks the tag deleted. If
        // reading the ids fails, the dialog is hidden and nothing changes.
        mView.showWaitingDialog();
        dbManager.getPhotosIdsFrom(mTag.tagId, new DBManager.OnPhotoHashesCompleted() {
            @Override
            public void onSuccess(ArrayList<String> ids) {
                // The flag is set only once the ids are read, so a failed lookup leaves endTagging
                // on its normal path.
                mComeFromDeleteTag = true;
                Intent mServiceIntent = new Intent(mContext, TagPhotosService.class);
                mServiceIntent.putExtra("KEY_PHOTOS", ids);
                // Photos go to the Unsorted system tag, identified by its enum name.
                mServiceIntent.putExtra("KEY_TAG", GlobalEnums.SystemTags.UNSORTED.toString());
                mContext.startService(mServiceIntent);
            }

            @Override
            public void onFailure(PMError error) {
                mView.hideWaitingDialog();
            }
        });
    }

    /**
     * Shares the given photos through a chooser
     */
    public void sharePhotos(ArrayList<Uri> uris) {

        // All uris go out in one ACTION_SEND_MULTIPLE intent with an image/png type, and a chooser
        // lets the user pick the target app.
        Intent shareIntent = new Intent();

        shareIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getString(R.string.subject_sharing));
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/png");
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

        mContext.startActivity(Intent.createChooser(shareIntent, mContext.getString(R.string.body_sharing)));
    }

    /**
     * Removes the tags observer
     */
    public void removeCallbacks() {
        // tagEventListener stays set, so a later observeTag registers the same listener again.
        dbManager.removeTagsObserver();
    }

    /**
     * Gets the current tag
     */
    public Tag getTag() {
        // Null when the grid was built for an id list instead of a tag.
        return mTag;
    }

    // ------------------
    // Auxiliar Methods
    // ------------------

    /**
     * Sets the cover photo from current photos
     */
    private void setCoverPhoto() {
        // Cover choice: the tag's stored cover if it is non-empty; otherwise from allPhotos, the
        // first id for Unsorted and the last id for any other tag; with no tag, the first id when
        // a name was given. Example: ids [a, b, c] with no stored cover give a for Unsorted and c
        // for other tags. Nothing is set when allPhotos is empty.
        if (mTag != null) {
            if (mTag.data.cover != null && !mTag.data.cover.isEmpty()) {
                mView.setCoverPhoto(mTag.data.cover);
            } else {
                if (allPhotos.size() > 0) {
                    // Unsorted uses its first photo, any other tag its last one
                    if (mTag.tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
                        mView.setCoverPhoto(allPhotos.get(0));
                    } else {
                        mView.setCoverPhoto(allPhotos.get(allPhotos.size() - 1));
                    }
                }
            }
        } else {
            if (mTagName != null && allPhotos.size() > 0)
                mView.setCoverPhoto(allPhotos.get(0));
        }
    }

    /**
     * Stores the given list by reference; positions passed to the other methods then index into
     * it.
     */
    public void setPhotos(ArrayList<Photo> photos) {
        this.mPhotos = photos;
    }

    /**
     * True only after a final onSuccess; partial batches leave it false, and getPhotosFromTag
     * resets it.
     */
    public boolean areAllImagesLoaded() {
        return hasEnded;
    }

    /**
     * Maps grid positions to Photo objects in the given order; a position beyond mPhotos throws
     * IndexOutOfBoundsException.
     */
    public ArrayList<Photo> getSelectedPhotos(Integer[] items) {
        ArrayList<Photo> array = new ArrayList<>();

        for (Integer in : items)
            array.add(mPhotos.get(in));
        return array;
    }

    /**
     * Returns the live list, so callers see batches added by getPhotosFromTag but not a list
     * swapped in by getPhotosFromIds.
     */
    public ArrayList<Photo> getAllPhotos() {
        return mPhotos;
    }

    /**
     * Ids from the constructor or the last initial callback; while batches are still loading this
     * can hold more entries than mPhotos.
     */
    public ArrayList<String> getAllPhotoIds() {
        return allPhotos;
    }
}

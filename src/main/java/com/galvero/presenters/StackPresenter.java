/*
 * Drives a swipeable stack of photos. It holds an ordered list of photo ids, an index into that
 * list, and a cache of loaded Photo objects keyed by id. After each change, updateStructure()
 * sends the front, back and previous cards to the view, fetching any uncached photo from
 * DBManager. Swipes only move the index. delete() and tagPicture() record Action entries, edit the
 * list and cache, and count changes; when the count reaches MAX_CHANGES_BEFORE_APPLY_THEM,
 * applyChanges() hands the actions to a service. removeAction() undoes the latest action behind
 * canEdit()'s network check, and most database results arrive later through callbacks.
 */
package com.galvero.presenters;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.galvero.GalveRo;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveroConstants;
import com.galvero.eventbus.EndApplyingChanges;
import com.galvero.managers.DBManager;
import com.galvero.model.Action;
import com.galvero.model.Entity;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.services.ServiceManager;
import com.galvero.utils.NetworkUtils;
import com.galvero.views.IStackView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Photos come from GalveRo when no tag is given (camera flow); otherwise they load asynchronously
 * from the tag. isComeFromCamera() and canEdit() rely on mTag being null only in the camera case.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class StackPresenter extends BasePresenter {

    private IStackView mView;
    private DBManager dbManager;
    /**
     * Ordered ids of the stack. mIndex points into this list and may equal its size, which marks
     * the end-of-stack position.
     */
    private ArrayList<String> mPhotoIds;
    /**
     * Photos already loaded, keyed by photoId. updateStructure() reads this map before asking
     * DBManager, and the delete and tag paths drop or replace entries so cards are drawn from the
     * edited photo.
     */
    private HashMap<String, Photo> mPhotoCache;
    /**
     * Position of the front card, from 0 up to mPhotoIds.size(); the value equal to size means the
     * stack is past its last photo.
     */
    private int mIndex;
    private Context mContext;
    private Tag mTag;
    /**
     * Undo history and also the batch that applyChanges() sends to the service. Each entry's
     * mIsSaved tells whether it already reached the database, which decides how removeAction()
     * reverts it.
     */
    private ArrayList<Action> mActionList;
    /**
     * Count of delete and tag changes since the last restartActionsCounter(). Reaching
     * MAX_CHANGES_BEFORE_APPLY_THEM triggers applyChanges(), and undoing an unsaved delete or tag
     * lowers it again.
     */
    private int mActionCounter = 0;
    /**
     * Tag toggled by selectTag(); null means no tag is selected.
     */
    private Tag mSelectedTag = null;

    /**
     * The index is taken as given and is not clamped; updateStructure() draws nothing when it
     * exceeds the list size. In the camera case the stack is drawn at once, otherwise only after
     * getPhotosFromTag()'s callback fills the ids.
     */
    public StackPresenter(Context context, DBManager dbManager, Tag tag, IStackView view, int index) {
        this.mContext = context;
        this.mView = view;
        this.dbManager = dbManager;
        mActionList = new ArrayList<>();
        mTag = tag;
        mIndex = index;
        mPhotoCache = new HashMap<>();
        mPhotoIds = new ArrayList<>();

        if (mTag == null) {
            mPhotoIds = GalveRo.getmPhotos();
            updateStructure();
        } else
            getPhotosFromTag();
    }

    public boolean isTagSelected(Tag tag) {
        if (mSelectedTag != null && tag.equals(mSelectedTag))
            return true;

        return false;
    }

    /**
     * Toggles the selection: picking the already-selected tag clears it, and any other tag
     * replaces it.
     */
    public void selectTag(Tag tag) {
        if (mSelectedTag != null && tag.equals(mSelectedTag))
            mSelectedTag = null;
        else
            mSelectedTag = tag;
    }

    public Tag getSelectedTag() {
        return mSelectedTag;
    }

    public int getPhotosSize() {
        return mPhotoIds.size();
    }

    /**
     * Reads only the cache, so it returns null until the current photo has been loaded, and it
     * throws IndexOutOfBoundsException at the end-of-stack position.
     */
    public Photo getCurrentPhoto() {
        return mPhotoCache.get(mPhotoIds.get(mIndex));
    }

    /**
     * Returns the field itself, so changes a caller makes to this list change the stack.
     */
    public ArrayList<String> getPhotoIds() {
        return mPhotoIds;
    }

    public boolean isComeFromCamera() {

        return mTag == null;
    }

    /**
     * Shows the finding state, then asks DBManager for the tag's photo ids. On success the
     * returned list replaces mPhotoIds and the stack is drawn from the current index.
     */
    public void getPhotosFromTag() {
        mView.showWaitingDialog(false);
        mView.setFindingPictures(true);
        dbManager.getPhotosIdsFrom(mTag.tagId, new DBManager.OnPhotoHashesCompleted() {

            @Override
            public void onSuccess(ArrayList<String> photoIds) {
                // Only for the system UNSORTED tag is the returned order reversed before it is
                // used.
                if (mTag.tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString()))
                    Collections.reverse(photoIds);

                mPhotoIds = photoIds;
                updateStructure();
                mView.setFindingPictures(false);
                mView.hideProgressBar();
            }

            @Override
            public void onFailure(PMError error) {
                mView.hideWaitingDialog();
            }
        });
    }

    /**
     * Loads every tag, sorts the list by Tag's natural ordering and hands it to the view; a
     * failure leaves the view as it was.
     */
    public void getAllTags() {
        dbManager.getTagList(new DBManager.OnTagsCompleted() {
            @Override
            public void onSuccess(ArrayList<Tag> listOfTags) {
                Collections.sort(listOfTags);
                mView.populateTagList(listOfTags);
            }

            @Override
            public void onFailure(PMError error) {/*Do nothing*/}
        });
    }

    /**
     * Each recorded action enables the undo menu item; removeAction() disables it once the list is
     * empty.
     */
    public void addAction(Action action) {

        mActionList.add(action);
        mView.updateMenuItem(true);
    }

    public void addAction(Action.ACTION_TYPE action) {

        mActionList.add(new Action(action));
        mView.updateMenuItem(true);
    }

    /**
     * Undoes only the most recent action. The action is taken off the list synchronously, while
     * its database revert may still be running; the callbacks keep their own final reference to
     * it, and put it back when the network check fails.
     */
    public void removeAction() {

        if (mActionList.size() > 0) {

            // The last action is read here but removed only after the switch, so the undo cases
            // can capture it in final callbacks.
            final Action action = mActionList.get(mActionList.size() - 1);

            switch (action.mAction) {

                // Swipes are undone by asking the view for the opposite swipe; nothing in the list
                // or cache changes here.
                case SWIPE_LEFT:
                    mView.onSwipeRight(false);
                    break;

                case SWIPE_RIGHT:
                    mView.onSwipeLeft(false, false);
                    break;

                case DELETE:
                    canEdit(mContext, isComeFromCamera(), new NetworkUtils.OnNetworkCompleted() {
                        @Override
                        public void onSuccess() {

                            // A saved delete already reached the database, so the photo is
                            // untrashed there first while the UI is locked. An unsaved one only
                            // lowers the change counter and restores the photo locally.
                            if (action.mIsSaved) {
                                mView.lockUI();

                                dbManager.untrashPhoto(action.mPhoto, new DBManager.OnPhotosCompleted() {
                                    @Override
                                    public void onSuccess(ArrayList<Photo> photos) {
                                        untrashPhoto(action.mPhoto);
                                        mView.unlockUI();
                                    }

                                    @Override
                                    public void onFailure(PMError error) {
                                        mView.unlockUI();
                                    }
                                });
                            } else {
                                --mActionCounter;
                                untrashPhoto(action.mPhoto);
                            }
                        }

                        @Override
                        public void onFailure() {
                            GalveRo.getDialogManager().showNoInternetConnection(mContext);
                            // Nothing was reverted, so the action stays to be undone or saved.
                            addAction(action);
                        }
                    });
                    break;

                case TAG:
                    canEdit(mContext, isComeFromCamera(), new NetworkUtils.OnNetworkCompleted() {
                        @Override
                        public void onSuccess() {

                            if (action.mIsSaved) {
                                mView.lockUI();

                                // The revert re-tags the photo with mPreviousTagId in the
                                // database, and only after that succeeds does undoTagPicture() put
                                // it back into the stack.
                                dbManager.tagPhoto(action.mPhoto.photoId, action.mPreviousTagId, new DBManager.OnActionCompleted() {
                                    @Override
                                    public void onSuccess(List<Entity> list) {
                                        undoTagPicture(action.mPhoto, action.mPreviousTagId);
                                        mView.unlockUI();
                                    }

                                    @Override
                                    public void onFailure(PMError error) {
                                        mView.unlockUI();
                                    }
                                });
                            } else {
                                --mActionCounter;
                                undoTagPicture(action.mPhoto, action.mPreviousTagId);
                            }
                        }

                        @Override
                        public void onFailure() {
                            GalveRo.getDialogManager().showNoInternetConnection(mContext);
                            // Nothing was reverted, so the action stays to be undone or saved.
                            addAction(action);
                        }
                    });
                    break;

                case REMOVE_TAG:
                    canEdit(mContext, isComeFromCamera(), new NetworkUtils.OnNetworkCompleted() {
                        @Override
                        public void onSuccess() {

                            if (action.mIsSaved) {
                                mView.lockUI();

                                dbManager.tagPhoto(action.mPhoto.photoId, action.mPreviousTagId, new DBManager.OnActionCompleted() {
                                    @Override
                                    public void onSuccess(List<Entity> list) {
                                        // Removing a tag never advanced the stack, so the photo
                                        // gets its previous tag back in place, with no swipe.
                                        action.mPhoto.setTagsIds(new HashMap<String, Boolean>());
                                        action.mPhoto.getTagsIds().put(action.mPreviousTagId, true);
                                        mPhotoCache.put(action.mPhoto.photoId, action.mPhoto);
                                        mView.setFrontCard(action.mPhoto, true);
                                        mView.unlockUI();
                                    }

                                    @Override
                                    public void onFailure(PMError error) {
                                        mView.unlockUI();
                                    }
                                });
                            } else {
                                // Unsaved removal: the photo at the current index is reloaded and
                                // given its previous tag in memory only, with no database write.
                                dbManager.getPhotoById(mPhotoIds.get(mIndex), new DBManager.OnPhotoCompleted() {
                                    @Override
                                    public void onSuccess(Photo photo) {
                                        photo.setTagsIds(new HashMap<String, Boolean>());
                                        photo.getTagsIds().put(action.mPreviousTagId, true);
                                        mPhotoCache.put(photo.photoId, photo);
                                        mView.setFrontCard(photo, true);
                                    }

                                    @Override
                                    public void onFailure(PMError error) {/*Do nothing*/}
                                });
                            }
                        }

                        @Override
                        public void onFailure() {
                            GalveRo.getDialogManager().showNoInternetConnection(mContext);
                            // Nothing was reverted, so the action stays to be undone or saved.
                            addAction(action);
                        }
                    });
                    break;
            }

            // Runs right away, even though the DELETE, TAG and REMOVE_TAG reverts finish later in
            // their callbacks.
            mActionList.remove(mActionList.size() - 1);
        }

        // Also runs when the list was already empty, so the undo item stays disabled.
        if (mActionList.size() == 0)
            mView.updateMenuItem(false);
    }

    /**
     * Reinserts the photo at mIndex so it becomes the front card again. It runs its own canEdit()
     * check, so offline in a tag stack the photo is not reinserted and only the no-connection
     * dialog shows.
     */
    private void untrashPhoto(Photo photo) {

        canEdit(mContext, isComeFromCamera(), new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                mPhotoIds.add(mIndex, photo.photoId);
                mView.setFrontCard(photo, true);

                // Example: ids [a, b] with mIndex 0, untrashing c gives [c, a, b]; c is the front
                // card and a is loaded as the back card.
                if ((mIndex + 1) < mPhotoIds.size()) {
                    dbManager.getPhotoById(mPhotoIds.get(mIndex + 1), new DBManager.OnPhotoCompleted() {
                        @Override
                        public void onSuccess(Photo photo) {
                            mView.setBackCard(photo);
                        }

                        @Override
                        public void onFailure(PMError error) {
                        }
                    });
                }

                // A photo is in front again, so the end-of-stack state is cleared.
                mView.showEndOfStack(false);
            }

            @Override
            public void onFailure() {
                GalveRo.getDialogManager().showNoInternetConnection(mContext);
            }
        });
    }

    /* Actions **************************************************************************************/
    public void swipeLeft() {

        // No bounds check here. Moving onto mIndex == size shows the end-of-stack state, and
        // canSwipeVertical() reports false there.
        ++mIndex;
        updateStructure();
    }

    public void swipeRight() {

        // canSwipeRight() is false at 0; callers that check it keep the index from going negative.
        --mIndex;
        updateStructure();
    }

    public void delete() {

        // Loads the current photo so the DELETE action keeps the full Photo for undo, then removes
        // its id while mIndex stays put, so the next photo moves to the front. Example: ids [a, b,
        // c] with mIndex 1 become [a, c], and c is now in front.
        dbManager.getPhotoById(mPhotoIds.get(mIndex), new DBManager.OnPhotoCompleted() {

            @Override
            public void onSuccess(Photo photo) {

                addAction(new Action(Action.ACTION_TYPE.DELETE, photo));
                mPhotoCache.remove(mPhotoIds.get(mIndex));
                mPhotoIds.remove(mIndex);
                updateStructure();
                ++mActionCounter;

                // Once the counter reaches the limit, the view is sent to its no-where screen and
                // the whole batch goes to applyChanges().
                if (mActionCounter >= GalveroConstants.MAX_CHANGES_BEFORE_APPLY_THEM) {
                    mView.setNavigateToNoWhereScreen();
                    applyChanges();
                }
            }

            @Override
            public void onFailure(PMError error) {/*Do nothing*/}
        });
    }

    /**
     * In an UNSORTED tag stack, tagging removed the photo from the list, so undo puts its id back
     * at mIndex and marks it UNSORTED. In any other stack, tagging advanced the index, so the view
     * swipes back and the photo gets previousTagId again.
     */
    public void undoTagPicture(Photo photo, String previousTagId) {
        if (mTag != null && mTag.tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
            photo.setTagsIds(new HashMap<String, Boolean>());
            photo.getTagsIds().put(GlobalEnums.SystemTags.UNSORTED.toString(), true);
            mPhotoCache.put(photo.photoId, photo);
            mPhotoIds.add(mIndex, photo.photoId);
            updateStructure();
            mView.setFrontCard(photo, true);
        } else {
            mView.onSwipeRight(false);
            photo.setTagsIds(new HashMap<String, Boolean>());
            photo.getTagsIds().put(previousTagId, true);
            mView.setFrontCard(photo, true);
        }
    }

    /**
     * Loads the current photo first, so every branch works on a fresh Photo. The recorded Action
     * keeps the tag the photo had before, for removeAction().
     */
    public void tagPicture(final Tag tag, final boolean removeTag) {

        dbManager.getPhotoById(mPhotoIds.get(mIndex), new DBManager.OnPhotoCompleted() {
            @Override
            public void onSuccess(Photo photo) {

                if (removeTag) {
                    addAction(new Action(Action.ACTION_TYPE.REMOVE_TAG, photo, photo.getActiveTagId(), tag.tagId));
                    // Only the cache changes here; updateStructure() is not called and the index
                    // stays, so the front card is not redrawn by this branch.
                    photo.setTagsIds(new HashMap<String, Boolean>());
                    photo.getTagsIds().put(GlobalEnums.SystemTags.UNSORTED.toString(), true);
                    mPhotoCache.put(photo.photoId, photo);
                } else {

                    // isComeFromCamera() is checked first because mTag is null in the camera case.
                    // In the UNSORTED stack the tagged photo's id is dropped and the index stays,
                    // so the next photo comes to the front.
                    if (!isComeFromCamera() && mTag.tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString())) {
                        addAction(new Action(Action.ACTION_TYPE.TAG, photo, GlobalEnums.SystemTags.UNSORTED.toString(), tag.tagId));
                        mPhotoCache.remove(mPhotoIds.get(mIndex));
                        mPhotoIds.remove(mIndex);
                    } else {
                        addAction(new Action(Action.ACTION_TYPE.TAG, photo, photo.getActiveTagId(), tag.tagId));
                        photo.setTagsIds(new HashMap<String, Boolean>());
                        photo.getTagsIds().put(tag.tagId, true);
                        mPhotoCache.put(photo.photoId, photo);
                        // In other stacks the photo keeps its place with its new tag, and the
                        // index moves on to the next photo.
                        ++mIndex;
                    }
                    updateStructure();
                }

                // Every tag change, removals included, counts toward the apply limit.
                ++mActionCounter;

                if (mActionCounter >= GalveroConstants.MAX_CHANGES_BEFORE_APPLY_THEM) {
                    mView.setNavigateToNoWhereScreen();
                    applyChanges();
                }
            }

            @Override
            public void onFailure(PMError error) {
                /*Do nothing*/
            }
        });
    }

    /**
     * Redraws the cards around mIndex. At the end (mIndex == size) it shows the end-of-stack state
     * and only the previous card; otherwise it shows the front card and background, the back card
     * or an end marker, and the previous card. Each card comes from mPhotoCache when present, else
     * from DBManager, whose result is cached before it is shown. An index above size draws
     * nothing.
     */
    private void updateStructure() {

        if (mIndex <= mPhotoIds.size()) {

            if (mIndex == mPhotoIds.size()) {

                mView.showEndOfStack(true);

                // An empty list at index 0 shows only the end state, because there is no previous
                // photo.
                if (mPhotoIds.size() > 0) {
                    if (mPhotoCache.get(mPhotoIds.get(mIndex - 1)) != null) {
                        mView.setPreviousCard(mPhotoCache.get(mPhotoIds.get(mIndex - 1)));
                    } else {
                        dbManager.getPhotoById(mPhotoIds.get(mIndex - 1), new DBManager.OnPhotoCompleted() {
                            @Override
                            public void onSuccess(Photo photo) {
                                mPhotoCache.put(photo.photoId, photo);
                                mView.setPreviousCard(photo);
                            }

                            @Override
                            public void onFailure(PMError error) {/*Do nothing*/}
                        });
                    }
                }
            } else {
                mView.showEndOfStack(false);

                if (mPhotoCache.get(mPhotoIds.get(mIndex)) != null) {
                    mView.setFrontCard(mPhotoCache.get(mPhotoIds.get(mIndex)), false);
                    mView.updateBackgroundImage(mPhotoCache.get(mPhotoIds.get(mIndex)));
                } else {
                    dbManager.getPhotoById(mPhotoIds.get(mIndex), new DBManager.OnPhotoCompleted() {
                        @Override
                        public void onSuccess(Photo photo) {
                            mPhotoCache.put(photo.photoId, photo);
                            mView.setFrontCard(photo, false);
                            mView.updateBackgroundImage(photo);
                        }

                        @Override
                        public void onFailure(PMError error) {/*Do nothing*/}
                    });
                }

                // Example: with 3 ids and mIndex 2 there is no next photo, so the back card shows
                // the end marker instead.
                if ((mIndex + 1) < mPhotoIds.size()) {
                    if (mPhotoCache.get(mPhotoIds.get(mIndex + 1)) != null) {
                        mView.setBackCard(mPhotoCache.get(mPhotoIds.get(mIndex + 1)));
                    } else {
                        dbManager.getPhotoById(mPhotoIds.get(mIndex + 1), new DBManager.OnPhotoCompleted() {
                            @Override
                            public void onSuccess(Photo photo) {
                                mPhotoCache.put(photo.photoId, photo);
                                mView.setBackCard(photo);
                            }

                            @Override
                            public void onFailure(PMError error) {/*Do nothing*/}
                        });
                    }
                } else
                    mView.setBackcardWithEnd();

                // At index 0 there is no previous card to show.
                if (mIndex > 0) {
                    if (mPhotoCache.get(mPhotoIds.get(mIndex - 1)) != null) {
                        mView.setPreviousCard(mPhotoCache.get(mPhotoIds.get(mIndex - 1)));
                    } else {
                        dbManager.getPhotoById(mPhotoIds.get(mIndex - 1), new DBManager.OnPhotoCompleted() {
                            @Override
                            public void onSuccess(Photo photo) {
                                mPhotoCache.put(photo.photoId, photo);
                                mView.setPreviousCard(photo);
                            }

                            @Override
                            public void onFailure(PMError error) {/*Do nothing*/}
                        });
                    }
                }
            }
        }
    }

    /**
     * Acts only in a tag stack with remove set: it steps the index back and drops the id at the
     * new index. Example: ids [a, b, c] with mIndex 2 give mIndex 1 and [a, c], so c is in front.
     */
    public void updateStack(boolean remove) {

        if (mTag != null && remove) {

            --mIndex;
            mPhotoIds.remove(mIndex);

            updateStructure();
        }
    }

    /**
     * Refreshes the backup status only when the changed photo is the current front card; photos
     * not in the stack are ignored.
     */
    public void updatePhotos(Photo photo) {

        int position = mPhotoIds.indexOf(photo.photoId);

        if (position >= 0)
            if (mIndex == position)
                mView.updateBackupStatus();
    }

    /**
     * With at least one unsaved action, the waiting dialog shows and the whole list, saved entries
     * included, goes to the service. Otherwise an EndApplyingChanges event carrying the list is
     * posted straight away.
     */
    public void applyChanges() {

        if (needToApplyChanges()) {

            mView.showWaitingDialog(true);
            ServiceManager.runApplyChangesService(mContext, mActionList);
        } else {
            EventBus.getDefault().post(new EndApplyingChanges(mActionList));
        }
    }

    /**
     * True as soon as one action has mIsSaved false; an empty list gives false.
     */
    private boolean needToApplyChanges() {

        boolean needToApplyChanges = false;

        if (mActionList.size() > 0) {

            for (Action action : mActionList) {
                if (!action.mIsSaved) {
                    needToApplyChanges = true;
                    break;
                }
            }
        }

        return needToApplyChanges;
    }

    /* Getters & Setters ******************************************************************************/
    public boolean canSwipeRight() {
        // Only the first position blocks swiping back.
        return mIndex != 0;
    }

    public boolean canSwipeVertical() {
        // False at the end-of-stack position, where no photo is in front.
        return mIndex < mPhotoIds.size();
    }

    public int getIndex() {
        return mIndex;
    }

    /**
     * Follows the same rule as canEdit(). Online, or offline in the camera case, the current photo
     * is loaded and passed to the view for tag search; offline in a tag stack only the
     * no-connection dialog shows.
     */
    public void navigateToSearchTag() {

        NetworkUtils.isNetworkAvailable(mContext, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                dbManager.getPhotoById(mPhotoIds.get(mIndex), new DBManager.OnPhotoCompleted() {
                    @Override
                    public void onSuccess(Photo photo) {
                        mView.navigateToSearchTag(photo);
                    }

                    @Override
                    public void onFailure(PMError error) {/*Do nothing*/}
                });
            }

            @Override
            public void onFailure() {

                if (mTag != null)
                    GalveRo.getDialogManager().showNoInternetConnection(mContext);
                else {
                    dbManager.getPhotoById(mPhotoIds.get(mIndex), new DBManager.OnPhotoCompleted() {
                        @Override
                        public void onSuccess(Photo photo) {
                            mView.navigateToSearchTag(photo);
                        }

                        @Override
                        public void onFailure(PMError error) {/*Do nothing*/}
                    });
                }
            }
        });
    }

    public Tag getTag() {
        return mTag;
    }

    /**
     * Uses the given list itself as the new action list and sets the change counter back to zero.
     */
    public void restartActionsCounter(ArrayList<Action> actionArrayList) {

        mActionList = actionArrayList;
        mActionCounter = 0;
    }

    /**
     * Marks every recorded action saved, so needToApplyChanges() returns false and later undos
     * take the database revert paths.
     */
    public void setAllActionsSaved() {

        for (Action action : mActionList)
            action.mIsSaved = true;
    }

    /* Callback **********************************************************************************/
    public void canEdit(Context context, final boolean comeFromCamera, final NetworkUtils.OnNetworkCompleted callback) {

        NetworkUtils.isNetworkAvailable(context, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                callback.onSuccess();
            }

            @Override
            public void onFailure() {

                // Offline edits are allowed only for photos coming from the camera
                if (!comeFromCamera)
                    callback.onFailure();
                else
                    callback.onSuccess();
            }
        });
    }
}

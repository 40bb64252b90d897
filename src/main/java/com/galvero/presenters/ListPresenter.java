/*
 * Runs a list screen that shows tags, dates or places, taking data from DBManager callbacks and
 * passing it to IListView. observeTags attaches one reusable tag listener that builds mTags from
 * add, change and remove events, then gives the sorted list to the view once the initial load
 * completes. getDates and getLocations detach that observer and fetch their groups. They then add
 * one extra group for photos that sit in non-trash tags but in none of those groups. cantItems
 * keeps the row count of the last list shown, which getMaxScrollablePixels uses. Deleting a tag
 * takes two calls in order: tagPhotosWithUnsorted remembers the tag id and starts TagPhotosService
 * to tag its photos with the unsorted system tag, then deleteTag marks that remembered tag deleted
 * and unsynced.
 */
package com.galvero.presenters;

import android.content.Context;
import android.content.Intent;

import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.PMDate;
import com.galvero.model.ddbb.PMLocation;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.services.TagPhotosService;
import com.galvero.utils.Logger;
import com.galvero.views.IListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ListPresenter {

    private final static String TAG = "ListPresenter";
    private IListView mView;
    /**
     * Set true by onTagChanged and set back to false by onTagAdded or when a changed tag is
     * appended; onInitialLoadCompleted fills the view only while it is false.
     */
    private boolean tagChanged = false;
    /**
     * Created on first observeTags and reused by later calls; removeCallbacks nulls it so the next
     * observeTags builds a fresh one.
     */
    DBManager.TagEventListener tagEventListener;
    /**
     * Tags in the same order as the view's rows, so an index found here is the row index passed to
     * removeTag, updateTag and addTag.
     */
    private ArrayList<Tag> mTags;
    private DBManager dbManager;
    private Context mContext;
    /**
     * Written by tagPhotosWithUnsorted and read by deleteTag, so deleteTag acts on the last tag
     * given to tagPhotosWithUnsorted.
     */
    private String mDeletedTagId;
    private long startTime;
    /**
     * Row count of the last list given to the view, including any extra group added for leftover
     * photos; 0 until a list is shown.
     */
    private int cantItems = 0;

    public ListPresenter(Context context, IListView view) {
        mContext = context;
        mView = view;
        dbManager = new DBManager();
        mTags = new ArrayList<>();
    }

    /**
     * Only success reaches the caller's listener; on failure the listener is not called at all.
     */
    public void getPhotoById(String photoId, final DBManager.OnPhotoCompleted listener) {
        dbManager.getPhotoById(photoId, new DBManager.OnPhotoCompleted() {
            @Override
            public void onSuccess(Photo photo) {
                listener.onSuccess(photo);
            }

            @Override
            public void onFailure(PMError error) {

            }
        });
    }

    /**
     * Looks up the trash system tag by its enum string and shows its photo count; a null tag
     * leaves the counter as it is.
     */
    public void updateTrashBin() {

        dbManager.getTagById(GlobalEnums.SystemTags.TRASH.toString(), new DBManager.OnTagCompleted() {
            @Override
            public void onSuccess(Tag tag) {
                if (tag != null)
                    mView.updateDeletedCounter(tag.getPhotos().size());
            }

            @Override
            public void onFailure(PMError error) {

            }
        });
    }

    public void observeTags() {

        if (tagEventListener == null) {
            tagEventListener = new DBManager.TagEventListener() {
                @Override
                public void onTagAdded(Tag tag) {
                    Logger.debug(TAG + " onTagAdded: " + tag.data.name);
                    if (tag != null) {
                        // The trash tag never enters mTags; it only drives the deleted counter.
                        if (tag.tagId.equals(GlobalEnums.SystemTags.TRASH.toString())) {
                            mView.updateDeletedCounter(tag.getPhotos().size());
                        } else {
                            // Tags without photos are not listed. Added tags only go into mTags
                            // here, and the view sees them when onInitialLoadCompleted fills the
                            // whole list.
                            if (tag.getPhotos() != null && tag.getPhotos().size() > 0) {
                                mTags.add(tag);
                            }
                        }
                        tagChanged = false;
                    }
                }

                @Override
                public void onTagChanged(Tag tag) {
                    Logger.debug(TAG + " onTagChanged: " + tag.data.name);
                    Logger.debug(TAG + " " + tag.getPhotos().size());
                    if (tag != null) {
                        // While this flag is true, onInitialLoadCompleted does not fill the list
                        // again, so the row edits made below stay in place.
                        tagChanged = true;
                        if (tag.data.deleted) {
                            // indexOf relies on Tag.equals; the tag is removed from mTags and from
                            // the view at the same index so the two stay aligned.
                            int index = mTags.indexOf(tag);
                            if (index >= 0) {
                                mTags.remove(index);
                                mView.removeTag(index);
                            }

                        } else if (tag.tagId.equals(GlobalEnums.SystemTags.TRASH.toString())) {
                            mView.updateDeletedCounter(tag.getPhotos().size());

                        } else if (!tag.data.deleted) {
                            // A listed tag is replaced in place. An unlisted tag is appended only
                            // if it has photos, e.g. with 3 tags listed it is added at index 3.
                            int index = mTags.indexOf(tag);

                            if (index >= 0) {
                                mTags.set(index, tag);
                                mView.updateTag(index, tag);

                            } else if (tag.getPhotos().size() > 0) {
                                mTags.add(tag);
                                mView.addTag(mTags.size() - 1, tag);
                                tagChanged = false;
                            }
                        }
                    }
                }

                @Override
                public void onTagRemoved(Tag tag) {
                    Logger.debug(TAG + " onTagRemoved: " + tag.data.name);
                    // Only visible, non-deleted tags are looked up; tags flagged deleted are
                    // already removed in onTagChanged.
                    if (tag != null && tag.data.visible && !tag.data.deleted) {
                        int index = mTags.indexOf(tag);
                        if (index >= 0) {
                            mTags.remove(index);
                            mView.removeTag(index);
                        }
                    }
                }

                @Override
                public void onInitialLoadCompleted() {
                    Logger.debug(TAG + " onInitialLoadCompleted");
                    // Sorting uses Tag's natural order, and cantItems is taken before the view
                    // gets the list.
                    if (!tagChanged) {
                        cantItems = mTags.size();
                        Collections.sort(mTags);
                        mView.populateTagList(mTags);
                        mView.hideWaitingDialog();
                    }
                }
            };
        }

        Logger.debug("ListFragment: observeTags");
        // Empties mTags and detaches any earlier registration before attaching, so the new event
        // stream rebuilds the list from nothing.
        mTags.clear();
        dbManager.removeTagsObserver();
        dbManager.observeTags(tagEventListener);
    }

    public void getDates() {
        // This dialog is hidden on every completion path below, success or failure.
        mView.showWaitingDialog();
        // The tag observer would edit the date rows by position; observeTags starts it again.
        dbManager.removeTagsObserver();

        dbManager.getDates(new DBManager.OnDatesCompleted() {

            @Override
            public void onSuccess(final ArrayList<PMDate> dates) {
                // Ids of photos that already belong to some date.
                final ArrayList<String> locatedPhotos = new ArrayList<>();
                for (PMDate date : dates) {
                    locatedPhotos.addAll(date.getPhotosInArray());
                }

                dbManager.selectTagsNoTrash(new DBManager.OnTagsCompleted() {
                    @Override
                    public void onSuccess(ArrayList<Tag> selectedTags) {
                        // The LinkedHashSet drops photos that appear in several tags and keeps the
                        // order in which they were first seen; only entries with a positive value
                        // count.
                        Set<String> allPhotos = new LinkedHashSet<>();
                        for (Tag tag : selectedTags) {
                            HashMap<String, Long> hashPhotos = tag.getPhotos();
                            ArrayList<String> photos = new ArrayList<>();
                            for (Map.Entry<String, Long> entry : hashPhotos.entrySet()) {
                                String key = entry.getKey();
                                Long value = entry.getValue();
                                if (value > 0) {
                                    photos.add(key);
                                }
                            }

                            allPhotos.addAll(photos);
                        }

                        // Leftover photos are those in a non-trash tag but in no date, e.g. tags
                        // {a,b,c} and dates {a} leave {b,c}, which become one new PMDate.
                        allPhotos.removeAll(locatedPhotos);
                        if (allPhotos.size() > 0) {
                            PMDate newDate = new PMDate();
                            newDate.photos.addAll(allPhotos);
                            dates.add(newDate);
                        }

                        cantItems = dates.size();
                        Collections.sort(dates);
                        mView.populateDatesList(dates);
                        mView.hideWaitingDialog();
                    }

                    @Override
                    public void onFailure(PMError error) {
                        mView.hideWaitingDialog();
                    }
                });
            }

            @Override
            public void onFailure(PMError error) {
                mView.hideWaitingDialog();
            }
        });
    }

    public void getLocations() {
        // The tag observer would edit the place rows by position; observeTags starts it again.
        dbManager.removeTagsObserver();
        dbManager.getLocations(new DBManager.OnLocationsCompleted() {

            @Override
            public void onSuccess(ArrayList<PMLocation> locationsList) {

                // Places whose description parses as a number are dropped, e.g. "41.38" is skipped
                // while "Harbour" is kept.
                final ArrayList<PMLocation> locations = new ArrayList<>();
                for (PMLocation location : locationsList) {
                    if (!isDouble(location.description))
                        locations.add(location);
                }

                final ArrayList<String> locatedPhotos = new ArrayList<>();
                for (PMLocation location : locations) {
                    locatedPhotos.addAll(location.getPhotosInArray());
                }

                dbManager.selectTagsNoTrash(new DBManager.OnTagsCompleted() {
                    @Override
                    public void onSuccess(ArrayList<Tag> selectedTags) {
                        Set<String> allPhotos = new LinkedHashSet<>();
                        for (Tag tag : selectedTags) {
                            HashMap<String, Long> hashPhotos = tag.getPhotos();
                            ArrayList<String> photos = new ArrayList<>();
                            for (Map.Entry<String, Long> entry : hashPhotos.entrySet()) {
                                String key = entry.getKey();
                                Long value = entry.getValue();
                                if (value > 0) {
                                    photos.add(key);
                                }
                            }

                            allPhotos.addAll(photos);
                        }

                        // Leftover photos, in a non-trash tag but in no kept place, form one group
                        // with id "not_located" and a localized label.
                        allPhotos.removeAll(locatedPhotos);
                        if (allPhotos.size() > 0) {
                            PMLocation notLocated = new PMLocation();
                            notLocated.id = "not_located";
                            notLocated.description = mContext.getString(R.string.sort_not_located);
                            notLocated.photos.addAll(allPhotos);
                            locations.add(notLocated);
                        }

                        cantItems = locations.size();
                        Collections.sort(locations);
                        mView.populateLocationsList(locations);
                        mView.hideWaitingDialog();
                    }

                    @Override
                    public void onFailure(PMError error) {
                        mView.hideWaitingDialog();
                    }
                });
            }

            @Override
            public void onFailure(PMError error) {
                mView.hideWaitingDialog();
            }
        });
    }

    /**
     * Stores tagId for deleteTag, then sends the tag's photo ids and the unsorted tag id to
     * TagPhotosService as extras. Only failure hides the global waiting dialog here.
     */
    public void tagPhotosWithUnsorted(final String tagId) {

        mDeletedTagId = tagId;
        dbManager.getPhotosIdsFrom(tagId, new DBManager.OnPhotoHashesCompleted() {

            @Override
            public void onSuccess(ArrayList<String> photoIds) {
                Intent intent = new Intent(mContext, TagPhotosService.class);
                intent.putExtra("KEY_PHOTOS", photoIds);
                intent.putExtra("KEY_TAG", GlobalEnums.SystemTags.UNSORTED.toString());
                mContext.startService(intent);
            }

            @Override
            public void onFailure(PMError error) {
                GalveRo.getDialogManager().hideWaitingDialog();
            }
        });
    }

    /**
     * Soft delete: the tag stays stored but is flagged deleted and unsynced, then written back.
     * The global waiting dialog is hidden whatever the outcome.
     */
    public void deleteTag() {
        dbManager.getTagById(mDeletedTagId, new DBManager.OnTagCompleted() {
            @Override
            public void onSuccess(Tag tag) {
                tag.data.deleted = true;
                tag.data.synced = false;
                dbManager.updateTag(tag, new DBManager.OnTagCompleted() {
                    @Override
                    public void onSuccess(Tag tag) {
                        GalveRo.getDialogManager().hideWaitingDialog();
                    }

                    @Override
                    public void onFailure(PMError error) {
                        GalveRo.getDialogManager().hideWaitingDialog();
                    }
                });
            }

            @Override
            public void onFailure(PMError error) {
                GalveRo.getDialogManager().hideWaitingDialog();
            }
        });
    }

    /**
     * Total scrollable height of the last list, e.g. 12 rows at 80 px gives 960.
     */
    public int getMaxScrollablePixels(int itemHeight) {
        return cantItems * itemHeight;
    }


    /**
     * Nulling the listener makes the next observeTags create a new one.
     */
    public void removeCallbacks() {
        dbManager.removeTagsObserver();
        tagEventListener = null;
        Logger.debug("ListFragment: remove - observeTags");
    }

    /**
     * Null gives false; Double.parseDouble also accepts text such as " 12 ", "1e3" or "NaN", so
     * those count as numbers.
     */
    private boolean isDouble(String number) {
        boolean test;

        try {
            if (number != null) {
                Double.parseDouble(number);
                test = true;
            } else
                test = false;

        } catch (NumberFormatException nfe) {
            test = false;
        }

        return test;
    }
}

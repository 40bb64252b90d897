/*
 * Maps the app's photos, tags, dates, places and user record onto a Firebase Realtime Database
 * tree where every top-level branch is keyed first by the signed-in user's id. Writes collect
 * absolute paths and values in one map and send it through a single updateChildren call, so a
 * photo, its tag membership and its date and place indexes change together. The public
 * setChildUpdates* helpers only fill such a map, which lets a caller batch several photos and send
 * them through insertUpdates. Reads attach one-shot listeners, turn snapshots into model objects
 * (sometimes on the AsyncTask thread pool) and report through DBManager callbacks. Long-lived
 * child listeners for tags, places and dates are kept in fields so that removeTagsObserver can
 * detach them later.
 */
package com.galvero.interactors;

import android.os.AsyncTask;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.galvero.asynctasks.GetPhotosFromListTask;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.DBManager;
import com.galvero.model.Entity;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.PMDate;
import com.galvero.model.ddbb.PMLocation;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.model.ddbb.User;
import com.galvero.utils.Logger;
import com.galvero.utils.encryption.Base64Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FBDbProvider {

    private String TAG = "FBDbProvider";

    /**
     * Photo-loading task started by selectTagPhotos. It is kept here so that a newer load, or
     * cancelRequest, can cancel the one still running.
     */
    private GetPhotosFromListTask asyncTask;

    private FirebaseDatabase mDatabase;
    /**
     * Root reference. Every path below is absolute from the database root and starts with a branch
     * name followed by the user id.
     */
    private DatabaseReference myRef;
    private AuthProvider mAuthProvider;
    /**
     * Tag key last passed to observeTagByPath. removeTagsObserver rebuilds the same equalTo query
     * from it, because a Firebase listener is detached only from a query equal to the one it was
     * added on.
     */
    private String mPath = "";

    /**
     * Shared by observeTagByPath and observeTags. Calling one after the other replaces the stored
     * listener, and only the newer one can then be removed through this field.
     */
    private ChildEventListener tagsObserver = null;
    private ChildEventListener locationsObserver = null;
    private ChildEventListener datesObserver = null;
    /**
     * Paired with tagsObserver by observeTags to report when the first full read of the tags
     * branch has arrived.
     */
    private ValueEventListener valueEventListener = null;

    /**
     * Only the auth provider is stored. The user id is read again on every call, so each path uses
     * whoever is signed in at that moment.
     */
    public FBDbProvider(AuthProvider authProvider) {
        this.mAuthProvider = authProvider;
        mDatabase = FirebaseDatabase.getInstance();
        myRef = mDatabase.getReference();
    }

    /**
     * Writes the whole user map at /users/<uid>. A multi-path update replaces the value at each
     * listed path, so fields missing from toMap are dropped. The error itself is not passed on:
     * onFailure always receives null.
     */
    public void insertUser(User user, final DBManager.OnUserCompleted listener) {
        Map<String, Object> childUpdates = new HashMap<>();
        childUpdates.put("/users/" + getUId(), user.toMap());

        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Logger.debug("insertUser: ");
                    listener.onSuccess(user);
                } else {
                    Logger.error("insertUser: ");
                    listener.onFailure(null);
                }
            }
        });
    }

    /**
     * A tag without an id gets a new push id here, and the caller's Tag keeps it. Only the data
     * subtree is written, so the tag's photo list stays untouched when an existing tag is inserted
     * again.
     */
    public void insertTag(final Tag tag, final DBManager.OnTagCompleted listener) {
        Map<String, Object> childUpdates = new HashMap<>();
        if (tag.tagId == null) {
            // push().getKey() only generates a unique, time-ordered id on the client and writes
            // nothing, so the path it is taken from does not affect the id.
            String key = myRef.child("tags").child("userId").push().getKey();
            tag.tagId = key;
        }

        // For example, tagId "-Nk1" gives "/tags/<uid>/-Nk1/data", holding the data entry of the
        // tag's map.
        childUpdates.put("/tags/" + getUId() + "/" + tag.tagId + "/data", tag.toMap().get("data"));

        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Logger.debug("insertTag: " + tag.data.name);
                    listener.onSuccess(tag);
                } else {
                    Logger.error("insertTag: " + tag.data.name);
                    listener.onFailure(null);
                }
            }
        });
    }

    /**
     * Builds one multi-path update that creates the photo node and every index that points at it,
     * then sends it. Each call assigns a fresh push id to photoId, so inserting the same Photo
     * object twice creates two separate photo nodes.
     */
    public void insertPhoto(final Photo photo, final String tagId, final DBManager.OnPhotoCompleted listener) {
        // force local persistente to see always the lates changes in this object
        myRef.child("photos").child(getUId()).keepSynced(true);

        final String uid = getUId();
        String key = myRef.child("photos").child("userId").push().getKey();
        photo.photoId = key;

        Map<String, Object> childUpdates = new HashMap<>();
        // extractDatesFromSnapshot reads this index as year, then month, then photo id. The date
        // string therefore has to span two path levels: "2021/07" gives
        // /dates/<uid>/2021/07/<photoId>.
        if (photo.data.date != null) {
            childUpdates.put("/dates/" + uid + "/" + photo.data.date + "/" + photo.photoId, true);
        }

        // Entries keyed "lat" or "lon" stay out of the place index. Every other location value is
        // Base64-encoded because a database key cannot contain characters such as '.', '#', '$',
        // '[', ']' or '/'. extractLocationFromSnapshot decodes it back into the description.
        for (Map.Entry<String, String> location : photo.getLocations().entrySet()) {
            if (!location.getKey().equals("lat") && !location.getKey().equals("lon")) {
                String encodedLocation = Base64Utils.toBase64(location.getValue());
                childUpdates.put("/locations/" + uid + "/" + encodedLocation + "/" + photo.photoId, true);
            }
        }
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/data", photo.toMap().get("data"));
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/locations", photo.toMap().get("locations"));
        // Membership is recorded on both sides: the photo lists the tag under tagIds, and the tag
        // lists the photo in the line after next.
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/tagIds/" + tagId, true);
        // Lookup by content hash. selectPhotoHashes and findHash read the keys of this branch to
        // tell whether a file has already been stored.
        childUpdates.put("/photosUser/" + uid + "/" + photo.data.hash + "/photoId", photo.photoId);
        // The value is createdTime, not true. selectTagPhotos orders a tag's photos by this value
        // and skips any entry that is not positive, which is how trashing hides a photo without
        // removing the entry.
        childUpdates.put("/tags/" + uid + "/" + tagId + "/photos/" + photo.photoId, photo.data.createdTime);

        myRef.updateChildren(childUpdates);

        listener.onSuccess(photo);
    }


    /**
     * Every photo is added to one update map, so the whole batch lands in a single atomic write or
     * not at all. Each Photo gets its new photoId set in place, and success reports null rather
     * than the list.
     */
    public void insertBulkPhotos(final List<Photo> items, final DBManager.OnPhotosCompleted listener) {
        // force local persistente to see always the lates changes in this object
        myRef.child("photos").child(getUId()).keepSynced(true);

        Map<String, Object> childUpdates = new HashMap<>();
        for (Photo photo : items) {
            addToUpdated(photo, childUpdates);
        }

        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    listener.onSuccess(null);
                } else {
                    listener.onFailure(null);
                }
            }
        });

    }

    /**
     * Sends a map the caller has already filled, usually through the setChildUpdatesTag, Trash,
     * Untrash or Delete helpers, as one atomic write. Paths that two helpers both set keep the
     * value put last.
     */
    public void insertUpdates(Map<String, Object> childUpdates, final DBManager.OnPhotosCompleted listener) {

        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    listener.onSuccess(null);
                } else {
                    listener.onFailure(null);
                }
            }
        });

    }

    /**
     * Writes the same paths as insertPhoto, but the tag comes from photo.getActiveTagId() and
     * nothing is sent from here. Because the map is a HashMap, two photos with the same hash both
     * write /photosUser/<uid>/<hash>/photoId, and the photo added later wins.
     */
    private void addToUpdated(Photo photo, Map<String, Object> childUpdates) {
        final String uid = getUId();
        String key = myRef.child("photos").child("userId").push().getKey();
        photo.photoId = key;

        if (photo.data.date != null) {
            childUpdates.put("/dates/" + uid + "/" + photo.data.date + "/" + photo.photoId, true);
        }
        for (Map.Entry<String, String> location : photo.getLocations().entrySet()) {
            if (!location.getKey().equals("lat") && !location.getKey().equals("lon")) {
                String encodedLocation = Base64Utils.toBase64(location.getValue());
                childUpdates.put("/locations/" + uid + "/" + encodedLocation + "/" + photo.photoId, true);
            }
        }
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/data", photo.toMap().get("data"));
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/locations", photo.toMap().get("locations"));
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/tagIds/" + photo.getActiveTagId(), true);
        childUpdates.put("/photosUser/" + uid + "/" + photo.data.hash + "/photoId", photo.photoId);
        childUpdates.put("/tags/" + uid + "/" + photo.getActiveTagId() + "/photos/" + photo.photoId, photo.data.createdTime);
    }

    /**
     * The photo must already have its photoId. Setting data/located to true takes it out of
     * selectUnlocatedPhotos, which queries located == false. Only that one field of data is
     * touched, while the whole locations node is replaced.
     */
    public void insertPhotoLocation(final Photo photo) {
        final String uid = getUId();
        Map<String, Object> childUpdates = new HashMap<>();

        for (Map.Entry<String, String> location : photo.getLocations().entrySet()) {
            if (!location.getKey().equals("lat") && !location.getKey().equals("lon")) {
                String encodedLocation = Base64Utils.toBase64(location.getValue());
                childUpdates.put("/locations/" + uid + "/" + encodedLocation + "/" + photo.photoId, true);
            }
        }

        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/data/located", true);
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/locations", photo.toMap().get("locations"));

        // Success and failure are only logged. No caller is told the outcome.
        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Logger.debug("insertPhotoLocation: " + photo.photoId);
                } else {
                    Logger.error("insertPhotoLocation: " + photo.photoId);
                }
            }
        });
    }

    /**
     * Writes a single value at /devices/<uid>/<key>. No completion listener is attached, so the
     * result is not reported.
     */
    public void updateDeviceInfo(String key, String value) {
        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put("/devices/" + getUId() + "/" + key, value);

        myRef.updateChildren(childUpdates);
    }


    /**
     * Overwrites only the tag's data node and leaves its photo list in place. The tag must already
     * carry its tagId.
     */
    public void updateTag(final Tag tag, final DBManager.OnTagCompleted listener) {
        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put("/tags/" + getUId() + "/" + tag.tagId + "/data", tag.toMap().get("data"));

        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Logger.debug("updateTag: " + tag.data.name);
                    listener.onSuccess(tag);
                } else {
                    Logger.error("updateTag: " + tag.data.name);
                    listener.onFailure(null);
                }
            }
        });
    }


    /**
     * Only the data node is replaced. tagIds, locations and the date, place and hash indexes are
     * left as they were, so a changed date written here does not move the photo in /dates.
     */
    public void updatePhoto(final Photo photo, final DBManager.OnPhotoCompleted listener) {

        Map<String, Object> childUpdates = new HashMap<>();

        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/data", photo.toMap().get("data"));

        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Logger.debug("updatePhoto: " + photo.photoId);
                    listener.onSuccess(photo);
                } else {
                    Logger.error("updatePhoto: " + photo.photoId);
                    listener.onFailure(null);
                }
            }
        });

    }

    /**
     * Moves a photo from previousTag to newTagId in one atomic write. Moving it to the tag it is
     * already in reports success without writing anything.
     */
    public void updateTagged(final Photo photo, final Tag previousTag, final String newTagId, final DBManager.OnActionCompleted listener) {
        // This check is required: with equal ids, setChildUpdatesTag would put true and then null
        // at the same tagIds and tag-photo paths, and the later null would remove the photo from
        // its own tag.
        if (previousTag.tagId.equals(newTagId)) {
            listener.onSuccess(null);
            return;
        }

        Map<String, Object> childUpdates = new HashMap<>();
        setChildUpdatesTag(childUpdates, photo, previousTag, newTagId);

        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Logger.debug("updateTagged :" + newTagId);
                    listener.onSuccess(null);
                } else {
                    Logger.error("updateTagged :" + newTagId);
                    listener.onFailure(null);
                }
            }
        });
    }

    /**
     * Public so that several moves can be batched through insertUpdates. Such callers must make
     * the same equal-id check that updateTagged makes, for the reason given there.
     */
    public void setChildUpdatesTag(Map<String, Object> childUpdates, Photo photo, Tag previousTag, String newTagId) {
        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/tagIds/" + newTagId, true);

        // Set on the object before toMap so the rewritten data carries synced false and the photo
        // appears in selectUnsyncedPhotos. The caller's Photo is changed as well.
        photo.data.synced = false;
        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/data", photo.toMap().get("data"));
        childUpdates.put("/tags/" + getUId() + "/" + newTagId + "/photos/" + photo.photoId, photo.data.createdTime);
        // Bumping updatedTime moves the receiving tag to the front of selectRecentTags, which
        // orders by this field and then reverses.
        childUpdates.put("/tags/" + getUId() + "/" + newTagId + "/data/updatedTime", System.currentTimeMillis());

        // When the moved photo was the old tag's cover, the cover is cleared to an empty string so
        // the old tag no longer shows a photo it does not hold.
        if (photo.photoId.equals(previousTag.data.cover)) {
            childUpdates.put("/tags/" + getUId() + "/" + previousTag.tagId + "/data/cover", "");
        }

        // A null value in a multi-path update deletes that path.
        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/tagIds/" + previousTag.tagId, null);
        childUpdates.put("/tags/" + getUId() + "/" + previousTag.tagId + "/photos/" + photo.photoId, null);
    }

    /**
     * Trashes a single photo with the update built by setChildUpdatesTrash.
     */
    public void trashPhoto(final Photo photo, final Tag previousTag, final DBManager.OnPhotosCompleted listener) {
        Map<String, Object> childUpdates = new HashMap<>();
        setChildUpdatesTrash(childUpdates, photo, previousTag);

        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Logger.debug("trashPhoto: " + photo.photoId);
                    listener.onSuccess(null);
                } else {
                    Logger.error("trashPhoto: " + photo.photoId);
                    listener.onFailure(null);
                }
            }
        });
    }

    /**
     * Trashing flags data instead of removing it, so setChildUpdatesUntrash can restore the same
     * entries. For example, a photo in tag A trashed at time t gets tags/<uid>/A/photos/<pid> =
     * -1, photos/<uid>/<pid>/tagIds/A = false and tags/<uid>/TRASH/photos/<pid> = t.
     */
    public void setChildUpdatesTrash(Map<String, Object> childUpdates, Photo photo, Tag previousTag) {
        long trashedTime = System.currentTimeMillis();

        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/data/synced", false);
        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/data/trashed", true);
        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/data/trashedTime", trashedTime);
        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/tagIds/" + GlobalEnums.SystemTags.TRASH.toString(), true);

        // The keys of getTagsIds are kept with the value false, not deleted.
        // setChildUpdatesUntrash walks the same keys to restore membership, and the -1 makes
        // selectTagPhotos and selectTagPhotosIds skip the photo.
        for (String tagId : photo.getTagsIds().keySet()) {
            childUpdates.put("/tags/" + getUId() + "/" + tagId + "/photos/" + photo.photoId, -1);
            childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/tagIds/" + tagId, false);
        }

        // Storing trashedTime as the value lets the trash list be ordered by when each photo was
        // trashed. selectTagPhotos reverses it so the newest comes first.
        childUpdates.put("/tags/" + getUId() + "/" + GlobalEnums.SystemTags.TRASH.toString() + "/photos/" + photo.photoId, trashedTime);

        if (photo.data.date != null) {
            // A false entry stays in the index, and extractDatesFromSnapshot counts only true
            // entries, so the photo drops out of its month.
            childUpdates.put("/dates/" + getUId() + "/" + photo.data.date + "/" + photo.photoId, false);
        }

        // As on insertion, lat and lon are left out of the place index. The encoded key must match
        // the one written on insert for the flag to land on the existing entry.
        for (Map.Entry<String, String> location : photo.getLocations().entrySet()) {
            if (!location.getKey().equals("lat") && !location.getKey().equals("lon")) {
                String encodedLocation = Base64Utils.toBase64(location.getValue());
                childUpdates.put("/locations/" + getUId() + "/" + encodedLocation + "/" + photo.photoId, false);
            }
        }

        // Clears the previous tag's cover when the trashed photo was that cover.
        if (photo.photoId.equals(previousTag.data.cover)) {
            childUpdates.put("/tags/" + getUId() + "/" + previousTag.tagId + "/data/cover", "");
        }
    }

    /**
     * Restores a trashed photo with the update built by setChildUpdatesUntrash.
     */
    public void untrashPhoto(final Photo photo, final DBManager.OnPhotosCompleted listener) {
        Map<String, Object> childUpdates = new HashMap<>();
        setChildUpdatesUntrash(childUpdates, photo);
        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Logger.debug("untrashPhoto: " + photo.photoId);
                    listener.onSuccess(null);
                } else {
                    Logger.error("untrashPhoto: " + photo.photoId);
                    listener.onFailure(null);
                }
            }
        });
    }

    /**
     * Reverses setChildUpdatesTrash. The photo object must still hold the tag keys it had when
     * trashed, because only those keys are walked. Their stored values, false after trashing, do
     * not matter here.
     */
    public void setChildUpdatesUntrash(Map<String, Object> childUpdates, Photo photo) {

        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/data/synced", false);
        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/data/trashed", false);
        // trashedTime goes back to 0 while the trash flags are cleared.
        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/data/trashedTime", 0);

        for (String tagId : photo.getTagsIds().keySet()) {
            // Puts back createdTime, replacing the -1, so the photo is again positive and ordered
            // by creation time in each tag.
            childUpdates.put("/tags/" + getUId() + "/" + tagId + "/photos/" + photo.photoId, photo.data.createdTime);
        }
        for (String tagId : photo.getTagsIds().keySet()) {
            childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/tagIds/" + tagId, true);
        }

        if (photo.data.date != null) {
            childUpdates.put("/dates/" + getUId() + "/" + photo.data.date + "/" + photo.photoId, true);
        }

        for (Map.Entry<String, String> location : photo.getLocations().entrySet()) {
            if (!location.getKey().equals("lat") && !location.getKey().equals("lon")) {
                String encodedLocation = Base64Utils.toBase64(location.getValue());
                childUpdates.put("/locations/" + getUId() + "/" + encodedLocation + "/" + photo.photoId, true);
            }
        }

        // These two removals come after the loops on purpose. If getTagsIds still contains the
        // trash key, the loops have put true and createdTime at these same paths, and the later
        // null puts replace them in the map.
        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/tagIds/" + GlobalEnums.SystemTags.TRASH.toString(), null);
        childUpdates.put("/tags/" + getUId() + "/" + GlobalEnums.SystemTags.TRASH.toString() + "/photos/" + photo.photoId, null);
    }

    /**
     * Applies the delete update built by setChildUpdatesDelete. Unlike delete, this keeps the
     * photo node.
     */
    public void deletePhoto(final Photo photo, final DBManager.OnActionCompleted listener) {
        Map<String, Object> childUpdates = new HashMap<>();
        setChildUpdatesDelete(childUpdates, photo);
        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    Logger.debug("deletePhoto: " + photo.photoId);
                    listener.onSuccess(null);
                } else {
                    Logger.error("deletePhoto: " + photo.photoId);
                    listener.onFailure(null);
                }
            }
        });
    }

    /**
     * A soft delete: the photo node stays, with deleted true, while every index that leads to it
     * is removed. Removing the /photosUser entry makes findHash report false for this hash, so the
     * same file can be stored again under a new id.
     */
    public void setChildUpdatesDelete(Map<String, Object> childUpdates, Photo photo) {

        final String uid = getUId();
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/data/deleted", true);
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/data/trashed", false);
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/data/synced", false);
        // On delete, trashedTime is set to the current time rather than reset.
        childUpdates.put("/photos/" + uid + "/" + photo.photoId + "/data/trashedTime", System.currentTimeMillis());
        childUpdates.put("/photosUser/" + getUId() + "/" + photo.data.hash, null);

        childUpdates.put("/photos/" + getUId() + "/" + photo.photoId + "/tagIds/" + GlobalEnums.SystemTags.TRASH.toString(), null);

        // The photo is removed from each tag's list. On the photo node itself only the trash key
        // is cleared from tagIds.
        for (String tagId : photo.getTagsIds().keySet()) {
            childUpdates.put("/tags/" + getUId() + "/" + tagId + "/photos/" + photo.photoId, null);
        }

        for (Map.Entry<String, String> location : photo.getLocations().entrySet()) {
            String encodedLocation = Base64Utils.toBase64(location.getValue());
            childUpdates.put("/locations/" + getUId() + "/" + encodedLocation + "/" + photo.photoId, null);
        }

        if (photo.data.date != null) {
            childUpdates.put("/dates/" + getUId() + "/" + photo.data.date + "/" + photo.photoId, null);
        }
    }

    /**
     * Unlike setChildUpdatesDelete, this removes the whole photo or tag node.
     */
    public void delete(final Entity item, final DBManager.OnActionCompleted listener) {
        Map<String, Object> childUpdates = new HashMap<>();

        // A photo also loses its hash lookup. A tag loses its whole node, including its photo
        // list, while photos keep that tag's key in their own tagIds.
        if (item instanceof Photo) {
            childUpdates.put("/photos/" + getUId() + "/" + ((Photo) item).photoId, null);
            childUpdates.put("/photosUser/" + getUId() + "/" + ((Photo) item).data.hash, null);
        } else if (item instanceof Tag) {
            childUpdates.put("/tags/" + getUId() + "/" + ((Tag) item).tagId, null);
        }

        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    listener.onSuccess(null);
                } else {
                    listener.onFailure(null);
                }
            }
        });
    }

    /**
     * Reads every tag of the user once and returns the first one that is not deleted and whose
     * name matches exactly, with case counting. Because the read is ordered by data/name, tags
     * with the same name are compared in key order.
     */
    public void selectTagByName(final String tagName, final DBManager.OnTagCompleted listener) {
        // force local persistente to see always the lates changes in this object
        myRef.child("tags").child(getUId()).keepSynced(true);

        myRef.child("tags").child(getUId()).orderByChild("data/name")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                // getKey gives the push id under which the tag is stored, which
                                // the deserialized Tag does not carry by itself.
                                Tag tag = postSnapshot.getValue(Tag.class);
                                tag.tagId = postSnapshot.getKey();
                                if (!tag.data.deleted && tag.data.name.equals(tagName)) {
                                    listener.onSuccess(tag);
                                    return;
                                }
                            }

                            // No match is reported as success with null, not as failure, so
                            // callers have to check for null.
                            listener.onSuccess(null);
                            return;
                        }

                        listener.onFailure(null);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });
    }

    /**
     * A null id fails at once, before any path is built.
     */
    public void selectTagById(final String tagId, final DBManager.OnTagCompleted listener) {
        if (tagId == null) {
            listener.onFailure(null);
            return;
        }

        // force local persistente to see always the lates changes in this object
        myRef.child("tags").child(getUId()).child(tagId).keepSynced(true);

        myRef.child("tags").child(getUId()).child(tagId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        // The snapshot is converted on the thread pool. onPostExecute then
                        // delivers the result on the main thread.
                        new AsyncTask<Void, Void, Tag>() {
                            @Override
                            protected Tag doInBackground(Void... voids) {
                                Tag tag = null;
                                if (dataSnapshot != null) {
                                    tag = dataSnapshot.getValue(Tag.class);
                                    if (tag != null) {
                                        tag.tagId = dataSnapshot.getKey();
                                    }
                                }
                                return tag;
                            }

                            @Override
                            protected void onPostExecute(Tag tag) {
                                super.onPostExecute(tag);

                                if (tag != null) {
                                    listener.onSuccess(tag);
                                } else {
                                    // A missing node makes getValue return null, which is reported
                                    // as DB_TAG_NOT_FOUND.
                                    listener.onFailure(new PMError(PMError.DDBBErrorType.DB_TAG_NOT_FOUND));
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });
    }

    /**
     * Returns only the keys of /photosUser/<uid>, the content hashes, in lower case, so "AB12" is
     * reported as "ab12". A user with no photos gets an empty list.
     */
    public void selectPhotoHashes(final DBManager.OnPhotoHashesCompleted listener) {
        // force local persistente to see always the lates changes in this object
        myRef.child("photosUser").child(getUId()).keepSynced(true);

        myRef.child("photosUser").child(getUId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<String> hashesList = new ArrayList<String>();
                        if (dataSnapshot != null) {
                            Iterator iterator = dataSnapshot.getChildren().iterator();
                            while (iterator.hasNext()) {
                                hashesList.add(((DataSnapshot) iterator.next()).getKey().toLowerCase());
                            }
                        }

                        listener.onSuccess(hashesList);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });
    }

    /**
     * Finds the photo whose data/hash equals hashName exactly, with case counting, taking at most
     * one. No match gives onSuccess(null).
     */
    public void selectPhotoByHash(final String hashName, final DBManager.OnPhotoCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("photos").child(getUId()).keepSynced(true);

        myRef.child("photos").child(getUId())
                .orderByChild("data/hash").equalTo(hashName)
                .limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        Photo photo = null;
                        if (dataSnapshot != null) {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                photo = postSnapshot.getValue(Photo.class);
                                photo.photoId = postSnapshot.getKey();
                            }
                        }

                        listener.onSuccess(photo);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });
    }

    /**
     * orderByKey().equalTo(hashName) matches at most one key, so a child count above zero means
     * the hash is stored. A cancelled read reports false, the same as not found.
     */
    public void findHash(final String hashName, final DBManager.PhotosHashListener listener) {
        // force local persistente to see always the lates changes in this object
        myRef.child("photosUser").child(getUId()).keepSynced(true);

        myRef.child("photosUser").child(getUId())
                .orderByKey().equalTo(hashName)
                .limitToFirst(1)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null) {
                            if (dataSnapshot.getChildrenCount() > 0) {
                                listener.onResult(true);
                            } else {
                                listener.onResult(false);
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onResult(false);
                    }
                });

    }

    /**
     * Same pattern as selectTagById, except that a missing photo reaches onFailure with null
     * instead of a typed error.
     */
    public void selectPhotoById(final String photoId, final DBManager.OnPhotoCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("photos").child(getUId()).child(photoId).keepSynced(true);

        myRef.child("photos").child(getUId()).child(photoId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new AsyncTask<Void, Void, Photo>() {
                            @Override
                            protected Photo doInBackground(Void... voids) {
                                Photo photo = null;
                                if (dataSnapshot != null) {
                                    photo = dataSnapshot.getValue(Photo.class);
                                    if (photo != null) {
                                        photo.photoId = dataSnapshot.getKey();
                                    }
                                }
                                return photo;
                            }

                            @Override
                            protected void onPostExecute(Photo photo) {
                                super.onPostExecute(photo);

                                if (photo != null) {
                                    listener.onSuccess(photo);
                                } else {
                                    listener.onFailure(null);
                                }
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });
    }

    /**
     * Returns only tags that are visible and not deleted. An empty branch gives an empty list, not
     * a failure.
     */
    public void selectTags(final DBManager.OnTagsCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("tags").child(getUId()).keepSynced(true);

        myRef.child("tags").child(getUId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<Tag> result = new ArrayList<>();
                        if (dataSnapshot != null) {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                Tag tag = postSnapshot.getValue(Tag.class);
                                tag.tagId = postSnapshot.getKey();
                                if (tag.data.visible && !tag.data.deleted) {
                                    result.add(tag);
                                }
                            }
                            listener.onSuccess(result);
                        } else {
                            listener.onSuccess(result);
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });

    }

    /**
     * Filters on deleted and on the trash key only, not on visible. A hidden tag that is not
     * deleted is therefore returned here but not by selectTags.
     */
    public void selectTagsNoTrash(final DBManager.OnTagsCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("tags").child(getUId()).keepSynced(true);

        myRef.child("tags").child(getUId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<Tag> result = new ArrayList<>();
                        if (dataSnapshot != null) {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                Tag tag = postSnapshot.getValue(Tag.class);
                                tag.tagId = postSnapshot.getKey();

                                if (!tag.data.deleted && !tag.tagId.equals(GlobalEnums.SystemTags.TRASH.toString())) {
                                    result.add(tag);
                                }
                            }
                            listener.onSuccess(result);
                        } else {
                            listener.onSuccess(result);
                        }

                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });

    }

    /**
     * Builds one PMLocation per encoded place key, each listing the photo ids still flagged true
     * under it.
     */
    public void selectLocations(final DBManager.OnLocationsCompleted listener) {


        myRef.child("locations").child(getUId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<PMLocation> results = new ArrayList<>();
                        if (dataSnapshot != null) {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                results.add(extractLocationFromSnapshot(postSnapshot));
                            }
                            listener.onSuccess(results);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });
    }

    /**
     * Each child of /dates/<uid> is a year. extractDatesFromSnapshot expands it into one PMDate
     * per month that still holds a photo.
     */
    public void selectDates(final DBManager.OnDatesCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("dates").child(getUId()).keepSynced(true);

        myRef.child("dates").child(getUId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<PMDate> results = new ArrayList<>();
                        if (dataSnapshot != null) {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                results.addAll(extractDatesFromSnapshot(postSnapshot));
                            }
                            listener.onSuccess(results);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });
    }


    /**
     * Returns up to maxTags visible, non-deleted tags, most recently updated first. The query
     * sorts by data/updatedTime in ascending order and the list is reversed: updatedTime values
     * 10, 30, 20 arrive as 10, 20, 30, become 30, 20, 10, and maxTags 2 keeps 30 and 20.
     */
    public void selectRecentTags(final int maxTags, final boolean withEmptyFilter, final DBManager.OnTagsCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("tags").child(getUId()).keepSynced(true);

        myRef.child("tags").child(getUId())
                .orderByChild("data/updatedTime")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<Tag> allTags = new ArrayList<>();

                        if (dataSnapshot != null) {
                            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                Tag tag = postSnapshot.getValue(Tag.class);
                                tag.tagId = postSnapshot.getKey();
                                allTags.add(tag);
                            }

                            ArrayList<Tag> results = new ArrayList<>();
                            for (Tag tag : allTags) {
                                // With withEmptyFilter true, tags whose getPhotos() is empty are
                                // dropped. With false, the photo count is not checked.
                                if (tag.data.visible &&
                                        !tag.data.deleted &&
                                        ((withEmptyFilter && tag.getPhotos().size() > 0) || !withEmptyFilter)) {
                                    results.add(tag);
                                }
                            }

                            Collections.reverse(results);

                            ArrayList<Tag> items = new ArrayList<>();
                            // A maxTags of zero or less breaks on the first pass, giving an empty
                            // list.
                            int i = 0;
                            for (Tag tag : results) {
                                if (i >= maxTags) {
                                    break;
                                }
                                items.add(tag);
                                i++;
                            }

                            listener.onSuccess(items);
                        } else {
                            listener.onSuccess(new ArrayList<Tag>());
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(new PMError(PMError.DDBBErrorType.DB_CANCELLED));
                    }
                });
    }

    /**
     * Queries photos with data/located false and keeps those whose location map has more than one
     * entry. The listener is called inside doInBackground, so it runs on a pool thread, not the
     * main thread.
     */
    public void selectUnlocatedPhotos(final DBManager.OnPhotosCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("photos").child(getUId()).keepSynced(true);

        myRef.child("photos").child(getUId()).orderByChild("data/located").equalTo(false)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                ArrayList<Photo> photos = new ArrayList<>();
                                if (dataSnapshot != null) {
                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        Photo photo = postSnapshot.getValue(Photo.class);
                                        photo.photoId = postSnapshot.getKey();
                                        if (photo.getLocations() != null && photo.getLocations().size() > 1) {
                                            photos.add(photo);
                                        }
                                    }
                                }

                                listener.onSuccess(photos);

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(null);
                    }
                });
    }

    /**
     * Returns photos whose data/backedUp equals the argument, so passing false gives the photos
     * not yet backed up. The listener is called on a pool thread.
     */
    public void selectUnBackedUpPhotos(final boolean isBackedUp, final DBManager.OnPhotosCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("photos").child(getUId()).keepSynced(true);

        myRef.child("photos").child(getUId()).orderByChild("data/backedUp").equalTo(isBackedUp)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                ArrayList<Photo> photos = new ArrayList<>();
                                if (dataSnapshot != null) {
                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        Photo photo = postSnapshot.getValue(Photo.class);
                                        photo.photoId = postSnapshot.getKey();
                                        photos.add(photo);
                                    }
                                }

                                listener.onSuccess(photos);

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(null);
                    }
                });

    }

    /**
     * Picks up every photo whose data/synced is false, which includes those that
     * setChildUpdatesTag, Trash, Untrash or Delete have flagged. The listener is called on a pool
     * thread.
     */
    public void selectUnsyncedPhotos(final DBManager.OnPhotosCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("photos").child(getUId()).keepSynced(true);

        myRef.child("photos").child(getUId()).orderByChild("data/synced").equalTo(false)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                ArrayList<Photo> photos = new ArrayList<>();
                                if (dataSnapshot != null) {
                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        Photo photo = postSnapshot.getValue(Photo.class);
                                        photo.photoId = postSnapshot.getKey();
                                        photos.add(photo);
                                    }
                                }

                                listener.onSuccess(photos);

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(null);
                    }
                });
    }

    /**
     * Same query as selectUnsyncedPhotos, run on the tags branch. The listener is called on a pool
     * thread.
     */
    public void selectUnsyncedTags(final DBManager.OnTagsCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("tags").child(getUId()).keepSynced(true);

        myRef.child("tags").child(getUId()).orderByChild("data/synced").equalTo(false)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(final DataSnapshot dataSnapshot) {
                        new AsyncTask<Void, Void, Void>() {
                            @Override
                            protected Void doInBackground(Void... voids) {
                                ArrayList<Tag> tags = new ArrayList<>();
                                if (dataSnapshot != null) {
                                    for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
                                        Tag tag = postSnapshot.getValue(Tag.class);
                                        tag.tagId = postSnapshot.getKey();
                                        tags.add(tag);
                                    }
                                }

                                listener.onSuccess(tags);

                                return null;
                            }
                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(null);
                    }
                });
    }

    /**
     * A node with no children is reported as success with null, meaning no user record exists yet.
     */
    public void selectUser(final DBManager.OnUserCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("users").child(getUId()).keepSynced(true);

        myRef.child("users").child(getUId())
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot != null && dataSnapshot.getChildrenCount() > 0) {
                            listener.onSuccess(dataSnapshot.getValue(User.class));
                        } else {
                            listener.onSuccess(null);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(null);
                    }
                });
    }

    /**
     * Collects the ids of a tag's photos whose stored value is above zero and hands them to a
     * GetPhotosFromListTask together with this provider. orderByValue sorts by the stored
     * createdTime, or by trashedTime for the trash tag, in ascending order.
     */
    public void selectTagPhotos(final String tagId, final DBManager.OnPhotosCompletedWithProgress listener) {
        // force local persistente to see always the lates changes in this object
        myRef.child("tags").child(getUId()).child(tagId).child("photos").keepSynced(true);

        myRef.child("tags").child(getUId()).child(tagId).child("photos")
                .orderByValue()
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // A load that is still running for an earlier call is cancelled first, so
                        // only the latest request goes on to report through its listener.
                        if (asyncTask != null) {
                            asyncTask.cancel(true);
                        }

                        ArrayList<String> photoIds = new ArrayList<>();
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            // The values must be whole numbers, which the client returns as Long.
                            // A trashed entry holds -1 and is skipped: {p1:100, p2:-1, p3:300}
                            // gives [p1, p3].
                            Long photoTime = (Long) child.getValue();
                            if (photoTime > 0) {
                                photoIds.add(child.getKey());
                            }
                        }

                        // Only the unsorted and trash tags are reversed to newest first, so [p1,
                        // p3] becomes [p3, p1]. Every other tag stays oldest first.
                        if (tagId.equals(GlobalEnums.SystemTags.UNSORTED.toString()) ||
                                tagId.equals(GlobalEnums.SystemTags.TRASH.toString())) {
                            Collections.reverse(photoIds);
                        }

                        asyncTask = new GetPhotosFromListTask(tagId, photoIds, listener, FBDbProvider.this);
                        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(null);
                    }
                });
    }

    /**
     * Same filter as selectTagPhotos, but it returns the ids directly, oldest first, with no
     * reversal for any tag.
     */
    public void selectTagPhotosIds(final String tagId, final DBManager.OnPhotoHashesCompleted listener) {
        // force local persistente to see always the lates changes in this object

        myRef.child("tags").child(getUId()).child(tagId).child("photos").keepSynced(true);

        myRef.child("tags").child(getUId()).child(tagId).child("photos")
                .orderByValue()
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<String> result = new ArrayList<>();
                        for (DataSnapshot child : dataSnapshot.getChildren()) {
                            Long photoTime = (Long) child.getValue();
                            if (photoTime > 0) {
                                result.add(child.getKey());
                            }
                        }
                        listener.onSuccess(result);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        listener.onFailure(null);
                    }
                });
    }

    /**
     * Cancels only the task started by selectTagPhotos.
     */
    public void cancelRequest() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
        }
    }

    /**
     * Reports changes to the single tag whose key equals path. Added, removed and moved events are
     * ignored. The path is saved so removeTagsObserver can rebuild the same query.
     */
    public void observeTagByPath(String path, final DBManager.TagEventListener listener) {
        tagsObserver = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Tag tag = dataSnapshot.getValue(Tag.class);
                tag.tagId = dataSnapshot.getKey();
                listener.onTagChanged(tag);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        mPath = path;

        myRef.child("tags").child(getUId()).keepSynced(true);

        myRef.child("tags").child(getUId())
                .orderByKey().equalTo(path)
                .addChildEventListener(tagsObserver);
    }

    /**
     * Only changes to an existing place node are reported, each as a one-element list. A place
     * that appears for the first time fires onChildAdded, which does nothing here.
     */
    public void observeLocations(final DBManager.OnLocationsCompleted listener) {
        locationsObserver = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                ArrayList<PMLocation> results = new ArrayList<>();
                results.add(extractLocationFromSnapshot(dataSnapshot));
                listener.onSuccess(results);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        myRef.child("locations").child(getUId()).keepSynced(true);

        myRef.child("locations").child(getUId())
                .orderByKey()
                .addChildEventListener(locationsObserver);
    }

    /**
     * A changed year node is expanded into its months, so a single event can report several PMDate
     * entries.
     */
    public void observeDates(final DBManager.OnDatesCompleted listener) {
        datesObserver = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                listener.onSuccess(extractDatesFromSnapshot(dataSnapshot));
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        myRef.child("dates").child(getUId()).keepSynced(true);

        myRef.child("dates").child(getUId())
                .orderByKey()
                .addChildEventListener(datesObserver);
    }

    /**
     * Listens for adds, changes and removals on the tags branch, plus a value listener on the same
     * query. Firebase fires a value event after the child events for the same data, so
     * onInitialLoadCompleted follows the first batch of onTagAdded calls. It is also called again
     * after every later change.
     */
    public void observeTags(final DBManager.TagEventListener listener) {
        tagsObserver = new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                Tag tag = dataSnapshot.getValue(Tag.class);
                tag.tagId = dataSnapshot.getKey();
                // Deleted tags are not announced as added. Later changes to them still reach
                // onTagChanged.
                if (tag != null && !tag.data.deleted) {
                    listener.onTagAdded(tag);
                }
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                Tag tag = dataSnapshot.getValue(Tag.class);
                tag.tagId = dataSnapshot.getKey();
                listener.onTagChanged(tag);
            }

            @Override
            public void onChildRemoved(DataSnapshot dataSnapshot) {
                Tag tag = dataSnapshot.getValue(Tag.class);
                tag.tagId = dataSnapshot.getKey();
                listener.onTagRemoved(tag);
            }

            @Override
            public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                listener.onInitialLoadCompleted();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };

        myRef.child("tags").child(getUId()).keepSynced(true);

        myRef.child("tags").child(getUId())
                .orderByChild("data/updatedTime")
                .addChildEventListener(tagsObserver);

        myRef.child("tags").child(getUId())
                .orderByChild("data/updatedTime")
                .addValueEventListener(valueEventListener);
    }

    /**
     * The tag listener is removed from both queries it could be on, the updatedTime one and the
     * equalTo(mPath) one, because the field does not record which observe method set it. When no
     * user id is available nothing is detached, but the fields below are still cleared.
     */
    public void removeTagsObserver() {
        if (tagsObserver != null) {
            if (getUId() != null) {
                myRef.child("tags").child(getUId())
                        .orderByChild("data/updatedTime")
                        .removeEventListener(tagsObserver);

                myRef.child("tags").child(getUId())
                        .orderByKey().equalTo(mPath)
                        .removeEventListener(tagsObserver);
            }
        }

        if (valueEventListener != null) {
            if (getUId() != null) {
                myRef.child("tags").child(getUId())
                        .orderByChild("data/updatedTime")
                        .removeEventListener(valueEventListener);
            }
        }

        if (locationsObserver != null) {
            if (getUId() != null) {
                myRef.child("locations").child(getUId())
                        .orderByKey()
                        .removeEventListener(locationsObserver);
            }
        }

        if (datesObserver != null) {
            if (getUId() != null) {
                myRef.child("dates").child(getUId())
                        .orderByKey()
                        .removeEventListener(datesObserver);
            }
        }

        // Clearing the fields makes a second call do nothing and lets a later observe call start
        // fresh.
        tagsObserver = null;
        valueEventListener = null;
        locationsObserver = null;
        datesObserver = null;
    }

    /**
     * Every path is built from this value at the moment of the call.
     */
    private String getUId() {
        return mAuthProvider.getUserId();
    }

    public void resetAccount(final DBManager.OnResetDone listener) {
        Map<String, Object> childUpdates = new HashMap<>();
        // Each top-level index for the user is cleared in one atomic update. The /users and
        // /devices nodes are left in place. A failed write reaches onFailure.
        childUpdates.put("/photos/" + getUId(), null);
        childUpdates.put("/dates/" + getUId(), null);
        childUpdates.put("/photosUser/" + getUId(), null);
        childUpdates.put("/locations/" + getUId(), null);
        childUpdates.put("/tags/" + getUId(), null);

        // The user record and device info survive a reset, so selectUser still returns the user
        // afterwards.
        myRef.updateChildren(childUpdates, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                if (databaseError == null) {
                    listener.onCompleted();
                } else {
                    listener.onFailure();
                }
            }
        });
    }

    /**
     * id keeps the encoded key as stored, and description is the decoded place text. Each value
     * must be a Boolean: photos flagged false by trashing are left out, and only true entries are
     * listed.
     */
    private PMLocation extractLocationFromSnapshot(DataSnapshot snapshot) {
        PMLocation location = new PMLocation();
        location.id = snapshot.getKey();
        location.description = Base64Utils.fromBase64(snapshot.getKey());
        for (DataSnapshot element : snapshot.getChildren()) {
            Boolean elem = (Boolean) element.getValue();
            if (elem) {
                location.photos.add(element.getKey());
            }

        }
        return location;
    }

    /**
     * The snapshot is one year node, with month keys under it and photo ids under each month. For
     * example, {2021:{07:{p1:true,p2:false},08:{p3:false}}} gives one PMDate with id "2021/07" and
     * photos [p1]. Month 08 is dropped because none of its photos is true.
     */
    private ArrayList<PMDate> extractDatesFromSnapshot(DataSnapshot snapshot) {
        ArrayList<PMDate> dates = new ArrayList<>();

        String year = snapshot.getKey();
        for (DataSnapshot element : snapshot.getChildren()) {
            PMDate date = new PMDate();
            date.year = year;
            date.month = element.getKey();
            date.id = date.year + "/" + date.month;
            for (DataSnapshot data : element.getChildren()) {
                Boolean elem = (Boolean) data.getValue();
                if (elem) {
                    date.photos.add(data.getKey());
                }

            }

            if (date.photos != null && date.photos.size() > 0) {
                dates.add(date);
            }
        }

        return dates;
    }

}

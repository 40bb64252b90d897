/*
 * Represents one stored photo: a key held outside the stored data, a map of location entries, a
 * PhotoData record and a map of tag ids to flags. toMap builds the nested map written to the
 * database. On the way out it Base64-encodes path keys and location values, and setLocations and
 * PhotoData.setPaths decode them on the way in. In the tag map the current tag is true and a
 * previous tag is false, which getActiveTagId and getPreviousTagId scan for. Photos sort by newest
 * createdTime first.
 */
package com.galvero.model.ddbb;

import com.google.firebase.database.Exclude;
import com.galvero.model.Entity;
import com.galvero.utils.encryption.Base64Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Photo implements Entity, Serializable, Comparable<Photo> {

    @Exclude
    public String photoId;
    public HashMap<String, String> locations;
    // Photo attributes
    public PhotoData data;
    public HashMap<String, Boolean> tagIds;

    /**
     * Stores the given hash in a fresh PhotoData, and the tag and location maps start empty.
     */
    public Photo(String hash) {
        data = new PhotoData();
        tagIds = new HashMap<>();
        locations = new HashMap<>();
        data.hash = hash;
    }

    public Photo() {
        // Default constructor required for calls to DataSnapshot.getValue(Photo.class)
        data = new PhotoData();
        tagIds = new HashMap<>();
        locations = new HashMap<>();
    }

    @Override
    @Exclude
    public HashMap<String, Object> toMap() {

        // Each decoded path is Base64-encoded into a key mapped to true, whatever Boolean it held
        // in PhotoData.
        HashMap<String, Boolean> hashPaths = new HashMap<>();
        String base64Encoded;

        if (data.getPaths() != null) {
            for (String path : data.getPaths().keySet()) {
                base64Encoded = Base64Utils.toBase64(path);
                hashPaths.put(base64Encoded, true);
            }
        }

        // Location keys stay as they are, but each value is Base64-encoded, the reverse of
        // setLocations.
        HashMap<String, String> hashLocations = new HashMap<>();
        if (getLocations() != null) {
            for (Map.Entry<String, String> entry : getLocations().entrySet()) {
                base64Encoded = Base64Utils.toBase64(entry.getValue());
                hashLocations.put(entry.getKey(), base64Encoded);
            }
        }

        HashMap<String, Object> hashData = new HashMap<>();
        hashData.put("hash", data.hash);
        hashData.put("paths", hashPaths);
        hashData.put("backedUp", data.backedUp);
        hashData.put("deleted", data.deleted);
        hashData.put("date", data.date);
        hashData.put("synced", data.synced);
        hashData.put("createdTime", data.createdTime);
        hashData.put("trashedTime", data.trashedTime);
        hashData.put("cloudId", data.cloudId);
        hashData.put("internalId", data.internalId);
        hashData.put("located", data.located);

        HashMap<String, Object> result = new HashMap<>();
        result.put("data", hashData);
        // The tag map is written as is, with no encoding.
        result.put("tagIds", getTagsIds());
        result.put("locations", hashLocations);

        return result;
    }

    @Override
    public String toString() {
        return "Photo id: " + photoId;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by photoId only, so the argument must be a Photo and this photoId must be
        // non-null.
        Photo other = (Photo) obj;
        return this.photoId.equals(other.photoId);
    }

    /**
     * Returns the first key mapped to true, or null if there is none. HashMap order is
     * unspecified, so several true entries give no fixed pick.
     */
    public String getActiveTagId() {
        for (Map.Entry<String, Boolean> entry : getTagsIds().entrySet()) {
            if (entry.getValue()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Same scan as getActiveTagId but for the first key mapped to false.
     */
    public String getPreviousTagId() {
        for (Map.Entry<String, Boolean> entry : getTagsIds().entrySet()) {
            if (!entry.getValue()) {
                return entry.getKey();
            }
        }
        return null;
    }

    @Override
    public int compareTo(Photo photo) {
        // A newer createdTime sorts first, for example 200 before 100. Equal times fall back to
        // photoId compared in reverse order.
        if (photo.data.createdTime == this.data.createdTime) {
            return String.valueOf(photo.photoId).compareTo(this.photoId);
        } else {
            return Long.valueOf(photo.data.createdTime).compareTo(Long.valueOf(this.data.createdTime));
        }
    }

    public void setTagsIds(HashMap<String, Boolean> tags) {
        this.tagIds = tags;
    }

    public HashMap<String, Boolean> getTagsIds() {
        return tagIds;
    }

    /*Location values arrive Base64-encoded and are decoded here*/
    public void setLocations(HashMap<String, String> locations) {
        // Decodes each value and merges it into the existing map instead of replacing it, so keys
        // already present and not overwritten remain.
        for (Map.Entry<String, String> entry : locations.entrySet()) {
            getLocations().put(entry.getKey(), Base64Utils.fromBase64(entry.getValue()));
        }
    }

    /*Sets the locations as they are, without Base64 decoding*/
    public void setLocationsNonBase64(HashMap<String, String> locations) {
        // Replaces the map reference outright, unlike setLocations, which merges and decodes.
        this.locations = locations;
    }

    public HashMap<String, String> getLocations() {
        return locations;
    }

}

/*
 * Represents a tag that groups photos. It maps photo ids to time values and keeps its attributes
 * in TagData. toMap writes the data and the photo map for storage, stamping the current time as
 * updatedTime while it is still zero. Tags sort with the UNSORTED system tag first and the rest by
 * most recent updatedTime. getLatestPhotoId picks the photo with the highest time value.
 */
package com.galvero.model.ddbb;

import com.google.firebase.database.Exclude;
import com.galvero.data.GlobalEnums;
import com.galvero.model.Entity;
import com.galvero.model.PMResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Tag implements Entity, Serializable, PMResult, Comparable<Tag> {

    @Exclude
    public String tagId;
    /**
     * Keys are photo ids and values are time values. setPhotos keeps only non-negative ones.
     */
    private HashMap<String, Long> photos;
    // Tag attributes
    public TagData data;

    public Tag(){
        // Default constructor required for calls to DataSnapshot.getValue(Tag.class)
        data = new TagData();
        photos = new HashMap<>();
    }

    public Tag(String name) {
        data = new TagData();
        data.name = name;
        photos = new HashMap<>();
    }

    @Override
    @Exclude
    public HashMap<String, Object> toMap() {
        HashMap<String, Object> hashData = new HashMap<>();
        hashData.put("name", data.name);
        hashData.put("visible", data.visible);
        hashData.put("synced", data.synced);
        hashData.put("cloudId", data.cloudId);
        hashData.put("deleted", data.deleted);
        hashData.put("cover", data.cover);
        // Zero means the time was never set, since TagData leaves updatedTime at its default. The
        // stamp is stored back into data, so this call changes the tag.
        if(data.getUpdatedTime() == 0l){
            data.setUpdatedTime(System.currentTimeMillis());
        }
        hashData.put("updatedTime", data.getUpdatedTime());

        HashMap<String, Object> result = new HashMap<>();
        result.put("photos", getPhotos());
        result.put("data", hashData);

        return result;
    }

    @Override
    public String toString() {
        return data.name;
    }

    @Override
    public boolean equals(Object o) {
        Tag other = (Tag) o;
        return this.tagId.equals(other.tagId);
    }

    @Override
    public int compareTo(Tag t) {
        // UNSORTED sorts ahead of every other tag. Otherwise a larger updatedTime comes first, so
        // 200 sorts before 100.
        if (GlobalEnums.SystemTags.UNSORTED.toString().equals(this.tagId)) {
            return -1;
        } else if (GlobalEnums.SystemTags.UNSORTED.toString().equals(t.tagId)) {
            return 1;
        } else {
            return (Long.valueOf(t.data.getUpdatedTime())).compareTo(Long.valueOf(this.data.getUpdatedTime()));
        }
    }

    @Override
    public ArrayList<String> getPhotosInArray() {
        ArrayList<String> arrayPhotos = new ArrayList<>();
        // Returns the photo ids only and drops their time values.
        for (String key : getPhotos().keySet()) {
            arrayPhotos.add(key);
        }
        return arrayPhotos;
    }

    public HashMap<String, Long> getPhotos() {
        return photos;
    }

    /**
     * Builds a new map that keeps only entries valued zero or more, so an entry at -1 is dropped;
     * a null value throws on unboxing.
     */
    public void setPhotos(HashMap<String, Long> photos) {
        this.photos = new HashMap<>();
        for (Map.Entry<String, Long> entry : photos.entrySet()) {
            String key = entry.getKey();
            Long value = entry.getValue();
            if (value >= 0) {
                this.photos.put(key, value);
            }
        }
    }

    public String getLatestPhotoId(){
        /*Return the id of the photo with the greatest time value*/
        Map.Entry<String, Long> maxEntry = null;

        // Example: {a:5, c:5, b:3} gives c in any iteration order, because b is lower and on the 5
        // tie the greater id wins.
        for (Map.Entry<String, Long> entry : getPhotos().entrySet()) {
            if (maxEntry == null) {
                maxEntry = entry;
            } else if (entry.getValue().equals(maxEntry.getValue()) && entry.getKey().compareTo(maxEntry.getKey()) > 0) {
                // On equal time values, the greater photo id wins
                maxEntry = entry;
            } else if (entry.getValue().compareTo(maxEntry.getValue()) > 0){
                maxEntry = entry;
            }
        }

        // An empty photo map leaves maxEntry null, so this line throws.
        return maxEntry.getKey();
    }
}

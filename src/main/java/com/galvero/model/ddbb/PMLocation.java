/*
 * Groups photo ids under a location description and sorts locations alphabetically by that
 * description. The id "not_located" always sorts last. The id is marked @Exclude, so Firebase does
 * not map it to or from the stored object.
 */
package com.galvero.model.ddbb;

import com.google.firebase.database.Exclude;
import com.galvero.model.PMResult;

import java.util.ArrayList;

public class PMLocation implements PMResult, Comparable<PMLocation>{

    @Exclude
    public String id;
    public String description;
    public ArrayList<String> photos;

    public PMLocation(){
        // Default constructor required for calls to DataSnapshot.getValue(PMLocation.class)
        photos = new ArrayList<>();
    }

    @Override
    public String toString() {
        return description;
    }

    @Override
    public ArrayList<String> getPhotosInArray() {
        return photos;
    }

    @Override
    public int compareTo(PMLocation pmLocation) {
        if (this.id != null && this.id.equals("not_located")) {
            // Not located will be always the end of the list
            return 1;
        } else if ("not_located".equals(pmLocation.id)) {
            return -1;
        } else {
            // String.valueOf turns a null description on this side into "null" so the comparison
            // can run.
            return String.valueOf(this.description).compareTo(pmLocation.description);
        }
    }
}

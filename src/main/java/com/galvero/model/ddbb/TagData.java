package com.galvero.model.ddbb;

import java.io.Serializable;

/**
 * Tag attributes; updatedTime stays 0 until set, and Tag.toMap treats 0 as unset.
 */
public class TagData implements Serializable {
    public String name;
    public boolean visible;
    /*synced represents the fact that a tag is synced to the cloud*/
    public boolean synced;
    public String cloudId;
    public String cover;
    public boolean deleted;
    private long updatedTime;

    /**
     * visible starts false and updatedTime starts at 0.
     */
    public TagData(){
        cloudId = "";
        cover = "";
        deleted = false;
        synced = false;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}

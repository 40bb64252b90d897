/*
 * Records one user action on a photo: its type, the photo, and the tag ids before and after, with
 * a saved flag. The constructors that take a photo start unsaved.
 */
package com.galvero.model;

import com.galvero.model.ddbb.Photo;

import java.io.Serializable;

public class Action implements Serializable {
    public enum ACTION_TYPE {
        SWIPE_LEFT, SWIPE_RIGHT, TAG, REMOVE_TAG, DELETE
    }

    public ACTION_TYPE mAction;
    public Photo mPhoto;
    public String mPreviousTagId;
    public String mNewTagId;
    public boolean mIsSaved;

    public Action(ACTION_TYPE action, Photo photo, String previousTagId, String newTagId) {
        mAction = action;
        mIsSaved = false;
        mPhoto = photo;
        mPreviousTagId = previousTagId;
        mNewTagId = newTagId;
    }

    public Action(ACTION_TYPE action, Photo photo) {
        mAction = action;
        mIsSaved = false;
        mPhoto = photo;
        mPreviousTagId = null;
        mNewTagId = null;
    }

    /**
     * Only this type-only constructor starts as saved, with no photo or tag ids.
     */
    public Action(ACTION_TYPE action) {
        mAction = action;
        mIsSaved = true;
        mPhoto = null;
        mPreviousTagId = null;
        mNewTagId = null;
    }
}

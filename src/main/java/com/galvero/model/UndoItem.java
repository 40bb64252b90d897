/*
 * Describes one undoable step: an undo action type, an optional Entity such as a photo or tag, and
 * an optional photo id. Each constructor sets more of these than the last, and any field not
 * passed stays null.
 */
package com.galvero.model;

public class UndoItem {
    public enum ACTION_TYPE {
        UNDO_SWIPE_LEFT, UNDO_SWIPE_RIGHT, UNDO_TAG, UNDO_DELETE, UNDO_REMOVE_TAG
    }

    private ACTION_TYPE mAction;
    private Entity mEntity;

    public ACTION_TYPE getmAction() {
        return mAction;
    }

    public void setmAction(ACTION_TYPE mAction) {
        this.mAction = mAction;
    }

    public Entity getmEntity() {
        return mEntity;
    }

    public void setmEntity(Entity mEntity) {
        this.mEntity = mEntity;
    }

    /**
     * Unlike the other two fields, this one is public and has no accessors.
     */
    public String mPhotoId;

    public UndoItem(ACTION_TYPE action) {
        setmAction(action);
    }

    public UndoItem(ACTION_TYPE action, Entity entity) {
        setmAction(action);
        setmEntity(entity);
    }

    public UndoItem(ACTION_TYPE action, Entity entity, String photoId) {
        setmAction(action);
        setmEntity(entity);
        mPhotoId = photoId;
    }
}

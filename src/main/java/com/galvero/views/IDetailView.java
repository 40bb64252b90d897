package com.galvero.views;

import com.galvero.model.ddbb.Photo;

/**
 * Contract for the single photo detail screen, covering trash, backup, tagging and progress
 * dialogs.
 */
public interface IDetailView {

    /**
     * Function to navigate to a different activity were we can see all pictures (automatic libraries too)
     */
    void showOnlyPhoto();

    /**
     * Function to add a photo to the trash list
     *
     * @param p photo we want to list
     */
    void addTrashedPhoto(Photo p);

    /**
     * Function to show the undo button when removing a photo
     *
     * @param show true to show it, false to hide it
     */
    void showUndo(boolean show);

    /**
     * Function to remove photo. Activity will finish itself after this step.
     */
    void delete();

    /**
     * Function to activate/deactivate the backup feature
     *
     * @param state enable or disable backup
     */
    void enableBackup(boolean state);

    /**
     * Function to properly update the status of the backup option on the menu
     */
    void updateMenuActionButtons();

    /**
     * Function to show a snackbar on the screen
     *
     * @param msg text we want to show on the snackbar
     */
    void showSnackBar(String msg);

    /**
     * Function to show a waiting dialog with a progress bar to user while doing a certain (long) process.
     */
    void showWaitingDialog();

    /**
     * Function to hide the waiting dialog we previously showed to the user
     */
    void hideWaitingDialog();

    /**
     * Function to show the progress of the uploading files
     */
    void showUploadingDialog();

    /**
     * Function to update the progress bar
     *
     * @param progress current status in percentage
     */
    void updateUploadingDialog(int progress);

    /**
     * Function to hide the uploading dialog once operations have finished
     */
    void hideUploadingDialog();

    /**
     * Function to tag a photo
     *
     * @param tagId
     * @param tagColor
     * @param tagName
     * @param tagged
     */
    void tagPhoto(String tagId, String tagColor, String tagName, boolean tagged);

    /**
     * Function for updating the name from a tag.
     *
     * @param id   tag's id
     * @param name new name
     */
    void updateTagName(String id, String name);
}

package com.galvero.views;

import com.galvero.model.ddbb.Photo;

import java.util.ArrayList;

/**
 * Contract for the photo grid screen, covering selection, trash counter, undo and cover photo.
 */
public interface IGridView {

    /**
     * Function to populate the grid with data (photos)
     *
     * @param photos list of photo to show
     */
    void populateGridView(ArrayList<Photo> photos);

    /**
     * Function to update data into the grid
     *
     * @param photos
     */
    void updateGridView(ArrayList<Photo> photos);

    /**
     * Function to update the counter showing the status of the trash
     *
     * @param length current elements in trash
     */
    void updatePhotoCounter(int length);

    /**
     * Function to update the toolbar icons in order to show the user what is he able to do
     */
    void updateToolbarStatus();

    /**
     * Function to change the toolbar's title
     *
     * @param txt we want to show on the title
     */
    void updateTagName(String txt);

    /**
     * Function to clear already selected options
     */
    void clearSelected();

    /**
     * Function to change the undo's status in the menu bar
     *
     * @param length elements counter
     * @param clear  true to show undo button, false to hide it
     */
    void showUndo(int length, boolean clear);

    /**
     * Function to set a particular photo as the current cover photo
     *
     * @param photo photo's uid
     */
    void setCoverPhoto(String photo);

    /**
     * Function for navigate back to the caller activity (when no elements are selected in the trash)
     */
    void navigateBack();

    /**
     * Function to update the current status on the UI. Delete button, tag button and disable the no where (from trash).
     */
    void updateUI();

    /**
     * Function to show a snackbar on the screen
     *
     * @param msg text we want to show on the snackbar
     */
    void showSnackBar(String msg);

    /**
     * Function to enable the DeselectAll button on the menu
     *
     * @param enable
     */
    void enableDeselectAll(boolean enable);

    /**
     * Function to enable the SelectAll button on the menu
     *
     * @param enable
     */
    void enableSelectAll(boolean enable);

    /**
     * Function to show a waiting dialog with a progress bar to user while doing a certain (long) process.
     */
    void showWaitingDialog();

    /**
     * Function to hide the waiting dialog we previously showed to the user
     */
    void hideWaitingDialog();
}

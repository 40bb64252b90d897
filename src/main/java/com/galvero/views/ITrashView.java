package com.galvero.views;

import com.galvero.model.ddbb.Photo;

import java.util.ArrayList;

/**
 * Contract for the trash screen. Photos arrive three ways: populateGrid for the first fill,
 * updateGridView to refresh, and reloadGridView to reload. Only SelectAll has a toggle here. Show
 * and hide the waiting dialog as a pair.
 */
public interface ITrashView {

    /**
     * Function to populate the grid with data (photos)
     *
     * @param photos list of photo to show
     */
    void populateGrid(ArrayList<Photo> photos);

    /**
     * Function to update data into the grid
     *
     * @param photos
     */
    void updateGridView(ArrayList<Photo> photos);


    /**
     * Function to reaload the grid with data (photos)
     *
     * @param photos list of photo to show
     */
    void reloadGridView(ArrayList<Photo> photos);

    /**
     * Function to clear already selected options
     */
    void clearSelected();

    /**
     * Function to enable/disable actions and menu on the toolbar
     *
     * @param enable
     */
    void enableMenu(boolean enable);

    /**
     * Function to show information about the empty trash.
     */
    void showEmptyTrash();

    /**
     * Function to show a waiting dialog with a progress bar to user while doing a certain (long) process.
     */
    void showWaitingDialog();

    /**
     * Function to hide the waiting dialog we previously showed to the user
     */
    void hideWaitingDialog();

    /**
     * Function to show a snackbar on the screen
     *
     * @param msg text we want to show on the snackbar
     */
    void showSnackBar(String msg);

    /**
     * Function to enable the SelectAll button on the menu
     *
     * @param enable
     */
    void enableSelectAll(boolean enable);

}

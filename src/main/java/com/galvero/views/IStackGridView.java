package com.galvero.views;

import com.galvero.model.ddbb.Photo;

import java.util.ArrayList;

/**
 * Contract for a stack's photo grid. showWaitingDialog and hideWaitingDialog are paired.
 * showUndo's clear flag true shows the undo button, and length is the element count. The SelectAll
 * and DeselectAll buttons are enabled separately, so callers set both to match the current
 * selection.
 */
public interface IStackGridView {

    /**
     * Function to show a waiting dialog with a progress bar to user while doing a certain (long) process.
     */
    void showWaitingDialog();

    /**
     * Function to hide the waiting dialog we previously showed to the user
     */
    void hideWaitingDialog();

    /**
     * Function to enable/disable actions and menu on the toolbar
     *
     * @param enable
     */
    void enableMenu(boolean enable);

    /**
     * Function to update the undo's status in the menu bar
     *
     * @param length elements counter
     * @param clear  true to show undo button, false to hide it
     */
    void showUndo(int length, boolean clear);

    /**
     * Function to update the current status on the UI. Delete button, tag button and disable the no where (from trash).
     */
    void updateUI();

    /**
     * Function to populate the grid with data (photos)
     *
     * @param photos list of photo to show
     */
    void populateGrid(ArrayList<Photo> photos);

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
}

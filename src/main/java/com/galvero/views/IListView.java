package com.galvero.views;

import com.galvero.model.ddbb.PMDate;
import com.galvero.model.ddbb.PMLocation;
import com.galvero.model.ddbb.Tag;

import java.util.ArrayList;

/**
 * Contract for the dates, locations and tags lists. The tag edits work on adapter positions.
 */
public interface IListView {

    /**
     * Function to show a waiting dialog with a progress bar to user while doing a certain (long) process.
     */
    void showWaitingDialog();

    /**
     * Function to hide the waiting dialog we previously showed to the user
     */
    void hideWaitingDialog();


    /**
     * Function to populate the list with information about dates.
     */
    void populateDatesList(ArrayList<PMDate> dates);

    /**
     * Function to populate the list with information about locations.
     */
    void populateLocationsList(ArrayList<PMLocation> locations);

    /**
     * Function to populate the list with information about tags.
     */
    void populateTagList(ArrayList<Tag> tags);

    /**
     * Function to add a particular tag into the list
     *
     * @param position position in adapter
     * @param tag      Element we want to add
     */
    void addTag(int position, Tag tag);

    /**
     * Function to remove a particular tag into the list
     *
     * @param position position in adapter
     */
    void removeTag(int position);

    /**
     * Function to change text from a tag
     *
     * @param position position in adapter
     * @param tag      Tag element we want to modify
     */
    void updateTag(int position, Tag tag);

    /**
     * Function to change information of a tag in the toolbar menu. Only shown when diff. than 0
     *
     * @param val counter with the elements of the trash
     */
    void updateDeletedCounter(int val);
}

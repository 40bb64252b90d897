package com.galvero.views;

import com.galvero.model.PMResult;

import java.util.ArrayList;

/**
 * Contract for search. populateSearchList takes a scrolling flag alongside the results, and
 * clearGridView empties the grid before it is filled again.
 */
public interface ISearchView {

    /**
     * Function to populate a list with results!
     *
     * @param result list of results
     */
    void populateSearchList(ArrayList<PMResult> result, boolean scrolling);

    /**
     * Function to clear the current content on the grid view
     */
    void clearGridView();

    /**
     * Function to populate a grid with photos!
     *
     * @param result list of photos
     */
    void populateSearchGrid(PMResult result);

}

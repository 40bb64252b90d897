package com.galvero.views;

import com.galvero.model.ddbb.Tag;

import java.util.ArrayList;

/**
 * Contract for the tag chooser dialog. The header and tag-label methods come in show/hide pairs.
 */
public interface IDialogView {

    /**
     * Function to populate the flowlayout (gray chips) with the tags in the user database.
     *
     * @param tags list of tags on GalveRo
     */
    void populateFlowLayoutWithTags(ArrayList<Tag> tags);

    /**
     * Function to populate the flowlayout (gray chips) with the tags in the user database.
     * A tag will be added if its name is equal to 'tagToFind', and its state is set to 'selected'.
     *
     * @param tags     list of tags on PicMake
     * @param tagToFind tag's name
     */
    void populateFlowLayoutWithTagsAndCreate(ArrayList<Tag> tags, String tagToFind);

    /**
     * Function called to hide information about tags (usually an extract message for the tag)
     */
    void hideTagAsLabel();

    /**
     * Function called to show information about tags (usually an extract message for the tag)
     */
    void showTagAsLabel();

    /**
     * Function called to hide the dialog's header
     */
    void hideHeader();

    /**
     * Function called to show the dialog's header
     */
    void showHeader();

}

package com.galvero.views;

import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;

import java.util.ArrayList;

/**
 * Contract for the swipeable photo stack. The front card is the top photo, and the back card is
 * usually the second photo in the stack.
 */
public interface IStackView {

    /**
     * Function to populate the menu with information about tags on the db.
     *
     * @param tags collection of tags to add into the menu
     */
    void populateTagList(ArrayList<Tag> tags);

    /**
     * Function to update the status of the menu and its elements.
     */
    void updateMenuItem(boolean enabled);


    /**
     * Function to show a waiting dialog with a progress bar to user while doing a certain (long) process.
     *
     * @param showSpinner set to false to not show spinner
     */
    void showWaitingDialog(boolean showSpinner);

    /**
     * Function to hide the waiting dialog we previously showed to the user
     */
    void hideWaitingDialog();

    /**
     * Function to show an animation to inform that we are (re)filling the stack with some data
     *
     * @param show true to show it, false to remove it
     */
    void setFindingPictures(boolean show);

    /**
     * Function to hide the progress bar on the footer from membership
     */
    void hideProgressBar();

    /**
     * Function to show the information page to tell user what to do next.
     *
     * @param show false if we want to dismiss it
     */
    void showEndOfStack(boolean show);

    /**
     * Function to navigate to the no where screen from the trash
     */
    void setNavigateToNoWhereScreen();

    /**
     * Function to show a snackbar on the screen
     *
     * @param msg text we want to show on the snackbar
     */
    void showSnackBar(String msg);

    /**
     * Lock buttons and grid while animations are going on
     */
    void lockUI();

    /**
     * Unlock buttons and grid while animations are going on
     */
    void unlockUI();

    /**
     * Function to launch the tag search engine on GalveRo
     *
     * @param photo photo on the top of the stack
     */
    void navigateToSearchTag(Photo photo);

    /**
     * Function to set the text of the current tag
     */
    void setTag(String text);

    /**
     * Function to prepare the front card to be viewed by the user.
     * Basically it update the pictures and related labels.
     */
    void setFrontCard(Photo photo, boolean backup);

    /**
     * Function to show on the back the next picture on the stack.
     *
     * @param nextPhoto This is usually the one we can find in the second position on the current stack.
     *                  Description, date and location can be found in this object.
     */
    void setBackCard(Photo nextPhoto);

    /**
     * Function to make the front card invisible.
     * Usually it will be done by the swipe detection library.
     */
    void setFrontInvisible();

    /**
     * Function to show on the background the last picture on the stack.
     * The current status of the front card doesn't matter.
     */
    void setBackcardWithEnd();

    /**
     * Function to update the status for the drawer menu with details about the current account.
     */
    void updateBackupStatus();

    /**
     * Function to set the photo as the previous picture on the stack or as the first one.
     * The status of front card doesn't matter on this case.
     *
     * @param previousPhoto previous picture on the stack
     */
    void setPreviousCard(Photo previousPhoto);

    /**
     * Function to update the background image with the given photo
     *
     * @param photo background photo
     */
    void updateBackgroundImage(Photo photo);

    /**
     * Function to swipe a card to bottom.
     */
    void onSwipeBottom();

    /**
     * Function to swipe a card to top.
     */
    void onSwipeTop();

    /**
     * Function to swipe a card to left.
     *
     * @param hasAction shows if we should update the view or not.
     * @param isDrawing flag to know if pictures are being refill on this stack or not.
     */
    void onSwipeLeft(boolean hasAction, boolean isDrawing);

    /**
     * Function to swipe a card to right.
     *
     * @param hasAction shows if we should update the view or not.
     */
    void onSwipeRight(boolean hasAction);

    /**
     * Function to move photos to trash folder.
     */
    void onDelete();

    /**
     * Function to make this stack normal. It means that no tags, system's stack is picked.
     */
    void onNormal();

    /**
     * Function to apply/show the current tag into the fragment.
     */
    void onTag();
}

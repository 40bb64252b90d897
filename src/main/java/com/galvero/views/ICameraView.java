package com.galvero.views;

import com.galvero.model.ddbb.Tag;

/**
 * Contract for the camera screen. getOrientation is the only method that returns data to the
 * caller.
 */
public interface ICameraView {

    /**
     * Function that changes the icon for the flash (on, off, auto)
     *
     * @param mode flash mode
     */
    void setFlashIcon(String mode);

    /**
     * Function to change the thumbnail view into the stack's first picture
     *
     * @param uri
     */
    void setThumbnailStack(String uri);

    /**
     * Function to start the preview from the camera surface view
     */
    void startPreview();

    /**
     * Function to close camera. If camera is reaquired for a second time, it start the camera again
     */
    void closeCamera();

    /**
     * Function to open camera safety
     */
    void openCamera();

    /**
     * Function to show the shutter animation
     */
    void showShutterAnimation();

    /**
     * Function to set set a capsule background behind the stack's counter
     *
     * @param drawBackground true for showing it, false for removing it
     */
    void setStackShadow(boolean drawBackground);

    /**
     * Function to show the stack's counter
     *
     * @param value new value for the counter
     */
    void setShooterCounter(int value);

    /**
     * Function to get the current orientation
     */
    int getOrientation();

    /**
     * Function that set the button as unlocked. User can swipe left to use it.
     */
    void unlockShooter();

    /**
     * Function that set the button as locked. User cannot swipe left to use it.
     */
    void lockShooter();

    /**
     * Function to show in the screen the status from the tag
     *
     * @param tag tag we want to show, null to remove it from the screen
     */
    void setLockedTag(Tag tag);

    /**
     * Function to hide the sticker showed in the upper right side from the screen.
     * Only makes sense when displaying a tag.
     *
     * @param hide true to disappear it, false to show it again.
     */
    void showTaggedLayout(boolean hide);
}

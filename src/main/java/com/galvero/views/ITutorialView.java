package com.galvero.views;

/**
 * Called once the user finishes the tutorial.
 */
public interface ITutorialView {

    /**
     * Function to navigate to the MainActivity panel when user has finish the tutorial
     */
    void navigate();
}

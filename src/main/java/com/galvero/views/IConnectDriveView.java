package com.galvero.views;

/**
 * Navigation-only contract for the drive connection screen.
 */
public interface IConnectDriveView {

    /**
     * Function to exit from the activity
     */
    void navigateToHome();

    /**
     * Function to navigate back to backup activity to chose a different provider
     */
    void navigateToBackupSettings();

    /**
     * Function to show the dialog to inform user about how delete all current backup
     */
    void showResetDialog();
}

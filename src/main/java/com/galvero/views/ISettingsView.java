package com.galvero.views;

public interface ISettingsView {

    /**
     * Opens the backup provider settings.
     */
    void navigateToBackupSettings();

    /**
     * Opens the drive connection screen.
     */
    void navigateToConnectDrive();

    /**
     * Signs the current user out of Firebase.
     */
    void firebaseLogout();

    /**
     * Function to show a waiting dialog with a progress bar to user while doing a certain (long) process.
     */
    void showWaitingDialog();

    /**
     * Function to hide the waiting dialog we previously showed to the user
     */
    void hideWaitingDialog();

    /**
     * Function to show information about the free space we currently have if we enable the backup system
     */
    void showFreeSpaceDialog();
}

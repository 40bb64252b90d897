package com.galvero.views;

import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;

/**
 * Contract for the backup settings screen. Every argument is display data or a resource id; no
 * method returns a value.
 */
public interface IBackupView {

    /**
     * Function to finish the activity and return back
     */
    void onBack();

    /**
     * Function to show a dialog with a message to the user
     *
     * @param title   title we want to show in the dialog
     * @param message message we want to show in the dialog
     */
    void showDialog(@StringRes int title, @StringRes int message);

    /*
     * Set the icon from the current provider
     */
    void setBackupProviderIcon(@DrawableRes int resId);

    /**
     * Function to set the account's email on the header
     *
     * @param email email from the user
     */
    void setAccountEmail(String email);

    /**
     * Function to show the storage space from the account
     *
     * @param usage usage's text built with BackupService.calculateStorageUsage
     */
    void setAccountUsage(String usage);
}

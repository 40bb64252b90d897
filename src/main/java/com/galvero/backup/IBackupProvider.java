/*
 * Declares what a cloud backup provider offers for photos, which it stores as files, and tags,
 * which it stores as folders. It also declares the callbacks through which each asynchronous
 * operation reports its result.
 */
package com.galvero.backup;

import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;

public interface IBackupProvider {

    void createFile(Tag tag, Photo photo, OnFileCreated listener);
    void downloadFile(Photo photo, OnDownloadCompleted callback);
    void downloadThumbnail(Photo photo, OnDownloadCompleted callback);
    void createFolder(String folderName, OnFolderCreated listener);
    void createRootGalveRoFolder(OnFolderCreated listener);
    void deleteFile(Photo photo, OnFileDeleted listener);
    void deleteFolder(Tag tag, OnFileDeleted listener);
    void getChildrenInFolder(Tag tag, OnSearchCompleted listener);
    void renameFolder(Tag tag, String newName, OnFileUpdated listener);
    void moveFile(Photo photo, Tag tag, OnFileUpdated listener);
    int getLogoIcon();
    int getLogoutTitle();
    int getLogoutMsg();
    boolean isAvailable();
    void getAccountEmail(final Callback callback);
    void getAccountUsage(final Callback callback);
    void disconnect(final Callback callback);

    /**
     * onComplete carries text such as an email address or formatted usage; disconnect in
     * GDriveProvider passes null.
     */
    interface Callback {
        void onComplete(String text);
        void onError(Exception e);
    }

    /**
     * A single boolean result, with false covering every failure and no cause given.
     */
    interface OnFileUpdated {
        void onCompleted(boolean updated);
    }

    interface OnSearchCompleted {
        /**
         * count is the number of direct children, files and folders together.
         */
        void onCompleted(int count);
        void onFailure();
    }

    interface OnFileCreated {
        /**
         * fileId is the provider's id for the created or reused item.
         */
        void onSuccess(String fileId);
        void onFailure();
    }

    interface OnFolderCreated {
        void onSuccess(String fileId);
        void onFailure();
    }

    interface OnFileDeleted {
        void onCompleted(boolean deleted);
    }

    interface OnDownloadCompleted {
        void onSuccess(java.io.File file);
        void onFailure();
    }

}

/*
 * Uploads one photo through DropboxTask: call resolves the tag folder's current path by id and
 * streams the local file to it in the background. The resulting FileMetadata, or any exception,
 * goes to the Callback on the main thread.
 */
package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Uploads the photo's local file (internalId) into the tag's folder as "<hash>.<ext>". The name is
 * the content hash, so uploading the same photo again overwrites the same file.
 */
public class UploadFileTask extends DropboxTask<FileMetadata> {

    public interface Callback {
        void onUploadComplete(FileMetadata metadata);

        void onError(Exception e);
    }

    private final Tag mTag;
    private final Photo mPhoto;
    private final Callback mCallback;

    public UploadFileTask(Tag tag, Photo photo, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mTag = tag;
        mPhoto = photo;
        mCallback = callback;
    }

    @Override
    protected FileMetadata call() throws Exception {
        // A tag folder now at "/Cats" and a photo with hash "ab12" and internalId ".../IMG.jpg"
        // give "/Cats/ab12.jpg". An internalId without an extension gives "/Cats/ab12".
        String remotePath = pathOf(mTag.data.cloudId) + "/" + fileNameOf(mPhoto);
        // The local file is closed whether or not the upload succeeds, and a missing file fails
        // here with FileNotFoundException.
        try (InputStream in = new FileInputStream(mPhoto.data.internalId)) {
            // OVERWRITE replaces a file already at that path instead of failing or renaming the
            // new one.
            return mDbxClient.files().uploadBuilder(remotePath).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
        }
    }

    @Override
    protected void onResult(FileMetadata result) {
        mCallback.onUploadComplete(result);
    }

    @Override
    protected void onFailure(Exception e) {
        mCallback.onError(e);
    }
}

/*
 * Runs the move in the background through DropboxTask. Both ends are resolved by Dropbox id at
 * call time, and the file's resulting metadata, or any exception, is reported to the Callback on
 * the main thread.
 */
package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;

/**
 * Moves the photo's file (by its id) into the new tag's folder, keeping its name. A file already
 * in that folder is left where it is.
 */
public class MoveFileTask extends DropboxTask<Metadata> {

    public interface Callback {
        void onSuccess(Metadata metadata);

        void onError(Exception exception);
    }

    private final Photo mPhoto;
    private final Tag mNewTag;
    private final Callback mCallback;

    public MoveFileTask(Photo photo, Tag newTag, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mPhoto = photo;
        mNewTag = newTag;
        mCallback = callback;
    }

    @Override
    protected Metadata call() throws Exception {
        // The target folder's current path is looked up first because moveV2 needs a destination
        // path, while the tag only keeps an id.
        String folderPath = pathOf(mNewTag.data.cloudId);
        Metadata file = mDbxClient.files().getMetadata(mPhoto.data.cloudId);
        // The comparison ignores case, so a file at "/Cats/ab12.jpg" with the target "/cats" is
        // not moved and its current metadata is returned.
        if (parentOf(file).equalsIgnoreCase(folderPath)) {
            return file;
        }
        return mDbxClient.files().moveV2(mPhoto.data.cloudId, folderPath + "/" + file.getName()).getMetadata();
    }

    @Override
    protected void onResult(Metadata result) {
        mCallback.onSuccess(result);
    }

    @Override
    protected void onFailure(Exception e) {
        mCallback.onError(e);
    }
}

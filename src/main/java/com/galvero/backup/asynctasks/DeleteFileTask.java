package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.Metadata;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;

/**
 * Deletes a photo's file or a tag's folder (with what it holds) by its Dropbox id. Something that
 * is already gone counts as deleted and is reported with null metadata.
 */
public class DeleteFileTask extends DropboxTask<Metadata> {

    public interface Callback {
        void onSuccess(Metadata metadata);

        void onError(Exception exception);
    }

    private final String mCloudId;
    private final Callback mCallback;

    public DeleteFileTask(Photo photo, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mCloudId = photo.data.cloudId;
        mCallback = callback;
    }

    public DeleteFileTask(Tag tag, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mCloudId = tag.data.cloudId;
        mCallback = callback;
    }

    @Override
    protected Metadata call() throws Exception {
        try {
            return mDbxClient.files().deleteV2(mCloudId).getMetadata();
        } catch (DeleteErrorException e) {
            if (e.errorValue.isPathLookup() && e.errorValue.getPathLookupValue().isNotFound()) {
                return null;
            }
            throw e;
        }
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

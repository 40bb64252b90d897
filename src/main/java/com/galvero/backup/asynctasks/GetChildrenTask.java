/*
 * Wraps one folder listing in a DropboxTask: call runs in the background, and the ListFolderResult
 * or the thrown exception reaches the Callback on the main thread.
 */
package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ListFolderResult;
import com.galvero.model.ddbb.Tag;

/**
 * Lists the entries directly inside the tag's folder (first page only).
 */
public class GetChildrenTask extends DropboxTask<ListFolderResult> {

    public interface Callback {
        void onSuccess(ListFolderResult listFolderResult);

        void onError(Exception exception);
    }

    private final Tag mFolder;
    private final Callback mCallback;

    public GetChildrenTask(Tag folder, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mFolder = folder;
        mCallback = callback;
    }

    @Override
    protected ListFolderResult call() throws Exception {
        // The folder is addressed by its Dropbox id rather than a path, so a renamed or moved tag
        // folder is still listed. Only direct entries come back, and the result's hasMore and
        // cursor tell whether further pages exist.
        return mDbxClient.files().listFolder(mFolder.data.cloudId);
    }

    @Override
    protected void onResult(ListFolderResult result) {
        mCallback.onSuccess(result);
    }

    @Override
    protected void onFailure(Exception e) {
        mCallback.onError(e);
    }
}

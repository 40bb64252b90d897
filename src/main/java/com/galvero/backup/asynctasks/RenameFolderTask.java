package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.galvero.model.ddbb.Tag;

/**
 * Gives the tag's folder (found by its id) the name newName in the same parent folder. A folder
 * that already has that name is left as it is.
 */
public class RenameFolderTask extends DropboxTask<Metadata> {

    public interface Callback {
        void onComplete(Metadata result);

        void onError(Exception e);
    }

    private final Tag mTag;
    private final String mNewName;
    private final Callback mCallback;

    public RenameFolderTask(Tag tag, String newName, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mTag = tag;
        mNewName = newName;
        mCallback = callback;
    }

    @Override
    protected Metadata call() throws Exception {
        Metadata folder = mDbxClient.files().getMetadata(mTag.data.cloudId);
        if (folder.getName().equals(mNewName)) {
            return folder;
        }
        return mDbxClient.files().moveV2(mTag.data.cloudId, parentOf(folder) + "/" + mNewName).getMetadata();
    }

    @Override
    protected void onResult(Metadata result) {
        mCallback.onComplete(result);
    }

    @Override
    protected void onFailure(Exception e) {
        mCallback.onError(e);
    }
}

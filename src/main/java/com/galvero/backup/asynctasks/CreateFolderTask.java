/*
 * Runs one folder creation in the background through DropboxTask, on the path joined in the
 * constructor. The base class then hands the folder's metadata to Callback.onComplete, or any
 * exception thrown along the way to Callback.onError, on the main thread.
 */
package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.Metadata;

/**
 * Creates parentPath/folderName. A folder already there counts as created and is reported as it
 * is, the same find-or-create the Drive provider does; the caller reports its id.
 */
public class CreateFolderTask extends DropboxTask<Metadata> {

    public interface Callback {
        void onComplete(Metadata metadata);

        void onError(Exception e);
    }

    private final String mPath;
    private final Callback mCallback;

    public CreateFolderTask(String parentPath, String folderName, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        // parentPath is used as given: "/photos" and "cats" give "/photos/cats", and an empty
        // parentPath gives "/cats".
        mPath = parentPath + "/" + folderName;
        mCallback = callback;
    }

    @Override
    protected Metadata call() throws Exception {
        try {
            // autorename is false, so a name clash raises CreateFolderErrorException instead of
            // creating a renamed copy.
            return mDbxClient.files().createFolderV2(mPath, false).getMetadata();
        } catch (CreateFolderErrorException e) {
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isConflict()) {
                Metadata existing = mDbxClient.files().getMetadata(mPath);
                // A file with the same name is not taken as the folder, so the original exception
                // is rethrown.
                if (existing instanceof FolderMetadata) {
                    return existing;
                }
            }
            throw e;
        }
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

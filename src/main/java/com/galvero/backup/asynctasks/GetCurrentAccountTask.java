/*
 * Runs the account lookup through DropboxTask, so it happens in the background and its FullAccount
 * or exception reaches the Callback on the main thread.
 */
package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Fetches the account the client's token belongs to.
 */
public class GetCurrentAccountTask extends DropboxTask<FullAccount> {

    public interface Callback {
        void onComplete(FullAccount result);

        void onError(Exception e);
    }

    private final Callback mCallback;

    public GetCurrentAccountTask(DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mCallback = callback;
    }

    @Override
    protected FullAccount call() throws Exception {
        // An invalid or revoked token shows up here as an exception that is passed to onError.
        return mDbxClient.users().getCurrentAccount();
    }

    @Override
    protected void onResult(FullAccount result) {
        mCallback.onComplete(result);
    }

    @Override
    protected void onFailure(Exception e) {
        mCallback.onError(e);
    }
}

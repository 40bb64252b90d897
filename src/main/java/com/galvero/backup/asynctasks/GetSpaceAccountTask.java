/*
 * Runs the space-usage query through DropboxTask: the request happens in the background, and the
 * SpaceUsage or the exception it threw is delivered to the Callback on the main thread.
 */
package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.SpaceUsage;

/**
 * Fetches the account's used space and allocation.
 */
public class GetSpaceAccountTask extends DropboxTask<SpaceUsage> {

    public interface Callback {
        void onComplete(SpaceUsage result);

        void onError(Exception e);
    }

    private final Callback mCallback;

    public GetSpaceAccountTask(DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mCallback = callback;
    }

    @Override
    protected SpaceUsage call() throws Exception {
        // SpaceUsage holds the used bytes and an allocation that is either individual or team, so
        // a reader checks which kind it is before taking its total.
        return mDbxClient.users().getSpaceUsage();
    }

    @Override
    protected void onResult(SpaceUsage result) {
        mCallback.onComplete(result);
    }

    @Override
    protected void onFailure(Exception e) {
        mCallback.onError(e);
    }
}

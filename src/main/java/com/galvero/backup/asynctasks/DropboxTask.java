package com.galvero.backup.asynctasks;

import android.os.AsyncTask;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.Metadata;
import com.galvero.model.ddbb.Photo;

import org.apache.commons.io.FilenameUtils;

import java.io.File;

/**
 * Shared shape of the Dropbox tasks: the call runs in doInBackground, and its result or the
 * exception it threw is handed to the task's Callback from onPostExecute, on the main thread.
 * Any exception counts as a failure (the SDK also throws unchecked ones, e.g. for a null or
 * malformed path), and so does a client that DropboxClientFactory has not initialised.
 */
abstract class DropboxTask<R> extends AsyncTask<Void, Void, R> {

    protected final DbxClientV2 mDbxClient;
    private Exception mException;

    DropboxTask(DbxClientV2 dbxClient) {
        mDbxClient = dbxClient;
    }

    protected abstract R call() throws Exception;

    protected abstract void onResult(R result);

    protected abstract void onFailure(Exception e);

    @Override
    protected final R doInBackground(Void... params) {
        if (mDbxClient == null) {
            mException = new IllegalStateException("Dropbox client is not initialised");
            return null;
        }
        try {
            return call();
        } catch (Exception e) {
            mException = e;
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        if (mException != null) {
            onFailure(mException);
        } else {
            onResult(result);
        }
    }

    /**
     * Current path of a folder or file given by its Dropbox id ("id:..."), so that a tag folder is
     * found even after it was moved or renamed.
     */
    protected String pathOf(String cloudId) throws Exception {
        return mDbxClient.files().getMetadata(cloudId).getPathDisplay();
    }

    protected static String parentOf(Metadata metadata) {
        String path = metadata.getPathDisplay();
        return path.substring(0, path.lastIndexOf('/'));
    }

    /**
     * Remote name of a photo, "<hash>.<extension of internalId>", the name the services record in
     * the photo's paths after a backup or move.
     */
    protected static String fileNameOf(Photo photo) {
        String extension = photo.data.internalId == null ? "" : FilenameUtils.getExtension(photo.data.internalId);
        return extension.isEmpty() ? photo.data.hash : photo.data.hash + "." + extension;
    }

    /**
     * Local cache file for downloads. java.io.tmpdir is the app's cache directory on Android.
     */
    protected static File cacheFile(String folder, String name) {
        File dir = new File(System.getProperty("java.io.tmpdir"), folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("Cannot create " + dir);
        }
        return new File(dir, name);
    }
}

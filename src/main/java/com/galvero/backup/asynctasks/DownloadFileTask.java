/*
 * Fetches one photo's full file in the background through DropboxTask. It writes into a ".part"
 * file next to the cache target and renames it only after the whole download succeeded, so the
 * cache check in call never sees a half-written file. The File goes to onDownloadComplete, and any
 * failure goes to onError.
 */
package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.galvero.model.ddbb.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads the photo's file into the cache as "<hash>.<ext>". The name is the content hash, so a
 * file already in the cache is reused.
 */
public class DownloadFileTask extends DropboxTask<File> {

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    private final Photo mPhoto;
    private final Callback mCallback;

    public DownloadFileTask(Photo photo, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mPhoto = photo;
        mCallback = callback;
    }

    @Override
    protected File call() throws Exception {
        // Full files live in "dropbox" and thumbnails in "dropbox-thumbnails", so a photo's
        // "<hash>.jpg" and its thumbnail never replace each other.
        File file = cacheFile("dropbox", fileNameOf(mPhoto));
        if (file.isFile()) {
            return file;
        }
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            mDbxClient.files().download(mPhoto.data.cloudId).download(out);
        } catch (Exception e) {
            // A failed download leaves no partial file behind.
            part.delete();
            throw e;
        }
        // renameTo reports failure by returning false rather than throwing, so the result is
        // checked and turned into an exception.
        if (!part.renameTo(file)) {
            part.delete();
            throw new IllegalStateException("Cannot write " + file);
        }
        return file;
    }

    @Override
    protected void onResult(File result) {
        mCallback.onDownloadComplete(result);
    }

    @Override
    protected void onFailure(Exception e) {
        mCallback.onError(e);
    }
}

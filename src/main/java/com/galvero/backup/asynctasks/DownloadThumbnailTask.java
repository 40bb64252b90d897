/*
 * Fetches a small preview of one photo in the background through DropboxTask. It uses the same
 * write-to-".part"-then-rename steps as the full download, so only complete thumbnails appear
 * under their final name. The result goes to onDownloadComplete, and failures go to onError.
 */
package com.galvero.backup.asynctasks;

import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.ThumbnailFormat;
import com.dropbox.core.v2.files.ThumbnailSize;
import com.galvero.model.ddbb.Photo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Downloads a 256x256 JPEG thumbnail of the photo into the cache as "<hash>.jpg", reusing one
 * already there.
 */
public class DownloadThumbnailTask extends DropboxTask<File> {

    public interface Callback {
        void onDownloadComplete(File result);

        void onError(Exception e);
    }

    private final Photo mPhoto;
    private final Callback mCallback;

    public DownloadThumbnailTask(Photo photo, DbxClientV2 dbxClient, Callback callback) {
        super(dbxClient);
        mPhoto = photo;
        mCallback = callback;
    }

    @Override
    protected File call() throws Exception {
        // The name uses the hash alone with a fixed ".jpg" because the thumbnail is always
        // requested as JPEG, whatever the photo's own extension; hash "ab12" gives
        // dropbox-thumbnails/ab12.jpg.
        File file = cacheFile("dropbox-thumbnails", mPhoto.data.hash + ".jpg");
        if (file.isFile()) {
            return file;
        }
        File part = new File(file.getPath() + ".part");
        try (OutputStream out = new FileOutputStream(part)) {
            // The file is looked up by its Dropbox id rather than a path.
            mDbxClient.files().getThumbnailBuilder(mPhoto.data.cloudId)
                    .withFormat(ThumbnailFormat.JPEG)
                    .withSize(ThumbnailSize.W256H256)
                    .start()
                    .download(out);
        } catch (Exception e) {
            // An interrupted or failed download must not leave a partial file that a later run
            // could mistake for output.
            part.delete();
            throw e;
        }
        // renameTo returns false instead of throwing, so the leftover part file is removed before
        // failing.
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

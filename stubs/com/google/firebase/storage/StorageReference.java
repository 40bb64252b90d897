// Stand-in for com.google.firebase.storage.StorageReference of firebase-storage, which no registry
// serves: one stored object, read from the folder that FirebaseStorage's setting names.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class StorageReference {

    private final String mPath;

    StorageReference(String path) {
        mPath = path;
    }

    /** The object's bytes; the task fails if it is missing or larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        // This stub reads the file on the calling thread and returns a task that is already
        // finished, unlike Firebase Storage, whose getBytes downloads in the background and
        // completes its task later.
        try {
            String dir = System.getProperty(FirebaseStorage.DIR_PROPERTY);
            if (dir == null || dir.isEmpty()) {
                throw new FileNotFoundException("No storage folder set (" + FirebaseStorage.DIR_PROPERTY + ")");
            }
            File root = new File(dir).getCanonicalFile();
            File file = new File(root, mPath).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                throw new FileNotFoundException("Object does not exist at location: " + mPath);
            }
            if (file.length() > maxDownloadSizeBytes) {
                throw new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded.");
            }
            byte[] bytes = new byte[(int) file.length()];
            InputStream in = new FileInputStream(file);
            try {
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        throw new IOException("Object changed while reading: " + mPath);
                    }
                    read += n;
                }
            } finally {
                in.close();
            }
            return Tasks.forResult(bytes);
        } catch (IOException | IndexOutOfBoundsException e) {
            return Tasks.forException(e);
        }
    }
}

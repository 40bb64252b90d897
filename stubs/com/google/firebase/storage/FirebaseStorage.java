// Stand-in for com.google.firebase.storage.FirebaseStorage of firebase-storage, which no registry
// serves. Objects are files under the folder that the system property "galvero.storage.dir" names:
// the object path after the bucket is the path relative to that folder.
package com.google.firebase.storage;

import android.net.Uri;

import java.util.List;

public class FirebaseStorage {

    static final String DIR_PROPERTY = "galvero.storage.dir";

    private static FirebaseStorage sInstance;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    /**
     * Takes gs://bucket/path/to/object or
     * https://firebasestorage.googleapis.com/v0/b/bucket/o/path%2Fto%2Fobject?...
     */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        Uri uri = Uri.parse(fullUrl);
        List<String> segments = uri.getPathSegments();
        String path = null;
        if ("gs".equalsIgnoreCase(uri.getScheme()) && uri.getAuthority() != null) {
            path = uri.getPath();
        } else if (("https".equalsIgnoreCase(uri.getScheme()) || "http".equalsIgnoreCase(uri.getScheme()))
                && segments.size() >= 5 && segments.get(1).equals("b") && segments.get(3).equals("o")) {
            path = segments.get(4);
        }
        if (path == null || path.replace("/", "").isEmpty()) {
            throw new IllegalArgumentException("Firebase Storage URLs must point to an object in your Storage Bucket. "
                    + "Please obtain a URL using the Firebase Console or getDownloadUrl().");
        }
        return new StorageReference(path.startsWith("/") ? path.substring(1) : path);
    }
}

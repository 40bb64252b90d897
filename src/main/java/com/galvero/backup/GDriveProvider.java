/*
 * Backs up photos and tags to Google Drive through the Drive v3 REST client. Photos become JPEG
 * files named by their hash, and tags become folders under a per-user root folder. Each network
 * call runs on a new thread, or on an AsyncTask for account info, and reports through the listener
 * passed in. Results therefore arrive off the calling thread, except where AsyncTask posts them to
 * the main thread. createFile and the folder creators first look up a same-named child under the
 * parent and reuse its id; they create only when that lookup reports failure. All instances and
 * the static thumbnail helper share one static Drive client.
 */
package com.galvero.backup;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.data.GalveRoPreferences;
import com.galvero.managers.ImageManager;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.utils.Logger;
import com.galvero.utils.GalveRoUtils;

import java.util.ArrayList;

public class GDriveProvider implements IBackupProvider {

    private static final String TAG = "GDriveProvider";

    /**
     * Used only to read and write preferences and to build the sign-in client in disconnect.
     */
    private Context mContext;
    /**
     * Static so the static getFileThumbnail can use it. Each constructor reassigns it from
     * GalveRo.getDriveService(), so the most recently built instance decides the service for all
     * of them.
     */
    private static Drive mService;

    /**
     * Captures the Drive client current at construction. disconnect sets the app-wide service to
     * null but leaves this field as it is.
     */
    public GDriveProvider(Context context) {
        mContext = context;
        mService = GalveRo.getDriveService();
    }

    @Override
    public void createFile(Tag tag, Photo photo, OnFileCreated listener) {
        // The hash is the Drive file name, so a file with the same hash already in the tag's
        // folder is reused and not uploaded again.
        getFileByName(photo.data.hash, tag.data.cloudId, new OnFileCreated(){
            @Override
            public void onSuccess(String driveId) {
                Logger.debug(TAG + " create file "+ photo.data.hash);
                listener.onSuccess(driveId);
            }

            // Reached when there is no match and also on any lookup error, so a failed query leads
            // to an upload attempt.
            @Override
            public void onFailure() {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        ArrayList<String> parents = new ArrayList<>();
                        parents.add(tag.data.cloudId);

                        File fileMetadata = new File();
                        fileMetadata.setName(photo.data.hash);
                        fileMetadata.setMimeType("image/jpeg");
                        fileMetadata.setParents(parents);

                        // internalId is used as a local filesystem path, and FileContent sends
                        // that file as the upload body; a file that cannot be read fails inside
                        // execute and is reported through onFailure.
                        java.io.File filePath = new java.io.File(photo.data.internalId);
                        FileContent mediaContent = new FileContent("image/jpeg", filePath);
                        File file;

                        try {
                            // setFields("id") limits the response to the id, the only field read
                            // below.
                            file = mService.files().create(fileMetadata, mediaContent).setFields("id").execute();
                        } catch (Exception e){
                            Logger.error(TAG + " create file "+ photo.data.hash + " exception: "+ e.getMessage());
                            listener.onFailure();
                            return;
                        }

                        Logger.debug(TAG + " create file "+ photo.data.hash);
                        listener.onSuccess(file.getId());
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * This provider does not support downloads: both download methods call onFailure at once, on
     * the caller's thread.
     */
    @Override
    public void downloadFile(Photo photo, OnDownloadCompleted callback) {
        callback.onFailure();
    }

    @Override
    public void downloadThumbnail(Photo photo, OnDownloadCompleted callback) {
        callback.onFailure();
    }

    @Override
    public void createFolder(String folderName, OnFolderCreated listener) {
        // Tag folders go directly under the root id stored in preferences, which
        // createRootGalveRoFolder produces.
        String parentId = GalveRoPreferences.getGDriveRootId(mContext);
        getFolderByName(folderName, parentId, new OnFolderCreated(){
            @Override
            public void onSuccess(String driveId) {
                Logger.debug(TAG + " create folder "+ folderName);
                listener.onSuccess(driveId);
            }

            // Same fallback as createFile: any lookup failure leads to a create attempt under the
            // preference root.
            @Override
            public void onFailure() {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        ArrayList<String> parents = new ArrayList<>();
                        parents.add(parentId);

                        File fileMetadata = new File();
                        fileMetadata.setName(folderName);
                        fileMetadata.setMimeType("application/vnd.google-apps.folder");
                        fileMetadata.setParents(parents);

                        File file;

                        try {
                            file = mService.files().create(fileMetadata).setFields("id").execute();
                        } catch (Exception e){
                            Logger.error(TAG + " create folder "+ folderName + " exception: "+ e.getMessage());
                            listener.onFailure();
                            return;
                        }

                        Logger.debug(TAG + " create folder "+ folderName);
                        listener.onSuccess(file.getId());
                    }
                });
                thread.start();
            }
        });
    }

    /**
     * Same find-or-create as createFolder, but the parent is passed in. This lets
     * createRootGalveRoFolder start at the alias "root" and then nest under the id it gets back.
     */
    private void createFolderIn(String parentId, String folderName, OnFolderCreated listener) {
        getFolderByName(folderName, parentId, new OnFolderCreated(){
            @Override
            public void onSuccess(String driveId) {
                Logger.debug(TAG + " create folder "+ folderName);
                listener.onSuccess(driveId);
            }

            @Override
            public void onFailure() {
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        ArrayList<String> parents = new ArrayList<>();
                        parents.add(parentId);

                        File fileMetadata = new File();
                        fileMetadata.setName(folderName);
                        fileMetadata.setMimeType("application/vnd.google-apps.folder");
                        fileMetadata.setParents(parents);

                        File file;

                        try {
                            file = mService.files().create(fileMetadata).setFields("id").execute();
                        } catch (Exception e){
                            Logger.error(TAG + " create folder "+ folderName + " exception: "+ e.getMessage());
                            listener.onFailure();
                            return;
                        }

                        Logger.debug(TAG + " create folder "+ folderName);
                        listener.onSuccess(file.getId());
                    }
                });
                thread.start();
            }
        });
    }

    @Override
    public void createRootGalveRoFolder(OnFolderCreated listener) {
        // "root" is the Drive alias for the top of the user's My Drive. This builds
        // GalveRo/<Firebase uid>, reusing each level if it already exists, and reports the id of
        // the inner folder.
        createFolderIn("root", "GalveRo", new OnFolderCreated(){
            @Override
            public void onSuccess(String driveId) {
                // This runs on the outer step's worker thread, and the inner lookup starts yet
                // another thread. It needs a signed-in user: a null user throws here, and then
                // neither listener method is called.
                createFolderIn(driveId, GalveRo.getFirebaseUser().getUid(), new OnFolderCreated(){
                    @Override
                    public void onSuccess(String driveId) {
                        listener.onSuccess(driveId);
                    }

                    @Override
                    public void onFailure() {
                        listener.onFailure();
                    }
                });
            }

            @Override
            public void onFailure() {
                listener.onFailure();
            }
        });
    }

    // Escapes a value for use inside a quoted Drive query string
    private static String escapeQuery(String value) {
        // Null passes through, and the string concatenation in the callers then puts the literal
        // text null into the query.
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, O'Neil\x becomes O\'Neil\\x.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Reports the id of the first non-trashed folder with exactly this name directly under
     * parentId. A null client, no match and any exception all lead to onFailure, which callers
     * treat as "create it".
     */
    private void getFolderByName(String name, String parentId, OnFolderCreated listener){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mService == null) {
                    listener.onFailure();
                } else {
                    Drive.Files files = mService.files();
                    try {
                        Drive.Files.List request = files.list();
                        request.setQ("trashed=false and '"+ escapeQuery(parentId) +"' in parents and mimeType = 'application/vnd.google-apps.folder' and name='"+escapeQuery(name)+"'");
                        request.setFields("files/thumbnailLink, files/name, files/mimeType, files/id");

                        FileList fileList = request.execute();
                        // Only the first page of results is examined, since one hit is enough; if
                        // several folders share the name, Drive's result order decides which one
                        // is returned.
                        if (fileList != null && fileList.getFiles().size() > 0){
                            File file = fileList.getFiles().get(0);
                            listener.onSuccess(file.getId());
                        }else{
                            listener.onFailure();
                        }
                    } catch (UserRecoverableAuthIOException resExc) {
                        listener.onFailure();
                    } catch (Exception e) {
                        listener.onFailure();
                        Logger.debug(e.toString());
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Same lookup as getFolderByName, but mimeType != excludes folders, so a folder whose name
     * equals a photo hash is never returned as the file.
     */
    private void getFileByName(String name, String parentId, OnFileCreated listener){
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if (mService == null) {
                    listener.onFailure();
                } else {
                    Drive.Files files = mService.files();
                    try {
                        Drive.Files.List request = files.list();
                        request.setQ("trashed=false and '"+ escapeQuery(parentId) +"' in parents and mimeType != 'application/vnd.google-apps.folder' and name='"+escapeQuery(name)+"'");
                        request.setFields("files/thumbnailLink, files/name, files/mimeType, files/id");

                        FileList fileList = request.execute();
                        if (fileList != null && fileList.getFiles().size() > 0){
                            File file = fileList.getFiles().get(0);
                            listener.onSuccess(file.getId());
                        }else{
                            listener.onFailure();
                        }
                    } catch (UserRecoverableAuthIOException resExc) {
                        listener.onFailure();
                    } catch (Exception e) {
                        listener.onFailure();
                        Logger.debug(e.toString());
                    }
                }
            }
        });
        t.start();
    }

    
    @Override
    public void deleteFile(Photo photo, OnFileDeleted listener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // Drive's delete removes the item permanently rather than moving it to trash.
                    // Any exception, including an unknown id, reports false.
                    mService.files().delete(photo.data.cloudId).execute();
                } catch (Exception e) {
                    listener.onCompleted(false);
                    return;
                }

                listener.onCompleted(true);
            }
        });
        thread.start();
    }

    @Override
    public void deleteFolder(Tag tag, OnFileDeleted listener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // When the target is a folder, Drive also deletes the descendants the user
                    // owns.
                    mService.files().delete(tag.data.cloudId).execute();
                } catch (Exception e) {
                    listener.onCompleted(false);
                    return;
                }

                listener.onCompleted(true);
            }
        });
        thread.start();
    }

    @Override
    public void getChildrenInFolder(Tag tag, OnSearchCompleted listener) {
        Thread thread = new Thread(new Runnable(){
            public void run() {
                try{
                    // Counts both files and subfolders directly inside the tag's folder, page by page.
                    int count = 0;
                    String pageToken = null;
                    do {
                        // Drive returns nextPageToken only while more results remain, so the loop
                        // stops after the last page. For example, pages of 100 and 20 items give a
                        // count of 120.
                        FileList fileList = mService.files().list().setQ("trashed=false and '"+ tag.data.cloudId +"' in parents").setPageToken(pageToken).execute();
                        count += fileList.getFiles().size();
                        pageToken = fileList.getNextPageToken();
                    } while (pageToken != null);
                    // Any exception on any page discards the partial count and reports onFailure.
                    listener.onCompleted(count);
                }catch (Exception e){
                    listener.onFailure();
                }
            }
        });
        thread.start();
    }

    @Override
    public void renameFolder(Tag tag, String newName, OnFileUpdated listener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // A partial update with only the name set, so the folder's other metadata is
                    // left unchanged.
                    File updatedFile = new File();
                    updatedFile.setName(newName);
                    mService.files().update(tag.data.cloudId, updatedFile).execute();
                } catch (Exception e) {
                    listener.onCompleted(false);
                    return;
                }

                listener.onCompleted(true);
            }
        });
        thread.start();
    }

    @Override
    public void moveFile(Photo photo, Tag tag, OnFileUpdated listener) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // removeParents needs the current parent ids listed explicitly, so they are
                    // read first. The update then swaps all of them for the tag's folder in one
                    // call.
                    File file = mService.files().get(photo.data.cloudId).setFields("parents").execute();
                    StringBuilder previousParents = new StringBuilder();

                    // Builds a comma-separated id list and leaves the trailing comma in place:
                    // parents A and B give "A,B,".
                    for (String parent : file.getParents()) {
                        previousParents.append(parent);
                        previousParents.append(',');
                    }
                    // A null body changes only the parent links, not the file's metadata or
                    // content.
                    mService.files().update(photo.data.cloudId, null).setAddParents(tag.data.cloudId).setRemoveParents(previousParents.toString()).setFields("id, parents").execute();

                } catch (Exception e) {
                    listener.onCompleted(false);
                    return;
                }

                listener.onCompleted(true);
            }
        });
        thread.start();
    }

    @Override
    public int getLogoIcon() {
        return R.drawable.drive_logo;
    }

    @Override
    public int getLogoutTitle() {
        return R.string.title_disconnect_drive;
    }

    @Override
    public int getLogoutMsg() {
        return R.string.msg_disconnect_drive;
    }

    @Override
    public boolean isAvailable() {
        // Reads the app-wide service, not mService, so this returns false as soon as disconnect
        // has run.
        return GalveRo.getDriveService() != null;
    }

    @Override
    public void getAccountEmail(final IBackupProvider.Callback callback) {
        // The About request runs off the main thread, and onPostExecute hands the email to the
        // callback on the main thread. On any exception null is returned, and the callback gets
        // neither onComplete nor onError.
        new AsyncTask<Void, Void, About>() {
            @Override
            protected About doInBackground(Void... params) {
                try {
                    // Same request and field mask as getAccountUsage; only the user part is read
                    // here.
                    return mService.about().get().setFields("user, storageQuota").execute();
                } catch (UserRecoverableAuthIOException resExc) {
                } catch (Exception e) {
                    Logger.debug("GDriveProvider" + "About Exception: " + e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(About about) {
                if (about != null) {
                    callback.onComplete(about.getUser().getEmailAddress());
                }
            }
        }.execute();
    }

    @Override
    public void getAccountUsage(final IBackupProvider.Callback callback) {
        new AsyncTask<Void, Void, About>() {
            @Override
            protected About doInBackground(Void... params) {
                try {
                    return mService.about().get().setFields("user, storageQuota").execute();
                } catch (UserRecoverableAuthIOException resExc) {

                } catch (Exception e) {
                    Logger.debug("GDriveProvider" + "About Exception: " + e.toString());
                }
                return null;
            }

            @Override
            protected void onPostExecute(About about) {
                if (about != null) {
                    // Drive reports usage and limit in bytes; GalveRoUtils.getSpaceUsage turns
                    // them into the text passed to onComplete.
                    callback.onComplete(GalveRoUtils.getSpaceUsage(about.getStorageQuota().getUsage(), about.getStorageQuota().getLimit()));
                }
            }
        }.execute();
    }

    @Override
    public void disconnect(final IBackupProvider.Callback callback){
        // The shared service and stored email are cleared before the revoke, so isAvailable is
        // already false while the revoke is still in progress.
        GalveRo.setDriveService(null);
        GalveRoPreferences.setDriveEmail(mContext, "");
        final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext)
            .addApi(Auth.GOOGLE_SIGN_IN_API)
            .build();
        googleApiClient.connect();
        // The callbacks are registered after connect(). GoogleApiClient still calls onConnected
        // for a listener added once the client is already connected.
        googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // The listener removes itself so that a later reconnect, such as the one started
                // by clearDefaultAccountAndReconnect, does not revoke access again.
                googleApiClient.unregisterConnectionCallbacks(this);
                Auth.GoogleSignInApi.revokeAccess(googleApiClient).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            // The revoke status is not checked: the callback gets onComplete(null)
                            // whatever the result.
                            googleApiClient.clearDefaultAccountAndReconnect();
                            callback.onComplete(null);
                        }
                    });
            }
            @Override
            public void onConnectionSuspended(int i) {}
        });
        // Connection failures are ignored, so callback is not called when the client cannot connect.
        googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}
        });

    }

    /**
     * Uses the link cached in GalveRo.hashThumbnails for this Drive id, fetching it from Drive
     * only when it is missing or empty. A fetched link is not written back to the cache. The
     * listener runs on a background thread and is not called on error.
     */
    public static void getFileThumbnail(final String driveId, final ImageManager.OnThumbnailLoaded listener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String thumbnailLink = GalveRo.hashThumbnails.get(driveId);
                    if (thumbnailLink == null || thumbnailLink.isEmpty()) {
                        File file = mService.files().get(driveId).setFields("thumbnailLink").execute();
                        thumbnailLink = file.getThumbnailLink();
                    }
                    // thumbnailLink can still be null if Drive has no thumbnail for the file, and
                    // it is passed on unchanged.
                    listener.onCompleted(thumbnailLink);

                } catch (UserRecoverableAuthIOException resExc) {
                } catch (Exception e) {
                    Logger.debug(e.toString());
                }
            }
        });
        t.start();
    }

}

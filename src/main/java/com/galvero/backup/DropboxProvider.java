/*
 * Implements the IBackupProvider operations on Dropbox. Each call wraps one task from the backup
 * asynctasks package around the shared client from DropboxClientFactory and starts it on
 * AsyncTask.THREAD_POOL_EXECUTOR, so several operations can run at the same time. Each task's
 * result or exception is then turned into the caller's callback, usually reduced to an id, a
 * boolean, a File or a count. The constructor has to initialise that client first, from a stored
 * token or from one the Dropbox auth flow has just returned.
 */
package com.galvero.backup;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.users.FullAccount;
import com.dropbox.core.v2.users.SpaceAllocation;
import com.dropbox.core.v2.users.SpaceUsage;
import com.google.firebase.auth.FirebaseAuth;
import com.galvero.R;
import com.galvero.backup.asynctasks.CreateFolderTask;
import com.galvero.backup.asynctasks.DeleteFileTask;
import com.galvero.backup.asynctasks.DownloadFileTask;
import com.galvero.backup.asynctasks.DownloadThumbnailTask;
import com.galvero.backup.asynctasks.GetChildrenTask;
import com.galvero.backup.asynctasks.GetCurrentAccountTask;
import com.galvero.backup.asynctasks.GetSpaceAccountTask;
import com.galvero.backup.asynctasks.MoveFileTask;
import com.galvero.backup.asynctasks.RenameFolderTask;
import com.galvero.backup.asynctasks.UploadFileTask;
import com.galvero.data.GalveRoPreferences;
import com.galvero.model.ddbb.Photo;
import com.galvero.model.ddbb.Tag;
import com.galvero.utils.GalveRoUtils;

import java.io.File;

public class DropboxProvider implements IBackupProvider {

    private Context mContext;

    /**
     * Uses the token saved in preferences first; only if there is none does it ask the Dropbox
     * auth helper for the token of a sign-in that has just finished. If neither gives a token,
     * client init is skipped. A token taken from the auth helper is not saved by this constructor,
     * and isAvailable reads only preferences.
     */
    public DropboxProvider(Context context) {
        this.mContext = context;
        String token = GalveRoPreferences.getDropboxToken(mContext);
        if (token == null) {
            token = Auth.getOAuth2Token();
            if (token != null)
                DropboxClientFactory.init(token);
        } else {
            DropboxClientFactory.init(token);
        }
    }

    /**
     * Creates nothing on Dropbox and reports success at once with a null folder id.
     */
    @Override
    public void createRootGalveRoFolder(OnFolderCreated callback) {
        //TODO no crear root en dropbox
        callback.onSuccess(null);
    }

    @Override
    public void createFolder(String tagName, OnFolderCreated callback) {
        // The parent path is "/" followed by the Firebase user id, so a user with id abc gets
        // folders under "/abc". A signed-in Firebase user is required: if getCurrentUser()
        // returned null, this line would throw before any task starts.
        new CreateFolderTask("/" + FirebaseAuth.getInstance().getCurrentUser().getUid(), tagName, DropboxClientFactory.getClient(), new CreateFolderTask.Callback() {
            @Override
            public void onComplete(Metadata metadata) {
                // The task's metadata is cast to FolderMetadata, and its Dropbox id is what the
                // caller receives as the folder id.
                callback.onSuccess(((FolderMetadata) metadata).getId());
            }

            @Override
            public void onError(Exception e) {
                callback.onFailure();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void renameFolder(Tag tag, String name, final OnFileUpdated callback) {
        new RenameFolderTask(tag, name, DropboxClientFactory.getClient(), new RenameFolderTask.Callback() {
            @Override
            public void onComplete(Metadata result) {
                // Rename, move and delete report only a boolean: true when the task completes and
                // false on any exception. The exception itself is not passed on.
                callback.onCompleted(true);
            }

            @Override
            public void onError(Exception e) {
                callback.onCompleted(false);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void createFile(Tag tag, Photo photo, OnFileCreated callback) {
        new UploadFileTask(tag, photo, DropboxClientFactory.getClient(), new UploadFileTask.Callback() {
            @Override
            public void onUploadComplete(FileMetadata metadata) {
                // On success the caller gets the Dropbox id of the uploaded file, not its path.
                callback.onSuccess(metadata.getId());
            }

            @Override
            public void onError(Exception e) {
                callback.onFailure();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void deleteFile(Photo photo, OnFileDeleted callback) {
        // The same DeleteFileTask deletes photos here and tag folders in deleteFolder; it is built
        // from either a Photo or a Tag.
        new DeleteFileTask(photo, DropboxClientFactory.getClient(), new DeleteFileTask.Callback() {
            @Override
            public void onSuccess(Metadata metadata) {
                callback.onCompleted(true);
            }

            @Override
            public void onError(Exception exception) {
                callback.onCompleted(false);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void downloadFile(Photo photo, OnDownloadCompleted callback) {
        new DownloadFileTask(photo, DropboxClientFactory.getClient(), new DownloadFileTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                // Hands over the local File the task wrote. Errors become onFailure with no
                // detail.
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                callback.onFailure();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void downloadThumbnail(Photo photo, OnDownloadCompleted callback) {
        // Thumbnail download mirrors downloadFile, with its own task and the same callback
        // contract.
        new DownloadThumbnailTask(photo, DropboxClientFactory.getClient(), new DownloadThumbnailTask.Callback() {
            @Override
            public void onDownloadComplete(File result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Exception e) {
                callback.onFailure();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void deleteFolder(Tag tag, OnFileDeleted callback) {
        new DeleteFileTask(tag, DropboxClientFactory.getClient(), new DeleteFileTask.Callback() {
            @Override
            public void onSuccess(Metadata metadata) {
                callback.onCompleted(true);
            }

            @Override
            public void onError(Exception exception) {
                callback.onCompleted(false);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void moveFile(Photo photo, Tag newTag, OnFileUpdated callback) {
        new MoveFileTask(photo, newTag, DropboxClientFactory.getClient(), new MoveFileTask.Callback() {
            @Override
            public void onSuccess(Metadata metadata) {
                callback.onCompleted(true);
            }

            @Override
            public void onError(Exception exception) {
                callback.onCompleted(false);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void getChildrenInFolder(Tag folder, OnSearchCompleted callback) {
        new GetChildrenTask(folder, DropboxClientFactory.getClient(), new GetChildrenTask.Callback() {
            @Override
            public void onSuccess(ListFolderResult listFolderResult) {
                // Reports only how many entries the listing result holds, not the entries
                // themselves.
                callback.onCompleted(listFolderResult.getEntries().size());
            }

            @Override
            public void onError(Exception exception) {
                callback.onFailure();
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getLogoIcon() {
        // Drawable and string resource ids that let the app show this provider without knowing it
        // is Dropbox.
        return R.drawable.dropbox_account;
    }

    @Override
    public int getLogoutTitle() {
        return R.string.title_disconnect_dropbox;
    }

    @Override
    public int getLogoutMsg() {
        return R.string.msg_disconnect_dropbox;
    }

    @Override
    public boolean isAvailable() {
        // Checks only for a token stored in preferences, not whether the client was initialised.
        return GalveRoPreferences.hasDropboxToken(mContext);
    }

    @Override
    public void getAccountEmail(final Callback callback) {
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount account) {
                // Only the account email is forwarded; the other FullAccount fields are dropped.
                callback.onComplete(account.getEmail());
            }

            @Override
            public void onError(Exception e) {
                // Unlike the file operations, the account queries pass the exception itself to the
                // caller.
                callback.onError(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void getAccountUsage(final Callback callback) {
        new GetSpaceAccountTask(DropboxClientFactory.getClient(), new GetSpaceAccountTask.Callback() {
            @Override
            public void onComplete(SpaceUsage usage) {
                // Passes used bytes and the allocation: the team's for an account in a team, else
                // the individual one.
                SpaceAllocation allocation = usage.getAllocation();
                callback.onComplete(GalveRoUtils.getSpaceUsage(usage.getUsed(), allocation.isTeam() ? allocation.getTeamValue().getAllocated() : allocation.getIndividualValue().getAllocated()));
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void disconnect(Callback callback) {
        // Clears the stored token and completes with null at once. No Dropbox request is made, and
        // DropboxClientFactory is not touched here.
        GalveRoPreferences.setDropboxToken(mContext, null);
        callback.onComplete(null);
    }


}

/*
 * Android application class that sets up process-wide state once at startup and exposes it through
 * static getters and setters. onCreate turns on Firebase database offline persistence, records the
 * screen size in pixels, and asks DBManager for the stored user preferences, whose cloudProvider
 * value selects the backup provider and, for Google Drive with a saved account email, a Drive
 * client. It then initialises the Facebook SDK, creates the thumbnail map and sends the
 * initial-screen analytics view. Static fields read before onCreate has set them hold their
 * defaults (0 or null), and the setters let other code replace the provider, Drive service or
 * photo list later.
 */
package com.galvero;

import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Logger;
import com.galvero.backup.DropboxProvider;
import com.galvero.backup.GDriveProvider;
import com.galvero.backup.IBackupProvider;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.managers.DBManager;
import com.galvero.managers.DialogManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.User;
import com.galvero.utils.AnalyticsWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GalveRo extends MultiDexApplication {

    private static ArrayList<String> mPhotos;
    private static DialogManager mDialogManager;
    private static int mScreenWidth;
    private static int mScreenHeight;
    private static IBackupProvider mBackupProvider;
    public static HashMap<String, String> hashThumbnails;
    private static Drive mService = null;
    public static FirebaseUser user;

    @Override
    public void onCreate() {
        super.onCreate();
        // The Firebase database accepts the persistence setting only before its first other use,
        // so it is set first.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);
        FirebaseDatabase.getInstance().setLogLevel(Logger.Level.DEBUG);

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Set only here, so the getters keep returning the size measured at launch.
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;

        DBManager dbManager = new DBManager();
        // If the user is null or cloudProvider matches neither the gd nor the db enum name,
        // mBackupProvider is left as it was, which is null unless setBackupProviderInstance has
        // set it.
        dbManager.getUserPreferences(new DBManager.OnUserCompleted() {
            @Override
            public void onSuccess(User user) {
                if (user != null) {
                    String cloudProvider = user.cloudProvider;
                    if (GlobalEnums.CloudProviderType.gd.toString().equals(cloudProvider)) {
                        mBackupProvider = new GDriveProvider(getApplicationContext());

                        String driveEmail = GalveRoPreferences.getDriveEmail(getApplicationContext());
                        // A Drive client is built only for a saved, non-empty account email;
                        // otherwise mService stays null until setDriveService supplies one.
                        if (driveEmail != null && !driveEmail.isEmpty()) {
                            GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                                    getApplicationContext(), Arrays.asList(com.google.api.services.drive.DriveScopes.DRIVE));
                            credential.setSelectedAccountName(driveEmail);
                            // The root URL comes from the JVM system property galvero.drive.url
                            // when set, and otherwise from the Drive library default.
                            mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(System.getProperty("galvero.drive.url", Drive.DEFAULT_ROOT_URL)).build();
                        }
                    } else if (GlobalEnums.CloudProviderType.db.toString().equals(cloudProvider)) {
                        mBackupProvider = new DropboxProvider(getApplicationContext());
                    }
                }
            }

            @Override
            public void onFailure(PMError error) {
            }
        });

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        hashThumbnails = new HashMap<>();

        AnalyticsWrapper.getAnalyticsWrapper(this).sendView(GlobalEnums.Screen.INITIAL_SCREEN.getName());
    }

    public static ArrayList<String> getmPhotos() {
        return mPhotos;
    }

    public static void setmPhotos(ArrayList<String> photos) {
        GalveRo.mPhotos = photos;
    }

    /**
     * Created lazily on first call; later calls return the same DialogManager.
     */
    public static DialogManager getDialogManager() {
        if (mDialogManager == null) {
            mDialogManager = new DialogManager();
        }
        return mDialogManager;
    }

    /**
     * Asks FirebaseAuth on each call; the public static user field is neither set nor read in this
     * class.
     */
    public static FirebaseUser getFirebaseUser() {
        return FirebaseAuth.getInstance().getCurrentUser();
    }

    public static Drive getDriveService() {
        return mService;
    }

    public static void setDriveService(Drive service) {
        mService = service;
    }

    public static int getScreenWidth() {
        return mScreenWidth;
    }

    public static int getmScreenHeight() {
        return mScreenHeight;
    }

    /**
     * May return null when no provider matched the stored preferences.
     */
    public static IBackupProvider getBackupProviderInstance() {
        return mBackupProvider;
    }

    public static void setBackupProviderInstance(IBackupProvider provider) {
        mBackupProvider = provider;
    }
}

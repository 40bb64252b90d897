/*
 * Acts as the presenter behind the settings screen: it signs the user out of their sign-in
 * provider and routes the screen to cloud-backup or free-space flows based on stored preferences.
 * Every result goes back through a weakly held view, and each callback checks the view is still
 * alive before calling it. freeUpSpace and backupAndSync both load preferences asynchronously
 * through DBManager and overwrite the shared backup provider field. freeUpSpace stores the intent
 * of the service it starts, so stopFindService only has an effect after freeUpSpace has started
 * it.
 */
package com.galvero.presenters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.galvero.R;
import com.galvero.backup.DropboxProvider;
import com.galvero.backup.GDriveProvider;
import com.galvero.backup.IBackupProvider;
import com.galvero.data.GlobalEnums;
import com.galvero.managers.DBManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.User;
import com.galvero.services.FindPicturesToDeleteService;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.Logger;
import com.galvero.views.ISettingsView;

import java.lang.ref.WeakReference;

public class SettingsPresenter {
  private static final String TAG = "SettingsPresenter";
  private Context mContext;
  /**
   * Held weakly so the presenter does not keep a closed screen alive; because it can be cleared
   * between async callbacks, every use re-checks get() for null.
   */
  private WeakReference<ISettingsView> mView;
  private IBackupProvider mIBackupProvider;
  /**
   * Stays null until freeUpSpace actually starts the service.
   */
  private Intent findIntent;
  private DBManager mDbManager;

  public SettingsPresenter(Context context, ISettingsView view) {
    mContext = context;
    mView = new WeakReference<>(view);
    mDbManager = new DBManager();
  }

  /**
   * The provider must be non-null because equals is called on it; the strings are matched exactly,
   * and any unmatched value skips provider-side sign-out and goes straight to firebaseLogout.
   */
  public void logout(String provider) {
    if (provider.equals("google.com")) {
      GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
          GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(
          mContext.getString(R.string.default_web_client_id)).requestEmail().build();
      final GoogleApiClient googleApiClient = new GoogleApiClient.Builder(mContext).addApi(
          Auth.GOOGLE_SIGN_IN_API, gso).build();
      googleApiClient.connect();
      googleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
        @Override public void onConnected(@Nullable Bundle bundle) {
          // Sign-out runs only once the client connects; the client is disconnected whatever the
          // status, but firebaseLogout is reached only on success, so a failed sign-out leaves the
          // view without a callback.
          Auth.GoogleSignInApi.signOut(googleApiClient)
              .setResultCallback(new ResultCallback<Status>() {
                @Override public void onResult(@NonNull Status status) {
                  googleApiClient.disconnect();
                  if (status.isSuccess() && mView.get() != null) {
                    mView.get().firebaseLogout();
                  }
                }
              });
        }

        @Override public void onConnectionSuspended(int i) {
        }
      });
      // A connection failure is only logged, so the view is not told and the user stays signed in.
      googleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
        @Override public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
          Logger.debug("onConnectionFailed");
        }
      });
    } else if (provider.equals("facebook.com")) {
      if (mView.get() != null) {
        mView.get().showWaitingDialog();
      }

      // With no current access token there are no permissions to revoke, so the Facebook logout is
      // skipped.
      if (AccessToken.getCurrentAccessToken() == null) {
        if (mView.get() != null) {
          mView.get().firebaseLogout();
        }
      } else {

        // A DELETE on /me/permissions/ revokes the app's granted permissions; the callback ignores
        // the response, so the local Facebook logout and firebaseLogout happen whether or not the
        // request succeeded.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null,
            HttpMethod.DELETE, new GraphRequest.Callback() {
          @Override public void onCompleted(GraphResponse graphResponse) {
            LoginManager.getInstance().logOut();
            if (mView.get() != null) {
              mView.get().hideWaitingDialog();
              mView.get().firebaseLogout();
            }
          }
        }).executeAsync();
      }
    } else {
      if (mView.get() != null) {
        mView.get().firebaseLogout();
      }
    }
  }

  public void freeUpSpace() {
    // Routing: "gd" selects Google Drive and "db" selects Dropbox, while a null user, any other
    // value or a load failure all lead to navigateToConnectDrive. For example, a value of "db"
    // with an available provider starts the service and shows the dialog.
    mDbManager.getUserPreferences(new DBManager.OnUserCompleted() {
      @Override public void onSuccess(User user ) {
        if (mView.get() != null) {
          if (user != null) {
            String cloudProvider = user.cloudProvider ;
            // The enum string is the receiver of equals, so a null cloudProvider fails both tests
            // and falls through to the connect-drive branch.
            if (GlobalEnums.CloudProviderType.gd.toString().equals(cloudProvider)) {
              mIBackupProvider = new GDriveProvider(mContext);
            } else if (GlobalEnums.CloudProviderType.db.toString().equals(cloudProvider)) {
              mIBackupProvider = new DropboxProvider(mContext);
            } else {
              mView.get().navigateToConnectDrive();
              return;
            }

            if (mIBackupProvider.isAvailable()) {
              // The intent is kept so that stopFindService can stop this same service later.
              findIntent = new Intent(mContext, FindPicturesToDeleteService.class);
              mContext.startService(findIntent);
              mView.get().showFreeSpaceDialog();
            } else {
              mView.get().navigateToConnectDrive();
            }
          } else {
            mView.get().navigateToConnectDrive();
          }
        }
      }

      @Override public void onFailure(PMError error) {
        if (mView.get() != null) {
          mView.get().navigateToConnectDrive();
        }
      }
    });
  }

  public void backupAndSync() {
    // Uses the same provider routing as freeUpSpace, but sends the user to backup settings and
    // logs a screen view on every path. BACKUPON is logged only when the chosen provider is
    // available.
    mDbManager.getUserPreferences(new DBManager.OnUserCompleted() {
      @Override public void onSuccess(User user) {
        if (mView.get() != null) {
          if (user != null) {
            String cloudProvider = user.cloudProvider;
            if (GlobalEnums.CloudProviderType.gd.toString().equals(cloudProvider)) {
              mIBackupProvider = new GDriveProvider(mContext);
            } else if (GlobalEnums.CloudProviderType.db.toString().equals(cloudProvider)) {
              mIBackupProvider = new DropboxProvider(mContext);
            } else {
              AnalyticsWrapper.getAnalyticsWrapper(mContext)
                  .sendView(GlobalEnums.Screen.BACKUPOFF_SCREEN.getName());
              mView.get().navigateToConnectDrive();
              return;
            }
            if (mIBackupProvider.isAvailable()) {
              AnalyticsWrapper.getAnalyticsWrapper(mContext)
                  .sendView(GlobalEnums.Screen.BACKUPON_SCREEN.getName());
              mView.get().navigateToBackupSettings();
            } else {
              AnalyticsWrapper.getAnalyticsWrapper(mContext)
                  .sendView(GlobalEnums.Screen.BACKUPOFF_SCREEN.getName());
              mView.get().navigateToConnectDrive();
            }
          } else {
            AnalyticsWrapper.getAnalyticsWrapper(mContext)
                .sendView(GlobalEnums.Screen.BACKUPOFF_SCREEN.getName());
            mView.get().navigateToConnectDrive();
          }
        }
      }

      @Override public void onFailure(PMError error) {
        // Analytics is sent even if the view is gone, whereas onSuccess does nothing at all once
        // the view has been cleared.
        AnalyticsWrapper.getAnalyticsWrapper(mContext)
            .sendView(GlobalEnums.Screen.BACKUPOFF_SCREEN.getName());
        if (mView.get() != null) {
          mView.get().navigateToConnectDrive();
        }
      }
    });
  }

  public void stopFindService() {
    // Does nothing if freeUpSpace never started the service; the intent is not cleared afterwards,
    // so a repeated call issues the same stop again.
    if (findIntent != null) {
      mContext.stopService(findIntent);
    }
  }
}

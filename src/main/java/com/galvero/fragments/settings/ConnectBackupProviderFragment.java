/*
 * Lets a person link a cloud backup provider, either Google Drive or Dropbox, and hands the chosen
 * account's id, provider type and email to ConnectDrivePresenter. The Drive path runs from a
 * button tap through a GET_ACCOUNTS permission check into initDrive, which builds a
 * GoogleApiClient, signs out and starts the sign-in screen; onActivityResult then builds a Drive
 * service, probes it off the main thread and passes the account on. The Dropbox path starts its
 * OAuth flow and raises a flag, so that onResume reads the returned token, stores it and fetches
 * the account on an executor before making the same presenter call. The fragment is the
 * presenter's view, and its navigation and reset-dialog methods hide the waiting dialog that
 * initDrive shows. The fromTutorial argument switches the toolbar, the skip button and the
 * analytics categories.
 */
package com.galvero.fragments.settings;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.activities.HomeActivity;
import com.galvero.backup.DropboxClientFactory;
import com.galvero.backup.asynctasks.GetCurrentAccountTask;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.fragments.AuthBaseFragment;
import com.galvero.managers.ScreenManager;
import com.galvero.presenters.ConnectDrivePresenter;
import com.galvero.utils.AnalyticsWrapper;
import com.galvero.utils.Logger;
import com.galvero.views.IConnectDriveView;

import java.util.Arrays;

public class ConnectBackupProviderFragment extends AuthBaseFragment implements IConnectDriveView {

    /**
     * Prefix put on every Logger message from this class.
     */
    private static final String TAG = "ConnectBackupProviderFragment";
    /**
     * Argument key written by newInstance and read back in onCreateView.
     */
    private static final String FROM_TUTORIAL = "FROM_TUTORIAL";
    /**
     * Request codes let onActivityResult tell sign-in results apart from resolution results.
     * CONNECTION_RESULT serves the Drive consent screen, CONNECTION_RESOLUTION the
     * connection-failure resolution.
     */
    private static final int SIGN_IN = 5;
    private static final int CONNECTION_RESULT = 9;
    private static final int CONNECTION_RESOLUTION = 10;

    /**
     * Request code for the GET_ACCOUNTS permission, matched in onRequestPermissionsResult.
     */
    public static final int ACCOUNT_PERMISSION = 3;

    /**
     * Built in onCreateView, so it is null until the view exists; every click and result handler
     * that uses it runs after that.
     */
    private ConnectDrivePresenter mPresenter;

    /**
     * Stays false when the fragment has no arguments bundle.
     */
    private boolean fromTutorial;
    /**
     * A new client is built on each initDrive call; the old one is disconnected first, and the
     * last one is disconnected in onDestroy.
     */
    private GoogleApiClient mGoogleApiClient;

    /**
     * Set by the SIGN_IN result and read again by the CONNECTION_RESULT case after the Drive
     * consent screen, so they must hold their values between those two results.
     */
    private String mAccountId;
    private String mAccountEmail;

    /**
     * Raised when the Dropbox button is tapped and cleared by the next onResume, which is what
     * runs when the person comes back from the Dropbox authorization screen.
     */
    private boolean mHasConnectedDropbox = false;

    /**
     * The flag travels in the arguments bundle, which the framework restores when it recreates the
     * fragment, unlike a constructor field.
     */
    public static ConnectBackupProviderFragment newInstance(boolean fromTutorial) {
        ConnectBackupProviderFragment fragment = new ConnectBackupProviderFragment();
        Bundle args = new Bundle();
        args.putBoolean(FROM_TUTORIAL, fromTutorial);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that the toolbar's home arrow is delivered to onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_connect_drive, container, false);

        Bundle b = getArguments();
        if (b != null) {
            fromTutorial = b.getBoolean(FROM_TUTORIAL);
        }

        // Built after the flag is read, because the presenter takes fromTutorial as an argument.
        mPresenter = new ConnectDrivePresenter(getActivity(), fromTutorial, this);

        // Outside the tutorial a toolbar with a back arrow is shown, and onOptionsItemSelected
        // handles that arrow. Inside the tutorial the toolbar is hidden and a screen view is sent
        // instead.
        if ( !fromTutorial ) {
            generalSetUpToolbar(view).setNavigationIcon(R.drawable.back);
        }
        else {
            AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendView(GlobalEnums.Screen.ONBBACKUP_SCREEN.getName());
            view.findViewById(R.id.toolbar).setVisibility(View.GONE);
        }

        // Drive button: it logs an event under the category for the current mode, then starts the
        // permission check that leads to initDrive.
        view.findViewById(R.id.btn_connect_drive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (fromTutorial) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.BACKUP.getName(), GlobalEnums.Action.ONB_BACKUP_CONNECT.getName());
                }
                else {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.AUTO_BACKUP.getName(), GlobalEnums.Action.BACKUP_LOGIN.getName());
                }

                requestAccountPermission();
            }
        });

        view.findViewById(R.id.btn_connect_dropbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before leaving the screen so that onResume knows to read a Dropbox token on
                // return.
                mHasConnectedDropbox = true;

                if (fromTutorial) {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.BACKUP.getName(), GlobalEnums.Action.ONB_BACKUP_CONNECT_DB.getName());
                }
                else {
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.AUTO_BACKUP.getName(), GlobalEnums.Action.BACKUP_LOGIN.getName());
                }

                // Opens Dropbox authorization with the app key from resources; the resulting token
                // is read in onResume through Auth.getOAuth2Token.
                Auth.startOAuth2Authentication(getActivity(), getString(R.string.dropbox_app_key));
            }
        });

        // The skip button exists only in the tutorial; it goes to HomeActivity without linking any
        // provider.
        if ( fromTutorial ) {
            view.findViewById(R.id.btn_skip).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GalveRoPreferences.setConnectDriveShown(getActivity());
                    ScreenManager.navigateToActivity(getActivity(), HomeActivity.class);
                    AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.BACKUP.getName(), GlobalEnums.Action.ONB_BACKUP_NOTNOW.getName());
                }
            });
        }
        else {
            view.findViewById(R.id.btn_skip).setVisibility(View.GONE);

            // Outside the tutorial, the skip button is hidden and the Dropbox button is pinned to
            // the bottom of its parent. The cast requires that parent to be a RelativeLayout.
            RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) view.findViewById(R.id.btn_connect_dropbox).getLayoutParams();
            param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            view.findViewById(R.id.btn_connect_dropbox).setLayoutParams(param);
        }

        return view;
    }

    /**
     * Starts Google sign-in. The waiting dialog shown here stays up until a cancel or failure
     * hides it, or until the presenter's navigation and reset callbacks do.
     */
    private void initDrive() {
        GalveRo.getDialogManager().showWaitingDialog(getActivity(), true);

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // The client of an earlier tap is let go before a new one is built.
        if (mGoogleApiClient != null) {
            // The client from an earlier tap is dropped, so only one client is live at a time.
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        mGoogleApiClient.connect();

        mGoogleApiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // Signing out first stops Google sign-in from quietly reusing the last account, so
                // the account chooser is shown each time. isAdded is checked because
                // startActivityForResult needs the fragment to be attached when the callback
                // arrives.
                if (mGoogleApiClient.isConnected()) {
                    com.google.android.gms.auth.api.Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(@NonNull Status status) {
                            if ( isAdded() && status.isSuccess() ) {
                                Intent signInIntent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                                startActivityForResult(signInIntent, SIGN_IN);
                                Logger.debug(TAG + " success sign out");
                            } else {
                                Logger.error(TAG + " fails sign out " + status.getStatusMessage());
                            }
                        }
                    });
                }
            }

            @Override
            public void onConnectionSuspended(int i) {}
        });

        mGoogleApiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                // The waiting dialog is hidden before the resolution screen opens, and the outcome
                // comes back as CONNECTION_RESOLUTION. If that screen cannot be started, only the
                // stack trace is printed.
                GalveRo.getDialogManager().hideWaitingDialog();
                try {
                    connectionResult.startResolutionForResult(getActivity(), CONNECTION_RESOLUTION);
                }
                catch (IntentSender.SendIntentException e) {
                    // Unable to resolve
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The toolbar's home arrow acts exactly like the back button.
            case android.R.id.home:
                getActivity().onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void requestAccountPermission() {
        // If GET_ACCOUNTS is already granted, sign-in starts at once. Otherwise the fragment's own
        // requestPermissions is used, so the answer comes back to onRequestPermissionsResult here,
        // and that method calls initDrive when access is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED) {
            initDrive();
        }
        else {
            requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, ACCOUNT_PERMISSION);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mHasConnectedDropbox) {
            // The token is null when the person cancelled. The flag is cleared in either case, so
            // later resumes never read the token again.
            String accessToken = Auth.getOAuth2Token();
            if (accessToken != null) {
                // The token is saved to preferences before the Dropbox client is built from it.
                GalveRoPreferences.setDropboxToken(getActivity(), accessToken);
                initAndLoadData(accessToken);
            }
            mHasConnectedDropbox = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    private void initAndLoadData(String accessToken) {
        // The client factory must be initialized with the token before getClient is called. The
        // account lookup runs on THREAD_POOL_EXECUTOR, so it does not wait behind other AsyncTasks
        // on the default serial executor.
        DropboxClientFactory.init(accessToken);
        new GetCurrentAccountTask(DropboxClientFactory.getClient(), new GetCurrentAccountTask.Callback() {
            @Override
            public void onComplete(FullAccount result) {
                // A successful lookup reports the Dropbox account id, the db provider type and the
                // email to the presenter, which is the same call the Drive path makes with gd.
                mPresenter.updateBackupProviderInFirebase(result.getAccountId(), GlobalEnums.CloudProviderType.db.toString(), result.getEmail());
            }

            @Override
            public void onError(Exception e) {
                Log.e(getClass().getName(), "Failed to get account details.", e);
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ACCOUNT_PERMISSION:
                Logger.debug(TAG + " onRequestPermissionsResult ACCOUNT_PERMISSION");
                // An empty grantResults array, as happens when the request is interrupted, is
                // treated like a denial, and nothing further happens.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initDrive();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SIGN_IN:
                Logger.debug(TAG + " onActivityResult SIGN_IN");
                if (resultCode == Activity.RESULT_OK) {
                    // Keeps the signed-in id and email for the presenter call, either right after
                    // the probe or after the consent screen.
                    mAccountId = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data).getSignInAccount().getId();
                    mAccountEmail = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInResultFromIntent(data).getSignInAccount().getEmail();

                    // The credential asks for the full DRIVE scope for the account chosen by its
                    // email.
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(new String[]{DriveScopes.DRIVE}));
                    credential.setSelectedAccountName(mAccountEmail);

                    // The root URL comes from the system property galvero.drive.url and falls back
                    // to Drive.DEFAULT_ROOT_URL. The service is stored app-wide before it is
                    // probed.
                    final Drive mService = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(System.getProperty("galvero.drive.url", Drive.DEFAULT_ROOT_URL)).build();
                    GalveRo.setDriveService(mService);

                    // Network calls cannot run on the main thread, so the probe runs in an
                    // AsyncTask.
                    new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... voids) {
                            // Now you can use Drive Api.
                            try {
                                // This is a small about() request that checks whether Drive access
                                // works. If the account has not yet granted the scope, it throws
                                // UserRecoverableAuthIOException, whose intent opens the consent
                                // screen. In that case the method still returns true, so the
                                // waiting dialog stays up until CONNECTION_RESULT arrives.
                                mService.about().get().setFields("user, storageQuota").execute();
                                mPresenter.updateBackupProviderInFirebase(mAccountId, GlobalEnums.CloudProviderType.gd.toString(), mAccountEmail);
                            } catch (UserRecoverableAuthIOException e) {
                                startActivityForResult(e.getIntent(), CONNECTION_RESULT);
                            } catch (Exception e) {
                                Logger.debug(TAG + " onActivityResult Exception e: " + e.getMessage());
                                // Any other failure, such as a network error, returns false, and
                                // no provider is recorded.
                                return false;
                            }
                            return true;
                        }

                        @Override
                        protected void onPostExecute(Boolean probed) {
                            // A failed probe records no provider: the waiting dialog goes and the
                            // person is told, so they can try again.
                            if (!probed && isAdded()) {
                                GalveRo.getDialogManager().hideWaitingDialog();
                                GalveRo.getDialogManager().showNoInternetConnection(getActivity());
                            }
                        }
                    }.execute();
                }
                else {
                    // The person backed out of sign-in, so only the waiting dialog is hidden.
                    GalveRo.getDialogManager().hideWaitingDialog();
                }
                break;
            case CONNECTION_RESULT:
                Logger.debug(TAG + " onActivityResult CONNECTION_RESULT");
                // Consent was granted, so the account kept from SIGN_IN is reported to the
                // presenter. If consent was refused, the dialog is hidden and nothing is saved.
                if (resultCode == Activity.RESULT_OK) {
                    mPresenter.updateBackupProviderInFirebase(mAccountId, GlobalEnums.CloudProviderType.gd.toString(), mAccountEmail);
                }
                else {
                    GalveRo.getDialogManager().hideWaitingDialog();
                }
                break;
            case CONNECTION_RESOLUTION:
                Logger.debug(TAG + " onActivityResult CONNECTION_RESOLUTION");
                // The failure is resolved: the client connects again and sign-in goes on. A
                // recreated screen has no client until the next tap.
                if (resultCode == Activity.RESULT_OK && mGoogleApiClient != null) {
                    mGoogleApiClient.connect();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void navigateToHome() {
        // Guarded by isAdded so that nothing touches a null activity once the fragment is
        // detached. This exit and the skip button both call setConnectDriveShown before moving to
        // HomeActivity.
        if ( isAdded() ) {
            GalveRoPreferences.setConnectDriveShown(getActivity());
            GalveRo.getDialogManager().hideWaitingDialog();
            ScreenManager.navigateToActivity(getActivity(), HomeActivity.class);
        }
    }

    @Override
    public void navigateToBackupSettings() {
        // The settings exit opens BackupFragment in place of HomeActivity. The waiting dialog is
        // hidden here too.
        if ( isAdded() ) {
            GalveRo.getDialogManager().hideWaitingDialog();
            GalveRoPreferences.setConnectDriveShown(getActivity());
            ScreenManager.navigateToFragment(getActivity(), new BackupFragment());
        }
    }

    @Override
    public void showResetDialog() {
        if ( isAdded() ) {
            GalveRo.getDialogManager().hideWaitingDialog();
            new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.title_reset_account))
                    .setMessage(getString(R.string.msg_reset_account))
                    .setIcon(R.drawable.warning)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (fromTutorial) {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.BACKUP.getName(), GlobalEnums.Action.ONB_BACKUP_RESET.getName());
                            }
                            else {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.AUTO_BACKUP.getName(), GlobalEnums.Action.BACKUP_RESET.getName());
                            }

                            mPresenter.resetAccount();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (fromTutorial) {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.BACKUP.getName(), GlobalEnums.Action.ONB_BACKUP_CANCEL_RESET.getName());
                            }
                            else {
                                AnalyticsWrapper.getAnalyticsWrapper(getActivity()).sendEvent(GlobalEnums.Category.AUTO_BACKUP.getName(), GlobalEnums.Action.BACKUP_CANCEL_RESET.getName());
                            }
                        }
                    })
                    .show();
        }
    }
}

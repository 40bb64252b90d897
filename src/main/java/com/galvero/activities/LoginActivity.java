/*
 * Signs the user in through Google, Facebook or email and password, all ending in Firebase
 * authentication, and then routes the signed-in user onward. The sign-in methods only start the
 * attempt and handle failure, hiding the waiting dialog and showing a snackbar through
 * handleErrorMessage or handleError. Success is handled in one place, the auth state listener
 * added in onStart and removed in onStop: it ensures a user record exists, applies any pending
 * display name and calls onLoginSuccess once. onActivityResult routes the Google result by
 * RC_SIGN_IN and passes every other request code to the Facebook callback manager. At creation a
 * remote config check may post an UpdateEvent, which shows an update dialog.
 */
package com.galvero.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseAuthInvalidUserException;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.galvero.BuildConfig;
import com.galvero.GalveRo;
import com.galvero.R;
import com.galvero.data.GlobalEnums;
import com.galvero.data.GalveRoPreferences;
import com.galvero.eventbus.UpdateEvent;
import com.galvero.fragments.onboarding.ConnectFragment;
import com.galvero.fragments.onboarding.LoginFragment;
import com.galvero.fragments.onboarding.TutorialFragment;
import com.galvero.fragments.settings.ConnectBackupProviderFragment;
import com.galvero.managers.DBManager;
import com.galvero.managers.ScreenManager;
import com.galvero.model.PMError;
import com.galvero.model.ddbb.User;
import com.galvero.utils.Logger;
import com.galvero.utils.NetworkUtils;
import com.galvero.utils.RateUs;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener{

    /**
     * Request code for the Google sign-in intent; onActivityResult compares against it, and any
     * other code is handed to the Facebook CallbackManager.
     */
    private static final int RC_SIGN_IN = 0;

    private String TAG = LoginActivity.class.getSimpleName();

    private FirebaseAuth mAuth;
    private FirebaseAuth.AuthStateListener mAuthListener;
    private GoogleApiClient mGoogleApiClient;
    private DBManager mDBManager;
    private LoginButton mLoginButton;
    private CallbackManager mCallbackManager;
    /**
     * Name to write onto the Firebase profile when the listener next sees a signed-in user; set by
     * Google sign-in and sign-up, and cleared on failure or once applied so it is not reused by a
     * later login.
     */
    private String mDisplayName = null;
    /**
     * Guards onLoginSuccess so navigation runs only on the first signed-in callback for this
     * activity instance, since the listener runs again each time onStart re-adds it.
     */
    private boolean mHasBeenBefore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mDBManager = new DBManager();
        mAuth = FirebaseAuth.getInstance();

        mAuthListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                Logger.debug(TAG + " onAuthStateChanged");
                FirebaseUser user = firebaseAuth.getCurrentUser();
                if (user != null) {
                    // User is signed in
                    mDBManager.getUserPreferences(new DBManager.OnUserCompleted() {
                        @Override
                        public void onSuccess(User user) {
                            if (user == null) {
                                User userFB = new User();
                                userFB.cloudProvider = GlobalEnums.CloudProviderType.none.toString();
                                userFB.cloudId = "";
                                mDBManager.createUser(userFB, new DBManager.OnUserCompleted() {
                                    @Override
                                    public void onSuccess(User user) {

                                    }

                                    @Override
                                    public void onFailure(PMError error) {

                                    }

                                });
                            }
                        }

                        @Override
                        public void onFailure(PMError error) {

                        }
                    });

                    // The sign-in methods show a waiting dialog and hide it only on failure, so
                    // success must hide it here.
                    GalveRo.getDialogManager().hideWaitingDialog();
                    if (mDisplayName != null) {
                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                .setDisplayName(mDisplayName)
                                .build();

                        // The profile update is not awaited; the pending name is cleared right
                        // away, whatever its outcome.
                        user.updateProfile(profileUpdates);
                        mDisplayName = null;
                    }
                    if (!mHasBeenBefore) {
                        onLoginSuccess();
                        mHasBeenBefore = true;
                    }
                } else {
                    // With a signed-out user, ConnectFragment is shown only when the back stack is
                    // empty: count 0 gives index -1 and navigates, while count 1 gives index 0 and
                    // keeps the screen the user pushed.
                    int index = getSupportFragmentManager().getBackStackEntryCount() - 1;
                    if(index<0) {
                        ScreenManager.navigateToFragmentNoHistory(LoginActivity.this, new ConnectFragment());
                    }
                }
            }
        };

        // Configure Facebook Sign In
        mCallbackManager = CallbackManager.Factory.create();

        // The button is pressed from code by signInWithFacebook through callOnClick, and it asks
        // for the email and public_profile permissions.
        mLoginButton = (LoginButton) findViewById(R.id.button_facebook_login);
        mLoginButton.setReadPermissions("email", "public_profile");
        mLoginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                firebaseAuthWithFacebook(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Logger.debug("onCancel");
                // A cancelled Facebook login hides the dialog without showing any message.
                GalveRo.getDialogManager().hideWaitingDialog();
            }

            @Override
            public void onError(FacebookException error) {
                Logger.debug("onError");
                GalveRo.getDialogManager().hideWaitingDialog();
                showSnackbar(getString(R.string.error_sign_in_failed));
            }
        });

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle, and connection failures are delivered to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // check if any update is available
        mDBManager.fetchRemoteConfig(new DBManager.RemoteConfigListener() {
            @Override
            public void onSuccess(String changes, final String url, long remoteVersionCode) {
                // Any remote version code above the app's own posts an UpdateEvent. The event is
                // not sticky, so it reaches onMessageEvent only while this activity is registered,
                // between onStart and onStop.
                long currentVersionCode = BuildConfig.VERSION_CODE;
                if (remoteVersionCode > currentVersionCode) {
                    EventBus.getDefault().post(new UpdateEvent());
                }
            }

            @Override
            public void onFailure() {

            }
        });

        RateUs.appLaunched(this);
    }

    /**
     * Picks the first step not yet done: the tutorial if not shown, then the backup provider
     * screen if not shown, else HomeActivity. The back stack is cleared before either fragment so
     * back does not return to the sign-in forms.
     */
    private void onLoginSuccess() {
        if (!GalveRoPreferences.isTutorialShown(this)) {
            clearBackstack();
            ScreenManager.navigateToFragmentNoHistory(this, TutorialFragment.newInstance(false));
        } else if (!GalveRoPreferences.isConnectDriveShown(this) ) {
            clearBackstack();
            ScreenManager.navigateToFragmentNoHistory(this, ConnectBackupProviderFragment.newInstance(true));
        } else {
            ScreenManager.navigateToActivity(this, HomeActivity.class);
        }
    }

    /**
     * Reads the entry count once and pops that many times; popBackStack is asynchronous, so the
     * count would not drop inside the loop.
     */
    private void clearBackstack(){
        FragmentManager fm = getSupportFragmentManager();
        int count = fm.getBackStackEntryCount();
        for(int i = 0; i < count; ++i) {
            fm.popBackStack();
        }
    }

    /**
     * Stores the Google display name before signing in so the listener can apply it. On failure it
     * clears the name, signs out of Google, and signs out of Firebase only if the Google sign-out
     * succeeded; the dialog is hidden and the error shown in either case.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        mDisplayName = acct.getDisplayName();
        // Only the Google ID token is passed; the access token argument is null.
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull final Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            mDisplayName = null;
                            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    if (status.isSuccess()) {
                                        mAuth.signOut();
                                    }
                                    GalveRo.getDialogManager().hideWaitingDialog();
                                    handleErrorMessage(task);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * On failure with no current Facebook token, this signs out of Firebase and reports the error.
     * With a token, it first revokes the app's permissions with a DELETE on /me/permissions/, then
     * logs out of Facebook and Firebase once that request completes, whether or not it succeeded.
     */
    private void firebaseAuthWithFacebook(AccessToken token) {
        AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull final Task<AuthResult> task) {
                        if (!task.isSuccessful()) {
                            if (AccessToken.getCurrentAccessToken() == null) {
                                mAuth.signOut();
                                handleErrorMessage(task);
                                GalveRo.getDialogManager().hideWaitingDialog();
                            } else {
                                new GraphRequest(
                                        AccessToken.getCurrentAccessToken(),
                                        "/me/permissions/",
                                        null,
                                        HttpMethod.DELETE,
                                        new GraphRequest.Callback() {
                                            @Override
                                            public void onCompleted(GraphResponse graphResponse) {
                                                LoginManager.getInstance().logOut();
                                                mAuth.signOut();
                                                handleErrorMessage(task);
                                                GalveRo.getDialogManager().hideWaitingDialog();
                                            }
                                        }).executeAsync();
                            }
                        }
                    }
                });
    }

    /**
     * After the network check, shows the waiting dialog and clicks the Facebook button; the result
     * comes back through onActivityResult to the callback registered in onCreate.
     */
    public void signInWithFacebook() {
        NetworkUtils.isNetworkAvailable(this, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                GalveRo.getDialogManager().showWaitingDialog(LoginActivity.this, true);
                mLoginButton.callOnClick();
            }

            @Override
            public void onFailure() {
                showSnackbar(getString(R.string.no_internet));
            }
        });
    }
    /**
     * After the network check, launches the Google account picker; its result comes back to
     * onActivityResult under RC_SIGN_IN.
     */
    public void signInWithGoogle(){
        NetworkUtils.isNetworkAvailable(this, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                GalveRo.getDialogManager().showWaitingDialog(LoginActivity.this, true);
                Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
                startActivityForResult(signInIntent, RC_SIGN_IN);
            }

            @Override
            public void onFailure() {
                showSnackbar(getString(R.string.no_internet));
            }
        });
    }
    /**
     * Only failure is handled here; a successful email sign-in is picked up by the auth state
     * listener.
     */
    public void signInWithFirebase(final String email, final String password) {
        NetworkUtils.isNetworkAvailable(this, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                GalveRo.getDialogManager().showWaitingDialog(LoginActivity.this, true);
                mAuth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (!task.isSuccessful()) {
                                    GalveRo.getDialogManager().hideWaitingDialog();
                                    handleErrorMessage(task);
                                }
                            }
                        });
            }

            @Override
            public void onFailure() {
                showSnackbar(getString(R.string.no_internet));
            }
        });
    }

    /**
     * An invalid user with any error code, or invalid credentials, gives the credentials message;
     * any other exception, including null, gives the generic sign-in failure. Both branches of the
     * error code check show the same string.
     */
    private void handleErrorMessage(Task<AuthResult> task) {
        if (task.getException() instanceof FirebaseAuthInvalidUserException) {
            String errorCode = ((FirebaseAuthInvalidUserException) task.getException()).getErrorCode();

            if (errorCode != null && errorCode.equals("ERROR_USER_NOT_FOUND")) {
                showSnackbar(getString(R.string.error_sign_in_credentials));
            } else {
                showSnackbar(getString(R.string.error_sign_in_credentials));
            }
        }
        else if (task.getException() instanceof FirebaseAuthInvalidCredentialsException) {
            showSnackbar(getString(R.string.error_sign_in_credentials));
        }
        else {
            showSnackbar(getString(R.string.error_sign_in_failed));
        }
    }

    /**
     * Has no network check. Any failed task shows the no-such-email message whatever the cause,
     * while success shows the sent message and goes back one screen.
     */
    public void sendPasswordResetEmail(String email) {
        GalveRo.getDialogManager().showWaitingDialog(this, true);
        mAuth.sendPasswordResetEmail(email)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        GalveRo.getDialogManager().hideWaitingDialog();
                        if (task.isSuccessful()) {
                            showSnackbar(getString(R.string.msg_email_sent));
                            onBackPressed();
                        }else {
                            showSnackbar(getString(R.string.msg_email_no_exist));
                        }
                    }
                });
    }

    /**
     * The name is set before the account is created because Firebase signs the new user in, and
     * the listener then applies it to the profile.
     */
    public void signUpWithFirebase(final String email, final String password, final String name) {
        NetworkUtils.isNetworkAvailable(this, new NetworkUtils.OnNetworkCompleted() {
            @Override
            public void onSuccess() {
                GalveRo.getDialogManager().showWaitingDialog(LoginActivity.this, true);
                mDisplayName = name;
                mAuth.createUserWithEmailAndPassword(email, password)
                        .addOnCompleteListener(LoginActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (!task.isSuccessful()) {
                                    mDisplayName = null;
                                    GalveRo.getDialogManager().hideWaitingDialog();
                                    handleError(task.getException(), email);
                                }
                            }
                        });
            }

            @Override
            public void onFailure() {
                showSnackbar(getString(R.string.no_internet));
            }
        });
    }

    /**
     * An email already in use opens a dialog whose positive button opens LoginFragment prefilled
     * with that email, keeping history so back returns here; the negative button only dismisses.
     * Any other exception shows the sign-up credentials message.
     */
    private void handleError(Exception exception, final String email) {
        if (exception instanceof FirebaseAuthUserCollisionException) {
            new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
                    .setTitle(getString(R.string.error_email_in_use))
                    .setMessage(getString(R.string.error_email_in_use_msg))
                    .setPositiveButton(R.string.error_email_in_use_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ScreenManager.navigateToFragment(LoginActivity.this, LoginFragment.newInstance(email));
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            showSnackbar(getString(R.string.error_sign_up_credentials));
        }
    }

    /**
     * Google API connection failures are only logged; nothing is shown to the user.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Logger.debug("onConnectionFailed");
    }

    /**
     * Main thread mode delivers the event on the UI thread whatever thread posted it; the
     * finishing check keeps the dialog off an activity that is closing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateEvent message) {
        if (!isFinishing()) {
            GalveRo.getDialogManager().showUpdateDialog(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Firebase calls the listener right away with the current state when it is added, so each
        // return to this activity runs the routing again.
        mAuth.addAuthStateListener(mAuthListener);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mAuthListener != null) {
            mAuth.removeAuthStateListener(mAuthListener);
        }
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result for ConnectBackupProviderFragment is forwarded to it when it is the fragment in
        // the frame. The same result is still checked below, so a code other than RC_SIGN_IN also
        // reaches the Facebook manager.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.frame);
        if( fragment!=null && (fragment instanceof ConnectBackupProviderFragment )) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }

        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                firebaseAuthWithGoogle(account);
            } else {
                // A failed result includes the user backing out of the picker; the dialog is
                // hidden and the generic failure shown.
                GalveRo.getDialogManager().hideWaitingDialog();
                showSnackbar(getString(R.string.error_sign_in_failed));
            }
        } else {
            mCallbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
}

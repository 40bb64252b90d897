/*
 * Runs the app's e-mail and password sign-up, login, logout and session queries on Firebase
 * Authentication. Sign-up and login are asynchronous. Their result arrives in an
 * OnCompleteListener scoped to the given activity, which reads the current user from FirebaseAuth
 * and reports either its uid or a failure to the AuthListener.
 */
package com.galvero.interactors;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserProfileChangeRequest;

/**
 * AuthProvider over Firebase Authentication. The current user is read from FirebaseAuth on every
 * call, never kept, since instances are created before anyone signs in.
 */
public class FBAuthProvider implements AuthProvider {

    public FBAuthProvider() {
    }

    @Override
    public void signUp(Activity activity, final String username, String email, String password, final AuthListener authListener) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        // A task that succeeds with no current user is still reported as a
                        // failure.
                        if (task.isSuccessful() && user != null) {
                            // A null or empty username skips the profile update, so the account
                            // has no display name.
                            if (username != null && !username.isEmpty()) {
                                // The display-name update is not awaited: onSignUpSuccess is
                                // called at once, whatever the update's outcome.
                                user.updateProfile(new UserProfileChangeRequest.Builder()
                                        .setDisplayName(username)
                                        .build());
                            }
                            authListener.onSignUpSuccess(user.getUid());
                        } else {
                            authListener.onSignUpFailure();
                        }
                    }
                });
    }

    /**
     * username is the account's e-mail.
     */
    @Override
    public void login(Activity activity, String username, String password, final AuthListener authListener) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(username, password)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
                        // Success needs both a successful task and a current user, the same rule
                        // as in signUp.
                        if (task.isSuccessful() && user != null) {
                            authListener.onLoginSuccess(user.getUid());
                        } else {
                            authListener.onLoginFailure();
                        }
                    }
                });
    }

    @Override
    public boolean isUserAuthenticated() {
        // True as soon as a session exists, including one Firebase restored from an earlier run.
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }

    /**
     * @return the signed-in user's uid, or null when nobody is signed in
     */
    @Override
    public String getUserId() {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        return user != null ? user.getUid() : null;
    }

    @Override
    public void logout() {
        // Once signed out, isUserAuthenticated returns false and getUserId returns null.
        FirebaseAuth.getInstance().signOut();
    }
}

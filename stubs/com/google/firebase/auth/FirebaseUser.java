// Stand-in for com.google.firebase.auth.FirebaseUser of firebase-auth, which no registry serves: one
// account of the in-process sign-in service (FirebaseAuth). The object is the account itself, so a
// change made through it shows in FirebaseAuth.getCurrentUser() at once.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.List;

public class FirebaseUser {

    private final FirebaseAuth mAuth;
    private final String mUid;
    private final List<String> mProviders;
    // guarded by mAuth
    String mEmail;
    String mDisplayName;
    String mPassword;

    FirebaseUser(FirebaseAuth auth, String uid, String provider, String email) {
        mAuth = auth;
        mUid = uid;
        mProviders = Collections.singletonList(provider);
        mEmail = email;
    }

    public String getUid() {
        return mUid;
    }

    public String getEmail() {
        synchronized (mAuth) {
            return mEmail;
        }
    }

    public String getDisplayName() {
        synchronized (mAuth) {
            return mDisplayName;
        }
    }

    /** "password", "google.com" or "facebook.com": the provider the account was created with. */
    public List<String> getProviders() {
        return mProviders;
    }

    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        synchronized (mAuth) {
            mDisplayName = request.mDisplayName;
        }
        return Tasks.forResult(null);
    }

    public Task<Void> updateEmail(String email) {
        synchronized (mAuth) {
            try {
                mAuth.checkRecentLogin(this);
                FirebaseAuth.checkEmail(email);
                FirebaseUser other = mAuth.findByEmail(email);
                if (other != null && other != this) {
                    throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                            "The email address is already in use by another account.");
                }
                mEmail = email;
                return Tasks.forResult(null);
            } catch (FirebaseAuthException e) {
                return Tasks.forException(e);
            }
        }
    }

    public Task<Void> updatePassword(String password) {
        synchronized (mAuth) {
            try {
                mAuth.checkRecentLogin(this);
                FirebaseAuth.checkPassword(password);
                mPassword = password;
                return Tasks.forResult(null);
            } catch (FirebaseAuthException e) {
                return Tasks.forException(e);
            }
        }
    }

    /** Proves again that the credential is this user's, which renews the sign-in time. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        synchronized (mAuth) {
            try {
                if (mAuth.userFor(credential, false) != this) {
                    throw new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                            "The supplied credentials do not correspond to the previously signed in user.");
                }
                mAuth.renewSignIn(this);
                return Tasks.forResult(null);
            } catch (FirebaseAuthException e) {
                return Tasks.forException(e);
            }
        }
    }
}

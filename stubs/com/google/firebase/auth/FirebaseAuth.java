// Stand-in for com.google.firebase.auth.FirebaseAuth of firebase-auth, which no registry serves.
// A sign-in service kept in this process: the accounts live in memory in the singleton (the only
// static field is sInstance, so a test can drop all state by clearing it). Like the real service it
// refuses an email in use, a password under 6 characters, an unknown email and a wrong password,
// asks for a recent sign-in before a change of email or password, and tells its AuthStateListeners
// on the main thread once when they register and on every sign-in and sign-out.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseAuth {

    private static final String TAG = "FirebaseAuth";
    /** How long a sign-in counts as recent for updateEmail/updatePassword. */
    private static final long RECENT_LOGIN_MS = 5 * 60 * 1000L;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String UID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static FirebaseAuth sInstance;

    /**
     * The accounts and the signed-in user live only in this object, so they are gone when the
     * process ends. The real FirebaseAuth keeps accounts on its server and restores the signed-in
     * user on the next launch.
     */
    private final Map<String, FirebaseUser> mAccounts = new HashMap<>();
    /** "provider:subject" of a federated identity -> uid. */
    private final Map<String, String> mFederated = new HashMap<>();
    private final List<AuthStateListener> mListeners = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    private FirebaseUser mCurrentUser;
    private long mSignInTime;

    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);
    }

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return mCurrentUser;
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        mListeners.add(listener);
        notifyListener(listener);
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        mListeners.remove(listener);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        return signInWithCredential(EmailAuthProvider.getCredential(email, password));
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        try {
            checkEmail(email);
            checkPassword(password);
            if (findByEmail(email) != null) {
                throw new FirebaseAuthUserCollisionException("ERROR_EMAIL_ALREADY_IN_USE",
                        "The email address is already in use by another account.");
            }
            FirebaseUser user = newUser(EmailAuthProvider.PROVIDER_ID, email);
            user.mPassword = password;
            return signIn(user);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    /** Signs in the credential's account; a federated identity seen for the first time gets one. */
    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            return signIn(userFor(credential, true));
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    /** No mail leaves this process: the request is logged for an existing account. */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        try {
            checkEmail(email);
            if (findByEmail(email) == null) {
                throw userNotFound();
            }
            Log.i(TAG, "Password reset email requested for " + email);
            return Tasks.forResult(null);
        } catch (FirebaseAuthException e) {
            return Tasks.forException(e);
        }
    }

    public synchronized void signOut() {
        mCurrentUser = null;
        notifyListeners();
    }

    // ---- used by FirebaseUser; callers hold the lock

    FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : mAccounts.values()) {
            if (user.mEmail != null && user.mEmail.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    /** The account a credential proves; with create, a new federated identity gets an account. */
    FirebaseUser userFor(AuthCredential credential, boolean create) throws FirebaseAuthException {
        if (EmailAuthProvider.PROVIDER_ID.equals(credential.mProvider)) {
            checkEmail(credential.mId);
            FirebaseUser user = findByEmail(credential.mId);
            if (user == null) {
                throw userNotFound();
            }
            if (user.mPassword == null || !user.mPassword.equals(credential.mSecret)) {
                throw new FirebaseAuthInvalidCredentialsException("ERROR_WRONG_PASSWORD",
                        "The password is invalid or the user does not have a password.");
            }
            return user;
        }
        if (credential.mId == null) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_CREDENTIAL",
                    "The supplied auth credential is malformed or has expired.");
        }
        String identity = credential.mProvider + ":" + credential.mId;
        String uid = mFederated.get(identity);
        if (uid != null) {
            return mAccounts.get(uid);
        }
        if (!create) {
            throw new FirebaseAuthInvalidUserException("ERROR_USER_MISMATCH",
                    "The supplied credentials do not correspond to the previously signed in user.");
        }
        if (credential.mEmail != null && findByEmail(credential.mEmail) != null) {
            throw new FirebaseAuthUserCollisionException("ERROR_ACCOUNT_EXISTS_WITH_DIFFERENT_CREDENTIAL",
                    "An account already exists with the same email address but different sign-in credentials.");
        }
        FirebaseUser user = newUser(credential.mProvider, credential.mEmail);
        user.mDisplayName = credential.mName;
        mFederated.put(identity, user.getUid());
        return user;
    }

    void checkRecentLogin(FirebaseUser user) throws FirebaseAuthException {
        if (mCurrentUser != user) {
            throw new FirebaseAuthInvalidUserException("ERROR_USER_TOKEN_EXPIRED",
                    "The user's credential is no longer valid. The user must sign in again.");
        }
        if (System.currentTimeMillis() - mSignInTime > RECENT_LOGIN_MS) {
            throw new FirebaseAuthRecentLoginRequiredException("ERROR_REQUIRES_RECENT_LOGIN",
                    "This operation is sensitive and requires recent authentication. Log in again before retrying this request.");
        }
    }

    void renewSignIn(FirebaseUser user) {
        if (mCurrentUser == user) {
            mSignInTime = System.currentTimeMillis();
        }
    }

    static void checkEmail(String email) throws FirebaseAuthException {
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_EMAIL",
                    "The email address is badly formatted.");
        }
    }

    static void checkPassword(String password) throws FirebaseAuthException {
        if (password == null || password.length() < 6) {
            throw new FirebaseAuthInvalidCredentialsException("ERROR_WEAK_PASSWORD",
                    "The given password is invalid. [ Password should be at least 6 characters ]");
        }
    }

    // ---- internals

    private static FirebaseAuthException userNotFound() {
        return new FirebaseAuthInvalidUserException("ERROR_USER_NOT_FOUND",
                "There is no user record corresponding to this identifier. The user may have been deleted.");
    }

    private FirebaseUser newUser(String provider, String email) {
        StringBuilder uid = new StringBuilder();
        while (uid.length() < 28 || mAccounts.containsKey(uid.toString())) {
            if (uid.length() == 28) {
                uid.setLength(0);
            }
            uid.append(UID_CHARS.charAt(mRandom.nextInt(UID_CHARS.length())));
        }
        FirebaseUser user = new FirebaseUser(this, uid.toString(), provider, email);
        mAccounts.put(user.getUid(), user);
        return user;
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        mCurrentUser = user;
        mSignInTime = System.currentTimeMillis();
        notifyListeners();
        // The returned Task has already completed when the call returns. The real one completes
        // later, once the server answers, so code that checks isComplete() or isSuccessful() right
        // away sees a result here but not with firebase-auth.
        return Tasks.<AuthResult>forResult(new AuthResult() {
        });
    }

    private void notifyListeners() {
        for (AuthStateListener listener : mListeners) {
            notifyListener(listener);
        }
    }

    /** Posts one call to the main thread; it is skipped if the listener is removed meanwhile. */
    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (FirebaseAuth.this) {
                    if (!mListeners.contains(listener)) {
                        return;
                    }
                }
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }
}

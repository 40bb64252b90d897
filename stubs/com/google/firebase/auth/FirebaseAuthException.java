// Stand-in for com.google.firebase.auth.FirebaseAuthException of firebase-auth, which no registry
// serves: a failed sign-in service call, carrying Firebase's error code (e.g. "ERROR_USER_NOT_FOUND").
package com.google.firebase.auth;

public class FirebaseAuthException extends Exception {

    private final String mErrorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public String getErrorCode() {
        return mErrorCode;
    }
}

// Stand-in for com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException of firebase-auth, which no registry
// serves: thrown for a sensitive change (email, password) asked for too long after the last sign-in.
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends FirebaseAuthException {

    public FirebaseAuthRecentLoginRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}

// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidUserException of firebase-auth, which no registry
// serves: thrown for an unknown, disabled or mismatched account.
package com.google.firebase.auth;

public class FirebaseAuthInvalidUserException extends FirebaseAuthException {

    public FirebaseAuthInvalidUserException(String errorCode, String message) {
        super(errorCode, message);
    }
}

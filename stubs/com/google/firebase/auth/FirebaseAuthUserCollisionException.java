// Stand-in for com.google.firebase.auth.FirebaseAuthUserCollisionException of firebase-auth, which no registry
// serves: thrown for an email that another account already uses.
package com.google.firebase.auth;

public class FirebaseAuthUserCollisionException extends FirebaseAuthException {

    public FirebaseAuthUserCollisionException(String errorCode, String message) {
        super(errorCode, message);
    }
}

// Stand-in for com.google.firebase.auth.FirebaseAuthInvalidCredentialsException of firebase-auth, which no registry
// serves: thrown for a wrong password, a badly formatted email, a weak password or a malformed credential.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String errorCode, String message) {
        super(errorCode, message);
    }
}

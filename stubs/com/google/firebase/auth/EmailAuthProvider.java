// Stand-in for com.google.firebase.auth.EmailAuthProvider of firebase-auth, which no registry serves:
// builds the email/password credential used to reauthenticate.
package com.google.firebase.auth;

public class EmailAuthProvider {

    static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {
    }

    public static AuthCredential getCredential(String email, String password) {
        return AuthCredential.create(PROVIDER_ID, email, password, email, null);
    }
}

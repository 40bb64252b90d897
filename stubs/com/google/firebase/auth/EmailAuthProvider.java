// Stand-in for com.google.firebase.auth.EmailAuthProvider of firebase-auth, which no registry serves:
// builds the email/password credential used to reauthenticate.
package com.google.firebase.auth;

public class EmailAuthProvider {

    static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {
    }

    /** As firebase-auth's: an empty or null email or password is refused with IllegalArgumentException. */
    public static AuthCredential getCredential(String email, String password) {
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            throw new IllegalArgumentException("Given String is empty or null");
        }
        return AuthCredential.create(PROVIDER_ID, email, password, email, null);
    }
}

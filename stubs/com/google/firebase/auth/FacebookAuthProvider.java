// Stand-in for com.google.firebase.auth.FacebookAuthProvider of firebase-auth, which no registry
// serves: turns a Facebook access token into a credential. The token cannot be checked with Facebook
// here, so any non-empty token is accepted and identifies the account through its hash.
package com.google.firebase.auth;

public class FacebookAuthProvider {

    static final String PROVIDER_ID = "facebook.com";

    private FacebookAuthProvider() {
    }

    public static AuthCredential getCredential(String accessToken) {
        String subject = accessToken == null || accessToken.isEmpty() ? null : AuthCredential.hash(accessToken);
        return AuthCredential.create(PROVIDER_ID, subject, null, null, null);
    }
}

// Stand-in for com.google.firebase.auth.GoogleAuthProvider of firebase-auth, which no registry
// serves: turns a Google ID token (or access token) into a credential. The token's signature cannot
// be checked here; a readable ID token (a JWT) gives its "sub", "email" and "name" claims, any
// other non-empty token identifies the account through its hash.
package com.google.firebase.auth;

import android.util.Base64;

import org.json.JSONObject;

public class GoogleAuthProvider {

    static final String PROVIDER_ID = "google.com";

    private GoogleAuthProvider() {
    }

    public static AuthCredential getCredential(String idToken, String accessToken) {
        String token = idToken != null && !idToken.isEmpty() ? idToken : accessToken;
        if (token == null || token.isEmpty()) {
            return AuthCredential.create(PROVIDER_ID, null, null, null, null);
        }
        try {
            String[] parts = token.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1],
                    Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP), "UTF-8"));
            String subject = claims.optString("sub", null);
            if (subject != null && !subject.isEmpty()) {
                return AuthCredential.create(PROVIDER_ID, subject, null,
                        claims.optString("email", null), claims.optString("name", null));
            }
        } catch (Exception notAJwt) {
            // falls through to the token's hash
        }
        return AuthCredential.create(PROVIDER_ID, AuthCredential.hash(token), null, null, null);
    }
}

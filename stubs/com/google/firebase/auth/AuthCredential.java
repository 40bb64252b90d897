// Stand-in for com.google.firebase.auth.AuthCredential of firebase-auth, which no registry serves:
// what a sign-in provider hands over to prove an identity. Here it carries the provider id, the
// identity (an email, or the subject a federated provider vouches for) and the secret.
package com.google.firebase.auth;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class AuthCredential {

    final String mProvider;
    /** Email for "password"; for a federated provider the stable subject, null when unusable. */
    final String mId;
    /** The password for "password"; null otherwise. */
    final String mSecret;
    /** The email and name a federated provider reports, when known. */
    final String mEmail;
    final String mName;

    AuthCredential(String provider, String id, String secret, String email, String name) {
        mProvider = provider;
        mId = id;
        mSecret = secret;
        mEmail = email;
        mName = name;
    }

    static AuthCredential create(String provider, String id, String secret, String email, String name) {
        return new AuthCredential(provider, id, secret, email, name) {
        };
    }

    /** Hex SHA-256 of a token, used as the subject when the token itself cannot be read. */
    static String hash(String token) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(token.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}

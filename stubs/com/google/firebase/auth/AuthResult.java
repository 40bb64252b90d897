// Stand-in for com.google.firebase.auth.AuthResult of firebase-auth, which no registry serves: the
// result of a successful sign-in. The app only uses it as a Task type; the signed-in user is read
// through FirebaseAuth.getCurrentUser().
package com.google.firebase.auth;

public interface AuthResult {
}

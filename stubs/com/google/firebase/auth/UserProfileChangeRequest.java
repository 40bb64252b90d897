// Stand-in for com.google.firebase.auth.UserProfileChangeRequest of firebase-auth, which no registry
// serves: the profile change applied by FirebaseUser.updateProfile (the app changes only the name).
package com.google.firebase.auth;

public class UserProfileChangeRequest {

    final String mDisplayName;

    private UserProfileChangeRequest(String displayName) {
        mDisplayName = displayName;
    }

    public static class Builder {

        private String mDisplayName;

        public Builder() {
        }

        public Builder setDisplayName(String displayName) {
            mDisplayName = displayName;
            return this;
        }

        public UserProfileChangeRequest build() {
            return new UserProfileChangeRequest(mDisplayName);
        }
    }
}

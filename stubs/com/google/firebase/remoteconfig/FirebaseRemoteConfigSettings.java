// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings of firebase-config,
// which no registry serves: the settings given to FirebaseRemoteConfig. Its only setting, developer
// mode, turns off fetch throttling, and the stand-in never throttles, so nothing is kept.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {

    private FirebaseRemoteConfigSettings() {
    }

    public static class Builder {

        public Builder() {
        }

        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}

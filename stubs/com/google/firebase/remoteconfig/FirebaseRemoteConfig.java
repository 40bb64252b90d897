// Stand-in for com.google.firebase.remoteconfig.FirebaseRemoteConfig of firebase-config, which no
// registry serves. The values come from a properties file that the system property
// "galvero.remoteconfig" names, read by fetch() and put in use by activateFetched(); with no such
// property the config is empty. A key with no value reads as "" and 0, as in Firebase. State lives
// in the singleton (the only static field is sInstance).
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FirebaseRemoteConfig {

    static final String CONFIG_PROPERTY = "galvero.remoteconfig";

    private static FirebaseRemoteConfig sInstance;

    private Properties mFetched;
    private Properties mActive = new Properties();

    private FirebaseRemoteConfig() {
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseRemoteConfig();
        }
        return sInstance;
    }

    /** Nothing to set: every fetch reads the file again, so there is no throttling to turn off. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    /** Reads the configured values; fails if the named file cannot be read. */
    public synchronized Task<Void> fetch() {
        Properties fetched = new Properties();
        String file = System.getProperty(CONFIG_PROPERTY);
        if (file != null && !file.isEmpty()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    fetched.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
        mFetched = fetched;
        return Tasks.forResult(null);
    }

    /** Puts the last fetched values in use; false when there was nothing new to activate. */
    public synchronized boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActive = mFetched;
        mFetched = null;
        return true;
    }

    public synchronized String getString(String key) {
        return mActive.getProperty(key, "").trim();
    }

    public synchronized long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}

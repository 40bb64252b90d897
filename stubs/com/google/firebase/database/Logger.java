// Stand-in for com.google.firebase.database.Logger of firebase-database, which no registry serves:
// only its Level, given to FirebaseDatabase.setLogLevel.
package com.google.firebase.database;

public interface Logger {

    enum Level {
        DEBUG, INFO, WARN, ERROR, NONE
    }
}

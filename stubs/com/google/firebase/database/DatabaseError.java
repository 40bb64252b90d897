// Stand-in for com.google.firebase.database.DatabaseError of firebase-database, which no registry
// serves. The in-process database never fails a read or a write, so no instance is ever made: the
// listeners always receive null for it.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}

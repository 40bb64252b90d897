// Stand-in for com.google.firebase.database.ValueEventListener of firebase-database, which no
// registry serves: receives the whole data of a location or query, on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}

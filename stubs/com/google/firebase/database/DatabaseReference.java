// Stand-in for com.google.firebase.database.DatabaseReference of firebase-database, which no
// registry serves: a location of the in-process database (FirebaseDatabase). updateChildren sets
// every value of the map at its path (relative to this location, "/photos/uid/id/data") as one
// change: null or an empty map deletes, emptied parents vanish, a path inside another one of the
// same map is refused. The completion comes on the main thread after the change's events, also for
// an empty map.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        path.addAll(FirebaseDatabase.segments(pathString));
        return new DatabaseReference(mDatabase, path);
    }

    /** A child with a new unique key that sorts after every earlier one; nothing is written. */
    public DatabaseReference push() {
        return child(mDatabase.pushId());
    }

    /** The last key of the path; null for the root. */
    public String getKey() {
        return key();
    }

    public Task<Void> updateChildren(Map<String, Object> update) {
        final TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        mDatabase.update(mPath, update, new Runnable() {
            @Override
            public void run() {
                source.setResult(null);
            }
        });
        return source.getTask();
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        mDatabase.update(mPath, update, listener == null ? null : new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }
}

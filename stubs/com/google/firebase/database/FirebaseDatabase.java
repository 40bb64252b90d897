// Stand-in for com.google.firebase.database.FirebaseDatabase of firebase-database, which no registry
// serves. A small working database in this process, held in the singleton (the only static field is
// sInstance, so a test can drop all data and listeners by clearing it): a tree of maps whose leaves
// are String, Long, Double or Boolean. A write replaces the maps on its path instead of changing
// them, so a snapshot is never changed afterwards and can be read on any thread. Writes apply at
// once; then the listeners whose data changed get child events, then value events, then the
// write's completion - every callback posted to the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public class FirebaseDatabase {

    private static final String TAG = "FirebaseDatabase";
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    /**
     * This pattern rejects only these six characters. The library's key check also refuses ASCII
     * control characters (0–31 and 127) and keys longer than 768 bytes.
     */
    private static final Pattern INVALID_KEY = Pattern.compile("[/.#$\\[\\]]");
    private static final int VALUE = 0;
    private static final int CHILD_ADDED = 1;
    private static final int CHILD_CHANGED = 2;
    private static final int CHILD_REMOVED = 3;
    private static final int CHILD_MOVED = 4;

    private static FirebaseDatabase sInstance;

    /** The whole tree; null when empty. Guarded by this. */
    private Object mRoot;
    private final List<Registration> mRegistrations = new ArrayList<>();
    private final Random mRandom = new Random();
    private final int[] mLastRandomChars = new int[12];
    private long mLastPushTime;
    private Logger.Level mLogLevel = Logger.Level.INFO;

    private static final class Registration {
        final Query query;
        final Object listener;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    /**
     * This stub needs no setup and creates its instance on first use. The library's getInstance()
     * uses the default FirebaseApp and throws IllegalStateException when that app has not been
     * initialized.
     */
    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    /** The data lives in this process's memory only; accepted at any time. */
    public void setPersistenceEnabled(boolean isEnabled) {
    }

    /** DEBUG logs every write. */
    public synchronized void setLogLevel(Logger.Level logLevel) {
        // This stub accepts a new level at any time, and DEBUG only adds one log line per update.
        // The library throws a DatabaseException when the level is set after the database is in
        // use, and its debug logging covers far more than writes.
        mLogLevel = logLevel;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    // ---- used by Query and DatabaseReference

    /** The keys of a slash path; empty segments are skipped. */
    static List<String> segments(String path) {
        List<String> keys = new ArrayList<>();
        for (String key : path.split("/")) {
            if (!key.isEmpty()) {
                keys.add(checkKey(key));
            }
        }
        return keys;
    }

    @SuppressWarnings("unchecked")
    static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    synchronized String pushId() {
        long now = System.currentTimeMillis();
        boolean sameTime = now == mLastPushTime;
        mLastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        if (!sameTime) {
            for (int i = 0; i < 12; i++) {
                mLastRandomChars[i] = mRandom.nextInt(64);
            }
        } else {
            // same millisecond: count up, so ids still sort in the order they were made
            int i = 11;
            while (i >= 0 && mLastRandomChars[i] == 63) {
                mLastRandomChars[i--] = 0;
            }
            mLastRandomChars[Math.max(i, 0)]++;
        }
        for (int i = 0; i < 12; i++) {
            id[8 + i] = PUSH_CHARS.charAt(mLastRandomChars[i]);
        }
        return new String(id);
    }

    /** Registers a listener and posts its first events; a single-value listener is not kept. */
    synchronized void addListener(Query query, Object listener, boolean once) {
        Registration registration = new Registration(query, listener);
        Object node = nodeAt(mRoot, query.mPath);
        if (listener instanceof ChildEventListener) {
            String previous = null;
            for (Map.Entry<String, Object> child : query.children(node)) {
                dispatch(registration, CHILD_ADDED, new DataSnapshot(child.getKey(), child.getValue(), Query.BY_KEY), previous);
                previous = child.getKey();
            }
        } else {
            dispatch(registration, VALUE, new DataSnapshot(query.key(), query.result(node), query), null);
        }
        if (!once) {
            mRegistrations.add(registration);
        }
    }

    synchronized void removeListener(Object listener) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            if (mRegistrations.get(i).listener == listener) {
                mRegistrations.remove(i).active = false;
            }
        }
    }

    /**
     * Sets each value of update at its path below base, all as one change (null or an empty map
     * deletes), then raises the events and posts done.
     */
    void update(List<String> base, Map<String, Object> update, Runnable done) {
        Map<List<String>, Object> writes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            List<String> path = new ArrayList<>(base);
            path.addAll(segments(entry.getKey()));
            writes.put(path, normalize(entry.getValue()));
        }
        for (List<String> path : writes.keySet()) {
            for (int i = 0; i < path.size(); i++) {
                if (writes.containsKey(path.subList(0, i))) {
                    throw new IllegalArgumentException("Path '/" + join(path.subList(0, i)) + "' is an ancestor of '/"
                            + join(path) + "' in an update.");
                }
            }
        }
        synchronized (this) {
            Object before = mRoot;
            Set<Object> fresh = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
                mRoot = setAt(mRoot, write.getKey(), 0, write.getValue(), fresh);
            }
            if (mLogLevel == Logger.Level.DEBUG) {
                Log.d(TAG, "update of " + writes.size() + " path(s), first /" + (writes.isEmpty() ? ""
                        : join(writes.keySet().iterator().next())));
            }
            raiseEvents(before, mRoot);
            // Here the completion always runs and never carries an error, since nothing goes to a
            // server. The library calls it only once the server has accepted or refused the write,
            // and passes a DatabaseError on refusal, such as a denied permission.
            if (done != null) {
                post(done);
            }
        }
    }

    // ---- internals

    private static String checkKey(String key) {
        if (INVALID_KEY.matcher(key).find() || key.isEmpty()) {
            throw new IllegalArgumentException("Invalid key: " + key
                    + ". Keys must not be empty nor contain '/', '.', '#', '$', '[', or ']'");
        }
        return key;
    }

    private static String join(List<String> path) {
        StringBuilder sb = new StringBuilder();
        for (String key : path) {
            sb.append(sb.length() > 0 ? "/" : "").append(key);
        }
        return sb.toString();
    }

    /** A stored copy of a written value: whole numbers become Long; null and empty maps vanish. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        } else if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new IllegalArgumentException("Invalid number: " + d);
            }
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        } else if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (!(entry.getKey() instanceof String)) {
                    throw new IllegalArgumentException("Maps with non-string keys are not supported");
                }
                Object child = normalize(entry.getValue());
                if (child != null) {
                    map.put(checkKey((String) entry.getKey()), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        throw new IllegalArgumentException("Cannot store a value of class " + value.getClass().getName());
    }

    /** The node with value set at path; maps in fresh were made by this write and may change. */
    @SuppressWarnings("unchecked")
    private static Object setAt(Object node, List<String> path, int depth, Object value, Set<Object> fresh) {
        if (depth == path.size()) {
            return value;
        }
        String key = path.get(depth);
        if (value == null && (!(node instanceof Map) || !((Map<String, Object>) node).containsKey(key))) {
            return node;
        }
        Map<String, Object> map;
        if (node instanceof Map && fresh.contains(node)) {
            map = (Map<String, Object>) node;
        } else {
            map = node instanceof Map ? new HashMap<>((Map<String, Object>) node) : new HashMap<String, Object>();
            fresh.add(map);
        }
        Object child = setAt(map.get(key), path, depth + 1, value, fresh);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private void raiseEvents(Object oldRoot, Object newRoot) {
        List<Registration> registrations = new ArrayList<>(mRegistrations);
        for (int pass = 0; pass < 2; pass++) {
            for (Registration registration : registrations) {
                Query query = registration.query;
                boolean childListener = registration.listener instanceof ChildEventListener;
                Object before = nodeAt(oldRoot, query.mPath);
                Object after = nodeAt(newRoot, query.mPath);
                if (childListener != (pass == 0) || before == after) {
                    continue;
                }
                if (childListener) {
                    childEvents(registration, query.children(before), query.children(after));
                } else {
                    Object result = query.result(after);
                    if (!same(query.result(before), result)) {
                        dispatch(registration, VALUE, new DataSnapshot(query.key(), result, query), null);
                    }
                }
            }
        }
    }

    /** Firebase's order: removed, added, moved (the ordered-by value changed), changed. */
    private void childEvents(Registration registration, List<Map.Entry<String, Object>> before,
                             List<Map.Entry<String, Object>> after) {
        Map<String, Object> old = new HashMap<>();
        for (Map.Entry<String, Object> child : before) {
            old.put(child.getKey(), child.getValue());
        }
        Set<String> now = new HashSet<>();
        for (Map.Entry<String, Object> child : after) {
            now.add(child.getKey());
        }
        for (Map.Entry<String, Object> child : before) {
            if (!now.contains(child.getKey())) {
                dispatch(registration, CHILD_REMOVED, new DataSnapshot(child.getKey(), child.getValue(), Query.BY_KEY), null);
            }
        }
        for (int event : new int[]{CHILD_ADDED, CHILD_MOVED, CHILD_CHANGED}) {
            String previous = null;
            for (Map.Entry<String, Object> child : after) {
                String key = child.getKey();
                boolean known = old.containsKey(key);
                boolean changed = known && !same(old.get(key), child.getValue());
                if (event == CHILD_ADDED ? !known : changed && (event == CHILD_CHANGED
                        || registration.query.orderChanged(old.get(key), child.getValue()))) {
                    dispatch(registration, event, new DataSnapshot(key, child.getValue(), Query.BY_KEY), previous);
                }
                previous = key;
            }
        }
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Posts one callback to the main thread; dropped if the listener is removed meanwhile. */
    private static void dispatch(final Registration registration, final int event, final DataSnapshot snapshot,
                                 final String previous) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!registration.active) {
                    return;
                }
                if (event == VALUE) {
                    ((ValueEventListener) registration.listener).onDataChange(snapshot);
                    return;
                }
                ChildEventListener listener = (ChildEventListener) registration.listener;
                if (event == CHILD_ADDED) {
                    listener.onChildAdded(snapshot, previous);
                } else if (event == CHILD_CHANGED) {
                    listener.onChildChanged(snapshot, previous);
                } else if (event == CHILD_MOVED) {
                    listener.onChildMoved(snapshot, previous);
                } else {
                    listener.onChildRemoved(snapshot);
                }
            }
        });
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

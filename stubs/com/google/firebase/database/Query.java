// Stand-in for com.google.firebase.database.Query of firebase-database, which no registry serves: a
// location of the in-process database (FirebaseDatabase) with Firebase's ordering and filters.
// Order: by key (the default; keys that are 32-bit integers first, numerically), by a child's value
// (a path may be deep, "data/name") or by the value itself; values sort missing < false < true <
// numbers < strings < objects, ties by key. equalTo keeps the children whose ordered-by value (or
// key) equals the argument, of the same type; limitToFirst keeps the first N.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Query {

    private static final int ORDER_KEY = 0;
    private static final int ORDER_CHILD = 1;
    private static final int ORDER_VALUE = 2;
    /** Plain key order, for the children of a snapshot's children. */
    static final Query BY_KEY = new Query(null, Collections.<String>emptyList());

    final FirebaseDatabase mDatabase;
    final List<String> mPath;
    private final int mOrder;
    private final List<String> mOrderPath;
    private final boolean mHasEqual;
    private final Object mEqual;
    private final int mLimit;

    private final Comparator<Map.Entry<String, Object>> mComparator = new Comparator<Map.Entry<String, Object>>() {
        @Override
        public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
            int c = mOrder == ORDER_KEY ? 0 : compareValues(orderValue(a.getValue()), orderValue(b.getValue()));
            return c != 0 ? c : compareKeys(a.getKey(), b.getKey());
        }
    };

    Query(FirebaseDatabase database, List<String> path) {
        this(database, path, ORDER_KEY, null, false, null, 0);
    }

    private Query(FirebaseDatabase database, List<String> path, int order, List<String> orderPath,
                  boolean hasEqual, Object equal, int limit) {
        mDatabase = database;
        mPath = path;
        mOrder = order;
        mOrderPath = orderPath;
        mHasEqual = hasEqual;
        mEqual = equal;
        mLimit = limit;
    }

    public Query orderByChild(String path) {
        return new Query(mDatabase, mPath, ORDER_CHILD, FirebaseDatabase.segments(path), mHasEqual, mEqual, mLimit);
    }

    public Query orderByKey() {
        return new Query(mDatabase, mPath, ORDER_KEY, null, mHasEqual, mEqual, mLimit);
    }

    public Query orderByValue() {
        return new Query(mDatabase, mPath, ORDER_VALUE, null, mHasEqual, mEqual, mLimit);
    }

    public Query equalTo(String value) {
        return new Query(mDatabase, mPath, mOrder, mOrderPath, true, value, mLimit);
    }

    public Query equalTo(boolean value) {
        return new Query(mDatabase, mPath, mOrder, mOrderPath, true, value, mLimit);
    }

    public Query limitToFirst(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be a positive integer!");
        }
        return new Query(mDatabase, mPath, mOrder, mOrderPath, mHasEqual, mEqual, limit);
    }

    /** Nothing to do: every location is always held in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.addListener(this, listener, true);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addListener(this, listener, false);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.addListener(this, listener, false);
        return listener;
    }

    /** Removes the listener wherever it was added; unknown listeners are ignored. */
    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeListener(listener);
    }

    // ---- evaluation; nodes are Long, Double, Boolean, String or Map<String, Object>, never changed

    String key() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** The children of node that the query keeps, in query order; a leaf or null has none. */
    @SuppressWarnings("unchecked")
    List<Map.Entry<String, Object>> children(Object node) {
        if (!(node instanceof Map)) {
            return Collections.emptyList();
        }
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
            if (!mHasEqual || (mOrder == ORDER_KEY ? entry.getKey().equals(mEqual)
                    : compareValues(orderValue(entry.getValue()), mEqual) == 0)) {
                list.add(entry);
            }
        }
        Collections.sort(list, mComparator);
        return mLimit > 0 && list.size() > mLimit ? list.subList(0, mLimit) : list;
    }

    /** What a snapshot of the query holds, given the node at its location. */
    Object result(Object node) {
        if (!mHasEqual && mLimit == 0) {
            return node;
        }
        Map<String, Object> kept = new HashMap<>();
        for (Map.Entry<String, Object> entry : children(node)) {
            kept.put(entry.getKey(), entry.getValue());
        }
        return kept.isEmpty() ? null : kept;
    }

    /** Whether a child's change moves it: the value it is ordered by changed. */
    boolean orderChanged(Object oldChild, Object newChild) {
        return mOrder != ORDER_KEY && compareValues(orderValue(oldChild), orderValue(newChild)) != 0;
    }

    private Object orderValue(Object child) {
        return mOrder == ORDER_CHILD ? FirebaseDatabase.nodeAt(child, mOrderPath) : child;
    }

    private static int rank(Object value) {
        return value == null ? 0 : value instanceof Boolean ? 1 : value instanceof Number ? 2 : value instanceof String ? 3 : 4;
    }

    static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) {
            return ra < rb ? -1 : 1;
        }
        if (ra == 1) {
            return a.equals(b) ? 0 : (Boolean) a ? 1 : -1;
        } else if (ra == 2) {
            if (a instanceof Long && b instanceof Long) {
                long x = (Long) a;
                long y = (Long) b;
                return x < y ? -1 : x == y ? 0 : 1;
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (ra == 3) {
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) {
            int c = ia.compareTo(ib);
            return c != 0 ? c : a.length() - b.length();
        }
        return ia != null ? -1 : ib != null ? 1 : a.compareTo(b);
    }

    /** The key as a 32-bit integer ("-"? digits), or null. */
    private static Integer intKey(String key) {
        int start = key.startsWith("-") ? 1 : 0;
        if (key.length() == start || key.length() > 11) {
            return null;
        }
        long number = 0;
        for (int i = start; i < key.length(); i++) {
            char c = key.charAt(i);
            if (c < '0' || c > '9') {
                return null;
            }
            number = number * 10 + (c - '0');
        }
        number = start == 1 ? -number : number;
        return number < Integer.MIN_VALUE || number > Integer.MAX_VALUE ? null : (int) number;
    }
}

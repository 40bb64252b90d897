// Stand-in for com.google.firebase.database.DataSnapshot of firebase-database, which no registry
// serves: an unchangeable copy of a location or query result of the in-process database, safe to
// read on any thread. getValue() gives integral numbers as Long; getValue(Class) maps the data onto a
// model class the way Firebase does (see ClassMapper).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String mKey;
    private final Object mValue;
    private final Query mOrder;

    DataSnapshot(String key, Object value, Query order) {
        mKey = key;
        mValue = value;
        mOrder = order;
    }

    /** The children in query order (key order below the top level). */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> entry : mOrder.children(mValue)) {
            children.add(new DataSnapshot(entry.getKey(), entry.getValue(), Query.BY_KEY));
        }
        return children;
    }

    public String getKey() {
        return mKey;
    }

    public long getChildrenCount() {
        return mValue instanceof Map ? ((Map<?, ?>) mValue).size() : 0;
    }

    /** Long, Double, Boolean, String, a Map<String, Object> (a copy) or null. */
    public Object getValue() {
        return ClassMapper.convert(mValue, Object.class);
    }

    /** Null when there is no data here. */
    public <T> T getValue(Class<T> valueType) {
        return ClassMapper.convert(mValue, valueType);
    }
}

// Stand-in for the Firebase Realtime Database service, which no registry serves: a read of the tree.
package com.google.firebase.database;

import java.util.*;

/**
 * Immutable path, child-key and match-value reads whose listeners go through FirebaseDatabase,
 * once or ongoing.
 */
public class Query {
    final String path;
    private final String order;
    private final Object equal;

    Query(String path, String order, Object equal) {
        this.path = path;
        this.order = order;
        this.equal = equal;
    }

    public Query orderByChild(String key) { return new Query(path, key, null); }

    public Query equalTo(boolean value) { return new Query(path, order, value); }

    public Query equalTo(String value) { return new Query(path, order, value); }

    /**
     * Does nothing here, unlike Firebase, which keeps this location synced locally.
     */
    public void keepSynced(boolean keep) {}

    public void addListenerForSingleValueEvent(ValueEventListener l) {
        FirebaseDatabase.getInstance().post(new AbstractMap.SimpleEntry<>(this, l));
    }

    public ValueEventListener addValueEventListener(ValueEventListener l) {
        FirebaseDatabase.getInstance().listen(this, l);
        return l;
    }

    public void removeEventListener(ValueEventListener l) {
        FirebaseDatabase.getInstance().unlisten(path, l);
    }

    // The node at path, or with orderByChild(key).equalTo(v) its children whose key equals v.
    Object value(Object root) {
        Object node = FirebaseDatabase.get(root, path);
        if (order == null || equal == null || !(node instanceof Map)) return node;
        TreeMap<String, Object> m = new TreeMap<>(FirebaseDatabase.KEYS);
        for (Map.Entry<String, Object> c : FirebaseDatabase.map(node).entrySet()) {
            if (equal.equals(FirebaseDatabase.get(c.getValue(), order))) m.put(c.getKey(), c.getValue());
        }
        return m.isEmpty() ? null : m;
    }
}

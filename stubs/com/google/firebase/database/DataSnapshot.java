// Stand-in for the Firebase Realtime Database service, which no registry serves: an unchanging copy of a node.
package com.google.firebase.database;

import java.util.*;

public class DataSnapshot {
    private final String key;
    private final Object node;

    DataSnapshot(String key, Object node) {
        this.key = key;
        this.node = node;
    }

    public String getKey() { return key; }

    public Object getValue() { return FirebaseDatabase.toPlain(node); }

    // Gson maps the plain value onto the class, e.g. a Long node onto Integer.class.
    public <T> T getValue(Class<T> type) {
        // Gson sets fields directly, whereas the real mapper uses public getters, setters and
        // fields and needs a no-argument constructor.
        return node == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(getValue()), type);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.last(FirebaseDatabase.join("", path)), FirebaseDatabase.get(node, path));
    }

    public boolean hasChild(String path) { return FirebaseDatabase.get(node, path) != null; }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) FirebaseDatabase.map(node).forEach((k, v) -> children.add(new DataSnapshot(k, v)));
        return children;
    }
}

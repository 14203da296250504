// Stand-in for the Firebase Realtime Database service, which no registry serves: a path in the tree.
package com.google.firebase.database;

public class DatabaseReference extends Query {
    DatabaseReference(String path) {
        super(path, null, null);
    }

    public DatabaseReference child(String path) { return new DatabaseReference(FirebaseDatabase.join(this.path, path)); }

    public String getKey() { return FirebaseDatabase.last(path); }

    // null removes the node; lists are stored as maps keyed "0", "1", ...
    public void setValue(Object value) {
        // Returns nothing and applies at once; the real setValue returns a Task that completes
        // once the server confirms the write.
        FirebaseDatabase.getInstance().set(path, FirebaseDatabase.toTree(value));
    }
}

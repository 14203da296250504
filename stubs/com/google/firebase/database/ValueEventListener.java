// Stand-in for the Firebase Realtime Database service, which no registry serves: a value listener.
package com.google.firebase.database;

/**
 * Callbacks for changed values or cancellation.
 */
public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}

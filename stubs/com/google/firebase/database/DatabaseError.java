// Stand-in for the Firebase Realtime Database service, which no registry serves: a failed read.
package com.google.firebase.database;

/**
 * Holds only a message; the real class also has getCode, getMessage and toException.
 */
public class DatabaseError {
    private final String message;

    public DatabaseError(String message) { this.message = message; }

    @Override
    public String toString() { return "DatabaseError: " + message; }
}

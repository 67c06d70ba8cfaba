/*
 * Stand-in for Firebase Realtime Database's DatabaseError: the reason an operation failed. The
 * in-process tree (see FirebaseDatabase) has no access rules and no network, so it reports none.
 */
package com.google.firebase.database;

/**
 * An error from the database.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }
}

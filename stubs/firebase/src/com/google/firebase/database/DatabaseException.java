/*
 * Stand-in for Firebase Realtime Database's DatabaseException: thrown for invalid paths and keys
 * in the in-process tree (see FirebaseDatabase), and made from a DatabaseError.
 */
package com.google.firebase.database;

/**
 * A database failure.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}

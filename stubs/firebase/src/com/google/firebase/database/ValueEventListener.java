/*
 * Stand-in for Firebase Realtime Database's ValueEventListener: told the data at a location (see
 * FirebaseDatabase) when added and after each change, on the main Looper.
 */
package com.google.firebase.database;

/**
 * Receives a location's data.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}

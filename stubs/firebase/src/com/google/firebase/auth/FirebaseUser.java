/*
 * Stand-in for Firebase Authentication's FirebaseUser: the user a custom token named (see
 * FirebaseAuth).
 */
package com.google.firebase.auth;

/**
 * A signed-in user.
 */
public class FirebaseUser {

    private final String uid;

    FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }
}

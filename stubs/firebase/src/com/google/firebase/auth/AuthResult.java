/*
 * Stand-in for Firebase Authentication's AuthResult: what a successful sign-in task holds (see
 * FirebaseAuth).
 */
package com.google.firebase.auth;

/**
 * The outcome of a sign-in.
 */
public interface AuthResult {

    FirebaseUser getUser();
}

/*
 * Stand-in for Firebase Authentication (com.google.firebase.auth): signs in in-process with a
 * custom token made by the app's API server (stubs/api-server).
 *
 * Custom token format: standard Base64 (java.util.Base64.getEncoder(), padding allowed) of the
 * UTF-8 JSON object {"uid": "<user id>"}; the user id is the one the app keeps in
 * UserCredentials. A token that does not decode to a non-empty "uid" fails the sign-in task with
 * a FirebaseException and leaves the current user as it was.
 *
 * As in the real SDK, sign-in completes and auth state listeners are called on the main Looper:
 * once when added, and whenever the signed-in user changes.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the signed-in user of this process.
 */
public class FirebaseAuth {

    /**
     * Told the auth state when added and after each sign-in or sign-out.
     */
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull final AuthStateListener listener) {
        listeners.add(listener);
        postToMain(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    public Task<AuthResult> signInWithCustomToken(@NonNull String token) {
        final TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        final String uid = uidOf(token);
        postToMain(new Runnable() {
            @Override
            public void run() {
                if (uid == null) {
                    source.setException(new FirebaseException("The custom token format is incorrect."));
                    return;
                }
                if (currentUser == null || !currentUser.getUid().equals(uid)) {
                    currentUser = new FirebaseUser(uid);
                    notifyListeners();
                }
                final FirebaseUser user = currentUser;
                source.setResult(new AuthResult() {
                    @Override
                    public FirebaseUser getUser() {
                        return user;
                    }
                });
            }
        });
        return source.getTask();
    }

    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            postToMain(new Runnable() {
                @Override
                public void run() {
                    notifyListeners();
                }
            });
        }
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            listener.onAuthStateChanged(this);
        }
    }

    private static String uidOf(String token) {
        try {
            String json = new String(Base64.decode(token, Base64.DEFAULT), "UTF-8");
            String uid = new JSONObject(json).optString("uid");
            return uid.isEmpty() ? null : uid;
        }
        catch (Exception e) {
            return null;
        }
    }

    private static void postToMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

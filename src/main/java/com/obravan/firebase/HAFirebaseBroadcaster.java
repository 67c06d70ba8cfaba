/*
 * Ties the app's login state to Firebase authentication through local broadcasts. initialize
 * registers four receivers on MainApplication's context. A user-logged-in broadcast calls
 * HAFirebaseManager.auth, and a logged-out broadcast calls unauth. Separate Firebase authenticated
 * and unauthenticated broadcasts drive the favourite-listing start and stop steps. The shared
 * instance owns the receiver objects, so unregistering must go through that same instance.
 */
package com.obravan.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.obravan.main.MainApplication;
import com.obravan.main.R;

public class HAFirebaseBroadcaster {
    /**
     * Lives for the process once created. Because its receiver fields keep their identity,
     * unregistration matches the earlier registration.
     */
    private static HAFirebaseBroadcaster sharedInstance;

    public static HAFirebaseBroadcaster getInstance() {
        if (sharedInstance == null) {
            sharedInstance = new HAFirebaseBroadcaster();
        }

        return sharedInstance;
    }

    // Local Broadcasters
    private BroadcastReceiver mLoginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            authenticateFirebase(context);
        }
    };

    private BroadcastReceiver mLogoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            unauthenticateFirebase();
        }
    };

    /**
     * Runs the post-authentication step first, then starts observing favourites.
     */
    private BroadcastReceiver mAuthenticateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            postAuthenticationProcess();
            startObservingFavouriteListings();
        }
    };

    private BroadcastReceiver mUnauthenticateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            stopObservingFavouriteListings();
        }
    };

    /**
     * Each call registers all four receivers again, and LocalBroadcastManager delivers a broadcast
     * once per registration.
     */
    public void initialize() {
        registerNotifications();
    }

    /**
     * Broadcasters
     */
    protected void unRegisterNotifications(){
        // Uses the application context from MainApplication rather than a caller's context, so the
        // registrations are not tied to any activity.
        Context context = MainApplication.getInstance();

        // **** Broadcasters **** //
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mLoginBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mLogoutBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mAuthenticateBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mUnauthenticateBroadcastReceiver);
    }

    protected void registerNotifications(){
        Context context = MainApplication.getInstance();

        // **** Broadcasters **** //
        LocalBroadcastManager.getInstance(context).registerReceiver(
                mLoginBroadcastReceiver, new IntentFilter(context.getString(R.string.broadcast_user_logged_in)));

        LocalBroadcastManager.getInstance(context).registerReceiver(
                mLogoutBroadcastReceiver, new IntentFilter(context.getString(R.string.broadcast_user_logged_out)));

        LocalBroadcastManager.getInstance(context).registerReceiver(
                mAuthenticateBroadcastReceiver, new IntentFilter(context.getString(R.string.broadcast_firebase_user_authenticated)));

        LocalBroadcastManager.getInstance(context).registerReceiver(
                mUnauthenticateBroadcastReceiver, new IntentFilter(context.getString(R.string.broadcast_firebase_user_unauthenticated)));
    }

    // Authenticate Firebase User
    private void authenticateFirebase(Context context) {
        // Passes the receiver's context to the HAFirebaseManager singleton, with null as the
        // second argument.
        HAFirebaseManager.getInstance().auth(context, null);
    }

    private void unauthenticateFirebase() {
        HAFirebaseManager.getInstance().unauth(null);
    }

    // Post Authentication Process
    private void postAuthenticationProcess() {
    }

    // Start observing Favourites Listings
    private void startObservingFavouriteListings() {
    }

    private void stopObservingFavouriteListings() {
    }
}

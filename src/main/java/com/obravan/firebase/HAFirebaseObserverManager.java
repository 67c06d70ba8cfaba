/*
 * Ties Firebase observation to the app's login state through local broadcasts. A login broadcast
 * starts Firebase auth, and the authenticated broadcast that follows saves user and device info,
 * migrates local data and starts the favourites, favourites-listing and recent-search models. A
 * logout leads to the unauthenticated broadcast, which stops those models and every model added
 * through startObserving(HAFirebaseModel). None of this happens until initialize registers the
 * receivers. The last-data getters return what each model cached from its latest update.
 */
package com.obravan.firebase;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.obravan.firebase.fir_models.Devices;
import com.obravan.firebase.fir_models.Favourites;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.firebase.fir_models.HostMessage;
import com.obravan.firebase.fir_models.RecentSearch;
import com.obravan.firebase.fir_models.UserInfo;
import com.obravan.firebase.models.FavouritesListingData;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.models.UserCredentials;

import java.util.ArrayList;
import java.util.List;

public class HAFirebaseObserverManager {

    private static HAFirebaseObserverManager sharedInstance;

    /**
     * Standard models, started on each authenticated broadcast and stopped on unauthenticated;
     * they are not kept in broadcastingObjects.
     */
    private Favourites favourites = new Favourites();
    private FavouritesListing favouritesListing = new FavouritesListing();
    private RecentSearch recentSearch = new RecentSearch();

    /**
     * Extra models started through startObserving(HAFirebaseModel); the static lookups and the
     * path and key stopObserving variants search only this list.
     */
    private List<HAFirebaseModel> broadcastingObjects = new ArrayList<>();

    /**
     * Used only for its local-data migration after authentication.
     */
    private HostMessage hostMessage = new HostMessage();

    public static HAFirebaseObserverManager getInstance() {
        if(sharedInstance == null)
        {
            sharedInstance = new HAFirebaseObserverManager();
        }
        return sharedInstance;
    }

    public void initialize(Context context) {
        registerNotifications(context);
    }

    /**
     * Undoes registerNotifications by removing all four receivers.
     */
    protected void unRegisterNotifications() {
        final Context context = MainApplication.getInstance();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mLoginBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mLogoutBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mAuthenticateBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(mUnauthenticateBroadcastReceiver);
    }

    /**
     * The actions come from string resources, the same ones HAFirebaseManager uses when it sends
     * the authenticated and unauthenticated broadcasts.
     */
    protected void registerNotifications(Context context) {
        //user logged in
        LocalBroadcastManager.getInstance(context).registerReceiver(mLoginBroadcastReceiver,
                new IntentFilter(context.getString(R.string.broadcast_user_logged_in)));
        //user logged out
        LocalBroadcastManager.getInstance(context).registerReceiver(mLogoutBroadcastReceiver,
                new IntentFilter(context.getString(R.string.broadcast_user_logged_out)));

        // firebase on notifications
        //user authenticated
        LocalBroadcastManager.getInstance(context).registerReceiver(mAuthenticateBroadcastReceiver,
                new IntentFilter(context.getString(R.string.broadcast_firebase_user_authenticated)));
        //user unauthenticated
        LocalBroadcastManager.getInstance(context).registerReceiver(mUnauthenticateBroadcastReceiver,
                new IntentFilter(context.getString(R.string.broadcast_firebase_user_unauthenticated)));
    }

    // on notification handlers
    private BroadcastReceiver mLoginBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            authenticateFirebase(context);
        }
    };

    private BroadcastReceiver mLogoutBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unauthenticateFirebase();
        }
    };

    private BroadcastReceiver mAuthenticateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Data is saved and migrated before the standard models start observing.
            postAuthenticationProcess();
            startObserving();
        }
    };

    private BroadcastReceiver mUnauthenticateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopObserving();
        }
    };

    public void authenticateFirebase(final Context context){
        HAFirebaseManager.getInstance().auth(context, null);
    }

    private void unauthenticateFirebase(){
        HAFirebaseManager.getInstance().unauth(null);
    }

    private void startObserving(){
        favourites.observe();
        favouritesListing.observe();
        recentSearch.observe();
    }

    /**
     * Stops the three standard models and every extra one, then empties the list.
     */
    private void stopObserving(){
        favourites.stopObservers();
        favouritesListing.stopObservers();
        recentSearch.stopObservers();

        for (HAFirebaseModel obj : broadcastingObjects){
            obj.stopObservers();
        }
        broadcastingObjects.clear();
    }

    /**
     * Adds the model even if it is already listed; the manager does not re-observe a model whose
     * listener is still set.
     */
    public void startObserving(HAFirebaseModel firebaseModel) {
        firebaseModel.observe();
        broadcastingObjects.add(firebaseModel);
    }

    /**
     * Matches are collected first and removed after the loop, because removing from the list while
     * iterating over it would throw ConcurrentModificationException. Matching is by path suffix,
     * as in hasSamePath.
     */
    public void stopObserving(List<String> path){
        List<HAFirebaseModel> removables = new ArrayList<>();

        for (HAFirebaseModel obj : broadcastingObjects){
            if (obj.hasSamePath(path)){
                removables.add(obj);
                obj.stopObservers();
            }
        }

        broadcastingObjects.removeAll(removables);
    }

    /**
     * Works like the path variant, but matches any model whose stored path contains the key.
     */
    public void stopObserving(String key){
        List<HAFirebaseModel> removables = new ArrayList<>();

        for (HAFirebaseModel obj : broadcastingObjects){
            if (obj.pathContainsKey(key)){
                removables.add(obj);
                obj.stopObservers();
            }
        }

        broadcastingObjects.removeAll(removables);
    }

    private void postAuthenticationProcess(){
        UserInfo.save(UserCredentials.getInstance());
        Devices.save();

        recentSearch.migrateToFirebase();
        hostMessage.migrateToFirebase();
    }

    public Object lastFavouritesData(){
        return favourites.getLastData();
    }

    public Object lastRecentSearchData(){
        return recentSearch.getLastData();
    }

    public Object lastFavouriteListingData(){
        return favouritesListing.getLastData();
    }

    /**
     * Returns listing ids only when the last data is a List, whose items are cast to
     * FavouritesListingData; otherwise, including before any update, it returns an empty list.
     */
    public List<String> lastFavouriteListingDataIds(){
        List<String> results = new ArrayList<>();
        Object info = lastFavouriteListingData();
        if (info instanceof List) {
            List<String> fetchedIds = new ArrayList<>();
            List<FavouritesListingData> ids = (List<FavouritesListingData>) info;
            for (FavouritesListingData data : ids) {
                fetchedIds.add(data.listingId);
            }
            results.addAll(fetchedIds);
        }
        return results;
    }

    /**
     * Reads sharedInstance directly, so getInstance must have been called first; only the extra
     * models are searched.
     */
    public static boolean isPathCurrentlyObserved(List<String> path) {
        for (HAFirebaseModel obj : sharedInstance.broadcastingObjects){
            if (obj.hasSamePath(path)){
                return true;
            }
        }
        return false;
    }

    public static boolean isKeyCurrentlyObserved(String key) {
        for (HAFirebaseModel obj : sharedInstance.broadcastingObjects){
            if (obj.pathContainsKey(key)){
                return true;
            }
        }
        return false;
    }
}

/*
 * Shows the listings of one favourites group as either a list or a map, in a single fragment
 * container that is replaced on each switch. The group comes from the launching intent. onCreate
 * picks the mode, restoring it from saved state when present, builds the first fragment and starts
 * Firebase observers whose local broadcasts drive all later updates. A broadcast of the group's
 * listing ids triggers a POST to the listings API, and a successful response is stored and pushed
 * into whichever fragment is showing. Requests are serialised by isLoading, with at most one set
 * of ids queued in pendingListingIds while a request is in flight.
 */
package com.obravan.main.favourites;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.maps.model.LatLngBounds;
import com.obravan.analytics.Analytics;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.fir_models.Favourites;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.firebase.models.FavouritesData;
import com.obravan.firebase.models.FavouritesListingData;
import com.obravan.main.MainApplication;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.SearchListing;
import com.obravan.models.api.SearchListingsData;
import com.obravan.utility.Utility;
import com.obravan.views.LoadingView;

import java.util.ArrayList;
import java.util.List;

public class FavouritesListingsActivity extends HAActivity implements View.OnClickListener {

    private static final String TAG = "FAVOURITES_LISTINGS";
    /**
     * Mode values used for currentMode and saved under KEY_VIEW_MODE: 0 selects the list fragment
     * and 1 selects the map fragment.
     */
    private static final int FAVOURITES_LISTING_POSITION = 0;
    private static final int FAVOURITES_MAP_POSITION = 1;

    /**
     * Bundle key under which onSaveInstanceState stores currentMode for onCreate to restore.
     */
    private static final String KEY_VIEW_MODE = "VIEW_MODE";

    /**
     * Group shown by this screen. It is read from the "favourites" intent extra and later merged
     * in place from group broadcasts, and its key scopes the Firebase observers.
     */
    private FavouritesData favouritesData;
    private TextView favouritesTitle;
    private LoadingView loadingView;

    /**
     * Mode of the fragment last committed by displayMode. It is only set after a successful
     * replace.
     */
    private int currentMode;
    /**
     * Fetched lazily on the first request and reused afterwards.
     */
    private ApiManager apiManager;

    /**
     * Holds the listing ids last requested, and the whole list is posted on each fetch. While it
     * is empty, a fetch shows the loading view.
     */
    private List<String> groupListingIds = new ArrayList<>();
    /**
     * Holds ids that arrived while a request was in flight. They are applied once it completes.
     */
    private List<String> pendingListingIds;
    /**
     * Listings from the last successful response, or null before any response. displayMode hands
     * them to each new fragment.
     */
    private List<SearchListing> favouritesListingData;

    /**
     * Scroll positions and map bounds captured from the outgoing fragment by
     * saveFavouritesViewState and passed to the next fragment of the other mode.
     */
    int listViewLastKnownPosition = 0;
    int mapViewLastKnownPosition = 0;
    LatLngBounds mapViewLastKnownBounds = null;

    /**
     * True from the moment a request is sent until its success or error listener runs.
     */
    private boolean isLoading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_favourites_listings);

        // refreshDisplay and registerFirebaseNotifications both read favouritesData, so the
        // launching intent has to carry the "favourites" extra.
        Intent intent = this.getIntent();
        if (intent != null) {
            this.favouritesData = intent.getParcelableExtra("favourites");
        }

        ActionBar supportActionbar = this.getSupportActionBar();
        if (supportActionbar != null) {

            supportActionbar.setHomeButtonEnabled(true);
            supportActionbar.setDisplayHomeAsUpEnabled(true);
            supportActionbar.setDisplayShowTitleEnabled(false);

            // favouritesTitle is bound only here, inside the action bar header, and refreshDisplay
            // writes to it.
            View header = LayoutInflater.from(this).inflate(R.layout.actionbar_favourites_listings, null);
            this.favouritesTitle = (TextView) header.findViewById(R.id.favourites_actionbar_title);

            supportActionbar.setCustomView(header);
            supportActionbar.setDisplayShowCustomEnabled(true);
        }

        this.loadingView = (LoadingView) this.findViewById(R.id.loadingView);

        // Defaults to list mode. After recreation, the mode stored by onSaveInstanceState takes
        // precedence.
        this.currentMode = FAVOURITES_LISTING_POSITION;
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_VIEW_MODE)) {
            this.currentMode = savedInstanceState.getInt(KEY_VIEW_MODE);
        }

        // No listings have arrived yet at this point, so the first fragment is built with null
        // data and filled later by updateFavouritesListings.
        this.displayMode(this.currentMode);
        this.refreshDisplay();

        this.registerFirebaseNotifications();
    }

    @Override
    protected void onDestroy() {
        // Stops the observers and unregisters the receivers before the superclass tears the
        // activity down.
        unRegisterFirebaseNotification();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly. The up button in the action bar is routed here as well.
        this.finish();
    }

    @Override
    public void onClick(View v) {
        // Both toggle buttons are ignored while a listings request is in flight.
        if (this.isLoading) {
            return;
        }

        int id = v.getId();
        // Only the map toggle is tracked in analytics; the list toggle just switches.
        if (id == R.id.favourites_map_toggle_button) {
            displayMode(FAVOURITES_MAP_POSITION);

            Analytics.getInstance().trackFavouritesButtonAction(
                    this,
                    this.getString(R.string.category_favourites),
                    this.getString(R.string.label_map));

        } else if (id == R.id.favourites_list_toggle_button) {
            displayMode(FAVOURITES_LISTING_POSITION);
        }
    }

    //region Fragment Handling
    private boolean displayMode(final int mode) {

        // Builds a new fragment for mode, replaces the container's fragment and returns true. It
        // returns false when mode is neither 0 nor 1. The outgoing fragment's state is captured
        // first, because the replace discards that fragment.
        Analytics analytics = Analytics.getInstance();

        FragmentManager fragmentManager = this.getSupportFragmentManager();
        FavouritesListingsFragment fragment = null;

        saveFavouritesViewState((FavouritesListingsFragment) fragmentManager.findFragmentById(R.id.favourites_listings_content), mode);

        // The listener captures mode, so a fragment built for the list always switches to the map
        // and vice versa, each time by calling displayMode again.
        FavouritesListingsFragment.FavouritesListingsFragmentListener fragmentListener = new FavouritesListingsFragment.FavouritesListingsFragmentListener() {
            @Override
            public void onSwitch() {
                //toggle between list <-> map view
                if (mode == FAVOURITES_LISTING_POSITION) {
                    displayMode(FAVOURITES_MAP_POSITION);

                } else if (mode == FAVOURITES_MAP_POSITION) {
                    displayMode(FAVOURITES_LISTING_POSITION);
                }
            }
        };

        if (mode == FAVOURITES_LISTING_POSITION) {
            // favouritesListingData may still be null here if no response has arrived yet.
            fragment = FavouritesListingsListFragment.newInstance(this.favouritesListingData, this.listViewLastKnownPosition, fragmentListener);
            analytics.trackScreen(this, Analytics.ScreenType.FAVOURITES_LISTINGS);

        } else if (mode == FAVOURITES_MAP_POSITION) {
            analytics.trackScreen(this, Analytics.ScreenType.FAVOURITES_MAP);
            fragment = FavouritesListingsMapFragment.newInstance(this.favouritesListingData, this.mapViewLastKnownBounds, mapViewLastKnownPosition, fragmentListener);
        }

        if (fragmentManager != null && fragment != null) {

            // commitAllowingStateLoss lets the switch go through even after onSaveInstanceState.
            // currentMode is then updated so the next save records the new mode.
            fragmentManager.beginTransaction().replace(R.id.favourites_listings_content, fragment).commitAllowingStateLoss();

            this.currentMode = mode;

            // If the loading view is showing the no-results message, list mode keeps that message
            // as an overlay and map mode hides it. The check compares message text, so any other
            // message is left alone.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String resultMessage = getString(R.string.ERROR_NO_RESULTS);
                    if (loadingView.getCurrentLoadingMessage().compareTo(resultMessage) == 0) {
                        if (mode == FAVOURITES_LISTING_POSITION) {
                            //show no results view over the top
                            loadingView.showNetworkErrorMessage(resultMessage, null);

                        } else if (mode == FAVOURITES_MAP_POSITION) {
                            //now just hide the loading view
                            loadingView.hideLoading();
                        }
                    }
                }
            });

            return true;
        }

        return false;
    }

    /**
     * Saves state only when the mode changes: going from list to map records the first visible
     * row, and going from map to list records the map bounds and first visible item. A null
     * fragment, as on first display, or a same-mode call saves nothing, so the fields keep their
     * previous values.
     */
    private void saveFavouritesViewState(FavouritesListingsFragment fragment, final int mode) {
        if (fragment != null) {
            if (fragment instanceof FavouritesListingsListFragment && mode == FAVOURITES_MAP_POSITION) {
                FavouritesListingsListFragment listFragment = (FavouritesListingsListFragment) fragment;

                //save the current view state of list view
                listViewLastKnownPosition = listFragment.getFirstVisibleListItem();

            } else if (fragment instanceof FavouritesListingsMapFragment && mode == FAVOURITES_LISTING_POSITION) {
                FavouritesListingsMapFragment mapFragment = (FavouritesListingsMapFragment) fragment;

                //save the current view state of map view
                mapViewLastKnownBounds = mapFragment.getLastMapBounds();
                mapViewLastKnownPosition = mapFragment.getFirstVisibleListItem();
            }
        }
    }
    //endregion

    //region Update Favourites Listings
    private void updateFavouritesListings(List<SearchListing> searchListings, FavouritesListingsFragment fragment) {

        // The listings are kept even when fragment is null, so the next displayMode starts from
        // them. Otherwise they are pushed into whichever concrete fragment type is showing.
        this.favouritesListingData = searchListings;

        if (fragment != null) {

            if (fragment instanceof FavouritesListingsListFragment) {
                FavouritesListingsListFragment fragListFavourites = (FavouritesListingsListFragment) fragment;
                fragListFavourites.updateFavouritesListings(searchListings);

            } else if (fragment instanceof FavouritesListingsMapFragment) {
                FavouritesListingsMapFragment fragMapFavourites = (FavouritesListingsMapFragment) fragment;
                fragMapFavourites.updateFavouritesListings(searchListings);
            }
        }
    }
    //endregion

    //region Update Favourites Listing IDs
    private void updateFavouritesListingIds(FavouritesListingsFragment fragment) {

        // Passes a favourites-listing broadcast on to the current fragment without fetching
        // anything. A null fragment or any other type ignores it.
        if (fragment != null) {

            if (fragment instanceof FavouritesListingsListFragment) {
                FavouritesListingsListFragment fragListFavourites = (FavouritesListingsListFragment) fragment;
                fragListFavourites.updateFavouritesListingIds();

            } else if (fragment instanceof FavouritesListingsMapFragment) {
                FavouritesListingsMapFragment fragMapFavourites = (FavouritesListingsMapFragment) fragment;
                fragMapFavourites.updateFavouritesListingIds();
            }
        }
    }
    //endregion

    //region Update Favourites Data

    private void updateFavouritesData(FavouritesData fravouritesData) {
        // Merges the broadcast group into the existing object rather than replacing it, then
        // refreshes the title from the merged name.
        this.favouritesData.updateFrom(fravouritesData);
        this.refreshDisplay();
    }

    private void refreshDisplay() {
        this.favouritesTitle.setText(this.favouritesData.name);
    }
    //endregion

    //region Menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.favourites_menu, menu);
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle untouched) {
        // Stores currentMode so onCreate can rebuild the same mode after recreation.
        if (untouched != null) {
            untouched.putInt(KEY_VIEW_MODE, this.currentMode);
        }

        super.onSaveInstanceState(untouched);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Every case falls through to the superclass call, so the result is always the
        // superclass's.
        switch (id) {
            case R.id.action_delete_favourites:
                this.onDeleteFavourites();
                break;

            case R.id.action_edit_favourites:
                this.onEditFavourites();
                break;

            case android.R.id.home:
                this.onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onEditFavourites() {
        // Does nothing if no group was passed in.
        if (this.favouritesData != null) {
            //show edit favourites list dialog
            this.showEditFavouritesList(this.favouritesData);
        }
    }

    private void onDeleteFavourites() {
        // Only the Yes button deletes. No has no listener and simply closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(this.getResources().getString(R.string.TITLE_CONFIRMATION))
                .setMessage(this.getResources().getString(R.string.FAVOURITES_DELETE_LIST_CONFIRMATION))
                .setPositiveButton(this.getResources().getString(R.string.BUTTON_YES), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FavouritesListingsActivity.this.deleteFavourites();
                    }
                })
                .setNegativeButton(this.getResources().getString(R.string.BUTTON_NO), null)
                .show();
    }

    private void deleteFavourites() {

        Log.d(TAG, "Delete Favourites");

        // Deletes the group by its key and name, records the deletion in analytics and closes the
        // screen. Without group data nothing happens.
        if (this.favouritesData != null) {

            //delete the current favourite list
            Favourites.delete(this.favouritesData.key, this.favouritesData.name);

            //track deletion of the a group
            Analytics.getInstance().trackDeleteFavourites(this, this.favouritesData.name);

            this.finish();
        }
    }
    //endregion

    //region Firebase Notification Listeners & Receivers
    protected void unRegisterFirebaseNotification() {

        // Stops observing by the group key and unregisters all three receivers set up in
        // registerFirebaseNotifications.
        HAFirebaseObserverManager.getInstance().stopObserving(this.favouritesData.key);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFirebaseFavouriteGroupsBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFirebaseFavouriteGroupsListBroadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFirebaseFavouriteListingsBroadcastReceiver);
    }

    protected void registerFirebaseNotifications() {

        // Creates three subscriptions: the group itself, the listings of this group, and a general
        // favourites-listing event. Each receiver listens on the broadcast key its model returns.
        Favourites favouriteGroup = new Favourites(this.favouritesData.key);

        // Observe daa from a favourite group
        HAFirebaseObserverManager.getInstance().startObserving(favouriteGroup);

        LocalBroadcastManager.getInstance(this).registerReceiver(mFirebaseFavouriteGroupsBroadcastReceiver,
                new IntentFilter(favouriteGroup.updateBroadcastEventKey()));


        // Observer data from a listing of a single group
        FavouritesListing favouriteListings = new FavouritesListing();
        // groupKey scopes the listings observer to this group.
        favouriteListings.groupKey = this.favouritesData.key;

        HAFirebaseObserverManager.getInstance().startObserving(favouriteListings);

        LocalBroadcastManager.getInstance(this).registerReceiver(mFirebaseFavouriteGroupsListBroadcastReceiver,
                new IntentFilter(favouriteListings.updateBroadcastEventKey()));


        // Observer daa from a listing
        LocalBroadcastManager.getInstance(this).registerReceiver(mFirebaseFavouriteListingsBroadcastReceiver,
                new IntentFilter(FavouritesListing.broadcastEventKey()));
    }

    // List fav groups
    private BroadcastReceiver mFirebaseFavouriteGroupsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Reads the operation result from the firebase_result_key extra. Non-list and empty
            // results are ignored, and only the first element of a list is taken as the updated
            // group.
            HAFirebaseOpResults result = (HAFirebaseOpResults) intent.getSerializableExtra(context.getString(R.string.firebase_result_key));
            if (result != null && result.info != null) {

                // Check the update data is list of FavouritesGroup
                if (result.info instanceof List) {
                    List allResults = (List) result.info;
                    if (allResults.size() > 0) {
                        FavouritesData favouritesData = (FavouritesData) allResults.get(0);
                        updateFavouritesData(favouritesData);
                    }
                }
            }
        }
    };

    // List data in a fav group
    private BroadcastReceiver mFirebaseFavouriteGroupsListBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            HAFirebaseOpResults result = (HAFirebaseOpResults) intent.getSerializableExtra(context.getString(R.string.firebase_result_key));
            if (result != null && result.info != null) {

                // Check the update data is list of Favourites
                if (result.info instanceof List) {
                    List listResults = (List) result.info;

                    List<String> listIds = new ArrayList<>();
                    // Maps each FavouritesListingData to its listingId, keeping the order, then
                    // hands the ids to favouriteListingsApiCall, which decides whether a request
                    // is needed.
                    for (FavouritesListingData listingId : (List<FavouritesListingData>) listResults) {
                        listIds.add(listingId.listingId);
                    }

                    favouriteListingsApiCall(listIds);
                }
            }
        }
    };

    // List data of an item
    private BroadcastReceiver mFirebaseFavouriteListingsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The fragment is looked up at receive time because the container's fragment changes
            // on every mode switch.
            FavouritesListingsFragment fragment = (FavouritesListingsFragment) getSupportFragmentManager().findFragmentById(R.id.favourites_listings_content);
            updateFavouritesListingIds(fragment);
        }
    };
    //endregion

    //region API
    public void favouriteListingsApiCall(List<String> listingIds) {

        // Replaces groupListingIds with listingIds and posts the full id list. A request is made
        // only when the ids differ and no request is in flight. Example: with
        // groupListingIds [a, b] and listingIds [b, c], [b, c] is posted.
        // Receiving [b, c] again posts nothing.
        this.loadingView.setUserInteractionEnabled(false);

        //show loading view whilst we wait api response
        if (this.groupListingIds == null || this.groupListingIds.size() == 0) {
            // The loading view is shown only when no ids have been requested yet; later updates
            // are fetched behind the current content.
            this.loadingView.showLoading(this.getString(R.string.LOADING_FORMAT));
        }

        // Ids that arrive during a request are kept aside and fetched once it completes.
        if (this.isLoading) {
            // Only the latest ids are kept. Example: receiving [a] and then [a, b] during one
            // request leaves [a, b] pending.
            this.pendingListingIds = listingIds;
            return;
        }

        // Example: with groupListingIds [a, b], receiving [a] is new because the size differs, and
        // receiving [a, c] is new because c is missing.
        boolean isNewItem = listingIds.size() != this.groupListingIds.size();
        for (String listingId : listingIds) {
            if (!this.groupListingIds.contains(listingId)) {
                isNewItem = true;
            }
        }
        if (!isNewItem) {
            // Case of empty ids with nothing requested yet: no request will follow to close the
            // loading view shown above, so it is hidden here.
            if (this.groupListingIds.isEmpty()) {
                this.loadingView.hideLoading();
            }
            return;
        }
        // Copied so that later changes to the caller's list cannot affect the next comparison.
        this.groupListingIds = new ArrayList<>(listingIds);
        this.isLoading = true;

        if (this.apiManager == null) {
            this.apiManager = ApiManager.getInstance();
        }

        Resources resources = MainApplication.getInstance().getResources();
        String url = resources.getString(R.string.api_listings_by_id);
        // The manager is cleared before each request so nothing set on it earlier is sent again.
        // Only the client id parameter and the listing_ids body go out.
        this.apiManager.clearParams();
        this.apiManager.clearCache();
        this.apiManager.setParam(resources.getString(R.string.key_client_id), resources.getString(R.string.value_client_id));

        String key = "listing_ids";
        this.apiManager.setBody(key, this.groupListingIds);

        this.apiManager.fetchData(
                this.onListingApiCallSuccess(),
                this.onListingApiCallFailure(),
                SearchListingsData.class,
                url,
                Request.Method.POST);
    }

    //region Listing Detail Api Call
    private Response.Listener<SearchListingsData> onListingApiCallSuccess() {
        return new Response.Listener<SearchListingsData>() {
            @Override
            public void onResponse(SearchListingsData response) {
                // isLoading is cleared and pending ids are flushed first, so a queued set starts
                // its request even when the activity is no longer showing.
                isLoading = false;
                applyPendingListingIds();

                //protect against showing fragment that are not attached
                if (!Utility.isShowing(FavouritesListingsActivity.this)) {
                    return;
                }

                //hide any loading view from activity or fragments
                loadingView.hideLoading();

                //process the result
                if (response.listings != null) {
                    // The response goes to whichever fragment is in the container now, which may
                    // not be the one that was showing when the request was sent.
                    FavouritesListingsFragment fragment = (FavouritesListingsFragment) getSupportFragmentManager().findFragmentById(R.id.favourites_listings_content);
                    updateFavouritesListings(response.listings, fragment);
                }
            }
        };
    }

    private Response.ErrorListener onListingApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The failed ids are dropped from groupListingIds, so a later broadcast requests
                // them again.
                isLoading = false;
                groupListingIds.clear();
                // Because groupListingIds is now empty, any non-empty pending ids count as new and
                // are requested.
                applyPendingListingIds();

                Log.e(TAG, "ListingDetailApi Error - " + error.getMessage());

                //protect against showing fragment that are not attached
                if (!Utility.isShowing(FavouritesListingsActivity.this)) {
                    return;
                }

                //hide any loading view from activity or fragments
                loadingView.hideLoading();
            }
        };
    }

    /**
     * The field is cleared before the call so the same ids are not applied twice.
     */
    private void applyPendingListingIds() {
        if (this.pendingListingIds != null) {
            List<String> listingIds = this.pendingListingIds;
            this.pendingListingIds = null;
            favouriteListingsApiCall(listingIds);
        }
    }

    //endregion

//endregion
}

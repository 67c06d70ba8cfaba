/*
 * Shows one host's listings in a paged list, fetching each page from the listings-by-host API and
 * handing the rows to UserListingsArrayAdaptor, with favourite ticks kept in step through a local
 * broadcast. onCreate reads the host id from the launching intent, wires the RecyclerView with an
 * endless-scroll listener, seeds the adaptor with the last known favourite ids, registers the
 * receiver and fires the first request. Each request sends the host id, client id, page size and
 * currentPage; the success listener advances currentPage and decides shouldLoadMore, and both
 * listeners, when the activity is still showing, clear isLoading and refresh the footer. The
 * receiver registered in onCreate is removed in onDestroy.
 */
package com.obravan.main.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.firebase.HAFirebaseObserverManager;
import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.firebase.models.FavouritesListingData;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.main.listings.ListingActivity;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.SimilarListingsData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.EndlessRecyclerViewScrollListener;
import com.obravan.views.LoadingView;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UserListingsActivity extends HAActivity implements RecyclerViewItemClickListener {

    private static final String TAG = "USER_LISTINGS";

    /**
     * Sent as the per-page parameter, and also the end-of-list test: a page with fewer rows than
     * this means no further pages are requested.
     */
    private static final int LISTINGS_PER_PAGE = 10;

    private RecyclerView listingsRecyclerView;
    private UserListingsArrayAdaptor userListingsAdaptor;

    private LoadingView loadingView;

    private ApiManager apiManager;

    private String userID;
    private String userFirstName;

    /**
     * One-based number of the next page to request; it only advances after a non-empty page
     * arrives.
     */
    private int currentPage;
    /**
     * Drives both the adaptor's progress footer and whether loadMoreData issues another request.
     */
    private boolean shouldLoadMore;
    /**
     * Set before a request goes out and cleared in finishLoadingIndicators, so scroll events
     * cannot start a second overlapping request.
     */
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_listings);

        // Setup toolbar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(StringUtils.toCapitalCase(getString(R.string.LISTINGS_TEXT)));

        loadingView = (LoadingView) findViewById(R.id.user_listings_loading_view);

        Intent intent = getIntent();

        if (intent != null) {
            // May stay null if the extra is absent; it is sent unchanged as the host id parameter.
            userID = intent.getStringExtra(getString(R.string.key_uid));
            userFirstName = intent.getStringExtra(getString(R.string.key_user_name));
        }

        listingsRecyclerView = (RecyclerView)findViewById(R.id.user_listings);
        listingsRecyclerView.setHasFixedSize(true);

        listingsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(UserListingsActivity.this));

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        listingsRecyclerView.setLayoutManager(linearLayoutManager);

        // The page argument from the listener is ignored; currentPage is the only page counter
        // used for requests.
        listingsRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Scroll callbacks arriving while a request is outstanding are dropped here.
                if(!isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
            }
        });

        currentPage = 1;
        // Cached favourite ids let rows show the right tick before any favourites broadcast
        // arrives.
        List<String> favouritesListingIds = HAFirebaseObserverManager.getInstance().lastFavouriteListingDataIds();
        userListingsAdaptor = new UserListingsArrayAdaptor(this, favouritesListingIds, this, this);
        listingsRecyclerView.setAdapter(userListingsAdaptor);

        registerFirebaseNotifications();

        // Hidden again in finishLoadingIndicators once the first response or error comes back.
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));

        // making api call
        userListingsApiCall();
    }

    @Override
    protected void onDestroy() {
        unRegisterFirebaseNotification();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {

        // getItem returns null for the footer position or any out-of-range position, so those
        // clicks open nothing.
        SimilarListingsData similarListingsData = (SimilarListingsData) userListingsAdaptor.getItem(position);

        if(similarListingsData != null){

            Intent intent = new Intent(UserListingsActivity.this, ListingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(getString(R.string.key_listingid), similarListingsData.listingId);
            intent.putExtra(getString(R.string.key_listing), similarListingsData.title);
            startActivity(intent);
        }
    }
    // ----------------------- helper functions ---------------------

    private BroadcastReceiver mFirebaseFavouriteListingsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a result whose info is a List is read; every element is cast to
            // FavouritesListingData and reduced to its listing id. Any other payload passes null,
            // which the adaptor treats as no favourites.
            HAFirebaseOpResults results = (HAFirebaseOpResults) intent.getSerializableExtra("result");
            if(results != null && results.info != null && results.info instanceof List) {

                List<String> favouritesListingIds = new ArrayList<>();
                for(FavouritesListingData listingData : (List<FavouritesListingData>)results.info){
                    favouritesListingIds.add(listingData.listingId);
                }

                setFavouritesListingIds(favouritesListingIds);

            } else{
                setFavouritesListingIds(null);
            }
        }
    };

    protected void unRegisterFirebaseNotification(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(
                mFirebaseFavouriteListingsBroadcastReceiver);
    }

    protected void registerFirebaseNotifications(){
        // registering for broadcast messages
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mFirebaseFavouriteListingsBroadcastReceiver,
                new IntentFilter(FavouritesListing.broadcastEventKey()));
    }

    /**
     * The footer is refreshed first. When shouldLoadMore is false no request is made, and
     * isLoading, already set by onLoadMore, stays true, so later scroll events do nothing.
     */
    private void loadMoreData(){
        updateFooter();
        if(shouldLoadMore){

            // making api call
            userListingsApiCall();
        }
    }

    private void userListingsApiCall(){

        // Set here as well, so the first call from onCreate also blocks onLoadMore until it
        // completes.
        this.isLoading = true;

        // making api call
        String urlString = getResources().getString(R.string.api_listing_byhost);

        // get an instance of api manager
        if(apiManager == null) {
            apiManager = ApiManager.getInstance();
        }
        // The manager comes from getInstance, so earlier parameters are cleared before this
        // request's four are set.
        apiManager.clearParams();

        apiManager.setParam(getString(R.string.key_host_id), this.userID);
        apiManager.setParam(getString(R.string.key_client_id), getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.per_page), String.valueOf(LISTINGS_PER_PAGE));
        apiManager.setParam(getString(R.string.page_number), String.valueOf(currentPage));

        // The response body is parsed as an array of SimilarListingsData and delivered to one of
        // the two listeners below.
        apiManager.fetchData(onUserListingApiCallSuccess(), onUserListingApiCallFailure(),
                SimilarListingsData[].class, urlString, 1);
    }

    private Response.Listener<SimilarListingsData[]> onUserListingApiCallSuccess() {
        return new Response.Listener<SimilarListingsData[]>() {

            @Override
            public void onResponse(SimilarListingsData[] results) {

                // Responses arriving after the activity stops showing are discarded, so no views
                // or adaptor state are touched.
                if(!Utility.isShowing(UserListingsActivity.this)) {
                    return;
                }

                // With 10 per page: 10 rows advance to the next page and keep paging; 7 rows
                // advance but stop paging; 0 rows stop paging without advancing currentPage.
                if(results.length > 0){

                    currentPage++;

                    if(results.length < LISTINGS_PER_PAGE) {
                        shouldLoadMore = false;
                    } else{
                        shouldLoadMore = true;
                    }

                } else{
                    shouldLoadMore = false;
                }

                // finish loading view
                finishLoadingIndicators();

                // add data to adapter
                userListingsAdaptor.addListings(Arrays.asList(results));
            }
        };
    }

    private Response.ErrorListener onUserListingApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Logged before the showing check, so errors are recorded even after the activity
                // has gone.
                Log.e(TAG, "UserListingApiFailure: " + error.toString());

                if(!Utility.isShowing(UserListingsActivity.this)) {
                    return;
                }

                showNetworkError(findViewById(R.id.root_layout), null, null);
                // An error ends paging: isLoading is cleared, but loadMoreData will no longer
                // request because shouldLoadMore is false.
                shouldLoadMore = false;
                finishLoadingIndicators();
            }
        };
    }

    private void finishLoadingIndicators(){

        if(isLoading) {
            isLoading = false;
        }

        // Also reached on later pages; hideLoading then only affects the full-screen indicator,
        // not the footer row.
        loadingView.hideLoading();

        updateFooter();
    }

    private void updateFooter(){
        // When true the adaptor appends one footer row after the listings.
        userListingsAdaptor.displayLoadingProgress = shouldLoadMore;
        userListingsAdaptor.notifyDataSetChanged();
    }

    /**
     * The adaptor applies the new list on the UI thread and redraws every row.
     */
    private void setFavouritesListingIds(List favouritesListingIds){
        userListingsAdaptor.setFavouritesListingIds(this, favouritesListingIds);
    }
}

/*
 * Lets the user pick one of their active listings and returns its id to the calling activity.
 * onCreate wires a RecyclerView to a SpecialOfferListingsAdapter that shares listingsList, then
 * starts the first request. myListingsApiCall posts for page getPage(), and the success listener
 * appends the results and updates the adapter and loading view. The isLoading and shouldLoadMore
 * flags are reset in both listeners and gate the further page requests made by the endless scroll
 * listener. A row tap ends the activity with RESULT_OK and the listing id.
 */
package com.obravan.main.listings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.main.R;
import com.obravan.main.common.HAActivity;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.SimilarListingsData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;
import com.obravan.views.EndlessRecyclerViewScrollListener;
import com.obravan.views.LoadingView;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.Arrays;

public class SpecialOfferListingActivity extends HAActivity implements RecyclerViewItemClickListener {

    private ArrayList<SimilarListingsData> listingsList = new ArrayList<>();
    private SpecialOfferListingsAdapter adapter;
    private RecyclerView listingsRecyclerView;
    private LoadingView loadingView;

    /**
     * shouldLoadMore becomes true after a full page or after a failure, so scrolling may request
     * again; isLoading blocks a second request while one is still in flight.
     */
    private boolean shouldLoadMore;
    private boolean isLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_special_offer_listings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = StringUtils.toCapitalCase(getString(R.string.SELECT_PROPERTY));
            actionBar.setTitle(title);
        }

        loadingView = (LoadingView) findViewById(R.id.loadingView);
        listingsRecyclerView = (RecyclerView) findViewById(R.id.listing_list);
        listingsRecyclerView.setHasFixedSize(true);
        listingsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        listingsRecyclerView.setLayoutManager(layoutManager);

        // The page argument is not used; the page that is sent comes from getPage(), which counts
        // the items already loaded.
        listingsRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Triggered only when new data needs to be appended to the list
                if (!isLoading && shouldLoadMore) {
                    // disable call until the current loading is completed
                    isLoading = true;
                    myListingsApiCall();
                }
            }
        });

        // The same list instance is handed to the adapter, so the items the success listener
        // appends are the ones the adapter reads.
        listingsList = new ArrayList<>();
        this.adapter = new SpecialOfferListingsAdapter(this, listingsList, this);
        listingsRecyclerView.setAdapter(this.adapter);

        // The loading view stays up until the first response: hidden when items arrive, replaced
        // by a message when none do, and hidden on failure.
        loadingView.showLoading(getString(R.string.LOADING_FORMAT));
        myListingsApiCall();
    }

    // 10 is the page size
    private int getPage() {
        // With 23 items loaded this gives 23 / 10 + 1 = 3, and with a null or empty list it gives
        // 1. The divisor must match the per_page value of "10" sent in myListingsApiCall, so the
        // two must change together.
        if (listingsList == null || listingsList.size() == 0) {
            return 1;
        } else  {
            return (listingsList.size() / 10) + 1;
        }
    }

    @Override
    public void onItemClick(View v, int position) {
        // getItem returns null for any position outside the list, such as RecyclerView.NO_POSITION
        // (-1), so those taps are ignored instead of finishing the activity.
        SimilarListingsData listing = adapter.getItem(position);
        if(listing != null) {
            Intent intent = new Intent();
            intent.putExtra(getString(R.string.key_listingid), listing.listingId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
    // MARK: - Listing Fetch API integration
    private void myListingsApiCall() {
        String listingApi = getResources().getString(R.string.api_listing_byhost);
        ApiManager apiManager = ApiManager.getInstance();
        // Parameters are cleared before this request's values are set, so values left on the
        // manager from an earlier request are not sent.
        apiManager.clearParams();
        apiManager.setParam(getResources().getString(R.string.key_client_id),getResources().getString(R.string.value_client_id));
        // The host id comes from the stored user credentials, and only listings flagged active are
        // requested, ten per page.
        apiManager.setParam(getString(R.string.key_host_id),UserCredentials.getInstance().getUserId(this));
        apiManager.setParam(getString(R.string.key_active),"1");
        apiManager.setParam(getString(R.string.per_page),"10");
        apiManager.setParam(getString(R.string.page_number),Integer.toString(getPage()));

        apiManager.fetchData(onMyListingApiCallSuccess(),onMyListingApiCallFailure(), SimilarListingsData[].class,listingApi,Request.Method.POST,true);
    }

    private Response.Listener<SimilarListingsData[]> onMyListingApiCallSuccess() {
        return new Response.Listener<SimilarListingsData[]>() {
            @Override
            public void onResponse(SimilarListingsData[] listings) {
                // If Utility.isShowing is false for this activity, the response is dropped and
                // neither the views nor the flags are touched.
                if(!Utility.isShowing(SpecialOfferListingActivity.this)) {
                    return;
                }

                listingsList.addAll(Arrays.asList(listings));
                // A full page means more may follow. For example, 7 results set this to false,
                // which hides the footer row and stops further scroll-triggered requests.
                shouldLoadMore = listings.length >= 10;
                if (listingsList.size() > 0) {
                    adapter.setListingData(listingsList);
                    loadingView.hideLoading();
                } else {
                    String activeListingMessage = getString(R.string.NO_ACTIVE_LISTINGS_AVAILABLE);
                    loadingView.showNetworkErrorMessage(activeListingMessage, null);
                }

                adapter.displayLoadingProgress = shouldLoadMore;
                isLoading = false;
            }
        };
    }

    private Response.ErrorListener onMyListingApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(!Utility.isShowing(SpecialOfferListingActivity.this)) {
                    return;
                }

                // Both flags are reset so that either scrolling or the snackbar's retry can send
                // the request again. The page is recomputed from the unchanged list size, so the
                // same page is requested.
                shouldLoadMore = true;
                isLoading = false;

                loadingView.hideLoading();
                showNetworkError(findViewById(R.id.root_layout), getString(R.string.RETRY), new SnackBarActionListener() {
                    @Override
                    public void onSnackBarAction() {
                        myListingsApiCall();
                    }
                });
            }
        };
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so this activity contributes no menu entries.
        return true;
    }
}

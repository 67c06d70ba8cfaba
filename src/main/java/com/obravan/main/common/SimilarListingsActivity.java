/*
 * Shows listings similar to one listing in a RecyclerView, fetched from the similar-listings API.
 * onCreate reads the listing id, dates and guest count from the intent, builds an empty list,
 * registers for favourites broadcasts and starts the request. The success listener fills the
 * adapter or shows the empty view. The failure listener shows a retry snackbar that runs the same
 * request again. The four request fields are set once by readArguments and are read by every
 * request, including retries. The receiver registered in onCreate is removed in onDestroy.
 */
package com.obravan.main.common;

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
import com.obravan.analytics.Analytics;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.main.R;
import com.obravan.main.listings.ListingActivity;
import com.obravan.main.search.ListingPhotoArrayAdaptor;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.SimilarListingsData;
import com.obravan.utility.StringUtils;
import com.obravan.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lists listings similar to one listing, for the same dates and guests when given. Callers pass
 * either a HashMap under "data" (dates dd-MM-yyyy) or separate extras (dates yyyy-MM-dd). A row
 * opens the listing.
 */
public class SimilarListingsActivity extends HAActivity implements RecyclerViewItemClickListener {

    private static final String TAG = "SIMILAR_LISTINGS";

    private ListingPhotoArrayAdaptor listingsAdaptor;
    private View progressView;
    private View emptyView;

    /**
     * Request parameters filled by readArguments; the two dates are either both yyyyMMdd strings
     * or both null.
     */
    private String listingId;
    private String checkinDate;
    private String checkoutDate;
    private String guests;

    /**
     * Rebinds the rows when the favourites change, so the checkboxes follow them.
     */
    private BroadcastReceiver favouritesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            listingsAdaptor.updateFavouritesListingIds(SimilarListingsActivity.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_similar_listings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle(StringUtils.toCapitalCase(getString(R.string.SIMILAR_LISTINGS_TITLE)));

        // Must run before trackScreen and the API call, since both read listingId.
        readArguments(getIntent());

        progressView = findViewById(R.id.similar_listings_progress);
        emptyView = findViewById(R.id.similar_listings_empty);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.similar_listings_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The list starts empty; rows arrive later through setListingData in
        // onSimilarListingsSuccess.
        listingsAdaptor = ListingPhotoArrayAdaptor.newListPhotoArrayAdaptor(this, new ArrayList(), this, this);
        // While loading, progressView is shown by similarListingsApiCall, and this adapter flag is
        // turned off.
        listingsAdaptor.displayLoadingProgress = false;
        recyclerView.setAdapter(listingsAdaptor);

        // Registered here and unregistered in onDestroy, so the adapter is refreshed for the
        // activity's whole life, including while it is in the background.
        LocalBroadcastManager.getInstance(this).registerReceiver(favouritesReceiver,
                new IntentFilter(FavouritesListing.broadcastEventKey()));

        Analytics.getInstance().trackScreen(this, Analytics.ScreenType.SIMILAR_LISTINGS, listingId);

        similarListingsApiCall();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(favouritesReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only SimilarListingsData items open a listing; any other item the adapter returns for
        // that position is ignored.
        Object item = listingsAdaptor.getItem(position);
        if (item instanceof SimilarListingsData) {
            SimilarListingsData listing = (SimilarListingsData) item;
            Intent intent = new Intent(this, ListingActivity.class);
            intent.putExtra(getString(R.string.key_listingid), listing.listingId);
            intent.putExtra(getString(R.string.key_listing), listing.title);
            startActivity(intent);
        }
    }

    @Override
    protected boolean setTranslucentStatusBar() {
        return false;
    }

    /**
     * Dates are kept in yyyyMMdd, the form the search API takes; a date that doesn't parse is
     * dropped.
     */
    private void readArguments(Intent intent) {
        String keyListingId = getString(R.string.key_listingid);
        String keyCheckin = getString(R.string.key_checkin_date);
        String keyCheckout = getString(R.string.key_checkout_date);
        String keyGuests = getString(R.string.key_guests);

        // A Serializable Map under "data" takes priority; the separate string extras are read only
        // when it is absent or not a Map.
        Object data = intent.getSerializableExtra("data");
        if (data instanceof Map) {
            Map<String, String> map = (Map<String, String>) data;
            // Map callers use a fixed day-month-year pattern, while extras use the
            // date_format_year_month_day_with_dash resource. Both are reordered into yyyyMMdd by
            // toApiDate.
            String format = "dd-MM-yyyy";
            listingId = map.get(keyListingId);
            checkinDate = toApiDate(map.get(keyCheckin), format);
            checkoutDate = toApiDate(map.get(keyCheckout), format);
            guests = map.get(keyGuests);
        } else {
            String format = getString(R.string.date_format_year_month_day_with_dash);
            listingId = intent.getStringExtra(keyListingId);
            checkinDate = toApiDate(intent.getStringExtra(keyCheckin), format);
            checkoutDate = toApiDate(intent.getStringExtra(keyCheckout), format);
            guests = intent.getStringExtra(keyGuests);
        }

        // Dates only go as a pair.
        if (checkinDate == null || checkoutDate == null) {
            checkinDate = null;
            checkoutDate = null;
        }
    }

    private String toApiDate(String date, String format) {
        // A null or invalid string never reaches the parser. A null result from the parser also
        // yields null, which readArguments then pairs with the other date.
        Date parsed = StringUtils.isValid(date) ? Utility.convertStringToDate(date, format) : null;
        return parsed != null
                ? Utility.convertDateToString(parsed, getString(R.string.date_format_year_month_day_without_separator))
                : null;
    }

    private void similarListingsApiCall() {
        // Each call, including a retry, shows progress and hides the empty view before the request
        // goes out.
        progressView.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);

        ApiManager apiManager = ApiManager.getInstance();
        // ApiManager is shared, so its parameters are cleared first; otherwise parameters set for
        // an earlier request would ride along.
        apiManager.clearParams();
        apiManager.setParam(getString(R.string.key_client_id), getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.key_listingid), listingId);
        apiManager.setParam(getString(R.string.key_checkin_date), checkinDate);
        apiManager.setParam(getString(R.string.key_checkout_date), checkoutDate);
        apiManager.setParam(getString(R.string.key_guests), guests);

        // The final 0 is Volley's Request.Method.GET. The body is parsed as an array of
        // SimilarListingsData.
        apiManager.fetchData(onSimilarListingsSuccess(), onSimilarListingsFailure(),
                SimilarListingsData[].class, getString(R.string.api_similar_listings), 0);
    }

    private Response.Listener<SimilarListingsData[]> onSimilarListingsSuccess() {
        return new Response.Listener<SimilarListingsData[]>() {
            @Override
            public void onResponse(SimilarListingsData[] results) {
                // The response can arrive after the screen has closed; then it is dropped and no
                // view is touched.
                if (!Utility.isShowing(SimilarListingsActivity.this)) {
                    return;
                }

                List<SimilarListingsData> listings = new ArrayList<>();
                // A null array is treated like an empty one, so the empty view is shown.
                if (results != null) {
                    listings.addAll(Arrays.asList(results));
                }

                progressView.setVisibility(View.GONE);
                emptyView.setVisibility(listings.isEmpty() ? View.VISIBLE : View.GONE);
                listingsAdaptor.setListingData(SimilarListingsActivity.this, listings);
            }
        };
    }

    private Response.ErrorListener onSimilarListingsFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logging comes before the showing check, so a failure is recorded even when the
                // screen is already gone.
                Log.e(TAG, "Similar listings failed: " + error);

                if (!Utility.isShowing(SimilarListingsActivity.this)) {
                    return;
                }

                progressView.setVisibility(View.GONE);
                // The empty view stays hidden on failure; the snackbar offers the retry instead.
                showNetworkError(findViewById(R.id.similar_listings_root), getString(R.string.RETRY),
                        new SnackBarActionListener() {
                            @Override
                            public void onSnackBarAction() {
                                // The retry reuses the stored parameters, so the same listing,
                                // dates and guests are requested again with the progress view
                                // shown.
                                dismissCurrentSnackBar();
                                similarListingsApiCall();
                            }
                        });
            }
        };
    }
}

/*
 * Lists the signed-in host's listings, filtered to active or inactive by a spinner, with
 * pull-to-refresh, paging on scroll and a per-row switch that saves a listing's active state.
 * refreshListings clears the adapter, bumps a request generation and fetches page 1; scrolling
 * calls myListingsApiCall for the next page, guarded by isLoading and shouldLoadMore. Page
 * callbacks capture the generation when built and drop responses from older refreshes, then append
 * rows, decide whether more pages exist and set the footer or empty message. A toggle records its
 * row in selectedListingPosition before the save request, whose success listener captures that
 * listing.
 */
package com.obravan.main.listings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obravan.main.R;
import com.obravan.main.common.HAFragment;
import com.obravan.models.UserCredentials;
import com.obravan.models.api.ApiManager;
import com.obravan.models.api.ListingActivateData;
import com.obravan.models.api.SimilarListingsData;
import com.obravan.utility.Utility;
import com.obravan.views.EndlessRecyclerViewScrollListener;
import com.obravan.views.LoadingView;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.Arrays;

public class MyListingsFragment extends HAFragment implements MyListingsAdapter.MyListingsAdapterListener,
        AdapterView.OnItemSelectedListener {

    private static final String TAG = "MYLISTINGS";

    private LoadingView loadingView;
    private MyListingsAdapter myListingsAdapter;
    protected SwipeRefreshLayout myListingsSwipeContainer;
    private RecyclerView myListingsRecyclerView;
    private TextView header_title;
    private Spinner spinner;
    /**
     * True requests active listings, false inactive; changed only by the spinner and copied onto
     * every loaded row.
     */
    private boolean call_active_listing = true;
    /**
     * Turns false once a page comes back shorter than the page size; set back to true on refresh
     * and on a failed page request.
     */
    private boolean shouldLoadMore = true;
    /**
     * Set while a page request is pending; the field outlives the view, so onCreateView can show
     * the loading view again.
     */
    private boolean isLoading = false;
    /**
     * Row position of the last edit or toggle, taken from the view id the adapter assigned.
     */
    private int selectedListingPosition;
    /**
     * Advanced by refreshListings. Page responses from an earlier generation are ignored.
     */
    private int listingsRequestGeneration = 0;

    public MyListingsFragment() {
    }

    public static MyListingsFragment newInstance() {
        MyListingsFragment fragment = new MyListingsFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_mylistings, container, false);
        header_title = (TextView) view.findViewById(R.id.listings_header_text);
        header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the header opens the spinner's dropdown; the header shows the selected
                // filter's text.
                spinner.performClick();
            }
        });
        myListingsSwipeContainer = (SwipeRefreshLayout) view.findViewById(R.id.listings_swipe_container);
        myListingsSwipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe refresh already shows the swipe indicator, so the full loading view is
                // not requested.
                refreshListings(false);
            }
        });

        myListingsRecyclerView = (RecyclerView) view.findViewById(R.id.listing_list);
        myListingsRecyclerView.setHasFixedSize(true);
        myListingsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        myListingsRecyclerView.setLayoutManager(layoutManager);
        myListingsRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener((layoutManager)) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Only the first trigger while no request is pending starts a fetch; the page
                // number comes from the adapter's row count, not from this listener's page
                // argument.
                if(!isLoading && shouldLoadMore) {
                    isLoading = true;
                    myListingsApiCall(false);
                }
            }
        });
        myListingsAdapter = new MyListingsAdapter(getActivity(), this);
        myListingsRecyclerView.setAdapter(myListingsAdapter);
        spinner = (Spinner) view.findViewById(R.id.listing_filter);
        spinner.setOnItemSelectedListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item_inbox, android.R.id.text1,
                getResources().getStringArray(R.array.MY_LISTINGS_FILTER_ITEMS));
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        spinner.setAdapter(adapter);

        loadingView = (LoadingView) view.findViewById(R.id.loadingView);
        // Restores the loading display when the view is recreated while a request is still
        // pending.
        if (isLoading) {
            loadingView.showLoading(getString(R.string.LOADING_FORMAT));
        }

        // The request sends the user id as host id, so listings are fetched only for a signed-in
        // user.
        if (UserCredentials.getInstance().isLoggedIn(getContext())) {
            refreshListings(true);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        Object item = parent.getItemAtPosition(position);
        if (item instanceof String) {
            header_title.setText((String)item);
            String selectedItem = (String) item;
            boolean active = selectedItem.equalsIgnoreCase(getString(R.string.FILTER_ACTIVE_LISTING));
            // Reloads only when the selection switches filters, so a selection that keeps the
            // current filter sends no request.
            if( call_active_listing != active){
                call_active_listing = active;
                refreshListings(true);
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onEditListing(View view) {
        // The row is found through the view id the adapter set; the editor gets that listing's id
        // and title.
        selectedListingPosition = view.getId();

        SimilarListingsData similarListingsData = myListingsAdapter.getItem(selectedListingPosition);
        Intent intent = new Intent(getActivity(), EditListingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(getString(R.string.key_listingid), similarListingsData.listingId);
        intent.putExtra(getString(R.string.key_listing), similarListingsData.title);
        startActivity(intent);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        selectedListingPosition = buttonView.getId();
        SimilarListingsData data = myListingsAdapter.getItem(selectedListingPosition);
        if (data != null) {
            // A toggle that already matches the stored state needs no request.
            if (data.isActive != isChecked) {
                myListingsActiveListingApiCall(data);
            }
        }
    }

    private void refreshListings(boolean showLoading) {
        // Order matters: clearing first makes getPage return 1, and bumping the generation before
        // the call lets the new listeners capture it while earlier requests' listeners go stale.
        myListingsAdapter.clearAllData();
        shouldLoadMore = true;
        listingsRequestGeneration++;
        myListingsApiCall(showLoading);
    }

    @SuppressWarnings("unchecked")
    private void myListingsApiCall(boolean showLoading) {

        // After a short page there is nothing more to fetch; refreshListings resets the flag
        // before calling.
        if (!shouldLoadMore) {
            return;
        }

        isLoading = true;

        int page = myListingsAdapter.getPage();
        // The full loading view is only for the first page; later pages rely on the list footer.
        if (showLoading && page == 1) {
            if (loadingView != null) {
                loadingView.showLoading(getString(R.string.LOADING_FORMAT));
            }
        }

        dismissCurrentSnackBar();

        String api_listing_byhost = getResources().getString(R.string.api_listing_byhost);

        ApiManager apiManager = ApiManager.getInstance();
        apiManager.clearParams();
        // The filter is sent as "1" for active and "2" for inactive listings.
        apiManager.setParam("active", call_active_listing == true? "1":"2");
        apiManager.setParam(getResources().getString(R.string.key_host_id), UserCredentials.getInstance().getUserId(getContext()));
        apiManager.setParam(getResources().getString(R.string.key_client_id), getResources().getString(R.string.value_client_id));
        apiManager.setParam(getString(R.string.per_page), String.valueOf(MyListingsAdapter.MY_LISTINGS_PAGE_COUNT));
        apiManager.setParam(getString(R.string.page_number), Integer.toString(page));

        // Both listeners are built at this call, so they capture the generation current now.
        apiManager.fetchData(onMyListingApiCallSuccess(), onMyListingApiCallFailure(),
                SimilarListingsData[].class, api_listing_byhost, Request.Method.POST, true);
    }

    private Response.Listener<SimilarListingsData[]> onMyListingApiCallSuccess() {
        final int requestGeneration = listingsRequestGeneration;
        return new Response.Listener<SimilarListingsData[]>() {

            @Override
            public void onResponse(SimilarListingsData[] response) {
                // Responses that arrive once the fragment is no longer showing are ignored.
                if (!Utility.isShowing(MyListingsFragment.this)){
                    return;
                }
                if (requestGeneration != listingsRequestGeneration) {
                    return;
                }

                isLoading = false;

                int len = response.length;
                for(int i = 0; i < len; i++){
                    // The result already matches the filter, so each row takes the filter's state
                    // for its switch.
                    response[i].isActive = call_active_listing;
                }
                myListingsAdapter.addListings(Arrays.asList(response));

                // A full page of 20 rows means more may follow; 0 to 19 rows ends paging.
                shouldLoadMore = response.length >= MyListingsAdapter.MY_LISTINGS_PAGE_COUNT;

                if (myListingsSwipeContainer.isRefreshing()) {
                    myListingsSwipeContainer.setRefreshing(false);
                }

                // The footer follows shouldLoadMore; with no rows at all the no-listing message is
                // shown instead.
                if (myListingsAdapter.listingsList.size() > 0) {
                    myListingsAdapter.displayLoadingProgress = shouldLoadMore;
                    loadingView.hideLoading();
                } else{
                    loadingView.showNetworkErrorMessage(getString(R.string.NO_LISTING_MSG), null);
                }
            }
        };
    }

    private Response.ErrorListener onMyListingApiCallFailure() {
        final int requestGeneration = listingsRequestGeneration;
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(MyListingsFragment.this)){
                    return;
                }
                if (requestGeneration != listingsRequestGeneration) {
                    return;
                }
                isLoading = false;
                // Leaves paging open so a later scroll or refresh retries the same page.
                shouldLoadMore = true;
                loadingView.hideLoading();
                if (myListingsSwipeContainer.isRefreshing()) {
                    myListingsSwipeContainer.setRefreshing(false);
                }

                try {
                    // getView() can return null here, which the catch turns into a log line.
                    MyListingsFragment.this.showNetworkError(getView().findViewById(R.id.fragment_root_layout), null, null);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Unable to show network error");
                }
            }
        };
    }

    /*
    * fire api call to save the active listing switch
    * */
    @SuppressWarnings("unchecked")
    private void myListingsActiveListingApiCall(SimilarListingsData data) {

        dismissCurrentSnackBar();

        // A toast-style indicator shows the save is under way.
        loadingView.showLoadingAsToast(getString(R.string.SAVING_TEXT), false);

        ApiManager apiManager = ApiManager.getInstance();
        String api_listing = getActivity().getResources().getString(R.string.api_listing);

        apiManager.clearParams();
        apiManager.setParam( getActivity().getResources().getString(R.string.key_client_id), getActivity().getResources().getString(R.string.value_client_id));
        apiManager.setParam( getActivity().getResources().getString(R.string.key_listingid), data.listingId);
        // isActive still holds the state before the toggle, so an active listing is sent "N" and
        // an inactive one "Y".
        apiManager.setParam( getActivity().getResources().getString(R.string.key_activate), (data.isActive)? "N":"Y");

        apiManager.fetchData(onListingActivateApiCallSuccess(), onListingActivateApiCallFailure(),
                ListingActivateData.class, api_listing, Request.Method.PUT, true);
    }

    private Response.Listener<ListingActivateData> onListingActivateApiCallSuccess() {
        // Runs when the request is built, right after onCheckedChanged set
        // selectedListingPosition, so it pins the toggled listing even if rows move before the
        // response.
        final SimilarListingsData toggledListing = myListingsAdapter.getItem(selectedListingPosition);
        return new Response.Listener<ListingActivateData>() {

            @Override
            public void onResponse(ListingActivateData response) {
                if (!Utility.isShowing(MyListingsFragment.this)){
                    return;
                }

                // The row is found again through the listing captured when the switch was toggled.
                int position = myListingsAdapter.listingsList.indexOf(toggledListing);
                loadingView.hideLoading();
                // The listing is no longer in the list, e.g. after a refresh, so there is no row
                // to update.
                if (position < 0) {
                    return;
                }
                // A status equal to the stored pre-toggle state means nothing changed: rebinding
                // resets the switch and the server message is shown. Otherwise the model takes the
                // new status, which the switch already shows.
                if (toggledListing.isActive == response.listingStatus) {
                    myListingsAdapter.notifyDataSetChanged();
                    MyListingsFragment.this.showModalAlert(null, response.message);
                } else {
                    myListingsAdapter.setListing(position, response.listingStatus);
                }
            }
        };
    }

    private Response.ErrorListener onListingActivateApiCallFailure() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!Utility.isShowing(MyListingsFragment.this)) {
                    return;
                }

                loadingView.hideLoading();
                // Rebinding puts each switch back to its stored state, undoing the unsaved toggle.
                myListingsAdapter.notifyDataSetChanged();

                try {
                    MyListingsFragment.this.showNetworkError(getView().findViewById(R.id.fragment_root_layout), null, null);
                } catch (NullPointerException e) {
                    Log.e(TAG, "Unable to show network error");
                }
            }
        };
    }
}

/*
 * Shows paged search listings as photo rows in a vertical RecyclerView, restoring already loaded
 * data, search text and scroll position passed in through the arguments. Data arrives through
 * renderScreen, which builds the adapter on its first call and afterwards updates it on the UI
 * thread. Scrolling near the end triggers loadMoreData, which asks the listener for the next page.
 * The isLoading flag stops duplicate page requests: it is set when a request starts or the data is
 * invalidated, and cleared by renderScreen or notifyServerError. When no data was supplied,
 * onViewCreated asks the listener for page 1.
 */
package com.obravan.main.search;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.LatLngBounds;
import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.models.api.SearchListing;
import com.obravan.models.api.SearchListingsData;
import com.obravan.views.EndlessRecyclerViewScrollListener;
import com.obravan.views.SimpleDividerItemDecoration;

public class SearchPhotoListFragment extends SearchListFragment implements RecyclerViewItemClickListener {

    String searchText = null;
    /**
     * True while a page request is pending; the scroll listener issues no further loads until
     * renderScreen or notifyServerError clears it.
     */
    boolean isLoading;
    SearchListingsData searchListingsData;
    /**
     * Adapter position restored in onViewCreated, applied only when it falls inside the loaded
     * listings.
     */
    int lastKnownScrollPosition = 0;

    private RecyclerView searchListingsRecyclerView;
    private LinearLayoutManager searchListingsLayoutManager;

    private ListingPhotoArrayAdaptor searchListingsAdapter;

    public SearchPhotoListFragment() {
        super();
    }

    /**
     * Data and search text go into the arguments only when non-null, so their keys are absent
     * otherwise and onCreateView keeps the field defaults. The listener is set on the instance
     * rather than in the arguments, so a fragment recreated by the system has a null listener,
     * which is why the listener null checks elsewhere matter.
     */
    public static SearchPhotoListFragment newInstance(SearchListingsData data, String searchText, int scrollPosition, SearchListFragmentListener listener) {
        SearchPhotoListFragment fragment = new SearchPhotoListFragment();
        Bundle args = new Bundle();
        if (data != null) {
            args.putParcelable("data",data);
        }
        if (searchText != null) {
            args.putString("search_text", searchText);
        }
        args.putInt("scroll_position", scrollPosition);
        fragment.setArguments(args);

        fragment.listener = listener;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_search_photo_list, container, false);
        searchListingsRecyclerView = (RecyclerView)root.findViewById(R.id.search_photo_listings_list_view);
        searchListingsRecyclerView.setHasFixedSize(true);

        if (Build.VERSION.SDK_INT < 21) {
            // This is used to add divider decoration view only for the API level lesser than 21
            searchListingsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        }

        searchListingsLayoutManager = new LinearLayoutManager(getActivity());
        searchListingsRecyclerView.setLayoutManager(searchListingsLayoutManager);

        searchListingsRecyclerView.addOnScrollListener(new EndlessRecyclerViewScrollListener(searchListingsLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Checking and setting the flag together keeps repeated onLoadMore callbacks from
                // sending a second request for the same page.
                if (!isLoading) {
                    isLoading = true;
                    loadMoreData();
                }
            }
        });
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey("data")) {
                searchListingsData = extras.getParcelable("data");
            }
            if (extras.containsKey("search_text")) {
                searchText = extras.getString("search_text");
            }
            if (extras.containsKey("scroll_position")) {
                lastKnownScrollPosition = extras.getInt("scroll_position");
            }
        }
        if (searchListingsData != null) {
            // This first call builds and attaches the adapter before the view is returned.
            renderScreen(searchListingsData, null);
        }

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter already exists from onCreateView, so this call takes the update branch and
        // posts its work to the UI thread. A stored position of 25 with 20 listings is ignored,
        // and so is -1, which getFirstVisibleListItem can return.
        if (searchListingsData != null) {
            renderScreen(searchListingsData, null);
            if (lastKnownScrollPosition >= 0 && lastKnownScrollPosition < searchListingsData.listings.size()) {
                searchListingsRecyclerView.scrollToPosition(lastKnownScrollPosition);
            }
        }
        else if (listener!=null){
            // With nothing to show yet, the first page is requested.
            listener.searchListings(1, false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    /**
     * Stores the data and clears isLoading. On the first call it creates the adapter
     * synchronously, with the listings or null, and attaches it. Later calls post a Runnable, so
     * the update can run after this method returns. The Runnable re-reads the field, so it shows
     * whatever data is current when it runs, not necessarily the parameter. The progress row stays
     * visible while currentPage differs from totalPages: on page 2 of 5 it shows, on page 5 of 5
     * it is hidden.
     */
    @Override
    public void renderScreen(final SearchListingsData searchListingsData, LatLngBounds mapBounds) {
        Log.v("Search", "Search Listings Screen");

        this.searchListingsData = searchListingsData;
        isLoading = false;
        if (searchListingsAdapter != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SearchListingsData currentData = SearchPhotoListFragment.this.searchListingsData;
                    if (currentData == null) {
                        searchListingsAdapter.clearAllData(getActivity());
                    } else {
                        searchListingsAdapter.displayLoadingProgress = currentData.currentPage != currentData.totalPages;
                        searchListingsAdapter.setListingData(getActivity(), currentData.listings);
                    }
                    // The adapter is reattached only if the view holds a different one, which
                    // avoids a full rebind.
                    if (searchListingsRecyclerView.getAdapter() != searchListingsAdapter) {
                        searchListingsRecyclerView.setAdapter(searchListingsAdapter);
                    }
                }
            });
        }
        else {
            if (this.searchListingsData != null) {
                searchListingsAdapter = ListingPhotoArrayAdaptor.newListPhotoArrayAdaptor(getActivity(), searchListingsData.listings, this, this);
                searchListingsAdapter.displayLoadingProgress = searchListingsData.currentPage != searchListingsData.totalPages;
            }
            else {
                searchListingsAdapter = ListingPhotoArrayAdaptor.newListPhotoArrayAdaptor(getActivity(), null, this, this);
            }
            searchListingsRecyclerView.setAdapter(searchListingsAdapter);
        }
    }

    /**
     * With currentPage 3 and totalPages 3, nextPage is 4 and exceeds the total, so no request is
     * sent and the progress row is removed instead. isLoading is not cleared here; it stays set
     * until renderScreen or notifyServerError runs.
     */
    private void loadMoreData() {
        // Ask the listener for the next page, or hide the progress row when no pages are left
        if (searchListingsData != null) {
            int nextPage = searchListingsData.currentPage + 1;
            if (nextPage <= searchListingsData.totalPages) {
                if (listener != null) {
                    listener.searchListings(nextPage, false);
                }
            } else {
                searchListingsAdapter.displayLoadingProgress = false;
                // Posting delays the refresh until after the current scroll callback, because
                // RecyclerView rejects data-change notifications while it is scrolling or
                // computing layout.
                searchListingsRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        searchListingsAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    }

    @Override
    public void handleUserLoggedIn() {
        if (searchListingsAdapter != null) {
            // Rebinds every row without changing the data.
            searchListingsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void notifyServerError() {
        // Clearing the flag lets the next scroll retry the failed page.
        isLoading = false;
    }

    @Override
    public void invalidateData() {
        // isLoading stays set so scrolling cannot request pages until renderScreen delivers new
        // data. With the data dropped, loadMoreData and scrollToPosition do nothing.
        isLoading = true;
        if (searchListingsAdapter != null) {
            searchListingsAdapter.clearAllData(getActivity());
        }
        this.searchListingsData = null;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (searchListingsAdapter == null) {
            return;
        }
        SearchListing searchListing = (SearchListing)searchListingsAdapter.getItem(position);
        // A null item or a missing listener makes the click a no-op.
        if (searchListing != null && listener != null) {
            listener.onSelectListing(searchListing);
        }
    }

    public int getFirstVisibleListItem() {
        if (searchListingsLayoutManager != null) {
            // LinearLayoutManager returns -1 (NO_POSITION) when no item is visible. The value is
            // suited to being passed back into newInstance as the scroll position.
            return searchListingsLayoutManager.findFirstVisibleItemPosition();
        }
        return 0;
    }

    public void updateFavouritesListingIds() {
        if (searchListingsAdapter != null) {
            searchListingsAdapter.updateFavouritesListingIds(getActivity());
        }
    }

    public void scrollToPosition(int position) {
        // Positions beyond the loaded listings are ignored, as is any call made before the view
        // and data exist.
        if ((searchListingsRecyclerView != null) &&
                (searchListingsData != null) && (searchListingsData.listings != null) &&
                (searchListingsData.listings.size() > position)) {
            searchListingsRecyclerView.scrollToPosition(position);
        }
    }

}

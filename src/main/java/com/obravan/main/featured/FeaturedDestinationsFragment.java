/*
 * Shows the featured destination banners as a vertical list inside the featured screen's pager,
 * and starts a search when one is tapped. Its banners come from the parent FeaturedFragment in two
 * ways: they are pulled when this view is created, or the parent pushes them through
 * refreshListings(List) once data arrives. A push is dropped if the adapter does not exist yet. A
 * tap saves the banner's location as a recent search and then either resolves its coordinates or
 * opens results, using state inherited from SearchFragment.
 */
package com.obravan.main.featured;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.main.search.SearchFragment;
import com.obravan.models.api.FeaturedBanner;
import com.obravan.models.api.search.SavedRecentSearch;
import com.obravan.views.LoadingView;

import java.util.ArrayList;
import java.util.List;

public class FeaturedDestinationsFragment extends SearchFragment implements RecyclerViewItemClickListener {

    private RecyclerView destinationRecyclerView;

    private FeaturedDestinationAdapter destinationAdapter;

    public FeaturedDestinationsFragment() {
        // Required empty public constructor
    }

    public static FeaturedDestinationsFragment newInstance() {
        return new FeaturedDestinationsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_featured_destinations, container, false);
        loadingView = (LoadingView) v.findViewById(R.id.loadingView);

        destinationAdapter = new FeaturedDestinationAdapter(this);

        destinationRecyclerView = (RecyclerView) v.findViewById(R.id.featured_destination_list);
        if (destinationRecyclerView != null) {
            destinationRecyclerView.setHasFixedSize(true);
            // FeaturedItemDecoration overlaps each row after the first with the row above it.
            destinationRecyclerView.addItemDecoration(new FeaturedItemDecoration());

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            destinationRecyclerView.setLayoutManager(layoutManager);
            destinationRecyclerView.setAdapter(destinationAdapter);
        }

        // Covers the case where the parent already holds data before this child's view exists.
        refreshListings();
        initiateSavedSearchData();

        return v;
    }

    @Override
    public void onItemClick(View view, int position) {

        // Cleared first so that a tap on a banner without a location starts nothing from an
        // earlier tap's arguments.
        arguments = null;

        loadingView.showLoadingAsToast(getString(R.string.LOADING_FORMAT), false);

        FeaturedBanner banner = destinationAdapter.getItem(position);
        if (banner.location != null) {
            saveRecentSearch(banner.location);
            arguments = new SavedRecentSearch();
            arguments.location_title = banner.location;
        }

        if (arguments != null) {
            // Here the search carries only the title, so its coordinates are resolved through
            // locationProvider with this fragment as the callback; a search that already has a
            // latitude goes straight to results.
            if (arguments.latitude == null) {
                locationProvider.getLocation(this, arguments.location_title);
            } else {
                openSearchResultsActivity();
            }
        }
    }

    private void refreshListings() {

        FeaturedFragment featuredFragment = (FeaturedFragment) getParentFragment();
        if (featuredFragment == null) {
            return;
        }
        List<FeaturedBanner> listings = featuredFragment.getDestinationListings();
        // An empty list gives the adapter zero rows while the parent is still loading.
        if (listings == null) {
            listings = new ArrayList<FeaturedBanner>();
        }
        refreshListings(listings);
    }

    public void refreshListings(List<FeaturedBanner> listings) {
        // Skipped before onCreateView has built the adapter; the pull in onCreateView then
        // supplies the data.
        if (destinationAdapter != null)
            destinationAdapter.setListings(listings);
    }
}

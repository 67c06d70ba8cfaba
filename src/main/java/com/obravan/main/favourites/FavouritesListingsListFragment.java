/*
 * Shows the favourites listings as a vertical photo list in a RecyclerView. newInstance builds it
 * from the activity's current listings, a saved scroll position and a switch listener.
 * configureView wires the map toggle to that listener and sets up the adaptor and layout manager,
 * and onViewCreated restores the scroll position when it falls inside the data. Before replacing
 * this fragment, the activity reads getFirstVisibleListItem; it pushes new listings and
 * favourite-id refreshes through the two update methods. Tapping a row opens that listing's detail
 * activity.
 */
package com.obravan.main.favourites;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.obravan.main.R;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.main.listings.ListingActivity;
import com.obravan.main.search.ListingPhotoArrayAdaptor;
import com.obravan.models.api.SearchListing;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.List;

public class FavouritesListingsListFragment extends FavouritesListingsFragment implements RecyclerViewItemClickListener {

    private static final String TAG = "FavouritesListings";

    /**
     * Listings handed in by newInstance. They are used only to build the adaptor, which holds the
     * data from then on.
     */
    private List<SearchListing> favouritesListingData;
    private RecyclerView favouritesListingsRecyclerView;
    private ListingPhotoArrayAdaptor favouritesListingsAdaptor;

    /**
     * The layout manager that stays attached to the recycler view and is queried for the first
     * visible row.
     */
    private LinearLayoutManager searchListingsLayoutManager;
    /**
     * Read from the scroll_position argument in configureView.
     */
    int lastKnownScrollPosition = 0;

    private Button mapToggleButton;

    /**
     * Only the scroll position goes into the arguments bundle. The listings and listener are set
     * on this instance's fields, so a fragment rebuilt from its arguments alone has neither.
     */
    public static FavouritesListingsListFragment newInstance(List<SearchListing> searchListings, int scrollPosition, FavouritesListingsFragmentListener fragmentListener) {
        FavouritesListingsListFragment fragment = new FavouritesListingsListFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("scroll_position", scrollPosition);
        fragment.setArguments(arguments);

        fragment.favouritesListingData = searchListings;
        fragment.listener = fragmentListener;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourite_listings_photo_list, container, false);

        this.configureView(view);

        return view;
    }

    protected void configureView(View view) {

        //map toggle button
        this.mapToggleButton = (Button) view.findViewById(R.id.favourites_map_toggle_button);
        // The toggle asks the activity's listener to switch modes; with no listener the click does
        // nothing.
        if (this.mapToggleButton != null) {
            this.mapToggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (FavouritesListingsListFragment.this.listener != null) {
                        FavouritesListingsListFragment.this.listener.onSwitch();
                    }
                }
            });
        }

        //recycler view
        this.favouritesListingsRecyclerView = (RecyclerView) view.findViewById(R.id.map_photo_listings_list_view);
        this.favouritesListingsRecyclerView.setHasFixedSize(true);

        if (this.favouritesListingsRecyclerView != null) {
            this.favouritesListingsRecyclerView.setHasFixedSize(true);
            this.favouritesListingsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this.getActivity()));
            // This first layout manager is replaced a few lines below by
            // searchListingsLayoutManager, which is the one getFirstVisibleListItem reads.
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getActivity());
            this.favouritesListingsRecyclerView.setLayoutManager(mLayoutManager);

            //PHOTO LIST
            this.favouritesListingsAdaptor = ListingPhotoArrayAdaptor.newListPhotoArrayAdaptor(this.getActivity(), this.favouritesListingData, this, this);
            this.favouritesListingsAdaptor.displayLoadingProgress = false;
            this.favouritesListingsRecyclerView.setAdapter(this.favouritesListingsAdaptor);

            this.searchListingsLayoutManager = new LinearLayoutManager(getActivity());
            this.favouritesListingsRecyclerView.setLayoutManager(this.searchListingsLayoutManager);
        }

        Bundle arguments = this.getArguments();
        // Arguments come from newInstance, which always sets scroll_position.
        if (arguments.containsKey("scroll_position")) {
            this.lastKnownScrollPosition = arguments.getInt("scroll_position");
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //recycler views will not scroll until their loaded
        if (this.favouritesListingsAdaptor != null &&
                this.lastKnownScrollPosition >= 0 &&
                this.lastKnownScrollPosition < this.favouritesListingsAdaptor.getListingDataSize()) {

            // Scrolls only when the saved position indexes the current data. Example: position 5
            // with three listings skips the scroll, and so does -1 from an empty list.
            this.favouritesListingsRecyclerView.scrollToPosition(this.lastKnownScrollPosition);
        }
    }

    public int getFirstVisibleListItem() {

        if (this.searchListingsLayoutManager != null) {
            // Returns RecyclerView.NO_POSITION (-1) when nothing is visible, and 0 before the view
            // is configured. The activity stores this value before switching to the map.
            return this.searchListingsLayoutManager.findFirstVisibleItemPosition();
        }

        return 0;
    }

    public void updateFavouritesListings(List<SearchListing> searchListings) {
        // Requires the view to exist, since the adaptor is created in configureView.
        this.favouritesListingsAdaptor.setListingData(this.getActivity(), searchListings);
    }

    public void updateFavouritesListingIds() {
        // Called by the activity when a favourites-listing broadcast arrives, so the rows refresh
        // without new listing data.
        this.favouritesListingsAdaptor.updateFavouritesListingIds(this.getActivity());
    }

    @Override
    public void onItemClick(View childView, int position) {

        // Null items are ignored. FLAG_ACTIVITY_CLEAR_TOP brings an existing ListingActivity in
        // the task to the front and closes the activities above it, instead of stacking a new
        // instance.
        SearchListing listing = (SearchListing) this.favouritesListingsAdaptor.getItem(position);
        if (listing != null) {
            Intent i = new Intent(this.getActivity(), ListingActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra(this.getString(R.string.key_listingid), listing.listingId);
            startActivity(i);
        }
    }
}

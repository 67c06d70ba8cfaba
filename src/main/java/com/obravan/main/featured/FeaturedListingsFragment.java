/*
 * Shows the featured listings inside the featured screen's pager and opens a listing's detail
 * screen when one is tapped. Like the destinations page, it pulls the parent FeaturedFragment's
 * listings when its view is created and also accepts pushed lists through refreshListings(List).
 * Each call builds a new ListingPhotoArrayAdaptor and attaches it once the RecyclerView exists. A
 * local broadcast receiver, registered when the view is created and unregistered in onDestroy,
 * refreshes the adapter's favourite listing ids whenever a favourites broadcast arrives.
 */
package com.obravan.main.featured;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obravan.firebase.HAFirebaseOpResults;
import com.obravan.firebase.fir_models.FavouritesListing;
import com.obravan.main.R;
import com.obravan.main.common.HAFragment;
import com.obravan.main.common.RecyclerViewItemClickListener;
import com.obravan.main.listings.ListingActivity;
import com.obravan.main.search.ListingPhotoArrayAdaptor;
import com.obravan.models.api.FeaturedListing;
import com.obravan.views.SimpleDividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class FeaturedListingsFragment extends HAFragment
    implements RecyclerViewItemClickListener {

    private static final String TAG = "FEATURED_LIST_FRAGMENT";

    private RecyclerView featuredListingsRecyclerView;
    /**
     * Replaced on every refreshListings call; clicks and favourite updates go to whichever
     * instance was built last.
     */
    private ListingPhotoArrayAdaptor featuredListingsAdapter;

    public FeaturedListingsFragment() {
    }

    public static FeaturedListingsFragment newInstance() {
        return new FeaturedListingsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_featured_listings, container, false);

        featuredListingsRecyclerView = (RecyclerView) view.findViewById(R.id.featured_listings_list);
        featuredListingsRecyclerView.setHasFixedSize(true);
        // Below API 21 a divider decoration is added as well, ahead of the overlap decoration.
        if (Build.VERSION.SDK_INT < 21) {
            featuredListingsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getActivity()));
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        featuredListingsRecyclerView.setLayoutManager(layoutManager);
        featuredListingsRecyclerView.addItemDecoration(new FeaturedItemDecoration());

        // Pulls any data the parent already holds; a later push from the parent replaces this
        // adapter.
        refreshListings();

        registerFirebaseNotifications();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unRegisterFirebaseNotification();
    }

    @Override
    public void onItemClick(View view, int position) {

        if (featuredListingsAdapter != null) {

            // The adapter returns its item untyped, so it is cast to FeaturedListing; a null item
            // leads to no navigation.
            FeaturedListing listing = (FeaturedListing) featuredListingsAdapter.getItem(position);
            if (listing != null) {
                Intent listingActivity = new Intent(getActivity(), ListingActivity.class);
                // The detail screen receives the listing id and its title under the key_listingid
                // and key_listing string keys.
                listingActivity.putExtra(getString(R.string.key_listingid), listing.listingId);
                listingActivity.putExtra(getString(R.string.key_listing), listing.title);
                startActivity(listingActivity);

            }
        }
    }

    private void refreshListings() {

        FeaturedFragment featuredFragment = (FeaturedFragment) getParentFragment();
        if (featuredFragment == null) {
            return;
        }

        List<FeaturedListing> listings = featuredFragment.getFeaturedListings();
        if (listings == null) {
            listings = new ArrayList<FeaturedListing>();
        }

        refreshListings(listings);
    }

    public void refreshListings(List<FeaturedListing> listings) {

        // A new adapter is built for each list instead of updating the old one, and its loading
        // progress display is switched off.
        featuredListingsAdapter = ListingPhotoArrayAdaptor.newListPhotoArrayAdaptor(getActivity(), listings, this, this);
        featuredListingsAdapter.displayLoadingProgress = false;

        // Before onCreateView runs, the adapter is kept but not attached; the pull in onCreateView
        // later builds and attaches a fresh one.
        if (featuredListingsRecyclerView != null) {
            featuredListingsRecyclerView.setAdapter(featuredListingsAdapter);
        }
        featuredListingsAdapter.notifyDataSetChanged();
    }


    protected void unRegisterFirebaseNotification() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // Unregisters the same receiver instance that registerFirebaseNotifications added, since
        // the field is set once per fragment.
        manager.unregisterReceiver(mFirebaseFavouriteListingsBroadcastReceiver);
    }

    private BroadcastReceiver mFirebaseFavouriteListingsBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            FragmentActivity activity = getActivity();
            // Broadcasts received after the fragment has detached from its activity are ignored.
            if (activity != null) {
                HAFirebaseOpResults result = (HAFirebaseOpResults) intent.getSerializableExtra("result");
                featuredListingsAdapter.updateFavouritesListingIds(activity);
            }
        }
    };

    protected void registerFirebaseNotifications() {

        FragmentActivity activity = getActivity();
        // Listens only for the event key from FavouritesListing.broadcastEventKey, on the
        // app-local broadcast channel.
        LocalBroadcastManager.getInstance(activity).registerReceiver((mFirebaseFavouriteListingsBroadcastReceiver),
                new IntentFilter(FavouritesListing.broadcastEventKey())
        );
    }

}

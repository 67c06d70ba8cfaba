/*
 * Wraps a search listing as a clustering item at its coordinates, carrying the favourite flag and
 * marker state that the renderer reads to pick the pin icon and z-order.
 */
package com.obravan.main.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;
import com.obravan.models.api.SearchListing;

public class MapCluster implements ClusterItem {


    public enum ClusterMarkerState {
        SELECTED,
        VIEWED,
        DEFAULT;
    }

    private final LatLng mPosition;
    public LatLng position;
    public boolean isFavourite;
    public ClusterMarkerState markerState = ClusterMarkerState.DEFAULT;
    public SearchListing listing;

    /**
     * Leaves listing null, which the renderer's price lookup cannot handle.
     */
    public MapCluster(double lat, double lng) {
        mPosition = new LatLng(lat, lng);
    }

    public MapCluster(SearchListing listing, boolean isFavourite, ClusterMarkerState markerState) {
        this.listing = listing;
        // Coordinates are stored as strings, and Double.parseDouble throws if either is null or
        // not a number.
        mPosition = new LatLng(Double.parseDouble(listing.latitude), Double.parseDouble(listing.longitude));
        this.markerState = markerState;
        this.isFavourite = isFavourite;
    }

    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    public SearchListing getListing() {
        return listing;
    }


}

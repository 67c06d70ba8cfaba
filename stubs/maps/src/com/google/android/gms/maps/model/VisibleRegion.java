// Stand-in for Google Maps Android API (com.google.android.gms.maps.model.VisibleRegion): the part
// of the world the stand-in map shows.
package com.google.android.gms.maps.model;

/**
 * The area inside the map's padding, as a latitude/longitude rectangle.
 */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

// Stand-in for Google Maps Android API (com.google.android.gms.maps.model.Marker): a marker on the
// stand-in map, which can be moved and removed.
package com.google.android.gms.maps.model;

import android.view.View;

import java.util.Collection;

/**
 * A marker placed on a map. It keeps the options it was added with; moving or removing it redraws
 * the map view that shows it. Equality is identity, so markers work as map keys.
 */
public final class Marker {

    private final MarkerOptions options;
    private final Collection<Marker> owner;
    private final View view;
    private LatLng position;

    /**
     * Made by the stand-in map: owner is the map's marker list, view the map view drawing it.
     */
    public Marker(MarkerOptions options, Collection<Marker> owner, View view) {
        this.options = options;
        this.owner = owner;
        this.view = view;
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        view.invalidate();
    }

    public float getZIndex() {
        return options.getZIndex();
    }

    /**
     * The options the marker was added with (image and anchor); read by the stand-in map view.
     */
    public MarkerOptions getOptions() {
        return options;
    }

    public void remove() {
        if (owner.remove(this)) {
            view.invalidate();
        }
    }
}

// Stand-in for Google Maps Android API (com.google.android.gms.maps.model.Circle): a circle on the
// stand-in map.
package com.google.android.gms.maps.model;

/**
 * A circle placed on a map, drawn from the options it was added with.
 */
public final class Circle {

    private final CircleOptions options;

    /**
     * Made by the stand-in map.
     */
    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() {
        return options.getCenter();
    }

    public double getRadius() {
        return options.getRadius();
    }

    public float getStrokeWidth() {
        return options.getStrokeWidth();
    }

    public int getFillColor() {
        return options.getFillColor();
    }
}

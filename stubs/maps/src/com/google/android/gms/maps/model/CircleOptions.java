// Stand-in for Google Maps Android API (com.google.android.gms.maps.model.CircleOptions): the
// settings a circle is added to the stand-in map with.
package com.google.android.gms.maps.model;

import android.graphics.Color;

/**
 * Centre, radius in metres, outline width and fill colour of a circle to add. Defaults follow the
 * library: a black 10 px outline and no fill.
 */
public final class CircleOptions {

    private LatLng center;
    private double radius;
    private float strokeWidth = 10f;
    private int fillColor = Color.TRANSPARENT;

    public CircleOptions center(LatLng center) {
        this.center = center;
        return this;
    }

    public CircleOptions radius(double radius) {
        this.radius = radius;
        return this;
    }

    public CircleOptions strokeWidth(float width) {
        this.strokeWidth = width;
        return this;
    }

    public CircleOptions fillColor(int color) {
        this.fillColor = color;
        return this;
    }

    public LatLng getCenter() {
        return center;
    }

    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getFillColor() {
        return fillColor;
    }
}

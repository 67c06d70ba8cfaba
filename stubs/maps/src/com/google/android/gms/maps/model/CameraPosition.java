// Stand-in for Google Maps Android API (com.google.android.gms.maps.model.CameraPosition): where
// the camera of the stand-in map looks and at which zoom.
package com.google.android.gms.maps.model;

/**
 * The camera's target and zoom level (this map has no tilt or bearing).
 */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}

// Stand-in for Google Maps Android API (com.google.android.gms.maps.UiSettings): the map's user
// interface switches.
package com.google.android.gms.maps;

/**
 * Gesture and control switches of a map. The stand-in view pans by dragging unless gestures are
 * off; it draws no compass, zoom buttons or toolbar, so those switches have nothing to show or
 * hide.
 */
public final class UiSettings {

    boolean gesturesEnabled = true;

    UiSettings() {
    }

    public void setAllGesturesEnabled(boolean enabled) {
        gesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}

// Stand-in for Google Maps Android API (com.google.android.gms.maps.OnMapReadyCallback): told when
// the stand-in map can be used.
package com.google.android.gms.maps;

/**
 * Receives the map once its view has been set up.
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}

/*
 * Shows a listing's position on a map fragment hosted by the surrounding activity. setupView
 * inflates the section and looks up the fragment by id. setLocation waits for the map
 * asynchronously, then adds a marker or a region circle and centres the camera.
 * displayFullScreenMap stretches this view and the map to fill their parents; without a fragment,
 * setLocation does nothing and displayFullScreenMap only hides the title.
 */
package com.obravan.views;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obravan.main.R;
import com.obravan.models.api.ListingData;

public class LocationView extends LinearLayout {

    /**
     * Zoom level that setLocation applies when centring the camera.
     */
    public static final float MAP_ZOOM_LEVEL = 14;

    private SupportMapFragment mapFragment;
    private Context context;

    public LocationView(Context context) {
        super(context);
        this.context = context;
        setupView(context, null);
    }

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setupView(context, attrs);
    }

    public LocationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setupView(context, attrs);
    }

    /**
     * The context must be an AppCompatActivity, because the map fragment is looked up in its
     * support fragment manager; any other context type fails the cast. The layout is inflated
     * first so that the fragment it declares exists before the lookup.
     */
    private void setupView(Context context, Object o) {
        LayoutInflater inflater = (LayoutInflater)
                context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.section_location, this, true);

        AppCompatActivity activity = (AppCompatActivity) context;
        if (activity != null)
            mapFragment = (SupportMapFragment)
                    activity.getSupportFragmentManager().findFragmentById(R.id.location_map);
    }

    /**
     * This method sets the location of a given listing in the map if available
     * @param listing               a listing object (nothing is done if null)
     * @param markerClickListener   click controller for marker
     * @param mapClickListener      click controller for the map
     * @param exactLocation         denotes whether we are showing the exact location or just the region
     * @param isInteractable        denotes whether gestures are enabled (zoom in/out, move etc)
     */
    public void setLocation(final ListingData listing, final GoogleMap.OnMarkerClickListener markerClickListener,
                            final GoogleMap.OnMapClickListener mapClickListener, final boolean exactLocation,
                            final boolean isInteractable)
    {
        //a listing is mandatory to set location
        if (listing == null) {
            return;
        }

        if (mapFragment == null) {
            return;
        }

        // The map is configured in the callback, which runs once the map is ready, so setLocation
        // returns before anything is drawn. Gestures are disabled only when isInteractable is
        // false; otherwise the map keeps its current settings.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {

                //the user gestures (i.e. zoom in/out, panning)
                if (!isInteractable) {
                    UiSettings uiSettings = map.getUiSettings();
                    uiSettings.setAllGesturesEnabled(false);
                    uiSettings.setCompassEnabled(false);
                    uiSettings.setZoomControlsEnabled(false);
                }


                try {
                    // Double.parseDouble throws NullPointerException for a null coordinate and
                    // NumberFormatException for text it cannot parse. Both are caught below,
                    // leaving the map with no marker, camera move or listeners.
                    Double latitudeDouble = Double.parseDouble(listing.latitude);
                    Double longitudeDouble = Double.parseDouble(listing.longitude);

                    LatLng latLngLocation = new LatLng(latitudeDouble, longitudeDouble);

                    // shows the exact location or just the region
                    if (exactLocation) {
                        // The anchor (0.5, 1) places the bottom centre of the pin image on the
                        // coordinate, so the tip of the pin marks the spot.
                        map.addMarker(new MarkerOptions()
                                .position(latLngLocation)
                                .anchor(0.5f, 1f)
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pin_active)));
                    } else {
                        // Approximate mode draws a circle of 500 m radius with no outline instead
                        // of a pin, so only the surrounding area is shown.
                        map.addCircle(new CircleOptions().center(latLngLocation)
                                .radius(500)
                                .strokeWidth(0f)
                                .fillColor(ContextCompat.getColor(context, R.color.map_marker_circle)));
                    }

                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngLocation, LocationView.MAP_ZOOM_LEVEL));

                    // Listeners are attached only after a valid location has been drawn.
                    map.setOnMarkerClickListener(markerClickListener);
                    map.setOnMapClickListener(mapClickListener);
                } catch (NumberFormatException | NullPointerException e) {
                    Log.e("Listing Location", "invalid lat/long value");
                }
            }
        });
    }

    /**
     * Expects layout params to be set already, as they are once the view sits in a parent. The
     * map's width is left as it is; only its height becomes MATCH_PARENT.
     */
    public void displayFullScreenMap() {
        View title = findViewById(R.id.location_title);
        if (title != null) {
            title.setVisibility(GONE);
        }

        if (mapFragment != null) {
            ViewGroup.LayoutParams params = getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            setLayoutParams(params);

            ViewGroup.LayoutParams mapParams = mapFragment.getView().getLayoutParams();
            mapParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mapFragment.getView().setLayoutParams(mapParams);
        }
    }
}

// Stand-in for Google Maps Android API (com.google.android.gms.maps.GoogleMap): the map shown by
// the stand-in MapView. It keeps markers, circles, the camera and padding, and fires the camera,
// marker and map click listeners.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A map drawn by a {@link MapView}. Camera moves take effect at once; as on a device, the camera
 * change and idle listeners are called afterwards from the main looper, once for all moves made
 * in the same turn. Animated moves land at once too. A tap on a marker goes to the marker click
 * listener, and if it doesn't consume it the camera centres on the marker; a tap elsewhere goes
 * to the map click listener.
 */
public class GoogleMap {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    // The next three are implemented by android-maps-utils' ClusterManager and MarkerManager;
    // this map has no info windows or marker dragging, so it never calls them.

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final MapView view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0, 0), MIN_ZOOM);
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private boolean cameraEventPending;

    private OnCameraChangeListener cameraChangeListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnMapClickListener mapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers, view);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        circles.add(circle);
        view.invalidate();
        return circle;
    }

    /**
     * Removes every marker and circle; removing a cleared marker later does nothing.
     */
    public void clear() {
        markers.clear();
        circles.clear();
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(positionFor(update), true);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), paddingLeft, paddingTop,
                paddingRight, paddingBottom, density());
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /**
     * This map draws no buildings, so indoor maps can be turned off but never on.
     */
    public boolean setIndoorEnabled(boolean enabled) {
        return !enabled;
    }

    /**
     * The camera target stays at the centre of the area inside the padding, and bounds are fitted
     * into that area.
     */
    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
        view.invalidate();
    }

    void setCamera(CameraPosition position, boolean notify) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, position.zoom));
        camera = CameraPosition.fromLatLngZoom(position.target, zoom);
        view.invalidate();
        if (notify && !cameraEventPending) {
            cameraEventPending = true;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    cameraEventPending = false;
                    if (cameraChangeListener != null) {
                        cameraChangeListener.onCameraChange(camera);
                    }
                    if (cameraIdleListener != null) {
                        cameraIdleListener.onCameraIdle();
                    }
                }
            });
        }
    }

    /**
     * Moves the camera by a number of screen pixels, as a drag on the view does.
     */
    void scrollBy(float dx, float dy) {
        Projection projection = getProjection();
        LatLng target = projection.fromScreenLocation(projection.centerX + dx, projection.centerY + dy);
        setCamera(CameraPosition.fromLatLngZoom(target, camera.zoom), true);
    }

    void onTap(float x, float y) {
        Projection projection = getProjection();
        List<Marker> ordered = markersInDrawOrder();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            Marker marker = ordered.get(i);
            if (view.iconBounds(marker, projection).contains(x, y)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                }
                return;
            }
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(projection.fromScreenLocation(x, y));
        }
    }

    /**
     * Markers from bottom to top: by z-index, then in the order they were added.
     */
    List<Marker> markersInDrawOrder() {
        List<Marker> ordered = new ArrayList<>(markers);
        Collections.sort(ordered, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return ordered;
    }

    private CameraPosition positionFor(CameraUpdate update) {
        if (update.bounds == null) {
            return CameraPosition.fromLatLngZoom(update.target, update.zoom);
        }
        int width = update.width;
        int height = update.height;
        if (width < 0) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                throw new IllegalStateException("Map size can't be 0. Most likely, layout has not yet "
                        + "occured for the map view. Either wait until layout has occurred or use "
                        + "newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify "
                        + "the map's dimensions.");
            }
            width = view.getWidth() - paddingLeft - paddingRight;
            height = view.getHeight() - paddingTop - paddingBottom;
        }
        width = Math.max(1, width - 2 * update.padding);
        height = Math.max(1, height - 2 * update.padding);

        LatLngBounds bounds = update.bounds;
        double west = bounds.southwest.longitude;
        double longitudeSpan = bounds.northeast.longitude - west;
        if (longitudeSpan < 0) {
            longitudeSpan += 360;
        }
        double south = Projection.mercatorY(bounds.southwest.latitude);
        double north = Projection.mercatorY(bounds.northeast.latitude);
        double tile = Projection.worldSize(0, density());
        double zoomX = log2(width / (tile * longitudeSpan / 360));
        double zoomY = log2(height / (tile * (north - south) / (2 * Math.PI)));
        LatLng target = new LatLng(Projection.latitude((south + north) / 2), west + longitudeSpan / 2);
        return CameraPosition.fromLatLngZoom(target, (float) Math.min(zoomX, zoomY));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }

    private float density() {
        return view.getResources().getDisplayMetrics().density;
    }
}

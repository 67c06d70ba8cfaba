// Stand-in for Google Maps Android API (com.google.android.gms.maps.MapView): a plain view that
// draws the stand-in map (background, circles, markers) and turns taps and drags into map events.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Shows one {@link GoogleMap}. The host forwards its lifecycle: onCreate restores the camera saved
 * by onSaveInstanceState, and after onDestroy pending getMapAsync callbacks are dropped. A tap
 * clicks the marker under it or the map; a drag pans the camera unless gestures are off.
 */
public class MapView extends View {

    private static final String KEY_TARGET = "com.google.android.gms.maps.MapView.target";
    private static final String KEY_ZOOM = "com.google.android.gms.maps.MapView.zoom";
    private static final int BACKGROUND_COLOR = 0xFFE8ECE4;
    private static final int DEFAULT_MARKER_COLOR = 0xFFE53935;

    private final GoogleMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int touchSlop;
    private Bitmap defaultIcon;
    private boolean destroyed;
    private boolean moved;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new GoogleMap(this);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void onCreate(Bundle savedInstanceState) {
        destroyed = false;
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            savedInstanceState.setClassLoader(LatLng.class.getClassLoader());
            LatLng target = savedInstanceState.getParcelable(KEY_TARGET);
            map.setCamera(CameraPosition.fromLatLngZoom(target, savedInstanceState.getFloat(KEY_ZOOM)), false);
        }
    }

    /** Nothing to restart: the view only draws when asked to. */
    public void onResume() {
    }

    /** Nothing to stop: the view only draws when asked to. */
    public void onPause() {
    }

    public void onDestroy() {
        destroyed = true;
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putParcelable(KEY_TARGET, camera.target);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }

    /** Nothing to free: marker images are still drawn. */
    public void onLowMemory() {
    }

    /**
     * Hands the map over on the main looper, after the current message, unless the view has been
     * destroyed by then.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) {
                    callback.onMapReady(map);
                }
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(BACKGROUND_COLOR);
        Projection projection = map.getProjection();
        for (Circle circle : map.circles) {
            PointF center = projection.toScreenLocation(circle.getCenter());
            float radius = projection.metresToPixels(circle.getRadius(), circle.getCenter().latitude);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
            if (circle.getStrokeWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(circle.getStrokeWidth());
                paint.setColor(Color.BLACK);
                canvas.drawCircle(center.x, center.y, radius, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : map.markersInDrawOrder()) {
            canvas.drawBitmap(iconOf(marker), null, iconBounds(marker, projection), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = x;
                downY = y;
                lastX = x;
                lastY = y;
                moved = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!moved && Math.hypot(x - downX, y - downY) > touchSlop) {
                    moved = true;
                }
                if (moved && map.getUiSettings().gesturesEnabled) {
                    map.scrollBy(lastX - x, lastY - y);
                }
                lastX = x;
                lastY = y;
                return true;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    map.onTap(x, y);
                }
                return true;
            default:
                return true;
        }
    }

    /**
     * Where a marker's image lies on screen, placed by its anchor.
     */
    RectF iconBounds(Marker marker, Projection projection) {
        Bitmap icon = iconOf(marker);
        MarkerOptions options = marker.getOptions();
        PointF point = projection.toScreenLocation(marker.getPosition());
        float left = point.x - options.getAnchorU() * icon.getWidth();
        float top = point.y - options.getAnchorV() * icon.getHeight();
        return new RectF(left, top, left + icon.getWidth(), top + icon.getHeight());
    }

    private Bitmap iconOf(Marker marker) {
        BitmapDescriptor descriptor = marker.getOptions().getIcon();
        Bitmap icon = descriptor != null ? descriptor.toBitmap(getResources()) : null;
        return icon != null ? icon : defaultIcon();
    }

    /**
     * A red dot, for markers added without an image.
     */
    private Bitmap defaultIcon() {
        if (defaultIcon == null) {
            int size = Math.round(20 * getResources().getDisplayMetrics().density);
            defaultIcon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
            dot.setColor(DEFAULT_MARKER_COLOR);
            new Canvas(defaultIcon).drawCircle(size / 2f, size / 2f, size / 2f, dot);
        }
        return defaultIcon;
    }
}

// Stand-in for Google Maps Android API (com.google.android.gms.maps.Projection): converts between
// the stand-in map's screen pixels and latitude/longitude (Web Mercator).
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot of the camera and view size, so it can be read from any thread. The world is 256 dp
 * wide at zoom 0 and doubles with each zoom level; the camera target sits at the centre of the
 * area inside the map padding.
 */
public final class Projection {

    static final float TILE_SIZE = 256f;
    private static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_RADIUS = 6371009;

    private final LatLng target;
    private final double targetX;
    private final double targetY;
    private final double worldSize;
    private final float left;
    private final float top;
    private final float right;
    private final float bottom;
    final float centerX;
    final float centerY;

    Projection(CameraPosition camera, int width, int height, int paddingLeft, int paddingTop,
               int paddingRight, int paddingBottom, float density) {
        target = camera.target;
        worldSize = worldSize(camera.zoom, density);
        targetX = (target.longitude + 180) / 360;
        targetY = mercatorY(target.latitude);
        float innerWidth = Math.max(0, width - paddingLeft - paddingRight);
        float innerHeight = Math.max(0, height - paddingTop - paddingBottom);
        left = paddingLeft;
        top = paddingTop;
        right = left + innerWidth;
        bottom = top + innerHeight;
        centerX = left + innerWidth / 2;
        centerY = top + innerHeight / 2;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(left, bottom);
        LatLng northeast = fromScreenLocation(right, top);
        if (right - left >= worldSize) {
            southwest = new LatLng(southwest.latitude, -180);
            northeast = new LatLng(northeast.latitude, 179.999999);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    PointF toScreenLocation(LatLng point) {
        double dx = (point.longitude + 180) / 360 - targetX;
        dx -= Math.floor(dx + 0.5);
        double dy = (targetY - mercatorY(point.latitude)) / (2 * Math.PI);
        return new PointF((float) (centerX + dx * worldSize), (float) (centerY + dy * worldSize));
    }

    LatLng fromScreenLocation(float x, float y) {
        double longitude = target.longitude + (x - centerX) / worldSize * 360;
        double latitude = latitude(targetY - (y - centerY) / worldSize * 2 * Math.PI);
        return new LatLng(latitude, longitude);
    }

    float metresToPixels(double metres, double latitude) {
        double metresPerPixel = Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS / worldSize;
        return (float) (metres / metresPerPixel);
    }

    static double worldSize(float zoom, float density) {
        return TILE_SIZE * density * Math.pow(2, zoom);
    }

    /** Mercator y of a latitude, from -PI (south) to PI (north). */
    static double mercatorY(double latitude) {
        double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(clamped) / 2));
    }

    static double latitude(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp(mercatorY)) - Math.PI / 2);
    }
}

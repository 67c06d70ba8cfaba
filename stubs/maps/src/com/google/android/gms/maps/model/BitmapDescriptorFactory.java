// Stand-in for Google Maps Android API (com.google.android.gms.maps.model.BitmapDescriptorFactory):
// makes marker images from bitmaps and drawable resources.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * Wraps bitmaps and drawable resources as marker images.
 */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}

// Stand-in for Google Play services Maps BitmapDescriptor: holds what the factory was given
// (a resource id, a Bitmap, or a default-marker hue). Getters are stand-in extras for tests.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;
    private final float hue;

    BitmapDescriptor(int resourceId, Bitmap bitmap, float hue) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
        this.hue = hue;
    }

    /** Resource id given to fromResource, else 0. */
    public int getResourceId() {
        return resourceId;
    }

    /** Bitmap given to fromBitmap, else null. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

// Stand-in for the Google Play services maps library: a marker image (a plain Bitmap).
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * The real BitmapDescriptor keeps its image opaque and has no such getter.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}

// Stand-in for the Google Play services maps library: wraps a Bitmap as a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        // Works before any map exists, while the real factory fails until the maps library has
        // been initialized.
        return new BitmapDescriptor(bitmap);
    }
}

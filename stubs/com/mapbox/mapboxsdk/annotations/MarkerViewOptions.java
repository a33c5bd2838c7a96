// Stand-in for the Mapbox Android SDK: what a new marker view starts with.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public class MarkerViewOptions {
    LatLng position;
    Icon icon;
    float anchorU = 0.5f;
    float anchorV = 1f;

    public MarkerViewOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /** The point of the image (0..1 each way) placed on the position. */
    public MarkerViewOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public MarkerViewOptions icon(Icon icon) {
        this.icon = icon;
        return this;
    }
}

// Stand-in for the Google Play services maps library: the part of the world the map shows.
package com.google.android.gms.maps.model;

public class VisibleRegion {
    /** The box around the visible part of the map. */
    public final LatLngBounds latLngBounds;

    /**
     * The real class also holds the four corner points.
     */
    public VisibleRegion(LatLngBounds bounds) {
        this.latLngBounds = bounds;
    }
}

// Stand-in for the Google Play services maps library: the visible region the map worked out from
// its camera and size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    /**
     * Holds only the region; the real Projection also converts between screen points and LatLng.
     */
    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    /** Returns the visible region. */
    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}

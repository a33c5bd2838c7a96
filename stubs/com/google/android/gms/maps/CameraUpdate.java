// Stand-in for the Google Play services maps library: a camera move (new target and/or zoom).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng target;   // null keeps the current target
    private final float zoom;      // NaN keeps the current zoom, plus zoomBy
    private final float zoomBy;

    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        this.target = target;
        this.zoom = zoom;
        this.zoomBy = zoomBy;
    }

    /** The camera after this update, before the map clamps the zoom. */
    CameraPosition apply(CameraPosition current) {
        LatLng newTarget = target != null ? target : current.target;
        float newZoom = Float.isNaN(zoom) ? current.zoom + zoomBy : zoom;
        return new CameraPosition(newTarget, newZoom);
    }
}

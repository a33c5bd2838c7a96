// Stand-in for the Mapbox Android SDK: a camera move, worked out from the map's current camera.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {
    /** The camera after this update, before the map clamps the zoom. */
    CameraPosition getCameraPosition(MapboxMap map);
}

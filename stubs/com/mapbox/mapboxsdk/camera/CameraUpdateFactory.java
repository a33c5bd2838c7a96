// Stand-in for the Mapbox Android SDK: builds camera moves.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

/**
 * Each move is worked out when asked: newLatLngZoom ignores the map, newLatLng keeps its zoom, and
 * zoomBy adds to its zoom.
 */
public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(final LatLng latLng, final double zoom) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                return new CameraPosition(latLng, zoom);
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                return new CameraPosition(latLng, map.getCameraPosition().zoom);
            }
        };
    }

    public static CameraUpdate zoomBy(final double amount) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                CameraPosition current = map.getCameraPosition();
                return new CameraPosition(current.target, current.zoom + amount);
            }
        };
    }
}

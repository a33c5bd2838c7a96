// Stand-in for the Google Play services maps library: a latitude/longitude box that may cross the
// 180th meridian (west > east) or span every longitude (east - west >= 360).
package com.google.android.gms.maps.model;

public class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    /**
     * No check here; the real constructor throws when the southwest latitude is above the
     * northeast latitude.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** Whether the point lies inside the box (edges included). */
    public boolean contains(LatLng point) {
        if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
            return false;
        }
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (east - west >= 360) {
            return true;
        }
        double lng = wrap(point.longitude);
        if (west <= east) {
            return lng >= west && lng <= east;
        }
        return lng >= west || lng <= east;
    }

    /** Brings a longitude into -180..180. */
    static double wrap(double longitude) {
        if (longitude >= -180 && longitude <= 180) {
            return longitude;
        }
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}

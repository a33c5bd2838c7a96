// Stand-in for the Mapbox Android SDK: a latitude/longitude box (west to east, no meridian
// crossing).
package com.mapbox.mapboxsdk.geometry;

public class LatLngBounds {
    private final double north;
    private final double east;
    private final double south;
    private final double west;

    private LatLngBounds(double north, double east, double south, double west) {
        this.north = north;
        this.east = east;
        this.south = south;
        this.west = west;
    }

    public static LatLngBounds from(double north, double east, double south, double west) {
        return new LatLngBounds(north, east, south, west);
    }

    /** The smallest box covering both this box and the given one. */
    public LatLngBounds union(double north, double east, double south, double west) {
        return new LatLngBounds(Math.max(this.north, north), Math.max(this.east, east),
                Math.min(this.south, south), Math.min(this.west, west));
    }

    /** Whether the point lies inside the box (edges included); its longitude is taken modulo 360. */
    public boolean contains(LatLng point) {
        double longitude = point.getLongitude();
        if (longitude < -180 || longitude > 180) {
            longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
        }
        return point.getLatitude() >= south && point.getLatitude() <= north
                && longitude >= west && longitude <= east;
    }
}

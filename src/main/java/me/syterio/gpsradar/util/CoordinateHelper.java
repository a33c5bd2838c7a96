/*
 * Converts Android Location and Google LatLng values into the LatLng types of the other map
 * libraries and formats coordinates and accuracy as display text. It also moves locations that
 * fall inside a fixed rectangle into the map library's coordinate system through its
 * CoordinateConverter. Each LatLng converter returns null for null input instead of throwing.
 */
package me.syterio.gpsradar.util;

import android.location.Location;

import com.amap.api.maps2d.CoordinateConverter;
import com.google.android.gms.maps.model.LatLng;

import java.util.Locale;

public class CoordinateHelper {
    public static final LatLng DEFAULT_CENTER = new LatLng(32.696216, 103.960670);

    public static LatLng toGoogleLatLng(Location location) {
        return location == null ? null : new LatLng(location.getLatitude(), location.getLongitude());
    }

    public static com.mapbox.mapboxsdk.geometry.LatLng toMapboxLatLng(Location location) {
        return location == null ? null :
                new com.mapbox.mapboxsdk.geometry.LatLng(location.getLatitude(), location.getLongitude());
    }

    public static com.mapbox.mapboxsdk.geometry.LatLng toMapboxLatLng(LatLng latLng) {
        return latLng == null ? null :
                new com.mapbox.mapboxsdk.geometry.LatLng(latLng.latitude, latLng.longitude);
    }

    public static com.amap.api.maps2d.model.LatLng toAmapLatLng(LatLng latLng) {
        return latLng == null ? null :
                new com.amap.api.maps2d.model.LatLng(latLng.latitude, latLng.longitude);
    }

    public static com.amap.api.maps2d.model.LatLng toAmapLatLngFromLocation(Location location) {
        return location == null ? null :
                new com.amap.api.maps2d.model.LatLng(location.getLatitude(), location.getLongitude());
    }

    // Formats the coordinates in the given unit style: "1" decimal degrees,
    // "2" degrees and decimal minutes, "3" degrees, minutes and seconds; other styles give an empty array
    public static String[] formatCoordinates(Location location, String units) {
        String[] coordinates;
        if (location == null) {
            coordinates = new String[0];
        } else {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
                    // The hemisphere letter is taken from the sign before the absolute value is
                    // applied, so the formatters below only ever see non-negative numbers; −33.5
                    // becomes 33.5 with "S".
                    String latitudeHemisphere = latitude > 0 ? "N" : "S";
                    String longitudeHemisphere = longitude > 0 ? "E" : "W";
                    latitude = Math.abs(latitude);
                    longitude = Math.abs(longitude);
            // units must be non-null, since a switch on a null String throws NullPointerException.
            switch (units) {
                case "1": {
                    // Example: latitude −33.868820 gives "33.868820° S".
                    coordinates =
                            new String[]{
                                    String.format(Locale.US, "%.6f° %s", latitude, latitudeHemisphere),
                                    String.format(Locale.US, "%.6f° %s", longitude, longitudeHemisphere)
                            };
                    break;
                }
                case "2": {
                    coordinates =
                            new String[]{
                                    String.format("%s %s", formatDegreesMinutes(latitude), latitudeHemisphere),
                                    String.format("%s %s", formatDegreesMinutes(longitude), longitudeHemisphere)
                            };
                    break;
                }
                case "3": {
                    coordinates =
                            new String[]{
                                    String.format(
                                            "%s %s", formatDegreesMinutesSeconds(latitude), latitudeHemisphere),
                                    String.format(
                                            "%s %s", formatDegreesMinutesSeconds(longitude), longitudeHemisphere)
                            };
                    break;
                }
                default: {
                    coordinates = new String[0];
                    break;
                }
            }
        }
        return coordinates;
    }

    // Format degrees with decimal minutes, for example: 33°35.560'
    private static String formatDegreesMinutes(double degrees) {
        // The sign is discarded; callers add the hemisphere letter. Rounded to the printed
        // thousandth of a minute first, so 59.9999' carries into the degree.
        long thousandths = Math.round(Math.abs(degrees) * 60000);
        // Example: 33.5927 × 60000 = 2015562; dividing by 60000 gives 33 degrees, and the
        // remainder 35562 / 1000 gives 35.562, so "33°35.562'".
        return String.format(Locale.US, "%d°%.3f'", thousandths / 60000, thousandths % 60000 / 1000.0);
    }

    // Format degrees, minutes and decimal seconds, for example: 44°14'19.2"
    private static String formatDegreesMinutesSeconds(double degrees) {
        // Rounded to the printed tenth of a second first, so 59.99" carries into the minute.
        long tenths = Math.round(Math.abs(degrees) * 36000);
        // Example: 44.2387 × 36000 rounds to 1592593; that gives 44 degrees, 2654 % 60 = 14
        // minutes and 193 / 10 = 19.3 seconds, so 44°14'19.3".
        return String.format(Locale.US, "%d°%d'%.1f\"", tenths / 36000, tenths / 600 % 60, tenths % 600 / 10.0);
    }

    public static String formatAccuracy(Location location, String units) {
        // Null location, null units, or units other than "1" and "2" all give null.
        if (location != null && units != null) {
            switch (units) {
                case "1": {
                    return String.format(Locale.US, "%.0f m", location.getAccuracy());
                }
                case "2": {
                    // Metres divided by 0.3048 metres per foot: an accuracy of 10 m gives 32.8,
                    // printed as "33 ft".
                    return String.format(Locale.US, "%.0f ft", location.getAccuracy() / 0.3048);
                }
            }
        }
        return null;
    }

    public static Location toAmapLocation(Location location) {
        try {
            // Outside the rectangle, on null input, or when conversion throws, the result is null,
            // so callers need their own fallback.
            if (location != null && isInChina(location.getLatitude(), location.getLongitude())) {
                CoordinateConverter converter = new CoordinateConverter();
                converter.from(CoordinateConverter.CoordType.GPS);
                converter.coord(toAmapLatLngFromLocation(location));
                com.amap.api.maps2d.model.LatLng desLatLng = converter.convert();
                // The copy constructor keeps the other fields, such as time, accuracy and
                // provider, and only latitude and longitude are replaced.
                Location newLoc = new Location(location);
                newLoc.setLatitude(desLatLng.latitude);
                newLoc.setLongitude(desLatLng.longitude);
                return newLoc;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static boolean isInChina(double latitude, double longitude) {
        // The comparisons are inclusive, so a point exactly on an edge counts as inside.
        return !(longitude < 72.004 || longitude > 137.8347 || latitude < 0.8293 || latitude > 55.8271);
    }
}

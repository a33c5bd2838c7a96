package me.syterio.gpsradar.util;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.data.SatelliteSystem;

/**
 * Class containing methods used to calculate satellite locations, range, color, and others.
 */
public class SatellitePlot {

    /**
     * Get the range or slant range in an imaginary triangle with the apex at the center of the earth
     * and thus two other points, the point on the surface of the earth directly below the satellite
     * and the point at the center of the satellite's "footprint." The slant range is the distance
     * between the point on the surface of the earth and the satellite, or in other words, the actual
     * distance to the satellite.
     *
     * @param elevation in degrees
     * @return the slant range in km
     */
    public static double slantRangeFromElevation(float elevation) {
        // Earth Radius in km
        double earthRadius = 6371;
        // Approximate radius of a satellite in GPS orbit
        double orbitRadius = 26571;

        // Final slant range
        double slantRange;

        // Angle between Earth surface and line to satellite, converted to radians
        double surfaceToSatellite = Math.PI / 2 + Math.toRadians(elevation);
        double sinRearth = earthRadius * Math.sin(surfaceToSatellite);

        // The triangle angle at the center of the Earth, in radians
        double earthCenterTriangleAngle =
                Math.PI - Math.asin(sinRearth / orbitRadius) - surfaceToSatellite;

        // Slant range in the earth centered triangle
        slantRange = Math.sin(earthCenterTriangleAngle) * orbitRadius;

        // Returns orbitRadius times the sine of the Earth-centre angle. At elevation 0: asin(6371
        // / 26571) ≈ 0.2421 rad, the angle is ≈ 1.3287 rad, and the result is ≈ 25796 km. At
        // elevation 90 the angle is 0, so the result is 0.
        return slantRange;
    }

    /**
     * Scales the slant range of a satellite from elevation to match the length of the elevation axis
     * with its coordinate range 0-90 degrees. With the elevation axis representing the range between
     * the slant range of a satellite directly overhead and the slant range at the horizon, rather
     * than the 0-90 degrees elevation coordinate, this method scales the length of the slant range
     * on the y-axis to match the elevation range on the elevation axis.
     *
     * @param oy Length of the elevation axis from center in pixels
     * @param elevation in degrees
     * @return radius of the satellite from elevation in pixels
     */
    public static float scaleToRadius(float oy, float elevation) {
        // The divisor is the value at elevation 0, so 0 degrees lands at oy and 90 degrees lands
        // at the centre.
        double slantRange = slantRangeFromElevation(elevation);
        double slantRangeHorizon = slantRangeFromElevation(0);
        return (float) (oy * slantRange / slantRangeHorizon);
    }

    /**
     * Scales the Earth's radius to pixels on the elevation axis.
     *
     * @param oy Length of the elevation axis from center in pixels
     * @return Earth's radius in pixels
     */
    public static float earthRadiusToPixels(float oy) {
        double slantRangeHorizon = slantRangeFromElevation(0);
        // With the elevation-0 range of ≈ 25796 km, this gives ≈ 0.247 * oy.
        return (float) (oy * 6371 / slantRangeHorizon);
    }

    /**
     * Uses the elevation and azimuth to calculate a point on the earth's surface directly below a
     * satellite.
     *
     * @param location Location of the user
     * @param satellite Satellite
     * @return Location of the satellite projected to Earth surface
     */
    public static LatLng satelliteLocation(Location location, Satellite satellite) {
        LatLng ret = null;
        if (location != null && satellite != null) {
            double earthRadius = 6371; // Earth's rad in km
            // PRNs that match none of the ranges below keep this radius.
            double orbitRadius = 26551; // orbit radius in km, the GPS one also for unknown PRNs
            double surfaceToSatellite = Math.PI / 2 + Math.toRadians(satellite.elevation);
            int prn = satellite.prn;
            // These ranges differ from the colour and badge ranges: here SBAS runs up to 64, and
            // BDS is split between two orbit radii.
            if (prn >= 1 && prn <= 32) {
                //GPS
                orbitRadius = 26551;
            } else if (prn >= 33 && prn <= 64) {
                //SBAS
                orbitRadius = 42157;
            } else if (prn >= 65 && prn <= 96) {
                //GLONASS
                orbitRadius = 25501;
            } else if (prn >= 193 && prn <= 200) {
                //QZSS
                orbitRadius = 42157;
            } else if (prn >= 201 && prn <= 210) {
                //BDS (1-10)
                orbitRadius = 42157;

            } else if (prn >= 211 && prn <= 230) {
                //BDS (11-30)
                orbitRadius = 27871;

            } else if (prn >= 231 && prn <= 232) {
                //BDS (31-32)
                orbitRadius = 42157;

            } else if (prn >= 233 && prn <= 235) {
                //BDS (33-35)
                orbitRadius = 27871;
            }
            double sinRearth = Math.sin(surfaceToSatellite) * earthRadius;
            double earthCenterTriangleAngle =
                    Math.PI - Math.asin(sinRearth / orbitRadius) - surfaceToSatellite;
            // Arc length in metres along the surface for the Earth-centre angle. A GPS satellite
            // at elevation 0 gives about 1.3285 rad * 6371 km ≈ 8464 km.
            double distance = earthCenterTriangleAngle * earthRadius * 1000;
            // Determine location based on elevation and azimuth
            LatLng latlng = CoordinateHelper.toGoogleLatLng(location);
            ret = destinationPoint(latlng, distance, satellite.azimuth);
        }
        return ret;
    }

    /**
     * Calculates the LatLng of a point at a specific distance and bearing from another point.
     *
     * @param startPoint Starting point
     * @param distance Distance traveled in meters
     * @param bearing Bearing in degrees
     * @return LatLng of destination
     */
    public static LatLng destinationPoint(LatLng startPoint, double distance, double bearing) {
        // Angular distance in radians
        double d = distance / 6371009;

        // The radius here is 6371009 m, not the 6371 km used for the distance. The result is not
        // clamped or wrapped.
        double radianBearing = Math.toRadians(bearing);

        double startLatitudeRadians = Math.toRadians(startPoint.latitude);
        double startLongitudeRadians = Math.toRadians(startPoint.longitude);
        double cosD = Math.cos(d);
        double sinD = Math.sin(d);
        double sinStartLatitude = Math.sin(startLatitudeRadians);
        double cosStartLatitude = Math.cos(startLatitudeRadians);
        double sinEndLatitude = cosD * sinStartLatitude + sinD * cosStartLatitude * Math.cos(radianBearing);

        double deltaLongitudeRadians =
                Math.atan2(sinD * cosStartLatitude * Math.sin(radianBearing),
                        cosD - sinStartLatitude * sinEndLatitude);

        // The longitude is not wrapped, so it can fall outside -180 to 180.
        return new LatLng(Math.toDegrees(Math.asin(sinEndLatitude)),
                Math.toDegrees(deltaLongitudeRadians + startLongitudeRadians));
    }

    /**
     * All three palettes share one index order: GPS, SBAS/WAAS, GLONASS, QZSS, BDS, then unknown.
     * The colour methods depend on that order.
     */
    private static final int palleteBright[];
    private static final int palleteLight[];
    private static final int palleteDark[];

    static {
        palleteBright = new int[]{
                Color.parseColor("#02B5F7"),
                Color.parseColor("#9AA826"),
                Color.parseColor("#39C23E"),
                Color.parseColor("#00B087"),
                Color.parseColor("#F79502"),
                Color.parseColor("#A7A7A7")
        };

        palleteLight = new int[]{
                Color.parseColor("#34D1FC"),
                Color.parseColor("#B3C800"),
                Color.parseColor("#7ED682"),
                Color.parseColor("#51DEB6"),
                Color.parseColor("#FCA134"),
                Color.parseColor("#CCCCCC"),
        };

        palleteDark = new int[]{
                Color.parseColor("#0296CC"),
                Color.parseColor("#829200"),
                Color.parseColor("#2C9930"),
                Color.parseColor("#00917C"),
                Color.parseColor("#D77500"),
                Color.parseColor("#808080")
        };
    }

    /**
     * PRNs 55 to 64, 97 to 192, and everything else outside the listed ranges use the unknown
     * colour.
     */
    public static int brightColorForConstellation(int prn) {
        if (prn >= 1 && prn <= 32) { // GPS
            return palleteBright[0];
        } else if (prn >= 33 && prn <= 54) { // WAAS
            return palleteBright[1];
        } else if (prn >= 65 && prn <= 96) { // GLONASS
            return palleteBright[2];
        } else if (prn >= 193 && prn <= 200) { // QZSS
            return palleteBright[3];
        } else if (prn >= 201 && prn <= 235) { // BDS
            return palleteBright[4];
        } else {                     //unknown
            return palleteBright[5];
        }
    }

    /**
     * usedInFix overrides the constellation and always gives white.
     */
    public static int lightColorForConstellation(int prn, boolean usedInFix) {
        if (usedInFix) {
            return Color.parseColor("#FFFFFF");
        } else if (prn >= 1 && prn <= 32) { // GPS
            return palleteLight[0];
        } else if (prn >= 33 && prn <= 54) { // WAAS
            return palleteLight[1];
        } else if (prn >= 65 && prn <= 96) { // GLONASS
            return palleteLight[2];
        } else if (prn >= 193 && prn <= 200) { // QZSS
            return palleteLight[3];
        } else if (prn >= 201 && prn <= 235) { // BDS
            return palleteLight[4];
        } else {                     //unknown
            return palleteLight[5];
        }
    }

    public static int darkColorForConstellation(int prn, boolean usedInFix) {
        if (usedInFix) {
            return Color.parseColor("#FFFFFF");
        } else if (prn >= 1 && prn <= 32) { // GPS
            return palleteDark[0];
        } else if (prn >= 33 && prn <= 54) { // WAAS
            return palleteDark[1];
        } else if (prn >= 65 && prn <= 96) { // GLONASS
            return palleteDark[2];
        } else if (prn >= 193 && prn <= 200) { // QZSS
            return palleteDark[3];
        } else if (prn >= 201 && prn <= 235) { // BDS
            return palleteDark[4];
        } else {                     //unknown
            return palleteDark[5];
        }
    }

    /**
     * A null system throws, because the switch is on an enum.
     */
    public static int colorForSystem(SatelliteSystem system) {
        switch (system) {
            case GPS:
                return palleteBright[0];
            case SBAS:
                return palleteBright[1];
            case GLONASS:
                return palleteBright[2];
            case QZSS:
                return palleteBright[3];
            case BDS:
                return palleteBright[4];
            default:
                return palleteBright[5];
        }
    }
}

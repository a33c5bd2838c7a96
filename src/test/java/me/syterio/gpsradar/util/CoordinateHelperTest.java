/*
 * Pins the text and locations CoordinateHelper builds from an android Location, run under
 * Robolectric so Location works off-device. Units "1", "2" and "3" print decimal degrees, degrees
 * with minutes, or degrees with minutes and seconds, while "4" prints nothing. Accuracy prints in
 * metres or feet. toAmapLocation is checked only by how far it moves a point and by which inputs
 * give null.
 */
package me.syterio.gpsradar.util;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class CoordinateHelperTest {
    /**
     * Builds a test fix; every fix gets the same accuracy, so the accuracy cases always start from
     * 10.
     */
    static Location at(double latitude, double longitude) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        return location;
    }

    /**
     * Joins latitude and longitude with " | " so one string compares the whole result, and an
     * empty result compares as "".
     */
    static String format(Location location, String units) {
        return String.join(" | ", CoordinateHelper.formatCoordinates(location, units));
    }

    @Test
    public void formatsCoordinatesAndAccuracy() {
        // Zero takes the S and W letters, so only values above 0 get N or E.
        assertEquals("0.000000° S | 0.000000° W", format(at(0, 0), "1"));
        // 0.5 * 60 = 30 minutes for the latitude and 0.25 * 60 = 15 minutes for the longitude.
        assertEquals("30°30.000' N | 104°15.000' E", format(at(30.5, 104.25), "2"));
        // -33.5125: 0.5125 * 60 = 30.75 minutes, so 30' and 0.75 * 60 = 45.0 seconds; the minus
        // sign becomes S.
        assertEquals("33°30'45.0\" S | 70°15'0.0\" W", format(at(-33.5125, -70.25), "3"));
        // just below a whole minute or degree: rounded as printed, never 60
        assertEquals("30°17'0.0\" N | 120°1'0.0\" E", format(at(30.283333, 120.016666), "3"));
        // 0.9999999 * 60 = 59.999994 minutes, which is 60.000 at three decimals, so the degree
        // becomes 13.
        assertEquals("13°0.000' N | 120°1.000' E", format(at(12.9999999, 120.016666), "2"));
        assertEquals("", format(at(30.5, 104.25), "4"));
        assertEquals("10 m", CoordinateHelper.formatAccuracy(at(0, 0), "1"));
        // 10 m / 0.3048 = 32.8 ft, shown rounded to 33.
        assertEquals("33 ft", CoordinateHelper.formatAccuracy(at(0, 0), "2"));
        // Null units give null rather than some default text.
        assertNull(CoordinateHelper.formatAccuracy(at(0, 0), null));
    }

    @Test
    public void amapOffsetOnlyInsideChina() {
        Location chengdu = at(30.6586, 104.0648);
        Location moved = CoordinateHelper.toAmapLocation(chengdu);
        float metres = chengdu.distanceTo(moved);
        // Only a 100 to 1000 m window is checked, so the exact shift is not pinned; on failure the
        // message gives the distance.
        assertTrue(metres + " m", metres > 100 && metres < 1000);
        // The input keeps its latitude, so the shifted result is a separate Location.
        assertEquals(30.6586, chengdu.getLatitude(), 0);
        // This point gets null, not an unshifted copy.
        assertNull(CoordinateHelper.toAmapLocation(at(48.1173, -11.5167)));
        assertNull(CoordinateHelper.toAmapLocation(null));
    }
}

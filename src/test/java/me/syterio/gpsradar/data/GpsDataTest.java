/*
 * Checks GpsData's text getters by filling GpsData through NmeaParser with short hand-written
 * sentences. parse() reuses NmeaParserTest's batch form, and gsa() builds a GGA and GSA pair from
 * the fix mode, fix quality and HDOP. texts() joins the getters so that one string covers every
 * field. Unit arguments are indexes: for speed, 0 is km/h and 4 is knots; for lengths, 5 is metres
 * and 6 is feet.
 */
package me.syterio.gpsradar.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GpsDataTest {
    static GpsData parse(String... lines) {
        return NmeaParserTest.parse(new NmeaParser(), lines);
    }

    static GpsData gsa(String mode, String quality, String hdop) {
        // Fix quality goes into GGA field 6 and the mode into GSA field 2; PDOP and VDOP are fixed
        // at 1, with HDOP between them.
        return parse("$GPGGA,1,,,,," + quality + ",,,,,,,,*00",
                "$GPGSA,A," + mode + ",,,,,,,,,,,,,1," + hdop + ",1*00");
    }

    static String texts(GpsData d) {
        return d.getSpeedText(0) + " " + d.getCourseText() + " " + d.getAltitudeText(6) + " "
                + d.getGeoidSeparationText(6) + " " + d.getGeoidSeparationText(7) + " "
                + d.getHdopText() + " " + d.getHdopRating() + " " + d.getMagneticVariationText();
    }

    @Test
    public void unsetIsNullAndUnreadableIsNa() {
        // With no sentences every getter returns null; sentences whose fields are empty give "n/a"
        // instead.
        assertEquals("null null null null null null null null", texts(parse()));
        assertEquals("n/a n/a n/a n/a n/a n/a n/a n/a", texts(parse("$GPRMC,1,A,,,,,,,,,*00",
                "$GPGGA,1,,,,,,,,,,,,*00", "$GPGSA,A,,,,,,,,,,,,,,1,,*00")));
    }

    @Test
    public void unitConversionsRoundAndDoNotChangeTheValue() {
        // RMC speed 10 kn, course 90, variation 3 E; GGA altitude 100 m and geoid separation 47.9
        // m.
        GpsData d = parse("$GPRMC,1,A,,,,,10,90,,3,E*00", "$GPGGA,1,,,,,1,,,100,M,47.9,M,,*00");
        // 10 kn in each unit, rounded to one decimal: × 1.852 = 18.52 km/h, × 0.5144 = 5.14 m/s, ×
        // 1.1508 = 11.51 mi/h, × 1.6878 = 16.88 ft/s; index 5 is no speed unit and gives null.
        String[] speeds = {"18.5 km/h", "5.1 m/s", "11.5 mi/h", "16.9 ft/s", "10 kn", null};
        // Running the checks twice shows that converting for display leaves the stored value
        // unchanged.
        for (int pass = 0; pass < 2; pass++) {
            for (int unit = 0; unit < speeds.length; unit++) {
                assertEquals(speeds[unit], d.getSpeedText(unit));
            }
            assertEquals("100 m", d.getAltitudeText(5));
            // 100 m × 3.28084 = 328.08, shown as 328.1 ft; 47.9 m gives 157.15, shown as 157.2 ft.
            assertEquals("328.1 ft", d.getAltitudeText(6));
            assertEquals("47.9 m", d.getGeoidSeparationText(5));
            assertEquals("157.2 ft", d.getGeoidSeparationText(6));
        }
        assertEquals("90° 3° E", d.getCourseText() + " " + d.getMagneticVariationText());
        // Zero is a real speed and prints "0 km/h", not null or n/a.
        assertEquals("0 km/h", parse("$GPRMC,1,A,,,,,0,,,,*00").getSpeedText(0));
    }

    @Test
    public void fixDescriptionAndHdopRating() {
        // Mode 3 with quality 2 adds "DGPS"; mode 2 with quality 0 prints only "2D"; mode 1 has no
        // description.
        assertEquals("3D / DGPS", gsa("3", "2", "1").getFixDescription());
        assertEquals("2D", gsa("2", "0", "1").getFixDescription());
        assertNull(gsa("1", "1", "1").getFixDescription());
        // HDOP below 2 is ideal, and 2.0 is already high; 5 and 20 fall in the fair and low bands.
        String[][] bands = {{"1.99", "ideal"}, {"2.0", "high"}, {"5", "fair"}, {"20", "low"}};
        for (String[] band : bands) {
            assertEquals(band[1], gsa("3", "1", band[0]).getHdopRating());
        }
    }
}

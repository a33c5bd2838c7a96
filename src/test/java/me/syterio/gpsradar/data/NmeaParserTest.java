/*
 * Checks NmeaParser on batches built the way LocalService builds them. It covers how the parser
 * chooses among repeated sentences, assembles multi-part GSV groups and marks satellites as used
 * from GSA. It also covers keeping satellites across calls on one parser and coping with malformed
 * lines. parse() always passes true as the second argument and returns the GpsData for one batch.
 * prns() lists satellite PRNs, either all of them or only those used in the fix.
 */
package me.syterio.gpsradar.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import me.syterio.gpsradar.Host;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {
    // A batch as LocalService hands it over: an empty entry first, then the lines in arrival order.
    static LinkedList<String> batch(List<String> lines) {
        LinkedList<String> batch = new LinkedList<>(lines);
        batch.addFirst("");
        return batch;
    }

    static GpsData parse(NmeaParser parser, String... lines) {
        return parser.parse(batch(Arrays.asList(lines)), true);
    }

    static String prns(GpsData data, boolean usedOnly) {
        List<Integer> prns = new ArrayList<>();
        for (Satellite s : data.getSatellites()) if (s.usedInFix || !usedOnly) prns.add(s.prn);
        // Sorting makes the string independent of the order in which the parser added satellites.
        Collections.sort(prns);
        return prns.toString();
    }

    @Test
    public void parsesOneEpochOfTheDrive() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The time text depends on the default time zone, so it is pinned to GMT+8 here and
        // restored in finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        try {
            GpsData d = new NmeaParser().parse(batch(Host.epochs("samples/drive.nmea").get(0)), true);
            assertEquals("11:25:10", d.getTimeText());
            assertEquals("45.6 km/h", d.getSpeedText(0));
            assertEquals("48.3°", d.getCourseText());
            assertEquals("502.4 m", d.getAltitudeText(5));
            assertEquals("-32.6 m", d.getGeoidSeparationText(5));
            assertEquals("2.1° W", d.getMagneticVariationText());
            assertEquals("3D / SPS", d.getFixDescription());
            assertEquals("1.6 0.9 ideal 1.3", d.getPdopText() + " " + d.getHdopText() + " "
                    + d.getHdopRating() + " " + d.getVdopText());
            assertEquals(30.658600, d.getLocation().getLatitude(), 1e-6);
            assertEquals(104.064800, d.getLocation().getLongitude(), 1e-6);
            // All 13 satellites in view; the used list drops 18, 79 and 80, leaving 10.
            assertEquals("[2, 5, 12, 15, 18, 21, 25, 29, 65, 70, 71, 79, 80]", prns(d, false));
            assertEquals("[2, 5, 12, 15, 21, 25, 29, 65, 70, 71]", prns(d, true));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void newestValidSentenceOfEachKindWins() {
        // The last RMC has no time and the last GGA ends after the altitude; both are ignored, so
        // the second sentence of each kind gives speed 2 kn and altitude 200 m.
        GpsData d = parse(new NmeaParser(),
                "$GPRMC,1,A,,,,,1,,,,*00", "$GPGGA,1,,,,,1,,,100,M,10,M,,*00", "$GPRMC,2,A,,,,,2,,,,*00",
                "$GPGGA,2,,,,,1,,,200,M,20,M,,*00", "$GPRMC,,A,,,,,3,,,,*00", "$GPGGA,3,,,,,1,,,300*00");
        assertEquals("2 kn 200 m", d.getSpeedText(4) + " " + d.getAltitudeText(5));
        // The last GSA is one value short and is ignored, so the second one gives mode 2 and HDOP
        // 2.0.
        d = parse(new NmeaParser(), "$GPGSA,A,3,,,,,,,,,,,,,1,1,1*00",
                "$GPGSA,A,2,,,,,,,,,,,,,1,2,1*00", "$GPGSA,A,3,,,,,,,,,,,,,,3,1*00");
        assertEquals("2D 2.0", d.getFixDescription() + " " + d.getHdopText());
    }

    @Test
    public void gsvGroupsNeedAllPartsInOrder() {
        GpsData d = parse(new NmeaParser(),
                "$GPGSV,2,1,5,1,10,10,20,2,10,10,20,3,10,10,20,4,10,10,20*00",
                "$GPGSV,2,2,5,5,10,10,20*00",
                // out of order: part 3, part 1, part 2
                "$GPGSV,3,2,9,6,10,10,20*00", "$GPGSV,3,1,9,7,10,10,20*00", "$GPGSV,3,3,9,8,10,10,20*00",
                // part 2 missing
                "$GLGSV,3,1,9,65,10,10,20*00", "$GLGSV,3,3,9,66,10,10,20*00");
        // Only the complete, in-order group is kept: the out-of-order GPS group (6, 7, 8) and the
        // GLONASS group missing part 2 (65, 66) are dropped.
        assertEquals("[1, 2, 3, 4, 5]", prns(d, false));
    }

    @Test
    public void repeatedGsaPrnEndsCollectionOfItsType() {
        // The GSV group makes PRNs 1 to 5 known; the three GSAs list 1,2 then 3,4 then 5,3.
        GpsData d = parse(new NmeaParser(),
                "$GPGSV,2,1,5,1,10,10,20,2,10,10,20,3,10,10,20,4,10,10,20*00",
                "$GPGSV,2,2,5,5,10,10,20*00",
                "$GPGSA,A,3,1,2,,,,,,,,,,,1,1,1*00", "$GPGSA,A,3,3,4,,,,,,,,,,,1,1,1*00",
                "$GPGSA,A,3,5,3,,,,,,,,,,,1,1,1*00");
        // PRN 3 repeating in the third GSA discards what the earlier GSAs gathered, so only that
        // sentence's 5 and 3 count as used.
        assertEquals("[3, 5]", prns(d, true));
    }

    @Test
    public void satellitesPersistFiveSecondsInAReusedParser() throws Exception {
        NmeaParser parser = new NmeaParser();
        // The first batch makes satellites 1 and 2 known, with 2 used; the next batch has no
        // satellite sentences yet still reports both.
        parse(parser, "$GPGSV,1,1,2,1,10,10,20,2,10,10,20*00", "$GPGSA,A,3,2,,,,,,,,,,,,1,1,1*00");
        GpsData d = parse(parser, "$GPRMC,1,A,,,,,1,,,,*00");
        assertEquals("[1, 2] [2]", prns(d, false) + " " + prns(d, true));
        // Thread.sleep is used because the five-second window runs on real time; 5.1 s passes it,
        // so a later batch without satellite sentences reports none.
        Thread.sleep(5100);
        assertEquals("[]", prns(parse(parser, "$GPRMC,1,A,,,,,1,,,,*00"), false));
    }

    @Test
    public void malformedSentenceKeepsFieldsGatheredSoFar() {
        // The RMC lacks its checksum; the GSA after it still supplies HDOP 2.5, while the altitude
        // and satellites come back null.
        GpsData d = parse(new NmeaParser(), "$GPGGA,1,,,,,1,,,100,M,10,M,,*00",
                "$GPGSV,1,1,1,1,10,10,20*00", "$GPRMC,1,A,,,,,1,,,,", "$GPGSA,A,3,1,,,,,,,,,,,,1,2.5,1*00");
        assertEquals("2.5", d.getHdopText());
        assertNull(d.getAltitudeText(5));
        assertNull(d.getSatellites());
    }
}

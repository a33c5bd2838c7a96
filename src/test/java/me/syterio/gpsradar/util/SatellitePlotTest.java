/*
 * Checks three parts of SatellitePlot. The first is where a satellite's ground point lands for
 * PRNs in each range, compared only through the longitude reached from (0, 0). The second is its
 * destination-point step on a sphere of radius 6371009 m. The third is the PRN-to-colour mapping,
 * including the grey used for PRNs outside every range.
 */
package me.syterio.gpsradar.util;

import android.graphics.Color;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.data.SatelliteSystem;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SatellitePlotTest {
    // Longitude of the ground point of a satellite at elevation 0 due east of (0, 0).
    static double groundPoint(int prn) {
        // A new Location starts at latitude and longitude 0, which gives the (0, 0) origin.
        Location origin = new Location("gps");
        return SatellitePlot.satelliteLocation(origin, new Satellite("" + prn, "0", "90", "30", false)).longitude;
    }

    @Test
    public void orbitRadiusByPrnAndDestinationPoint() {
        // One PRN from each range: 5, 40, 70 and 215.
        double gps = groundPoint(5), sbas = groundPoint(40), glonass = groundPoint(70), bds = groundPoint(215);
        assertEquals(76.12, gps, 0.01);
        // Apart from the one fixed value for PRN 5, only the order is checked: PRN 40 reaches
        // farthest east, then 215, then 5, then 70.
        assertTrue(sbas > bds && bds > gps && gps > glonass);
        // A delta of 0 demands the exact same result, so 201 is handled like 40 and 150 like 5.
        assertEquals(sbas, groundPoint(201), 0);
        assertEquals(gps, groundPoint(150), 0);
        // A quarter of the sphere's circumference, heading 90° from (0, 0), should end at (0, 90).
        LatLng east = SatellitePlot.destinationPoint(new LatLng(0, 0), 6371009 * Math.PI / 2, 90);
        // Rounding to six decimals hides floating-point residue, so the text reads "0.0 90.0".
        assertEquals("0.0 90.0", Math.round(east.latitude * 1e6) / 1e6 + " " + Math.round(east.longitude * 1e6) / 1e6);
        // One degree of arc, 6371009 * π / 180 m, heading due north.
        LatLng north = SatellitePlot.destinationPoint(new LatLng(10, 20), 6371009 * Math.PI / 180, 0);
        // Latitude goes from 10 to 11 while longitude stays 20.
        assertEquals(11, north.latitude, 1e-9);
        assertEquals(20, north.longitude, 1e-9);
    }

    @Test
    public void colourRangesByPrn() {
        SatelliteSystem[] systems = {SatelliteSystem.GPS, SatelliteSystem.GPS, SatelliteSystem.SBAS,
                SatelliteSystem.SBAS, null, SatelliteSystem.GLONASS, SatelliteSystem.GLONASS, null,
                SatelliteSystem.QZSS, SatelliteSystem.QZSS, SatelliteSystem.BDS, SatelliteSystem.BDS, null, null};
        // Tested PRNs: 1 and 32 GPS, 33 and 54 SBAS, 65 and 96 GLONASS, 193 and 200 QZSS, 201 and
        // 235 BDS; 55, 97, 236 and 0 fall in no range.
        int[] prns = {1, 32, 33, 54, 55, 65, 96, 97, 193, 200, 201, 235, 236, 0};
        int unknown = Color.parseColor("#A7A7A7");
        for (int i = 0; i < prns.length; i++) {
            // The expected colour comes from colorForSystem, so the test pins the PRN-to-system
            // mapping rather than fixed colour values.
            int expected = systems[i] == null ? unknown : SatellitePlot.colorForSystem(systems[i]);
            assertEquals("PRN " + prns[i], expected, SatellitePlot.brightColorForConstellation(prns[i]));
        }
        // With the last argument true, both variants give white for PRN 70.
        assertEquals(Color.WHITE, SatellitePlot.lightColorForConstellation(70, true));
        assertEquals(Color.WHITE, SatellitePlot.darkColorForConstellation(70, true));
        // With it false, PRN 70 and 150 must differ in both variants.
        assertNotEquals(SatellitePlot.lightColorForConstellation(70, false), SatellitePlot.lightColorForConstellation(150, false));
        assertNotEquals(SatellitePlot.darkColorForConstellation(70, false), SatellitePlot.darkColorForConstellation(150, false));
    }
}

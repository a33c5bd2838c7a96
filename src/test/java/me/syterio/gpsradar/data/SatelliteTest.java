/*
 * Checks Satellite's constructor, which takes the PRN, elevation, azimuth and SNR as strings plus
 * a used-in-fix flag, sets valid and derives signalBounds from the SNR. It also checks that
 * writing a Satellite to a Parcel and reading it back keeps every field, including the derived
 * arrays.
 */
package me.syterio.gpsradar.data;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SatelliteTest {
    @Test
    public void rejectionsAndSignalBounds() {
        // An empty or non-numeric PRN, elevation or azimuth is rejected, as is elevation 0
        // together with azimuth 0.
        String[][] rejected = {{"", "10", "10"}, {"5", "", "10"}, {"5", "10", ""}, {"x", "10", "10"},
                {"5", "1o", "10"}, {"5", "10", "east"}, {"5", "0", "0"}};
        for (String[] r : rejected) {
            assertFalse(String.join(",", r), new Satellite(r[0], r[1], r[2], "30", false).valid);
        }
        // An empty SNR gets the same bounds as SNR 0, and SNR 99 gets the same bounds as 50.
        String[][] bounds = {{"", "90.0,0.0"}, {"0", "90.0,0.0"}, {"12.5", "30.0,120.0"},
                {"50", "-90.0,360.0"}, {"99", "-90.0,360.0"}};
        for (String[] b : bounds) {
            // Elevation 0 is accepted here because the azimuth is 90, unlike the rejected 0/0
            // pair.
            Satellite s = new Satellite("5", "0", "90", b[0], false);
            assertTrue(s.valid);
            assertEquals(b[1], s.signalBounds[0] + "," + s.signalBounds[1]);
        }
    }

    @Test
    public void parcelRoundTrip() {
        Satellite s = new Satellite("70", "45", "135", "38", true);
        Parcel parcel = Parcel.obtain();
        s.writeToParcel(parcel, 0);
        // The parcel must be rewound to 0 before reading, or createFromParcel would start after
        // the written data.
        parcel.setDataPosition(0);
        Satellite copy = Satellite.CREATOR.createFromParcel(parcel);
        assertEquals("true 70 45.0 135.0 38.0 true", copy.valid + " " + copy.prn + " "
                + copy.elevation + " " + copy.azimuth + " " + copy.snr + " " + copy.usedInFix);
        // The derived position and signalBounds arrays must match exactly, with delta 0.
        assertArrayEquals(s.position, copy.position, 0f);
        assertArrayEquals(s.signalBounds, copy.signalBounds, 0f);
    }
}

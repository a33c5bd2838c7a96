/*
 * Checks that unit preferences change how MainActivity's status pages format values. A Bluetooth
 * receiver replays the drive, and the test waits until a position shows. It then opens the units
 * screen, changes three lists through SettingsActivityTest.choose and reads the same rows again,
 * expecting the new formats. MainActivity stays running throughout, so it has to pick up the
 * changed preferences without being restarted.
 */
package me.syterio.gpsradar.activity;

import android.preference.ListPreference;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.syterio.gpsradar.Host;
import me.syterio.gpsradar.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UnitsActivityTest {
    private final Host host = new Host();
    private MainActivity main;

    /** Shows the status page and reads one row's value. */
    private String value(int page, int row) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        host.run(100);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so the
        // page's fragment is found without depending on child order.
        ViewGroup rows = (ViewGroup) main.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + page).getView();
        return ((TextView) rows.getChildAt(row).findViewById(R.id.value)).getText().toString();
    }

    private static void assertMatches(String regex, String text) {
        assertTrue(text, text.matches(regex));
    }

    @Test
    public void unitsScreenChangesStatusPageFormats() throws Exception {
        main = host.launch(MainActivity.class).get();
        host.run(1000);
        host.pairReceiver("GPS receiver", Host.epochs("samples/drive.nmea"));
        host.connectReceiver(main);
        host.run(2000);
        // Up to 40 extra steps of 100 ms, 4 s in all, wait for the latitude to leave "--".
        for (int i = 0; i < 40 && value(0, 1).equals("--"); i++) {
            host.run(100); // the first batch is parsed when the second arrives
        }
        assertMatches("30°39'\\d\\d\\.\\d\" N", value(0, 1));
        assertMatches("\\d+(\\.\\d)? km/h", value(1, 1));
        assertMatches("50\\d(\\.\\d)? m", value(1, 3));

        UnitsActivity units = host.launch(UnitsActivity.class).get();
        assertEquals("Units", units.getSupportBar().getTitle());
        // Each row holds a key, the summary before choosing, the value chosen and the summary
        // after.
        String[][] lists = {{"speed_units", "km/h", "5", "kn"},
                {"length_units", "Metres", "2", "Feet"},
                {"coordinate_format", "Degrees, minutes and seconds", "1", "Decimal degrees"}};
        for (String[] l : lists) {
            ListPreference list = (ListPreference) units.findPreference(l[0]);
            assertEquals(l[1], list.getSummary());
            SettingsActivityTest.choose(list, l[2]);
            assertEquals(l[3], list.getSummary());
        }
        // 100 ms lets the running MainActivity apply the changed preferences.
        host.run(100);
        assertMatches("\\d+(\\.\\d)? kn", value(1, 1));
        // Metres become feet: for example 502.4 m × 3.28084 ≈ 1648.3 ft.
        assertMatches("16\\d\\d(\\.\\d)? ft", value(1, 3));
        // 30.6586 shows as 30°39'31.0" in degrees, minutes and seconds (0.6586 × 60 = 39.516', and
        // 0.516 × 60 ≈ 31"), and as 30.658600° N in decimal degrees.
        assertMatches("30\\.6\\d{5}° N", value(0, 1));
    }
}

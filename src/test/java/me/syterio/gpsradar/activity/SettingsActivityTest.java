/*
 * Checks the settings screen under Robolectric. Each test stores a map_service value, launches
 * SettingsActivity through Host and inspects its preferences. choose() stands in for the list
 * dialog, so a value is stored only when the preference's change listener accepts it. Each list's
 * summary is expected to follow the stored value. The map service list is also expected to depend
 * on whether Play Services are installed.
 */
package me.syterio.gpsradar.activity;

import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.syterio.gpsradar.Host;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Host host = new Host();

    private SettingsActivity open(String mapService) {
        // commit() writes synchronously, so the activity sees map_service when it builds its list.
        PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("map_service", mapService).commit();
        return host.launch(SettingsActivity.class).get();
    }

    /** What the list dialog does when the user picks a value. */
    static void choose(ListPreference list, String value) {
        // Mirrors ListPreference: a false from the listener vetoes the value and nothing is
        // stored.
        if (list.getOnPreferenceChangeListener().onPreferenceChange(list, value)) {
            list.setValue(value);
        }
    }

    @Test
    public void settingsScreenHoldsPreferencesWithSummaries() {
        SettingsActivity settings = open("2");
        ActionBar bar = settings.getSupportBar();
        assertEquals("Settings", bar.getTitle());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        for (String key : new String[]{"disable_compass", "keep_screen_on"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertEquals("2.1", settings.findPreference("version").getSummary());
        assertEquals(UnitsActivity.class.getName(),
                settings.findPreference("units").getIntent().getComponent().getClassName());

        // Each row holds a key, the summary before choosing, the value chosen and the summary
        // after.
        String[][] lists = {{"map_service", "Mapbox", "3", "AutoNavi"},
                {"language", "Follow the system", "zh", "中文"},
                {"update_interval", "As fast as possible", "5000", "5 seconds"},
                {"compass_sensitivity", "Fastest", "2", "Medium"}};
        for (String[] l : lists) {
            ListPreference list = (ListPreference) settings.findPreference(l[0]);
            assertEquals(l[1], list.getSummary());
            choose(list, l[2]);
            assertEquals(l[3], list.getSummary());
            // The choice is also stored in default shared preferences under the same key.
            assertEquals(l[2], PreferenceManager.getDefaultSharedPreferences(host.app).getString(l[0], null));
        }
    }

    @Test
    public void mapServicesFollowPlayServices() {
        // Without Play Services the "1" entry is removed, and the stored "1" is replaced by "2",
        // shown as Mapbox.
        ListPreference map = (ListPreference) open("1").findPreference("map_service");
        assertArrayEquals(new String[]{"2", "3"}, map.getEntryValues());
        assertEquals("2", map.getValue());
        assertEquals("Mapbox", map.getSummary());

        // Once Play Services are installed, "1" is offered again and shows as Google Maps.
        host.installPlayServices();
        map = (ListPreference) open("1").findPreference("map_service");
        assertArrayEquals(new String[]{"1", "2", "3"}, map.getEntryValues());
        assertArrayEquals(new String[]{"Google Maps", "Mapbox", "AutoNavi"}, map.getEntries());
        assertEquals("Google Maps", map.getSummary());
    }
}

/*
 * Robolectric tests for MainActivity's radar page. Satellites arrive either from recorded phone
 * NMEA or from lists fed straight into the fragment's updateSatellites; they must appear on the
 * sky plot with one badge per system, and a tap must show the satellite's details. Further tests
 * check that reopening the radar leaves thread counts unchanged, that an orientation sensor drives
 * the bearing text and plot rotation until disable_compass is set, and that without such a sensor
 * disable_compass is forced on. The sky, badges and feed helpers read views of activity, so launch
 * must run first.
 */
package me.syterio.gpsradar.map;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.syterio.gpsradar.Host;
import me.syterio.gpsradar.R;
import me.syterio.gpsradar.RadarUtils;
import me.syterio.gpsradar.activity.MainActivity;
import me.syterio.gpsradar.activity.SettingsActivity;
import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.ui.SatelliteView;
import me.syterio.gpsradar.ui.SkyPlotView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarFragmentTest {
    private final Host host = new Host();
    /**
     * This is the sensor service of the same application the activity uses. The compass test adds
     * its orientation sensor here before launch, so the page finds it.
     */
    private final SensorManager sensors = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
    private MainActivity activity;

    private void launch() {
        activity = host.launch(MainActivity.class).get();
        host.run(600); // the drawer shows the radar page 450 ms after start
    }

    /**
     * The plot view is the first child of R.id.plot.
     */
    private SkyPlotView sky() {
        return (SkyPlotView) ((ViewGroup) activity.findViewById(R.id.plot)).getChildAt(0);
    }

    /**
     * Badge texts are collected in layout order, so the list assertions also check the order.
     */
    private List<String> badges() {
        ViewGroup layout = (ViewGroup) activity.findViewById(R.id.badge);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            texts.add(((TextView) layout.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void phoneSatellitesShowOnPlotWithBadgesAndTapInfo() throws Exception {
        host.playPhone(Host.epochs("samples/drive.nmea"));
        launch();
        host.run(1500);
        SparseArray<SatelliteView> plotted = ReflectionHelpers.getField(sky(), "satelliteViews");
        assertEquals(13, plotted.size()); // 8 GPS + 5 GLONASS in view
        assertEquals(Arrays.asList("GPS", "GLONASS"), badges());

        // Half of 26 dp is added to the satellite view's stored x and y, treating them as the
        // top-left corner of a 26 dp square so the tap lands in its middle.
        float half = RadarUtils.dpToPx(activity, 26) / 2f;
        float x = plotted.get(2).x + half, y = plotted.get(2).y + half;
        long t = SystemClock.uptimeMillis();
        sky().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        sky().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        String toast = ShadowToast.getTextOfLatestToast();
        // Azimuth may be anything from 40 to 49 degrees, while PRN, elevation and SNR must match
        // exactly.
        assertTrue(toast, toast.matches("PRN: 2, AZ: 4\\d°, EL: 62°, SNR: 44"));
    }

    /**
     * Builds one Satellite per PRN with elevation "45", azimuth "90" and SNR "30", keeping null
     * entries as nulls. It calls the fragment's updateSatellites by reflection with Object as the
     * declared parameter type, then idles the main looper so the badges are updated before the
     * caller asserts.
     */
    private void feed(Integer... prns) {
        List<Satellite> list = new ArrayList<>();
        for (Integer prn : prns) {
            list.add(prn == null ? null : new Satellite(prn.toString(), "45", "90", "30", false));
        }
        Object radar = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ReflectionHelpers.callInstanceMethod(radar, "updateSatellites",
                ReflectionHelpers.ClassParameter.from(Object.class, list));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aNewRadarPageEndsTheOldPagesThreads() {
        launch();
        // Live threads are counted by name, then the radar page is opened twice more. Both counts
        // must come back unchanged, so each replaced page ends its RadarFragment and
        // PlotViewThread threads.
        int workers = Host.threads("RadarFragment"), plots = Host.threads("PlotViewThread");
        for (int i = 0; i < 2; i++) {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                    .performIdentifierAction(R.id.nav_radar, 0);
            host.run(600);
        }
        assertEquals(workers, Host.threads("RadarFragment"));
        assertEquals(plots, Host.threads("PlotViewThread"));
    }

    @Test
    public void badgePerSystemByPrnRange() {
        launch();
        // Eleven PRNs spread across the system ranges must yield exactly these five badges, in
        // this order.
        feed(0, 55, 64, 97, 192, 236, 1, 54, 65, 200, 201);
        assertEquals(Arrays.asList("GPS", "SBAS", "GLONASS", "QZSS", "BDS"), badges());

        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_radar, 0); // a new radar page starts with no badge
        host.run(600);
        // A null entry sits in this list, and the page still shows four badges.
        feed(32, 33, 96, 193, null, 235);
        assertEquals(Arrays.asList("GPS", "SBAS", "GLONASS", "QZSS"), badges());
        // Two PRNs alone cannot produce five badges, so badges from the previous feed on this page
        // remain and BDS is added to them.
        feed(235, 2);
        assertEquals(Arrays.asList("GPS", "SBAS", "GLONASS", "QZSS", "BDS"), badges());
    }

    @Test
    public void compassShowsBearingTurnsPlotAndHidesWhenDisabled() {
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        launch();
        View bearing = activity.findViewById(R.id.layout_bearing);
        TextView text = (TextView) activity.findViewById(R.id.bearing);
        assertEquals(View.VISIBLE, bearing.getVisibility());

        // The text gives degrees from north or south toward east or west: 100 shows 80° SE (180 -
        // 100), and 300 shows 60° NW (360 - 300). Within half a degree of a cardinal point only
        // the letter shows, so 359.7 is N and 180.4 is S, while 89.4 becomes 89° NE and 181.2
        // becomes 1° SW.
        float[] angles = {100, 200, 45, 300, 359.7f, 90.4f, 179.6f, 270.4f, 89.4f, 180.4f, 181.2f, 0.3f};
        String[] texts = {"80° SE", "20° SW", "45° NE", "60° NW", "N", "E", "S", "W", "89° NE", "S", "1° SW", "N"};
        for (int i = 0; i < angles.length; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(orientation).setValues(new float[]{angles[i], 0, 0}).build());
            assertEquals("at " + angles[i], texts[i], text.getText().toString());
        }
        // Plot rotation is the negative of the last heading, here 0.3.
        assertEquals(-0.3f, (float) ReflectionHelpers.getField(sky(), "rotation"), 0.01f);

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(orientation).setValues(new float[]{100, 0, 0}).build());
        // A heading of 100 gives a rotation of -100.
        assertEquals(-100f, (float) ReflectionHelpers.getField(sky(), "rotation"), 0.01f);
        // Only the preference is written, yet the bearing hides and rotation returns to 0, so the
        // page reacts to the preference change itself.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("disable_compass", true).commit();
        assertEquals(View.GONE, bearing.getVisibility());
        assertEquals(0f, (float) ReflectionHelpers.getField(sky(), "rotation"), 0.01f);
    }

    @Test
    public void withoutSensorCompassIsForcedOff() {
        // No orientation sensor is added, so the page hides the bearing and stores disable_compass
        // as true. The settings screen then shows that box checked and disabled.
        launch();
        assertEquals(View.GONE, activity.findViewById(R.id.layout_bearing).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("disable_compass", false));

        SettingsActivity settings = host.launch(SettingsActivity.class).get();
        CheckBoxPreference box = (CheckBoxPreference) settings.findPreference("disable_compass");
        assertTrue(box.isChecked());
        assertFalse(box.isEnabled());
    }
}

/*
 * Robolectric tests that open a map page from the main screen's drawer and check that, for each of
 * three map providers, the camera, markers, zoom buttons, layer dialog and offset toggle follow
 * the phone's last GPS fix. The two openMap helpers build on each other: the string overload
 * stores the language and provider choice, calls the timed overload to launch MainActivity with a
 * recorded NMEA drive playing, then stops playback and records the last known GPS location in fix.
 * pickLayer, assertToast and toggleOffset read activity, screen and fix, so a test must call an
 * openMap before using them.
 */
package me.syterio.gpsradar.map;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CoordinateConverter;
import com.google.android.gms.maps.GoogleMap;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.syterio.gpsradar.Host;
import me.syterio.gpsradar.R;
import me.syterio.gpsradar.activity.MainActivity;
import me.syterio.gpsradar.ui.SatelliteView;
import me.syterio.gpsradar.util.SatellitePlot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's map item opens a provider, whose map follows the phone's fix. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTest {
    /**
     * One Host per test instance supplies the application, its location manager and the run calls
     * the helpers use to let time pass.
     */
    private final Host host = new Host();
    /**
     * These are the default preferences of the same application the activity uses, so values
     * written here reach the map pages, and values the pages save can be asserted.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    /**
     * Set only by the string overload of openMap; until then it is null, so toggleOffset and the
     * assertAt calls against it need that overload first.
     */
    private Location fix;

    /** Launches with the phone GPS playing, then opens the drawer's map item. */
    private Fragment openMap(long millis) throws Exception {
        // The recorded drive is playing before the activity launches, and the 1000 ms run lets the
        // screen settle before the drawer item is chosen.
        host.playPhone(Host.epochs("samples/drive.nmea"));
        screen = host.launch(MainActivity.class);
        activity = screen.get();
        host.run(1000);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_map, 0);
        // The millis value decides how long the new page gets before its fragment is read: the
        // drawer test uses 600, while 4000 carries a map page past a marker rebuild.
        host.run(millis);
        // Returns whatever fragment now occupies R.id.container; the tests then cast it to the
        // provider's fragment class.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Opens this provider's map past a marker rebuild, then holds the phone's fix still. */
    private Fragment openMap(String service) throws Exception {
        // The map_service values in use are "1" for Google, "2" for Mapbox and "3" for AMap.
        // commit writes synchronously, so the values are stored before the activity launches.
        prefs.edit().putString("language", "en").putString("map_service", service).commit();
        Fragment map = openMap(4000);
        // An empty epoch list leaves nothing to play, so the location read next stays the one
        // every later assertion compares against.
        host.playPhone(Collections.<List<String>>emptyList());
        host.run(200);
        fix = host.locationManager.getLastKnownLocation("gps");
        return map;
    }

    /**
     * Opens the layer dialog from the options menu, checks the row at position item and confirms.
     * The index is a row position, which is why Google's satellite layer is row 2 while AMap's is
     * row 1.
     */
    private void pickLayer(int item) {
        shadowOf(activity).clickMenuItem(R.id.map_layer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().setItemChecked(item, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
    }

    /**
     * Gives a tap 100 ms to post its toast, then requires the latitude and longitude labels, each
     * followed by ": ". The toast text itself becomes the failure message, and a missing toast
     * fails through the null check.
     */
    private void assertToast() {
        host.run(100);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast != null && toast.contains(activity.getString(R.string.lat) + ": ")
                && toast.contains(activity.getString(R.string.lng) + ": "));
    }

    /** Turns the China offset on from the toolbar; returns the fix as the AMap conversion moves it. */
    private Location toggleOffset() {
        // Nothing prepares the menu again when a fix arrives; coming back to the screen does
        // (the rebound service's callback invalidates it)
        screen.pause().resume();
        host.run(300);
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The offset item is looked up only after pause and resume have rebuilt the menu, and it
        // must be visible before it is triggered.
        assertTrue(menu.findItem(R.id.map_offset).isVisible());
        menu.performIdentifierAction(R.id.map_offset, 0);
        host.run(200);
        assertTrue(prefs.getBoolean("map_offset", false));
        // The expected position comes from the AMap library's own GPS conversion of the raw fix,
        // independent of how the app converts it.
        CoordinateConverter converter = new CoordinateConverter();
        converter.from(CoordinateConverter.CoordType.GPS);
        converter.coord(new com.amap.api.maps2d.model.LatLng(fix.getLatitude(), fix.getLongitude()));
        com.amap.api.maps2d.model.LatLng converted = converter.convert();
        // Copying the fix keeps its other fields; only latitude and longitude are replaced by the
        // converted values.
        Location moved = new Location(fix);
        moved.setLatitude(converted.latitude);
        moved.setLongitude(converted.longitude);
        // The conversion must shift latitude by more than 0.001 degrees, otherwise the later
        // position checks against moved could pass on an unshifted map.
        assertNotEquals(fix.getLatitude(), moved.getLatitude(), 1e-3);
        return moved;
    }

    /**
     * Each coordinate must lie within delta degrees. The tests use 0.01 where closeness to the fix
     * is enough, and 1e-5 or 1e-6 after a "my location" press or an offset, where the map must sit
     * on the point.
     */
    private static void assertAt(Location expected, double latitude, double longitude, double delta) {
        assertEquals(expected.getLatitude(), latitude, delta);
        assertEquals(expected.getLongitude(), longitude, delta);
    }

    @Test
    public void drawerChoosesMapboxWithoutPlayServicesElseGoogle() throws Exception {
        // With no Play Services installed, the drawer opens the Mapbox page and stores "2" as the
        // chosen service.
        assertTrue(openMap(600) instanceof MapFragment);
        assertEquals("2", prefs.getString("map_service", null));
        // The first activity is torn down and the stored choice removed, so the second launch has
        // to choose again.
        screen.pause().stop().destroy();
        prefs.edit().remove("map_service").commit();
        // Once Play Services are present, the same drawer path picks Google and stores "1".
        host.installPlayServices();
        assertTrue(openMap(600) instanceof GoogleMapFragment);
        assertEquals("1", prefs.getString("map_service", null));
    }

    @Test
    public void google() throws Exception {
        Fragment fragment = openMap("1");
        // The one-element array lets the lambda hand the map out. It is read right after
        // getMapAsync, with no run in between, so the callback must have fired synchronously.
        final GoogleMap[] maps = new GoogleMap[1];
        ((GoogleMapFragment) fragment).getMapAsync(m -> maps[0] = m);
        GoogleMap map = maps[0];
        assertAt(fix, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 0.01);
        // 13 satellites; at the least zoom GLONASS 79 and GPS 18 ground outside the view
        assertEquals(11, map.getMarkers().size());

        map.clickMarker(map.getMarkers().get(10)); // the map centres on it too
        assertToast();
        // After the marker click, the camera target lies more than 0.01 degrees of latitude away
        // from the fix.
        assertNotEquals(fix.getLatitude(), map.getCameraPosition().target.latitude, 0.01);
        button(fragment, "My location").performClick();
        // "My location" brings the camera back to within 1e-6 degrees of the fix.
        assertAt(fix, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 1e-6);
        button(fragment, "Zoom in").performClick();
        // Each button press changes zoom by exactly one level: zoom in gives 3, and zoom out
        // returns to 2.
        assertEquals(3f, map.getCameraPosition().zoom, 0f);
        button(fragment, "Zoom out").performClick();
        assertEquals(2f, map.getCameraPosition().zoom, 0f);

        pickLayer(2);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        // Row 2 both switches the map to the satellite type and is saved as the integer 2 under
        // map_type.
        assertEquals(2, prefs.getInt("map_type", -1));

        // Once the offset is on, both the location dot and the camera sit on the converted point,
        // not on the raw fix.
        Location moved = toggleOffset();
        assertAt(moved, map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude(), 1e-6);
        assertAt(moved, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 1e-6);
    }

    /**
     * Finds views in the fragment whose content description matches the text and returns the first
     * one. If nothing matches, get(0) throws, which fails the test at the lookup.
     */
    private static View button(Fragment fragment, String description) {
        ArrayList<View> found = new ArrayList<>();
        fragment.getView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    @Test
    public void mapbox() throws Exception {
        Fragment fragment = openMap("2");
        final MapboxMap[] maps = new MapboxMap[1];
        ((MapView) fragment.getView().findViewById(R.id.map)).getMapAsync(m -> maps[0] = m);
        // Unlike the Google map, the Mapbox callback is only delivered after a host run, so
        // maps[0] is read afterwards.
        host.run(0);
        MapboxMap map = maps[0];
        LatLng target = map.getCameraPosition().target;
        assertAt(fix, target.getLatitude(), target.getLongitude(), 0.01);
        assertEquals(1 + 13, map.getMarkerViews().size()); // the fix's dot, a marker per satellite
        LatLng dot = map.getMarkerViews().get(0).getPosition(); // at the last fix, not the first
        assertAt(fix, dot.getLatitude(), dot.getLongitude(), 1e-6);

        // Index 13 is the last satellite marker, because index 0 is the fix's dot.
        map.clickMarker(map.getMarkerViews().get(13));
        assertToast();

        View in = fragment.getView().findViewById(R.id.btn_zoom_up);
        View out = fragment.getView().findViewById(R.id.btn_zoom_down);
        // At the starting zoom the zoom-out button is already disabled.
        assertFalse(out.isEnabled());
        for (int i = 0; i < 19; i++) {
            in.performClick();
        }
        // Nineteen presses reach zoom 20, one level per press from a start of 1. At 20 zoom-in is
        // disabled and zoom-out enabled.
        assertEquals(20, map.getCameraPosition().zoom, 0);
        assertFalse(in.isEnabled());
        assertTrue(out.isEnabled());
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(0, 0))); // the user pans away
        fragment.getView().findViewById(R.id.btn_my_location).performClick();
        target = map.getCameraPosition().target;
        assertAt(fix, target.getLatitude(), target.getLongitude(), 1e-6);
        // Besides recentring on the fix, "my location" resets zoom to 1, which disables zoom-out
        // again.
        assertEquals(1, map.getCameraPosition().zoom, 0);
        assertFalse(out.isEnabled());

        pickLayer(2);
        // Row 2 selects the satellite style URL, and the row is saved under mapbox_type, a key
        // separate from Google's map_type.
        assertEquals("mapbox://styles/mapbox/satellite-v9", map.getStyleUrl());
        assertEquals(2, prefs.getInt("mapbox_type", -1));
    }

    @Test
    public void amap() throws Exception {
        Fragment fragment = openMap("3");
        AMap map = ((AMapFragment) fragment).getMap();
        assertAt(fix, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 0.01);
        // the fix's dot and 11 of the 13 satellites: GLONASS 79 and GPS 18 ground outside the view
        assertEquals(1 + 11, map.getMapScreenMarkers().size());

        // Index 11 is the last marker. Its position is projected to screen pixels so the tap lands
        // exactly on it.
        Point at = map.getProjection().toScreenLocation(map.getMapScreenMarkers().get(11).getPosition());
        // The tap goes to the first child of map_container as a DOWN event, then an UP event 50 ms
        // later at the same point.
        View mapView = ((ViewGroup) fragment.getView().findViewById(R.id.map_container)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        host.run(400); // a single tap is confirmed once no second one follows
        assertToast();
        // The camera has moved off the fix, onto the tapped marker.
        assertNotEquals(fix.getLatitude(), map.getCameraPosition().target.latitude, 0.01);

        View in = fragment.getView().findViewById(R.id.btn_zoom_up);
        View out = fragment.getView().findViewById(R.id.btn_zoom_down);
        assertFalse(out.isEnabled());
        for (int i = 0; i < 16; i++) {
            in.performClick();
        }
        // Sixteen presses reach zoom 19 from a start of 3. At 19 zoom-in is disabled.
        assertEquals(19, map.getCameraPosition().zoom, 0);
        assertFalse(in.isEnabled());
        assertTrue(out.isEnabled());
        fragment.getView().findViewById(R.id.btn_my_location).performClick();
        host.run(100); // the map reports the camera change from its looper
        assertAt(fix, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 1e-5);
        // "My location" restores zoom 3, the starting level, so zoom-out is disabled again.
        assertEquals(3, map.getCameraPosition().zoom, 0);
        assertFalse(out.isEnabled());

        pickLayer(1);
        assertEquals(AMap.MAP_TYPE_SATELLITE, map.getMapType());
        // Here the satellite layer is row 1, saved under amap_type.
        assertEquals(1, prefs.getInt("amap_type", -1));
        host.run(3000); // the next marker rebuild: light labels as on Google's satellite layer
        // The fragment's satelliteViews are read by reflection; each key is passed as the
        // constellation argument when computing the expected light colour.
        SparseArray<SatelliteView> views = ReflectionHelpers.getField(fragment, "satelliteViews");
        int light = 0;
        for (int i = 0; i < views.size(); i++) {
            Paint label = ReflectionHelpers.getField(views.valueAt(i), "mLabelPaint");
            // A view counts as light when its label paint has exactly the light colour for its
            // key, with false as the second argument.
            light += label.getColor() == SatellitePlot.lightColorForConstellation(views.keyAt(i), false) ? 1 : 0;
        }
        assertEquals(3, light); // the satellites not used in the fix; those used are white

        // As on Google, the dot and the camera must both follow the converted position.
        Location moved = toggleOffset();
        assertAt(moved, map.getMyLocation().getLatitude(), map.getMyLocation().getLongitude(), 1e-5);
        assertAt(moved, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, 1e-5);
    }
}

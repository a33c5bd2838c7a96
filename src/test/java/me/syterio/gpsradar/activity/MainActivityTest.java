/*
 * Drives MainActivity end to end under Robolectric through Host, which launches activities,
 * replays the epochs of samples/drive.nmea as phone GPS or as a paired Bluetooth receiver, and
 * lets time pass with host.run. The five-second reset test shows that host.run counts
 * milliseconds. Each test launches a fresh activity and runs the host long enough for sentences to
 * arrive and be shown. It then reads what a user would see: status page rows through value(),
 * drawer actions through drawer(), toasts, dialogs and the service's mode.
 */
package me.syterio.gpsradar.activity;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import me.syterio.gpsradar.Host;
import me.syterio.gpsradar.R;
import me.syterio.gpsradar.data.DataSource;
import me.syterio.gpsradar.data.GpsData;
import me.syterio.gpsradar.map.RadarFragment;
import me.syterio.gpsradar.service.LocalService;
import me.syterio.gpsradar.ui.SlidingLayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fresh Host for each test, built in setUp; every launch, playback and wait in a test goes
     * through it.
     */
    private Host host;
    /**
     * The recorded drive split into epochs, each a list of sentence lines; the stale-position test
     * relies on the GGA sentence sitting at index 1 of an epoch.
     */
    private List<List<String>> epochs;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        epochs = Host.epochs("samples/drive.nmea");
    }

    /** The value of a row on a status page, as shown once the user has swiped to that page. */
    private String value(MainActivity activity, int page, int row) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        // Switching without smooth scroll and then running 100 ms lets the pager lay out the
        // target page; when the page is already current no time is spent, so several reads on one
        // page do not shift the timeline.
        if (pager.getCurrentItem() != page) {
            pager.setCurrentItem(page, false);
            host.run(100);
        }
        ViewGroup panel = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // ViewPager does not keep its children in page order, so the page is found by its left
            // edge: page p starts at p times the pager width.
            if (child.getLeft() == page * pager.getWidth()) {
                panel = (ViewGroup) child;
            }
        }
        // Rows count from 0 and each holds a TextView with id value.
        return ((TextView) panel.getChildAt(row).findViewById(R.id.value)).getText().toString();
    }

    /**
     * Fires a navigation drawer item as a tap would, then waits 500 ms for whatever it starts.
     */
    private void drawer(MainActivity activity, int item) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        host.run(500);
    }

    /**
     * Pairs a receiver that replays the drive and opens the device picker through Host, checking
     * that the receiver is listed first; callers must still run the host for the connection to
     * finish.
     */
    private void connectReceiver(MainActivity activity) {
        host.pairReceiver("GPS receiver", epochs);
        AlertDialog devices = host.connectReceiver(activity);
        assertEquals("GPS receiver", devices.getListView().getAdapter().getItem(0));
    }

    @Test
    public void startShowsRadarPagesAndAsksForLocation() {
        MainActivity activity = host.launch(MainActivity.class).get();
        host.playPhone(epochs);
        // 2500 ms of phone playback lets several epochs reach the service and the status pages
        // before anything is read.
        host.run(2500);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RadarFragment);
        assertEquals("Radar", ((TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(4, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.indicator));
        // On start the activity asks for fine location, and in LOCAL mode it registers a listener
        // on the phone's GPS provider.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(DataSource.LOCAL, host.service().getMode());
        assertFalse(shadowOf(host.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // Page 0 shows the phone's satellites (7 GPS and 3 GLONASS used of 13) and position.
        assertEquals("10/13", value(activity, 0, 0));
        // The seconds are matched loosely because the value depends on which epoch was parsed
        // last; the assertion message prints the actual text.
        assertTrue(value(activity, 0, 1), value(activity, 0, 1).matches("30°39'3\\d\\.\\d\" N"));
        assertEquals("5 m", value(activity, 0, 3));

        // The settings item starts SettingsActivity instead of swapping the fragment in the
        // container.
        drawer(activity, R.id.nav_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusPagesCopyCoordinatesSwipeAndClearStalePosition() throws Exception {
        MainActivity activity = host.launch(MainActivity.class).get();
        // Two epochs with a fix, then satellites only.
        List<List<String>> noFix = new ArrayList<>(epochs.subList(0, 2));
        // Epochs 2 to 7 keep their satellite sentences but lose their position, so the last fix
        // ages while data keeps flowing.
        for (List<String> epoch : epochs.subList(2, 8)) {
            List<String> lines = new ArrayList<>(epoch);
            lines.remove(1); // the GGA sentence
            noFix.add(lines);
        }
        host.playPhone(noFix);
        // 2200 ms plays the epochs that have a fix, so rows 1 and 2 hold a latitude and a
        // longitude when read.
        host.run(2200);
        String lat = value(activity, 0, 1);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        View row = ((ViewGroup) pager.getChildAt(0)).getChildAt(1);
        // A long click on the latitude row copies both coordinates as "(lat, lon)" and confirms
        // with a toast.
        assertTrue(row.performLongClick());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("(" + lat + ", " + value(activity, 0, 2) + ")", clipboard.getPrimaryClip().getItemAt(0).getText());
        assertEquals(activity.getString(R.string.coords_copied), ShadowToast.getTextOfLatestToast());

        // The page indicator follows the pager even without animation; its private currentPage
        // field is read by reflection.
        pager.setCurrentItem(2, false);
        assertEquals(2, (int) ReflectionHelpers.getField(activity.findViewById(R.id.indicator), "currentPage"));
        pager.setCurrentItem(0, false);

        // Another 4500 ms with only satellite sentences lets the old fix go stale, after which
        // both coordinate rows fall back to "--".
        host.run(4500);
        assertEquals("--", value(activity, 0, 1));
        assertEquals("--", value(activity, 0, 2));
    }

    @Test
    public void bluetoothReceiverDrivesConsolePagesAndDisconnects() {
        MainActivity activity = host.launch(MainActivity.class).get();
        // 600 ms lets the activity start before the receiver is chosen.
        host.run(600);
        connectReceiver(activity);
        // Choosing the receiver shows a progress dialog naming it while the link is being made.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.connecting_to, "GPS receiver"), shadowOf(progress).getMessage().toString());
        // The console is expanded before data arrives, because a collapsed console drops incoming
        // lines (see the console test).
        shadowOf(activity).clickMenuItem(R.id.nmea_logger);
        host.run(3500);

        // Once connected, the progress closes, the service switches to BLUETOOTH, the toolbar icon
        // appears, the drawer item becomes Disconnect, and the phone's GPS listener is removed.
        assertFalse(progress.isShowing());
        assertEquals(DataSource.BLUETOOTH, host.service().getMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_icon).getVisibility());
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertEquals(activity.getString(R.string.menu_disconnect_bluetooth),
                nav.getMenu().findItem(R.id.nav_bluetooth_gps).getTitle().toString());
        assertTrue(shadowOf(host.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // The foreground notification carries a Disconnect action, which is used below to end the
        // session.
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals(activity.getString(R.string.disconnect), notification.actions[0].title.toString());
        // 300 ms more lets the connected sound play; the SoundPool is reached through the private
        // soundPlayer field.
        host.run(300);
        assertTrue(shadowOf((android.media.SoundPool) ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "soundPlayer"), "soundPool"))
                .wasResourcePlayed(R.raw.bluetooth_connected));

        // The receiver's data reaches the console and the pages.
        ListView console = (ListView) activity.findViewById(R.id.console);
        assertEquals(SlidingLayout.PanelState.EXPANDED,
                ((SlidingLayout) activity.findViewById(R.id.sliding_layout)).getPanelState());
        // More than eight rows show that many sentences arrived; item 2 is a raw sentence from the
        // receiver.
        assertTrue(console.getAdapter().getCount() > 8);
        assertTrue(((String) console.getAdapter().getItem(2)).startsWith("$G"));
        // The speed is matched to a range because which epoch was parsed last varies; the other
        // rows are exact.
        assertTrue(value(activity, 1, 1), value(activity, 1, 1).matches("4[5-7]\\.\\d km/h"));
        assertEquals("48.3°", value(activity, 1, 2));
        assertEquals("3D / SPS", value(activity, 2, 0));
        assertEquals("0.9", value(activity, 2, 2));
        assertEquals("-32.6 m", value(activity, 3, 0));
        assertEquals("2.1° W", value(activity, 3, 1));
        // Row 3 of page 0 reads "ideal" with the receiver, where the phone run in the first test
        // showed "5 m".
        assertEquals("ideal", value(activity, 0, 3));

        // Disconnect from the notification, as the user would.
        shadowOf(activity).clickMenuItem(R.id.nmea_logger);
        try {
            // PendingIntent.send throws a checked exception, so any failure is rethrown as an
            // AssertionError to fail the test.
            notification.actions[0].actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // After 2500 ms everything that connecting changed is undone: LOCAL mode, hidden icon, the
        // original drawer title and a phone GPS listener again.
        host.run(2500);
        assertEquals(DataSource.LOCAL, host.service().getMode());
        assertEquals(View.GONE, activity.findViewById(R.id.toolbar_icon).getVisibility());
        assertEquals(activity.getString(R.string.menu_bluetooth_gps),
                nav.getMenu().findItem(R.id.nav_bluetooth_gps).getTitle().toString());
        assertFalse(shadowOf(host.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void bluetoothErrorsGiveTheirMessages() {
        MainActivity activity = host.launch(MainActivity.class).get();
        host.run(600);
        // With no paired device, the Bluetooth item only shows a toast.
        drawer(activity, R.id.nav_bluetooth_gps);
        assertEquals(activity.getString(R.string.no_bluetooth_devices), ShadowToast.getTextOfLatestToast());

        // The receiver is paired but switched off, so the connection attempt fails after it is
        // picked; 1500 ms lets the attempt end, and the mode stays LOCAL.
        host.switchReceiverOff();
        connectReceiver(activity);
        host.run(1500);
        assertEquals(activity.getString(R.string.bluetooth_connect_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(DataSource.LOCAL, host.service().getMode());

        // With Bluetooth reported unsupported, the same item gives the no-adapter message instead.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        drawer(activity, R.id.nav_bluetooth_gps);
        assertEquals(activity.getString(R.string.no_bluetooth_adapters), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void consoleTogglesShowsALineAndClearsPast4000() {
        MainActivity activity = host.launch(MainActivity.class).get();
        host.run(600);
        SlidingLayout sliding = (SlidingLayout) activity.findViewById(R.id.sliding_layout);
        // The activity's private data listener is fed directly, bypassing the service, so each row
        // count below is exact.
        LocalService.DataListener console = ReflectionHelpers.getField(activity, "dataListener");
        GpsData data = new GpsData();
        data.setSentences(new LinkedList<>(Arrays.asList("$GPGSA,A,1,,,,,,,,,,,,,,,*1E")));
        console.onData(data);
        host.run(100);
        ListView list = (ListView) activity.findViewById(R.id.console);
        assertEquals(2, list.getAdapter().getCount()); // header and the placeholder: collapsed drops lines

        // Expanding the console makes it keep the lines it receives.
        shadowOf(activity).clickMenuItem(R.id.nmea_logger);
        assertEquals(SlidingLayout.PanelState.EXPANDED, sliding.getPanelState());
        LinkedList<String> lines = new LinkedList<>();
        for (int i = 0; i < 4001; i++) {
            lines.add("$GPTXT,01,01,02," + i + "*00");
        }
        data.setSentences(lines);
        console.onData(data);
        host.run(100);
        // 4001 lines plus the header: one batch may take the list past 4000 without it being
        // cleared.
        assertEquals(4002, list.getAdapter().getCount());
        data.setSentences(new LinkedList<>(Arrays.asList("$GPGSA,A,1,,,,,,,,,,,,,,,*1E")));
        console.onData(data);
        host.run(100);
        // The list was already over 4000 lines, so the next batch clears it first and leaves the
        // header plus that one line: 2 rows.
        assertEquals(2, list.getAdapter().getCount());
        // Scrolling to row 1 brings the new line into view; tapping its sentence text shows the
        // full sentence in a toast.
        list.setSelection(1);
        host.run(100);
        View line = list.getChildAt(list.getChildCount() - 1);
        line.findViewById(R.id.sentence).performClick();
        assertEquals("$GPGSA,A,1,,,,,,,,,,,,,,,*1E", ShadowToast.getTextOfLatestToast());

        // The same menu item collapses the console again.
        shadowOf(activity).clickMenuItem(R.id.nmea_logger);
        assertEquals(SlidingLayout.PanelState.COLLAPSED, sliding.getPanelState());
    }

    @Test
    public void resetAgpsSendsTheCommandsAndRebindsAfterFiveSeconds() {
        host.playPhone(epochs);
        MainActivity activity = host.launch(MainActivity.class).get();
        host.run(600);
        // The current service is kept so the test can tell that the reset replaced it with a new
        // instance.
        LocalService first = host.service();
        drawer(activity, R.id.nav_reset_agps);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming opens a progress dialog and records three extra commands on the phone GPS
        // shadow, in this order.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals(Arrays.asList("gps:delete_aiding_data", "gps:force_xtra_injection", "gps:force_time_injection"),
                Host.PhoneGpsShadow.extraCommands);
        // 4100 ms after confirming, the dialog is still up; by 5600 ms it has closed, and a new
        // LocalService in LOCAL mode has a phone GPS listener again.
        host.run(4000);
        assertTrue(progress.isShowing());
        host.run(1500);
        assertFalse(progress.isShowing());
        assertTrue(host.service() != first);
        assertEquals(DataSource.LOCAL, ((LocalService) host.service()).getMode());
        assertFalse(shadowOf(host.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // the status pages rebuilt during the reset show the restarted service's fixes
        String latitude = value(activity, 0, 1);
        // The latitude must be a real value and must change within 2000 ms, which shows the pages
        // are being fed by the restarted service.
        host.run(2000);
        assertTrue(latitude + " then " + value(activity, 0, 1),
                !value(activity, 0, 1).equals(latitude) && !latitude.equals("--"));
    }

    @Test
    public void resetProgressEndsWhenPausedDuringTheWait() {
        // The controller, unlike get(), allows pausing and resuming in the middle of the test.
        ActivityController<MainActivity> controller = host.launch(MainActivity.class);
        host.run(600);
        drawer(controller.get(), R.id.nav_reset_agps);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(100);
        Dialog progress = ShadowDialog.getLatestDialog();
        // The activity is paused for the whole five-second wait; the progress dialog must still be
        // gone once it resumes.
        controller.pause();
        host.run(5500);
        controller.resume();
        host.run(600);
        assertFalse(progress.isShowing());
        // onResume started the service again
        assertFalse(shadowOf(host.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void languageResolvesOnFirstRunThenAChangeRestartsInIt() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
        // A setting stored before the first launch shows that resolving the language leaves other
        // preferences alone.
        prefs.edit().putBoolean("keep_screen_on", false).apply();
        ActivityController<MainActivity> controller = host.launch(MainActivity.class);
        // The first run resolves the language to English here; the other settings stay.
        assertEquals("en", prefs.getString("language", null));
        assertFalse(prefs.getBoolean("keep_screen_on", true));

        // A language change made while paused makes the resume finish the activity and start a new
        // MainActivity, and the stored choice stays "zh".
        controller.pause();
        prefs.edit().putString("language", "zh").apply();
        controller.resume();
        assertEquals("zh", prefs.getString("language", null));
        assertTrue(controller.get().isFinishing());
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());

        // The relaunched activity uses the stored language, so the toolbar title appears in
        // Chinese.
        ActivityController<MainActivity> chinese = host.launch(MainActivity.class);
        host.run(600);
        assertEquals("雷达", ((TextView) chinese.get().findViewById(R.id.toolbar_title)).getText().toString());

        // Choosing "Follow the system" restarts once and the choice stays.
        chinese.pause();
        // "0" is the stored value of the follow-the-system entry, and the next launch keeps it as
        // "0" rather than resolving it again.
        prefs.edit().putString("language", "0").apply();
        chinese.resume();
        assertTrue(chinese.get().isFinishing());
        ActivityController<MainActivity> following = host.launch(MainActivity.class);
        host.run(600);
        assertEquals("0", prefs.getString("language", null));
        assertFalse(following.get().isFinishing());
    }

    @Test
    public void keepScreenOnFollowsTheSetting() {
        MainActivity activity = host.launch(MainActivity.class).get();
        host.run(100);
        // The keep-screen-on flag is set by default; a preference change alone clears it within
        // 100 ms, without a restart.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("keep_screen_on", false).apply();
        host.run(100);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}

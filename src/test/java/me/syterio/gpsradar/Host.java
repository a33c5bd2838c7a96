/*
 * Drives one test's simulated device: the constructor resets the static shadow state shared
 * between tests, launch brings an activity up, and run alternates serve with 100 ms steps of the
 * main looper. serve is the one place where recorded service stops and starts, pending permission
 * requests and due phone epochs are acted on, so whatever the app asks for takes effect at the
 * next serve. The three shadows keep their state in static fields that Host both sets and reads,
 * and the Bluetooth feeder thread runs on real time beside the looper. Tests call playPhone or
 * pairReceiver to make data flow.
 */
package me.syterio.gpsradar;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import me.syterio.gpsradar.data.GpsData;
import me.syterio.gpsradar.data.NmeaParser;
import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.service.LocalService;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app under Robolectric, which only records startService and
 * bindService: starts LocalService when the app asks and hands its binder to the app's
 * bindService calls (those made while it is stopped once it runs again), grants the permissions
 * the app asks for as a user tapping Allow, gives LocationManager an enabled GPS provider, and
 * plays two devices from NMEA epochs: the phone's GPS (fixes and satellite status through the
 * location shadow, read with the app's own NmeaParser) and a paired Bluetooth GPS receiver whose
 * RFCOMM socket streams the lines.
 */
public class Host {
    /**
     * Simulated time run advances per step; since serve runs only between steps, a phone epoch
     * plays up to this late.
     */
    public static final long STEP_MS = 100;

    public final Application app = RuntimeEnvironment.getApplication();
    public final LocationManager locationManager =
            (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private final NmeaParser phoneParser = new NmeaParser();
    private ServiceController<LocalService> service;
    private boolean serviceRunning;
    /**
     * Start id handed to onStartCommand, counting up from 1 across all starts in a test.
     */
    private int startId;
    private Activity activity;
    /**
     * getLastRequestedPermission keeps returning the same request, so the one already answered is
     * remembered to answer each request once.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;
    /**
     * Phone playback: the epochs, the uptime at which epoch 0 is due, and the index of the next
     * epoch to play.
     */
    private List<List<String>> phoneEpochs = Collections.emptyList();
    private long phoneStart;
    private int phoneNext;
    private Thread receiverFeeder;

    /**
     * The shadows' static fields outlive a test, so each Host clears them; stopped starts true, so
     * bindings made before LocalService first starts wait for it.
     */
    public Host() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PhoneGpsShadow.listeners.clear();
        PhoneGpsShadow.status = null;
        PhoneGpsShadow.extraCommands.clear();
        ReceiverShadow.unreachable = false;
        ReceiverShadow.socket = null;
        BindingShadow.stopped = true;
        BindingShadow.waiting.clear();
        prepareService();
    }

    /** Launches an activity as Android does, serving the services it starts on its way up. */
    public <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass);
        activity = controller.get();
        // serve runs after resume and again after visible, so services started on the way up are
        // created and bound before the test goes on.
        controller.create().start().postCreate(null).resume();
        serve();
        controller.visible();
        serve();
        return controller;
    }

    /** A LocalService instance exists before it starts, so bindService calls can get its binder. */
    private void prepareService() {
        service = Robolectric.buildService(LocalService.class);
        serviceRunning = false;
        // A fresh binder is registered with each new instance, so bindings after a restart reach
        // the live service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LocalService.class), service.get().onBind(null));
    }

    public LocalService service() {
        return service.get();
    }

    /** The bindings made while the service was stopped are connected once it runs, as Android does. */
    private void connectWaiting() {
        BindingShadow.stopped = false;
        final IBinder binder = service.get().onBind(null);
        for (final ServiceConnection connection : BindingShadow.waiting) {
            // Posted rather than called, so connections arrive on the main looper's next idle,
            // after the start command that triggered them.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    connection.onServiceConnected(new ComponentName(app, LocalService.class), binder);
                }
            });
        }
        BindingShadow.waiting.clear();
    }

    /** Does what Android does with the calls the app made since the last look. */
    public void serve() {
        // A stop destroys the running instance and builds a new one, so the next start gets a
        // fresh service; stops while nothing runs are only drained.
        while (shadowOf(app).getNextStoppedService() != null) {
            if (serviceRunning) {
                service.destroy();
                prepareService();
            }
        }
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!serviceRunning) {
                service.create();
                serviceRunning = true;
                // Creating the service also releases the bindings queued while it was stopped.
                connectWaiting();
            }
            service.withIntent(intent).startCommand(0, ++startId);
        }
        ShadowActivity.PermissionsRequest request =
                activity != null ? shadowOf(activity).getLastRequestedPermission() : null;
        if (request != null && request != answeredRequest) {
            answeredRequest = request;
            shadowOf(app).grantPermissions(request.requestedPermissions);
            // An all-zero result array means every permission was granted, as
            // PackageManager.PERMISSION_GRANTED is 0.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        // Epoch k is due at phoneStart + k seconds of simulated uptime, and every overdue epoch
        // plays now; e.g. phoneStart 5000 and uptime 7050 play epochs 0, 1 and 2.
        while (phoneNext < phoneEpochs.size()
                && SystemClock.uptimeMillis() >= phoneStart + phoneNext * 1000L) {
            playPhoneEpoch(phoneEpochs.get(phoneNext++));
        }
    }

    /**
     * Runs the main looper for this much time, step by step. The app times NMEA batches and stale
     * data with System.nanoTime, which Robolectric leaves real, so simulated time keeps pace with
     * real time.
     */
    public void run(long millis) {
        long realStart = System.nanoTime();
        long simStart = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - simStart < millis) {
            serve();
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MS, TimeUnit.MILLISECONDS);
            settle();
            // Simulated time gained minus real time spent; e.g. after one step 100 ms simulated
            // against 30 ms real sleeps 70 ms, so real time never lags the looper.
            long ahead = SystemClock.uptimeMillis() - simStart - (System.nanoTime() - realStart) / 1000000;
            if (ahead > 0) {
                try {
                    Thread.sleep(ahead);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        // One last serve and idle handle whatever the final step queued.
        serve();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many live threads have this name. */
    public static int threads(String name) {
        int n = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Counts every live thread with an exactly matching name, e.g. "bluetooth-receiver"
            // for the feeders started by ReceiverShadow.
            n += thread.getName().equals(name) ? 1 : 0;
        }
        return n;
    }

    /** Lets background threads (service worker, Bluetooth reader, view workers) catch up. */
    public static void settle() {
        try {
            // 15 ms of real time for other threads to post their results before the looper runs
            // what they posted.
            Thread.sleep(15);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** NMEA lines grouped into one-second epochs, each starting at an RMC sentence. */
    public static List<List<String>> epochs(List<String> lines) {
        List<List<String>> epochs = new ArrayList<>();
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Lines before the first RMC form their own first epoch; e.g. GGA, RMC, GSV, RMC give
            // [GGA], [RMC, GSV], [RMC]. Any talker prefix matches, and lines are stored trimmed.
            if (epochs.isEmpty() || line.contains("RMC,")) {
                epochs.add(new ArrayList<String>());
            }
            epochs.get(epochs.size() - 1).add(line.trim());
        }
        return epochs;
    }

    public static List<List<String>> epochs(String file) throws IOException {
        // The file is read as US-ASCII, one NMEA line per list entry.
        return epochs(Files.readAllLines(Paths.get(file), StandardCharsets.US_ASCII));
    }

    /** The phone's GPS plays these epochs, one a second from now. */
    public void playPhone(List<List<String>> epochs) {
        // Only stored here; serve plays each epoch once simulated uptime reaches its second.
        phoneEpochs = epochs;
        phoneStart = SystemClock.uptimeMillis();
        phoneNext = 0;
    }

    private void playPhoneEpoch(List<String> lines) {
        GpsData data = phoneParser.parse(new LinkedList<>(lines), true);
        // Satellite status is sent before the fix, and only for epochs where the parser found
        // satellites.
        if (data.getSatellites() != null) {
            PhoneGpsShadow.status = toGnssStatus(data.getSatellites());
            for (GpsStatus.Listener listener : new ArrayList<>(PhoneGpsShadow.listeners)) {
                listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
            }
        }
        Location location = data.getLocation();
        if (location != null) {
            // The parsed time is replaced with the current clocks so the app sees a fresh fix
            // rather than a stale one.
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            try {
                // Accuracy in metres is HDOP times 5, e.g. "1.2" gives 6; a missing or unparsable
                // HDOP throws and is caught below.
                location.setAccuracy(Float.parseFloat(data.getHdopText()) * 5f);
            } catch (RuntimeException e) {
                // no HDOP in this epoch: the fix carries no accuracy
            }
            shadowOf(locationManager).simulateLocation(location);
        }
    }

    /** What the GNSS chip reports for these satellites; GpsStatus maps svids back to NMEA PRNs. */
    public static GnssStatus toGnssStatus(List<Satellite> satellites) {
        GnssStatus.Builder builder = new GnssStatus.Builder();
        for (Satellite s : satellites) {
            int type = GnssStatus.CONSTELLATION_GPS;
            int svid = s.prn;
            // PRNs map to constellation and svid: 40 becomes SBAS 127, 70 GLONASS 6, 205 BeiDou 5;
            // QZSS keeps its PRN, and all others count as GPS with svid equal to the PRN.
            if (s.prn >= 33 && s.prn <= 64) {
                type = GnssStatus.CONSTELLATION_SBAS;
                svid = s.prn + 87;
            } else if (s.prn >= 65 && s.prn <= 96) {
                type = GnssStatus.CONSTELLATION_GLONASS;
                svid = s.prn - 64;
            } else if (s.prn >= 193 && s.prn <= 200) {
                type = GnssStatus.CONSTELLATION_QZSS;
            } else if (s.prn >= 201 && s.prn <= 235) {
                type = GnssStatus.CONSTELLATION_BEIDOU;
                svid = s.prn - 200;
            }
            // Every satellite is marked with ephemeris and almanac, carries no carrier frequency
            // or baseband signal, and uses the parsed signal strength, elevation and azimuth.
            builder.addSatellite(type, svid, s.snr, s.elevation, s.azimuth, true, true,
                    s.usedInFix, false, 0f, false, 0f);
        }
        return builder.build();
    }

    /** Pairs a Bluetooth GPS receiver; once the app connects, its socket streams these epochs. */
    public BluetoothDevice pairReceiver(String name, final List<List<String>> epochs) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:1B:DC:0F:2A:51");
        shadowOf(device).setName(name);
        // The bonded set holds only this device, so the app's device list offers just this one
        // receiver.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Stored statically because ReceiverShadow, not Host, streams the epochs once the app
        // creates a socket.
        ReceiverShadow.epochs = epochs;
        return device;
    }

    /**
     * The user connects to the paired receiver as the app offers it: the drawer's Bluetooth item,
     * then Connect in the device list. Returns the device list.
     */
    public AlertDialog connectReceiver(Activity activity) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.nav_bluetooth_gps, 0);
        // Gives the device-list dialog time to appear; the latest dialog is taken as that list.
        run(500);
        AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
        devices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(100);
        return devices;
    }

    /** The paired receiver is switched off: connecting to it fails. */
    public void switchReceiverOff() {
        // Affects only sockets created after this call; one already streaming keeps going.
        ReceiverShadow.unreachable = true;
    }

    /** Installs the Play services package, as on a phone that has it. */
    public void installPlayServices() {
        // A bare PackageInfo carrying only the package name is enough for the package manager to
        // list it as installed.
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * GpsStatus as Android keeps it for apps that target API 30 or lower (Robolectric's own shadow
     * refuses it from API 31 on, whatever the target): listeners, and the last status reported.
     */
    @Implements(LocationManager.class)
    public static class PhoneGpsShadow extends ShadowLocationManager {
        static final List<GpsStatus.Listener> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
        static volatile GnssStatus status;
        /** The commands the GPS provider received, as "provider:command". */
        public static final List<String> extraCommands = new java.util.concurrent.CopyOnWriteArrayList<>();

        /**
         * Called by addGpsStatusListener and getGpsStatus, so both throw for an app targeting API
         * 31 or later.
         */
        private static void checkTarget() {
            if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion > 30) {
                throw new UnsupportedOperationException("GpsStatus APIs not supported, please use GnssStatus APIs instead");
            }
        }

        @Implementation
        @Override
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            checkTarget();
            listeners.add(listener);
            return true;
        }

        @Implementation
        @Override
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }

        @Implementation
        protected boolean sendExtraCommand(String provider, String command, android.os.Bundle extras) {
            // Records every command as "provider:command" and reports success; the extras are not
            // kept.
            extraCommands.add(provider + ":" + command);
            return true;
        }

        @Implementation
        protected GpsStatus getGpsStatus(GpsStatus previous) {
            checkTarget();
            // Without a reported status an empty GpsStatus is returned; otherwise one is built
            // from the last GnssStatus through GpsStatus's non-public static factories, found by
            // reflection.
            return status == null ? ReflectionHelpers.<GpsStatus>callStaticMethod(GpsStatus.class, "createEmpty")
                    : ReflectionHelpers.<GpsStatus>callStaticMethod(GpsStatus.class, "create",
                    ReflectionHelpers.ClassParameter.from(GnssStatus.class, status),
                    ReflectionHelpers.ClassParameter.from(int.class, 0));
        }
    }

    /**
     * Android's side of the app's bindings, all made with flags 0: one made while LocalService is
     * stopped (from the moment the app calls stopService) gets no binder until the service runs.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class BindingShadow extends ShadowContextImpl {
        static volatile boolean stopped;
        static final List<ServiceConnection> waiting = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected boolean stopService(Intent intent) {
            // Set before the stop is recorded, so a bind made between stopService and the next
            // start also waits.
            stopped = true;
            return super.stopService(intent);
        }

        @Implementation
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            if (!stopped) {
                return super.bindService(intent, connection, flags);
            }
            // A waiting binding reports success as if the service were reachable; connectWaiting
            // hands it the binder once the service runs.
            waiting.add(connection);
            return true;
        }

        @Implementation
        @Override
        protected void unbindService(ServiceConnection connection) {
            // A binding dropped while waiting leaves the queue, so it is never connected
            // afterwards.
            waiting.remove(connection);
            super.unbindService(connection);
        }
    }

    /**
     * A paired receiver's side of the RFCOMM link: from the moment the app connects it writes one
     * epoch a second (real time, as a device would), over and over, and ends the stream when the app closes the socket.
     */
    @Implements(BluetoothDevice.class)
    public static class ReceiverShadow extends ShadowBluetoothDevice {
        static volatile boolean unreachable;
        static volatile BluetoothSocket socket;
        static volatile List<List<String>> epochs = Collections.emptyList();

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(java.util.UUID uuid) throws IOException {
            final BluetoothSocket created = super.createRfcommSocketToServiceRecord(uuid);
            // An unreachable receiver's socket fails on connect and is closed at once; it is not
            // stored, so a feeder already running is left alone.
            if (unreachable) {
                shadowOf(created).setConnectException(new IOException("read failed, socket might closed or timeout"));
                created.close();
                return created;
            }
            // The newest socket is recorded; a feeder whose socket is no longer this one stops at
            // its next wait.
            socket = created;
            final OutputStream out = shadowOf(created).getInputStreamFeeder();
            Thread feeder = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits up to about five seconds, in 1 ms sleeps, for the app to connect;
                        // otherwise the feeder ends and closes the stream unused.
                        for (int wait = 0; !created.isConnected(); wait++) {
                            if (wait > 5000) {
                                return;
                            }
                            Thread.sleep(1);
                        }
                        long start = System.nanoTime() / 1000000;
                        // Epoch k is written k seconds after connect, cycling through the list,
                        // e.g. three epochs play 0, 1, 2, 0; an empty list ends the stream at
                        // once.
                        for (int k = 0; !epochs.isEmpty(); k++) {
                            while (System.nanoTime() / 1000000 < start + k * 1000L) {
                                if (created != socket || !created.isConnected()) {
                                    return;
                                }
                                Thread.sleep(2);
                            }
                            StringBuilder sb = new StringBuilder();
                            for (String line : epochs.get(k % epochs.size())) {
                                sb.append(line).append("\r\n");
                            }
                            out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
                            out.flush();
                        }
                    } catch (Exception e) {
                        // the app's end of the link went away
                    } finally {
                        try {
                            // Closing the feed ends the app's input stream, however the loop
                            // finished.
                            out.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, "bluetooth-receiver");
            // Daemon so a feeder still waiting or streaming does not keep the test JVM alive.
            feeder.setDaemon(true);
            feeder.start();
            return created;
        }
    }
}

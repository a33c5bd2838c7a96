/*
 * Runs a background service that gathers GPS data from one of two sources and passes it to four
 * kinds of registered listeners. The first source is the phone's own LocationManager; the second,
 * after connectBluetooth, is NMEA lines read over a Bluetooth RFCOMM socket. Raw sentences from
 * both sources are grouped into batches by bufferSentence and handed to a worker HandlerThread,
 * where NmeaParser turns each batch into GpsData; platform satellite status takes the same worker
 * path. The mode field decides which source is live: connecting switches to Bluetooth, stops local
 * updates and goes foreground with a disconnect notification, while losing the stream switches
 * back and restarts local updates. Clients reach the instance through LocalBinder in the same
 * process.
 */
package me.syterio.gpsradar.service;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import me.syterio.gpsradar.PermissionUtils;
import me.syterio.gpsradar.R;
import me.syterio.gpsradar.activity.MainActivity;
import me.syterio.gpsradar.data.DataSource;
import me.syterio.gpsradar.data.GpsData;
import me.syterio.gpsradar.data.NmeaParser;
import me.syterio.gpsradar.data.Satellite;

/**
 * A gps service used for communicating with the GPS device
 */
public class LocalService extends Service {

    /**
     * Message codes for workerHandler: satellite status from the platform, a batch of platform
     * NMEA sentences, and a batch of Bluetooth sentences.
     */
    private static final int MSG_GPS = 100;
    private static final int MSG_NMEA = 101;
    private static final int MSG_BLUETOOTH = 102;
    /**
     * Intent action sent by the notification's disconnect button back to onStartCommand.
     */
    private static final String ACTION_DISCONNECT_BLUETOOTH =
            "disconnect_bluetooth";
    /**
     * Batch gap in nanoseconds, compared against System.nanoTime differences: 800000000 ns is 0.8
     * s, so a pause longer than that between two lines closes the current batch.
     */
    private static final long INTERVAL = 800000000;
    /**
     * Batch size cap: once the buffer holds more than 200 entries, the next line flushes it even
     * without a pause.
     */
    private static final int MAX_SIZE = 200;
    // Binder given to clients
    private final IBinder binder = new LocalBinder();
    /**
     * Callback interfaces used by ours clients (activities) to send events to
     * them for further processing
     */

    private List<PositionListener> positionListeners =
            new CopyOnWriteArrayList<PositionListener>();
    private List<SatelliteListener> satelliteListeners =
            new CopyOnWriteArrayList<SatelliteListener>();
    private List<DataListener> dataListeners =
            new CopyOnWriteArrayList<DataListener>();
    /**
     * Connection listeners also serve as the sign that a UI client is present; disconnectBluetooth
     * ends the process when this list is empty.
     */
    private List<ConnectionListener> connectionListeners =
            new CopyOnWriteArrayList<ConnectionListener>();
    private LocationManager locationManager;
    /**
     * Partial wake lock taken in onCreate and released in onDestroy, keeping the CPU running while
     * the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Bound to the thread that runs onCreate, which is the main thread for a service; location
     * listeners are registered and removed through it.
     */
    private Handler mainHandler;
    private HandlerThread handlerThread;
    private Handler workerHandler;
    private NmeaParser parser;
    /**
     * System.nanoTime of the last buffered line, read and written only under the service's lock.
     */
    private long lastSentenceTime = 0;
    /**
     * Current batch of sentences, guarded by the service's monitor because the Bluetooth reader
     * thread and the platform NMEA callback both append to it.
     */
    private final LinkedList<String> sentenceBuffer = new LinkedList<String>();
    private SharedPreferences preferences;
    private BluetoothSocket bluetoothSocket;
    private BufferedReader bluetoothReader;
    /**
     * Which source is live; starts as LOCAL, becomes BLUETOOTH on connect and returns to LOCAL
     * when the stream ends.
     */
    private DataSource mode = DataSource.LOCAL;
    private BluetoothDevice bluetoothDevice;
    private boolean bluetoothConnected = false;
    /**
     * Minimum time in milliseconds between platform location updates, loaded from the
     * update_interval preference; 0 asks for updates as often as the provider delivers them.
     */
    private int updateInterval = 0;

    /**
     * Called when the service is first created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        /**
         * Catch uncaught exception here and try to shutdown
         * the service gracefully
         */
        Thread.setDefaultUncaughtExceptionHandler(
                new Thread.UncaughtExceptionHandler() {
                    @Override
                    public void uncaughtException(Thread t, Throwable e) {
                        // The default handler is process-wide, so an uncaught exception on any
                        // thread, including the Bluetooth reader and the worker, ends up here;
                        // stopSelf is tried first, but the finally block runs either way, so the
                        // process is killed and exits with status 1.
                        try {
                            //Stop gracefully
                            stopSelf();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        } finally {
                            //If cannot stop gracefully, just kill it
                            Process.killProcess(Process.myPid());
                            System.exit(1);
                        }
                    }
                });
        // The parser is used only from the worker thread.
        parser = new NmeaParser();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered so edits to update_interval reach the updateInterval field; unregistered in
        // onDestroy.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        locationManager = (LocationManager) LocalService.this
                .getSystemService(Context.LOCATION_SERVICE);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocalService");
            if (wakeLock != null && !wakeLock.isHeld()) {
                // Acquired without a timeout, so it stays held until onDestroy releases it.
                wakeLock.acquire();
            }
        }
        /**
         * Get a handler that can be used to post to the main thread
         */
        mainHandler = new Handler();
        /**
         * Create the worker thread that called when we have GPS sentences to process
         */
        handlerThread = new HandlerThread("LocalService",
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper is called below, because getLooper returns
        // null for a thread that is not alive.
        handlerThread.start();
        /**
         * Initialize the handler and bind it to the worker thread
         */
        workerHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Runs on the background worker thread, so every listener called from the handlers
                // below is called off the main thread.
                switch (msg.what) {
                    case MSG_GPS:
                        handleGpsStatus(msg.obj);
                        break;
                    case MSG_NMEA:
                        processSentences(msg.obj, false);
                        break;
                    case MSG_BLUETOOTH:
                        processSentences(msg.obj, true);
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts a sticky service; it falls through to the
        // normal start path.
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            switch (action) {
                case ACTION_DISCONNECT_BLUETOOTH:
                    // Disconnect requests from the notification return early, without reloading
                    // preferences or starting local updates.
                    disconnectBluetooth();
                    return START_STICKY;
            }
        }
        // A null key makes the preference listener reload update_interval before updates are
        // requested with it.
        preferenceListener.onSharedPreferenceChanged(null, null);
        startLocationUpdates();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        try {
            // This only posts the removal to mainHandler, so it actually runs after onDestroy
            // returns.
            stopLocationUpdates();
            positionListeners.clear();
            satelliteListeners.clear();
            dataListeners.clear();
            connectionListeners.clear();
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
                wakeLock = null;
            }
            // Pending batches are dropped before the worker thread is told to quit, so nothing
            // queued is parsed after the listener lists were cleared.
            workerHandler.removeCallbacksAndMessages(null);
            if (handlerThread != null) {
                // quitSafely, available from API 18, lets messages already due finish; older
                // versions fall back to quit, which drops them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    handlerThread.quitSafely();
                } else {
                    handlerThread.quit();
                }
            }
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Whether GPS is available or not
     *
     * @return The GPS is available or not
     */
    private boolean isGpsAvailable() {
        try {
            // All three must hold: the fine location permission, a GPS provider on the device, and
            // that provider switched on; any exception also yields false.
            return PermissionUtils.hasPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)
                    && locationManager.getProvider(LocationManager.GPS_PROVIDER) != null
                    && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Process GPS status when it changed, should be put in a separated thread.
     */
    private void handleGpsStatus(Object obj) {
        try {
            // obj is the GpsStatus fetched in gpsStatusListener.
            GpsStatus status = (GpsStatus) obj;
            List<Satellite> satellites = new ArrayList<>();
            for (GpsSatellite gpsSatellite : status.getSatellites()) {
                Satellite satellite = new Satellite(gpsSatellite);
                // Only satellites that the Satellite wrapper marks valid are passed on, so the
                // list can be empty.
                if (satellite.valid) {
                    satellites.add(satellite);
                }
            }
            // An exception from one listener skips the remaining listeners for this update.
            for (SatelliteListener listener : satelliteListeners) {
                listener.onSatellites(satellites);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bluetooth lines take the same batching path as platform NMEA, tagged MSG_BLUETOOTH so the
     * worker also publishes satellites and position.
     */
    private void onBluetoothLine(String line) {
        bufferSentence(line, MSG_BLUETOOTH);
    }

    /**
     * synchronized because the Bluetooth reader thread and the platform NMEA callback both call
     * it, and onBluetoothConnected clears the same buffer under this lock.
     */
    private synchronized void bufferSentence(String line, int type) {
        try {
            long now = System.nanoTime();
            // Example: lines arriving 0.1 s apart keep growing one batch; after a 1 s silence, the
            // next line first flushes the held batch, then starts a new one. A steady stream with
            // no gaps is cut once more than 200 entries are held.
            if (now - lastSentenceTime > INTERVAL || sentenceBuffer.size() > MAX_SIZE) {
                // Platform NMEA batches are discarded unless a data listener exists; Bluetooth
                // batches are always sent because they also feed satellite and position listeners.
                if (dataListeners.size() > 0 || type == MSG_BLUETOOTH) {
                    Message msg = Message.obtain();
                    msg.what = type;
                    // A copy is sent because sentenceBuffer is cleared and refilled right after,
                    // while the worker parses later.
                    msg.obj = new LinkedList<>(sentenceBuffer);
                    workerHandler.sendMessage(msg);
                }
                sentenceBuffer.clear();
                // Every new batch begins with an empty string entry before its first real line,
                // and NmeaParser receives it as part of the list.
                sentenceBuffer.addLast("");
            }
            sentenceBuffer.addLast(line);
            lastSentenceTime = now;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    private void processSentences(Object data, boolean fromBluetooth) {
        try {
            GpsData gpsData = parser.parse((LinkedList<String>) data, fromBluetooth);
            for (DataListener listener : dataListeners) {
                listener.onData(gpsData);
            }
            // In Bluetooth mode the platform satellite and location listeners are removed, so the
            // parsed satellites and location are published from here instead.
            if (fromBluetooth) {
                List<Satellite> satellites = gpsData.getSatellites();
                for (SatelliteListener listener : satelliteListeners) {
                    listener.onSatellites(satellites);
                }
                Location location = gpsData.getLocation();
                for (PositionListener listener : positionListeners) {
                    listener.onLocation(location);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isBluetoothConnected() {
        return bluetoothConnected;
    }

    public DataSource getMode() {
        return mode;
    }

    /**
     * Class used for the client Binder. Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package, such as LocalServiceClient, can get the
         * service this way.
         */
        LocalService getService() {
            // Return this instance of LocalService so clients can call
            // public methods
            return LocalService.this;
        }
    }

    /**
     * Callback interface of GPS service used by ours clients (activities) to
     * send events to them for further processing.
     */
    public interface PositionListener {
        public void onLocation(Location location);
    }

    public interface SatelliteListener {
        public void onSatellites(List<Satellite> satellites);
    }

    public interface DataListener {
        public void onData(GpsData gpsData);
    }

    /**
     * Reports on the Bluetooth link: a made connection, a failed connect, or a stream that ended;
     * called from the Bluetooth thread.
     */
    public interface ConnectionListener {
        public void onConnected();

        public void onConnectFailed();

        public void onDisconnected();
    }

    public void startLocationUpdates() {
        // Only the local source uses the platform provider; in Bluetooth mode this does nothing.
        if (mode != null && mode == DataSource.LOCAL) {
            // Posted to the main thread so the listeners attach to its looper and their callbacks
            // arrive there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If GPS is unavailable, nothing is registered and nothing retries; a
                        // later call, such as from startGps or resetToLocalMode, is needed.
                        if (isGpsAvailable()) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                    updateInterval, 0, locationListener);
                            locationManager.addGpsStatusListener(gpsStatusListener);
                            locationManager.addNmeaListener(nmeaListener);
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Removal runs on the main thread, whether or not GPS is still available at that moment.
     */
    private void stopLocationUpdates() {
        mainHandler.post(new Runnable() {
            public void run() {
                try {
                    if (locationManager != null) {
                        locationManager.removeNmeaListener(nmeaListener);
                        locationManager.removeGpsStatusListener(gpsStatusListener);
                        locationManager.removeUpdates(locationListener);
                    }
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Delivers platform fixes to position listeners on the main thread; provider status, enable
     * and disable events are ignored.
     */
    private final LocationListener locationListener = new LocationListener() {
        /** Called when the location has changed. */
        @Override
        public void onLocationChanged(Location location) {
            try {
                for (PositionListener listener : positionListeners) {
                    listener.onLocation(location);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /** Called when the provider status changes. This method is called when a
         * provider is unable to fetch a location or if the provider has recently
         * become available after a period of unavailability. */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        /** Called when the provider is enabled by the user. */
        @Override
        public void onProviderEnabled(String provider) {
        }

        /** Called when the provider is disabled by the user. If requestLocationUpdates
         * is called on an already disabled provider, this method is called
         * immediately. */
        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    void addLocationListener(PositionListener listener) {
        // Null and already registered listeners are ignored, so a listener is held at most once
        // and called at most once per event.
        if (listener != null && !positionListeners.contains(listener)) {
            positionListeners.add(listener);
        }
    }

    void addSatelliteListener(SatelliteListener listener) {
        if (listener != null && !satelliteListeners.contains(listener)) {
            satelliteListeners.add(listener);
        }
    }

    void addDataListener(DataListener listener) {
        if (listener != null && !dataListeners.contains(listener)) {
            dataListeners.add(listener);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    void removeLocationListener(PositionListener listener) {
        // Removing a null or unknown listener is a no-op.
        if (listener != null && positionListeners.contains(listener)) {
            positionListeners.remove(listener);
        }
    }

    void removeSatelliteListener(SatelliteListener listener) {
        if (listener != null && satelliteListeners.contains(listener)) {
            satelliteListeners.remove(listener);
        }
    }

    void removeDataListener(DataListener listener) {
        if (listener != null && dataListeners.contains(listener)) {
            dataListeners.remove(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        if (listener != null && connectionListeners.contains(listener)) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Each call starts a new thread that opens the socket and then stays in a blocking read loop
     * for as long as the link is up.
     */
    public void connectBluetooth(BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Fixed service UUID used to look up the device's RFCOMM channel.
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                // A null device, or a socket that is already open, is reported to all connection
                // listeners as a failed connection.
                if (device != null && bluetoothSocket == null) {
                    try {
                        bluetoothSocket = device.createRfcommSocketToServiceRecord(uuid);
                        // Blocks until the link is made or fails; a failure lands in the outer
                        // catch below.
                        bluetoothSocket.connect();
                        // Connected listeners and the foreground notification are set up before
                        // any data is read.
                        onBluetoothConnected(device);
                        try {
                            bluetoothReader = new BufferedReader(new InputStreamReader(
                                    bluetoothSocket.getInputStream()));
                            String line;
                            // readLine returns null at end of stream and throws when the socket is
                            // closed, such as by disconnectBluetooth; both end the loop.
                            while ((line = bluetoothReader.readLine()) != null) {
                                onBluetoothLine(line);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            // Whatever ends the loop, the service returns to local mode and the
                            // platform GPS is restarted.
                            resetToLocalMode();
                            if (bluetoothReader != null) {
                                // An IOException from this close propagates to the outer catch and
                                // is then also reported through notifyConnectFailed.
                                bluetoothReader.close();
                                bluetoothReader = null;
                            }
                        }
                    } catch (IOException e) {
                        notifyConnectFailed();
                        e.printStackTrace();
                    } finally {
                        try {
                            // Closing and clearing the socket here lets a later connectBluetooth
                            // pass the null check.
                            if (bluetoothSocket != null) {
                                bluetoothSocket.close();
                                bluetoothSocket = null;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    notifyConnectFailed();
                }
            }
        }).start();
    }

    /**
     * Closing the socket unblocks the reader thread, which then runs resetToLocalMode; this method
     * itself does not change the mode.
     */
    public void disconnectBluetooth() {
        try {
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
            //If UI client is closed, kill the service
            if (connectionListeners.size() == 0) {
                try {
                    stopSelf();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    //If cannot stop gracefully, just kill it
                    Process.killProcess(Process.myPid());
                    System.exit(1);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void notifyConnectFailed() {
        try {
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnectFailed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on the Bluetooth thread after the read loop ends; it removes the foreground
     * notification, returns to LOCAL mode, tells connection listeners about the disconnect and
     * restarts platform location updates.
     */
    private void resetToLocalMode() {
        try {
            stopForeground(true);
            mode = DataSource.LOCAL;
            bluetoothConnected = false;
            bluetoothDevice = null;
            for (ConnectionListener listener : connectionListeners) {
                listener.onDisconnected();
            }
            startLocationUpdates();
            // Ends the analytics page session opened in onBluetoothConnected.
            MobclickAgent.onPageEnd("Bluetooth");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the Bluetooth thread once the socket connects.
     */
    private void onBluetoothConnected(BluetoothDevice device) {
        try {
            mode = DataSource.BLUETOOTH;
            bluetoothConnected = true;
            // Platform listeners are removed so that only the Bluetooth source feeds the
            // listeners.
            stopLocationUpdates();
            bluetoothDevice = device;
            // Uses the same lock as bufferSentence, so lines left over from the platform source
            // are not parsed as Bluetooth data.
            synchronized (this) {
                sentenceBuffer.clear();
                lastSentenceTime = 0;
            }
            for (ConnectionListener listener : connectionListeners) {
                listener.onConnected();
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // The action button sends ACTION_DISCONNECT_BLUETOOTH to this service, and
            // onStartCommand routes it to disconnectBluetooth.
            PendingIntent disconnectIntent =
                    PendingIntent.getService(this, 0,
                            new Intent(this, LocalService.class)
                                    .setAction(ACTION_DISCONNECT_BLUETOOTH), 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setContentIntent(pendingIntent)
                    .setContentTitle(getString(R.string.bluetooth_gps))
                    .setContentText(String.format(getString(R.string.connected_to), bluetoothDevice.getName()))
                    .setOngoing(true)
                    .setWhen(System.currentTimeMillis())
                    .addAction(R.drawable.ic_close, getString(R.string.disconnect), disconnectIntent);
            // Devices from API 11 on get a different small icon drawable than older ones.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                builder.setSmallIcon(R.drawable.ic_radar_light);
            } else {
                builder.setSmallIcon(R.drawable.ic_nav_radar);
            }
            // Foreground status with notification id 1 keeps the service running during the link;
            // resetToLocalMode removes it.
            startForeground(1, builder.build());
            MobclickAgent.onPageStart("Bluetooth");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final GpsStatus.Listener gpsStatusListener =
            new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int event) {
            // Only satellite status events are forwarded; start, stop and first-fix events are
            // ignored.
            if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {
                try {
                    // Passing null makes LocationManager return a new GpsStatus, so the worker
                    // reads its own object.
                    GpsStatus status = locationManager.getGpsStatus(null);
                    Message msg = Message.obtain();
                    msg.what = MSG_GPS;
                    msg.obj = status;
                    workerHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private final GpsStatus.NmeaListener nmeaListener =
            new GpsStatus.NmeaListener() {
        public void onNmeaReceived(long timestamp, String line) {
            // Platform NMEA sentences are batched like Bluetooth lines, but tagged MSG_NMEA.
            bufferSentence(line, MSG_NMEA);
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if (preferences != null) {
                // A null key, as sent from onStartCommand, reloads the value unconditionally.
                if (key == null || key.equals("update_interval")) {
                    try {
                        // The preference is stored as a string; an unparsable value leaves the
                        // previous interval in place.
                        updateInterval = Integer.parseInt(
                                preferences.getString("update_interval", "0"));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
}

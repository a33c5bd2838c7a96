/*
 * Wraps binding to LocalService for a calling component, keeping the bound instance once
 * onServiceConnected delivers it and forwarding control calls and listener registration to it.
 * Until the connection arrives, and after unbinding, service is null and every forwarding method
 * does nothing. Callers should therefore register listeners from the callback passed to the
 * constructor, which runs whenever a service instance is set. The start variants also start the
 * service so it keeps running in the background, and unbindAndStop leaves it running while a
 * Bluetooth link is active.
 */
package me.syterio.gpsradar.service;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import me.syterio.gpsradar.data.DataSource;
import me.syterio.gpsradar.service.LocalService.ConnectionListener;
import me.syterio.gpsradar.service.LocalService.DataListener;
import me.syterio.gpsradar.service.LocalService.PositionListener;
import me.syterio.gpsradar.service.LocalService.SatelliteListener;

public class LocalServiceClient {
    /**
     * The system calls these; the binder cast works because LocalService runs in the same process
     * and returns a LocalBinder.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // called when the connection with the service is established

            // Because we have bound to an explicit service that is running in
            // our own process, we can cast its IBinder to a concrete class
            LocalService.LocalBinder binder = (LocalService.LocalBinder) service;

            // Get access to the service object
            setService(binder.getService());
        }

        public void onServiceDisconnected(ComponentName className) {
            // called when the connection with the service is disconnected

            // Remove reference to the service object
            setService(null);
        }
    };
    private LocalService service;
    private Context context;
    /**
     * Run after every connect that sets a non-null service, never on disconnect.
     */
    private Runnable callback;

    public LocalServiceClient(Context context, Runnable callback) {
        this.context = context;
        this.callback = callback;
    }

    public void bind() {
        if (context != null && service == null) {
            Intent intent = new Intent(context, LocalService.class);
            // Flags 0 omit BIND_AUTO_CREATE, so the connection is delivered only once the service
            // has been started, for example by startAndBind.
            context.bindService(intent, connection, 0);
        }
    }

    public void startAndBind() {
        if (context != null && service == null) {
            Intent intent = new Intent(context, LocalService.class);
            //Start as a service so the service can continue
            //to run even when the activity goes to background.
            context.startService(intent);
            // The service is started before binding, so the zero-flag bind has a running service
            // to connect to.
            context.bindService(intent, connection, 0);
        }
    }

    /**
     * Unlike startAndBind, it skips the service null check, so it starts and binds again even when
     * already bound.
     */
    public void startAndBindAlways() {
        if (context != null) {
            Intent intent = new Intent(context, LocalService.class);
            //Start as a service so the service can continue
            //to run even when the activity goes to background.
            context.startService(intent);
            context.bindService(intent, connection, 0);
        }
    }

    public void unbind() {
        try {
            if (context != null) {
                // unbindService throws IllegalArgumentException when this connection is not bound;
                // that case is ignored, and the finally block still clears service.
                context.unbindService(connection);
            }
        } catch (IllegalArgumentException e) {
            return;
        } finally {
            setService(null);
        }
    }

    public void unbindAndStop() {
        try {
            if (context != null && service != null) {
                context.unbindService(connection);
                // The service is stopped only when no Bluetooth link is active, so an open link
                // keeps it running in the foreground.
                if (!service.isBluetoothConnected()) {
                    context.stopService(new Intent(context, LocalService.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            setService(null);
        }
    }

    public void startGps() {
        if (service != null) {
            service.startLocationUpdates();
        }
    }

    public DataSource getMode() {
        // Null means the client is not bound yet.
        return service != null ? service.getMode() : null;
    }

    public void connectBluetooth(BluetoothDevice device) {
        if (service != null) {
            service.connectBluetooth(device);
        }
    }

    public void stopBluetooth() {
        if (service != null) {
            service.disconnectBluetooth();
        }
    }

    private void setService(LocalService service) {
        this.service = service;
        // The callback fires only when a service is set; clearing it on unbind or disconnect does
        // not call it.
        if (this.service != null && callback != null) {
            callback.run();
        }
    }

    /**
     * Listeners added before the connection arrives are dropped, not queued.
     */
    public void addLocationListener(PositionListener listener) {
        if (service != null) {
            service.addLocationListener(listener);
        }
    }

    public void addSatelliteListener(SatelliteListener listener) {
        if (service != null) {
            service.addSatelliteListener(listener);
        }
    }

    public void addDataListener(DataListener listener) {
        if (service != null) {
            service.addDataListener(listener);
        }
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (service != null) {
            service.addConnectionListener(listener);
        }
    }

    public void removeLocationListener(PositionListener listener) {
        if (service != null) {
            service.removeLocationListener(listener);
        }
    }

    public void removeSatelliteListener(SatelliteListener listener) {
        if (service != null) {
            service.removeSatelliteListener(listener);
        }
    }

    public void removeDataListener(DataListener listener) {
        if (service != null) {
            service.removeDataListener(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        if (service != null) {
            service.removeConnectionListener(listener);
        }
    }
}

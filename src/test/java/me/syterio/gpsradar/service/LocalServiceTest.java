/*
 * Robolectric tests of LocalService through LocalServiceClient. The first checks how lines from a
 * paired Bluetooth receiver are grouped into GpsData batches for data listeners, and that a second
 * connect is refused while a link is open. The second checks that a client with only position,
 * satellite and connection listeners gets fixes from the receiver, and that the phone GPS listener
 * is removed even though GPS was switched off beforehand. Listeners are added in the Runnable
 * handed to the client; results go into CopyOnWriteArrayList instances so callbacks can append
 * while the test polls them.
 */
package me.syterio.gpsradar.service;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import me.syterio.gpsradar.Host;
import me.syterio.gpsradar.R;
import me.syterio.gpsradar.activity.MainActivity;
import me.syterio.gpsradar.data.DataSource;
import me.syterio.gpsradar.data.GpsData;
import me.syterio.gpsradar.data.Satellite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocalServiceTest {

    @Test
    public void bluetoothLinesAreBatchedByGapsAndCutPast200() throws Exception {
        Host host = new Host();
        MainActivity activity = host.launch(MainActivity.class).get();
        host.run(600);
        final List<List<String>> batches = new CopyOnWriteArrayList<>();
        final LocalService.DataListener listener = new LocalService.DataListener() {
            @Override
            public void onData(GpsData gpsData) {
                batches.add(new ArrayList<>(gpsData.getSentences()));
            }
        };
        // The array lets the Runnable refer to the client it is passed to, before the constructor
        // has returned.
        final LocalServiceClient[] client = new LocalServiceClient[1];
        client[0] = new LocalServiceClient(host.app, new Runnable() {
            @Override
            public void run() {
                client[0].addDataListener(listener);
            }
        });
        client[0].bind();
        List<String> fix = Host.epochs("samples/drive.nmea").get(0);
        List<String> burst = new ArrayList<>();
        // The burst is 250 lines with no gap between them, which is more than the 200-line cut.
        for (int i = 0; i < 250; i++) {
            burst.add("$GPTXT,01,01,02,line " + i + "*00");
        }
        // The paired receiver sends the first epoch of the drive, then the burst, as two groups.
        BluetoothDevice receiver = host.pairReceiver("GPS receiver", Arrays.asList(fix, burst));
        host.service().connectBluetooth(receiver);
        List<String> rest = new ArrayList<>();
        rest.add("");
        rest.addAll(burst.subList(200, 250));
        // Polls in 200 ms steps, at most 40 times (8 s), until the tail batch has arrived.
        for (int i = 0; i < 40 && !batches.contains(rest); i++) {
            host.run(200);
        }

        // One epoch is one batch, flushed by the gap before the next; a batch starts with "".
        List<String> first = new ArrayList<>();
        first.add("");
        first.addAll(fix);
        assertTrue(batches.contains(first));
        // 250 lines without a gap are cut at 200, the rest waits for the next gap.
        List<String> cut = null;
        for (List<String> batch : batches) {
            if (batch.size() > 1 && batch.get(1).equals(burst.get(0))) {
                cut = batch;
            }
        }
        assertEquals(201, cut.size());
        assertEquals(burst.get(199), cut.get(200));
        assertTrue(batches.contains(rest));

        // A second connection while the link is open is refused; the first stays.
        host.service().connectBluetooth(receiver);
        host.run(300);
        assertEquals(activity.getString(R.string.bluetooth_connect_failed), ShadowToast.getTextOfLatestToast());
        // The refused connection leaves the mode at BLUETOOTH.
        assertEquals(DataSource.BLUETOOTH, host.service().getMode());
        host.service().disconnectBluetooth();
        // After disconnecting, the 1500 ms run lets the service return to LOCAL mode.
        host.run(1500);
        assertEquals(DataSource.LOCAL, host.service().getMode());
    }

    @Test
    public void receiverFeedsMapListenersAloneAndEndsPhoneGpsSwitchedOffMeanwhile() throws Exception {
        Host host = new Host();
        // Fine location is granted so the service can register a phone GPS listener, which is
        // asserted right after start.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final List<Location> locations = new CopyOnWriteArrayList<>();
        final List<List<Satellite>> skies = new CopyOnWriteArrayList<>();
        final LocalServiceClient[] client = new LocalServiceClient[1];
        // Only position and satellite listeners, as a map page registers them.
        client[0] = new LocalServiceClient(host.app, new Runnable() {
            @Override
            public void run() {
                client[0].addLocationListener(new LocalService.PositionListener() {
                    @Override
                    public void onLocation(Location location) {
                        locations.add(location);
                    }
                });
                client[0].addSatelliteListener(new LocalService.SatelliteListener() {
                    @Override
                    public void onSatellites(List<Satellite> satellites) {
                        skies.add(satellites);
                    }
                });
                client[0].addConnectionListener(new LocalService.ConnectionListener() {
                    public void onConnected() {
                    }

                    public void onConnectFailed() {
                    }

                    public void onDisconnected() {
                    }
                });
            }
        });
        client[0].startAndBind();
        host.run(300);
        // Exactly one listener is registered on the GPS provider before the receiver connects.
        assertEquals(1, shadowOf(host.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        // The user switches GPS off, then connects the receiver.
        shadowOf(host.locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        client[0].connectBluetooth(host.pairReceiver("GPS receiver", Host.epochs("samples/drive.nmea")));
        host.run(3000);

        // That listener is gone, even though the provider had been switched off before the
        // receiver connected.
        assertTrue(shadowOf(host.locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // The last location comes from the receiver's drive, near latitude 30.66.
        assertEquals(30.66, locations.get(locations.size() - 1).getLatitude(), 0.01);
        assertTrue(skies.get(skies.size() - 1).size() > 0);
        client[0].stopBluetooth();
        host.run(1500);
    }
}

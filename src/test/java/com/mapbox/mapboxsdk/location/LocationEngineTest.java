/*
 * Checks that LocationEngine drops GPS fixes while fine location is not granted and, once it is
 * granted and updates are requested again, passes each fix to its listeners, keeps it as the last
 * location and broadcasts it. Fixes come from the location shadow, and the main looper is idled
 * after each so that queued deliveries happen before the asserts.
 */
package com.mapbox.mapboxsdk.location;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationEngineTest {
    @Test
    public void fixesReachListenersAndBroadcastOnlyWithPermission() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Clears the singleton so getInstance builds a fresh engine for this test's application,
        // not one left by an earlier test.
        ReflectionHelpers.setStaticField(LocationEngine.class, "instance", null);
        LocationEngine engine = LocationEngine.getInstance(app);
        final List<Location> heard = new ArrayList<>();
        engine.addListener(new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                heard.add(location);
            }
        });

        // Requested before any permission: the fix below must reach neither the listener nor the
        // last location.
        engine.requestUpdates(true);
        simulate(lm, 30.0);
        assertTrue(heard.isEmpty());
        assertNull(engine.getLastLocation());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Updates are requested again after the grant, because the first request came while
        // permission was missing.
        engine.requestUpdates(true);
        simulate(lm, 30.66);
        assertEquals(1, heard.size());
        assertEquals(30.66, heard.get(0).getLatitude(), 1e-9);
        assertEquals(30.66, engine.getLastLocation().getLatitude(), 1e-9);
        // The fix must also go out as the most recent broadcast, limited to this app's package and
        // carrying the Location in the "location" extra.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.mapbox.mapboxsdk.telemetry.TelemetryLocationReceiver", last.getAction());
        assertEquals(app.getPackageName(), last.getPackage());
        assertEquals(30.66, ((Location) last.getParcelableExtra("location")).getLatitude(), 1e-9);
    }

    private static void simulate(LocationManager lm, double lat) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(104.06);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Time and elapsed-realtime stamps come from the current clocks, so the fix is as fresh as
        // one the provider would deliver now.
        fix.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }
}

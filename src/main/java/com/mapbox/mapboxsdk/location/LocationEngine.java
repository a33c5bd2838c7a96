/*
 * Wraps the LOST fused location client in a process-wide singleton that requests location updates
 * and passes each fix on to registered listeners and to a package-local broadcast. Callers get it
 * through getInstance, register listeners with addListener, then call requestUpdates once location
 * permission is granted. Without permission, requestUpdates returns without connecting. Each
 * incoming fix replaces the cached location that getLastLocation returns, so that value stays null
 * until the initial lookup or the first update supplies one.
 */
package com.mapbox.mapboxsdk.location;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import com.mapzen.android.lost.api.LocationRequest;
import com.mapzen.android.lost.api.LocationServices;
import com.mapzen.android.lost.api.LostApiClient;

import java.util.concurrent.CopyOnWriteArrayList;

public class LocationEngine implements com.mapzen.android.lost.api.LocationListener {
  private static LocationEngine instance;
  private CopyOnWriteArrayList<LocationListener> listeners;
  private Location lastLocation;
  private Context context;
  private LostApiClient locationClient;
  private boolean highAccuracy;

  /**
   * Builds the client but does not connect it; connecting waits until requestUpdates.
   */
  private LocationEngine(Context context) {
    this.context = context;
    this.locationClient = new LostApiClient.Builder(context).build();
    this.listeners = new CopyOnWriteArrayList<>();
  }

  /**
   * Creates the instance on the first call; later calls ignore their context argument. The
   * application context is kept so the long-lived singleton does not hold on to an activity.
   */
  public static LocationEngine getInstance(Context context) {
    if (instance == null) {
      instance = new LocationEngine(context.getApplicationContext());
    }
    return instance;
  }


  public void requestUpdates(boolean highAccuracy) {
    if (!hasLocationPermission()) {
      Log.w("LocationServices", "Location Permissions Not Granted Yet.  Try again after requesting.");
      return;
    }

    // Clean up existing connections
    if (locationClient.isConnected()) {
      LocationServices.FusedLocationApi.removeLocationUpdates(this);
      locationClient.disconnect();
    }

    locationClient.connect();

    // Seeds the cache from the client's last known fix; a null result leaves any earlier cached
    // value in place.
    Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation();
    if (mLastLocation != null) {
      lastLocation = mLastLocation;
    }

    LocationRequest request;

    // Both branches use the same 1000 and 3.0F values and differ only in the priority.
    if (highAccuracy) {
      request = LocationRequest.create().setInterval(1000L).setSmallestDisplacement(3.0F).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
      LocationServices.FusedLocationApi.requestLocationUpdates(request, this);
    } else {
      request = LocationRequest.create().setInterval(1000L).setSmallestDisplacement(3.0F).setPriority(LocationRequest.PRIORITY_NO_POWER);
      LocationServices.FusedLocationApi.requestLocationUpdates(request, this);
    }
    // Set only after the request is made, so an early return for missing permission leaves the
    // previous mode reported by getHighAccuracy.
    this.highAccuracy = highAccuracy;
  }

  public boolean getHighAccuracy() {
    return highAccuracy;
  }

  @Override
  public void onLocationChanged(Location location) {
    lastLocation = location;
    // The copy-on-write list lets a listener add or remove listeners during this loop without a
    // ConcurrentModificationException; the loop sees the list as it was when iteration began.
    for (LocationListener listener : listeners) {
      listener.onLocationChanged(location);
    }

    Intent locationIntent = new Intent("com.mapbox.mapboxsdk.telemetry.TelemetryLocationReceiver");
    // Limiting the broadcast to this app's package means only receivers in the same application
    // get the fix, under the extra key "location".
    locationIntent.setPackage(context.getPackageName());
    locationIntent.putExtra("location", location);
    context.sendBroadcast(locationIntent);
  }

  public Location getLastLocation() {
    return lastLocation;
  }

  /**
   * Duplicates are ignored, so a listener added twice is still called once per fix and one
   * removeListener call detaches it.
   */
  public void addListener(LocationListener listener){
    if(!listeners.contains(listener)){
      listeners.add(listener);
    }
  }

  public boolean removeListener(LocationListener listener){
    return listeners.remove(listener);
  }

  public boolean hasLocationPermission() {
    boolean hasPermission;
    // Either coarse or fine permission is enough to count as granted.
    if ((android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
      PackageManager.PERMISSION_GRANTED) ||
      (android.support.v4.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED)) {
      hasPermission = true;
    } else {
      hasPermission = false;
      Log.w("LocationServices", "Location Permissions Not Granted Yet.  Try again after requesting.");
    }

    return hasPermission;
  }
}

// Stand-in for the Mapbox Android SDK: receives fixes from LocationEngine.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

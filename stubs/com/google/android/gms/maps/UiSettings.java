// Stand-in for the Google Play services maps library: which map controls are on (the compass
// flag is only kept); the map shows or hides its buttons to match.
package com.google.android.gms.maps;

public final class UiSettings {
    private final GoogleMap map;
    private boolean compassEnabled = true;
    private boolean myLocationButtonEnabled = true;
    private boolean zoomControlsEnabled = true;

    UiSettings(GoogleMap map) {
        this.map = map;
    }

    /** Compass on or off. */
    public void setCompassEnabled(boolean enabled) {
        // The flag is only stored and no compass is drawn, while the real map shows one whenever
        // it is rotated or tilted.
        compassEnabled = enabled;
    }

    /** My-location button on or off (shown only while the my-location layer is on). */
    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        map.updateControls();
    }

    /** Zoom buttons on or off. */
    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        map.updateControls();
    }

    public boolean isCompassEnabled() {
        return compassEnabled;
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public boolean isZoomControlsEnabled() {
        return zoomControlsEnabled;
    }
}

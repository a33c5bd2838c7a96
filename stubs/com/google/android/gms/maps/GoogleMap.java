// Stand-in for the Google Play services maps library: draws no map; keeps what the app sets
// (camera, map type, markers, listeners) and works out the visible region from the camera and the
// size of its plain map view. The view holds only small zoom and my-location buttons.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    /** Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each zoom level. */
    private static final double TILE_SIZE_DP = 256;
    /** Used while the view has not been laid out yet. */
    private static final double DEFAULT_WIDTH_DP = 320;
    private static final double DEFAULT_HEIGHT_DP = 480;

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** The plain map view, shown by the map fragment. */
    final FrameLayout view;
    private final Button zoomInButton;
    private final Button zoomOutButton;
    private final Button myLocationButton;
    private final UiSettings uiSettings = new UiSettings(this);
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildingsEnabled;
    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationSource locationSource;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    /** Records each fix the location source hands to the my-location layer. */
    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            };

    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View button) {
            if (button == zoomInButton) {
                moveCamera(new CameraUpdate(null, Float.NaN, 1f));
            } else if (button == zoomOutButton) {
                moveCamera(new CameraUpdate(null, Float.NaN, -1f));
            } else if (button == myLocationButton) {
                // The listener may handle the press; otherwise the camera goes to the last fix.
                if (myLocationButtonClickListener != null
                        && myLocationButtonClickListener.onMyLocationButtonClick()) {
                    return;
                }
                if (myLocation != null) {
                    animateCamera(CameraUpdateFactory.newLatLng(
                            new LatLng(myLocation.getLatitude(), myLocation.getLongitude())));
                }
            }
        }
    };

    GoogleMap(Context context) {
        view = new FrameLayout(context);
        LinearLayout controls = new LinearLayout(context);
        controls.setOrientation(LinearLayout.VERTICAL);
        myLocationButton = addButton(controls, "\u25CE", "My location");
        zoomInButton = addButton(controls, "+", "Zoom in");
        zoomOutButton = addButton(controls, "-", "Zoom out");
        view.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        updateControls();
    }

    private Button addButton(LinearLayout controls, String text, String description) {
        Button button = new Button(controls.getContext());
        button.setText(text);
        button.setContentDescription(description);
        button.setOnClickListener(buttonListener);
        controls.addView(button);
        return button;
    }

    /** Shows the buttons whose UiSettings flags are on. */
    void updateControls() {
        int zoom = uiSettings.isZoomControlsEnabled() ? View.VISIBLE : View.GONE;
        zoomInButton.setVisibility(zoom);
        zoomOutButton.setVisibility(zoom);
        myLocationButton.setVisibility(myLocationEnabled && uiSettings.isMyLocationButtonEnabled()
                ? View.VISIBLE : View.GONE);
    }

    /** Moves the camera (zoom kept within the map's limits) and tells the camera listener. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.apply(camera);
        // The bounds here are fixed at 2..21; the real map's maximum depends on the map type and
        // can be lower, for example for satellite or terrain.
        camera = new CameraPosition(next.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom)));
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** Animates the camera; with nothing drawn this is the same as a move. */
    public void animateCamera(CameraUpdate update) {
        // Jumps at once and calls the camera listener before returning, unlike the real map, which
        // animates and reports the camera afterwards.
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Returns the smallest zoom level. */
    public float getMinZoomLevel() {
        // Always 2 here; the real minimum may vary between devices and map sizes.
        return MIN_ZOOM;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    /** Returns the map type. */
    public int getMapType() {
        return mapType;
    }

    /** Turns 3D buildings on or off. */
    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    /**
     * Turns the my-location layer on or off. On activates the location source, off deactivates
     * it.
     */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled == myLocationEnabled) {
            return;
        }
        // No permission check here: on the real map, enabling this without location permission
        // throws SecurityException.
        myLocationEnabled = enabled;
        // With no source set, no fixes ever arrive and getMyLocation stays null, while the real
        // map falls back to its own built-in location provider.
        if (locationSource != null) {
            if (enabled) {
                locationSource.activate(myLocationListener);
            } else {
                locationSource.deactivate();
            }
        }
        updateControls();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Returns the last fix given to the my-location layer, or null. */
    public Location getMyLocation() {
        return myLocation;
    }

    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled && locationSource != null) {
            locationSource.deactivate();
        }
        locationSource = source;
        if (myLocationEnabled && source != null) {
            source.activate(myLocationListener);
        }
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /** Returns the UI settings. */
    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Returns the projection for the current camera and view size. */
    public Projection getProjection() {
        float density = view.getResources().getDisplayMetrics().density;
        double widthDp = view.getWidth() > 0 ? view.getWidth() / density : DEFAULT_WIDTH_DP;
        double heightDp = view.getHeight() > 0 ? view.getHeight() / density : DEFAULT_HEIGHT_DP;
        double world = TILE_SIZE_DP * Math.pow(2, camera.zoom);

        // Vertical: Mercator y of the target, in dp from the top of the world.
        double sin = Math.sin(Math.toRadians(
                Math.max(-85.05112878, Math.min(85.05112878, camera.target.latitude))));
        double centerY = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
        double top = centerY - heightDp / 2;
        double bottom = centerY + heightDp / 2;
        // When the view reaches past the top or bottom edge of the world, it shows that pole too.
        double north = top <= 0 ? 90 : latitudeAt(top / world);
        double south = bottom >= world ? -90 : latitudeAt(bottom / world);

        // Horizontal: the view may be wider than the world, or cross the 180th meridian.
        double span = widthDp / world * 360;
        double west;
        double east;
        if (span >= 360) {
            west = -180;
            east = 180;
        } else {
            west = wrap(camera.target.longitude - span / 2);
            east = wrap(camera.target.longitude + span / 2);
        }
        return new Projection(new VisibleRegion(
                new LatLngBounds(new LatLng(south, west), new LatLng(north, east))));
    }

    private static double latitudeAt(double fractionFromTop) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * fractionFromTop))));
    }

    private static double wrap(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(markers, options);
    }

    /** The markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * Delivers a tap on a visible marker of this map to the marker click listener. If the listener
     * does not handle it (returns false), the map centers on the marker. Returns whether the
     * listener handled it.
     */
    public boolean clickMarker(Marker marker) {
        if (!markers.contains(marker) || !marker.isVisible()) {
            return false;
        }
        if (markerClickListener != null && markerClickListener.onMarkerClick(marker)) {
            return true;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        return false;
    }
}

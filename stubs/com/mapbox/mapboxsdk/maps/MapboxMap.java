// Stand-in for the Mapbox Android SDK: draws no map; keeps what the app sets (style, camera,
// zoom limits, marker views, listeners).
package com.mapbox.mapboxsdk.maps;

import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final UiSettings uiSettings = new UiSettings();
    private final List<MarkerView> markers = new ArrayList<>();
    private String styleUrl = "";
    private double minZoom = 0;
    private double maxZoom = 20;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0);
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private OnMarkerClickListener markerClickListener;

    MapboxMap() {
    }

    /** The style URL; "" until one is set. */
    public String getStyleUrl() {
        return styleUrl;
    }

    public void setStyleUrl(String url) {
        styleUrl = url;
    }

    public void setMinZoom(double zoom) {
        minZoom = zoom;
    }

    public double getMaxZoom() {
        return maxZoom;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera (zoom kept within the min and max zoom) and tells the camera listener. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition next = update.getCameraPosition(this);
        camera = new CameraPosition(next.target, Math.max(minZoom, Math.min(maxZoom, next.zoom)));
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    /** Animates the camera; with nothing drawn this is the same as a move. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public MarkerView addMarker(MarkerViewOptions options) {
        return new MarkerView(markers, options);
    }

    /** The marker views on the map, oldest first. */
    public List<MarkerView> getMarkerViews() {
        return new ArrayList<>(markers);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    /**
     * Delivers a tap on a visible marker of this map to the marker click listener; returns whether
     * the listener handled it.
     */
    public boolean clickMarker(MarkerView marker) {
        // The Mapbox SDK has no such call, since there the listener is reached through taps on the
        // drawn map; this stub offers it because it draws nothing to tap.
        return markers.contains(marker) && marker.isVisible() && markerClickListener != null
                && markerClickListener.onMarkerClick(marker);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}

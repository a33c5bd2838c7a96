// Stand-in for the Mapbox Android SDK: the map view is a plain FrameLayout that draws no map; it
// owns one MapboxMap and hands it out through getMapAsync.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapView(Context context, MapboxMapOptions options) {
        // The options are ignored in this stub, while the Mapbox SDK applies them to the new map,
        // such as its camera, style and UI settings.
        super(context);
    }

    // There is no renderer, so these lifecycle calls have nothing to start, stop or free,
    // except that onDestroy drops map callbacks not yet delivered.
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }

    /** Hands the map to the callback from the main looper, after the current call returns. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The map's marker views whose position lies inside the box. */
    public List<MarkerView> getMarkerViewsInBounds(LatLngBounds bounds) {
        List<MarkerView> inside = new ArrayList<>();
        for (MarkerView marker : map.getMarkerViews()) {
            if (marker.getPosition() != null && bounds.contains(marker.getPosition())) {
                inside.add(marker);
            }
        }
        return inside;
    }
}

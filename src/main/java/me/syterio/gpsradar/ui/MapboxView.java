/*
 * A Mapbox MapView subclass whose four constructors only forward to the matching super
 * constructor; its one change in behaviour is the marker query override below.
 */
package me.syterio.gpsradar.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

import java.util.List;

/**
 * MapView that widens every marker view query to the whole world
 * (latitude -90..90, longitude -180..180).
 */
public class MapboxView extends MapView {
    public MapboxView(Context context) {
        super(context);
    }

    public MapboxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapboxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MapboxView(Context context, MapboxMapOptions options) {
        super(context, options);
    }

    @Override
    public List<MarkerView> getMarkerViewsInBounds(LatLngBounds bbox) {

        // The union already spans all latitudes and longitudes, so whatever bbox the caller passes
        // no longer narrows the result.
        return super.getMarkerViewsInBounds(bbox.union(90.0, 180.0, -90.0, -180.0));
    }

}

/*
 * Shows a Google map with the device position, fed through a custom LocationSource, and overlays
 * one marker icon per satellite. A LocalServiceClient delivers location fixes and satellite lists.
 * While resumed, a main-thread runnable fires every 3 seconds and asks a background HandlerThread
 * to draw each satellite into a bitmap icon. The worker then posts back to the main thread, which
 * adds, moves or removes markers inside the visible region. The satellites list and markerIcons
 * are shared across those threads by reference swaps. onResume and onPause must stay paired: start
 * the loop, thread, listeners and binding, then stop all of them.
 */
package me.syterio.gpsradar.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.shapes.OvalShape;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.syterio.gpsradar.PermissionUtils;
import me.syterio.gpsradar.R;
import me.syterio.gpsradar.RadarUtils;
import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.service.LocalService;
import me.syterio.gpsradar.service.LocalServiceClient;
import me.syterio.gpsradar.ui.SatelliteView;
import me.syterio.gpsradar.util.CoordinateHelper;
import me.syterio.gpsradar.util.SatellitePlot;

public class GoogleMapFragment extends SupportMapFragment {
    /**
     * The position in this array is what the mapType field and the layer dialog use, so the dialog
     * item order must match this order.
     */
    private static final int[] mapTypes = { GoogleMap.MAP_TYPE_NONE, GoogleMap.MAP_TYPE_NORMAL,
            GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN, GoogleMap.MAP_TYPE_HYBRID };

    // Context & Handler
    private Context context;
    /**
     * mainHandler is created in onAttach on the thread that attaches the fragment. workerHandler
     * is rebuilt in every onResume on a fresh HandlerThread, because onPause quits the old thread.
     */
    private Handler mainHandler, workerHandler;
    private HandlerThread handlerThread;
    private SharedPreferences prefs;

    // My Location overlay
    private LocationSource.OnLocationChangedListener myLocationOverlay;
    /**
     * This stays null until onMapReady runs, so every use is guarded or reached only after the map
     * is ready.
     */
    private GoogleMap googleMap;
    /**
     * Holds an index into mapTypes read from the "map_type" preference (default 1), not a
     * GoogleMap constant passed through directly.
     */
    private int mapType;
    /**
     * Mirrors the "map_offset" preference. When true, fixes go through
     * CoordinateHelper.toAmapLocation before reaching the overlay.
     */
    private boolean offsetEnabled;

    /**
     * Built with registerListenersTask, which adds locationListener and satelliteListener to the
     * service.
     */
    private LocalServiceClient locationService;
    /**
     * Holds the raw, unconverted fix. It is set only while the overlay is active, and it gates the
     * offset menu item.
     */
    private Location lastLocation;
    private Toast toast;
    /**
     * When true, the next accepted fix animates the camera onto it. It starts true and is set true
     * again when the offset preference changes.
     */
    private boolean firstFix =  true;
    /**
     * Written by satelliteListener and read by both the worker and the main thread. Each reader
     * copies the reference into a local first, so a swap mid-loop cannot change the list it is
     * iterating.
     */
    private List<Satellite> satellites;

    // Satellite drawing resources
    private OvalShape satelliteShape;
    private Paint textPaint;
    /**
     * All sizes are in pixels, converted from dp in onAttach.
     */
    private float textSize, padding, textBaseline, centerX, satelliteSize, satelliteRadius;
    /**
     * Caches one SatelliteView per PRN across renders, and only renderSatellites on the worker
     * thread touches it.
     */
    private final SparseArray<SatelliteView> satelliteViews = new SparseArray<>();
    /**
     * Maps each PRN to its map marker and is used only on the main thread. When a marker is
     * removed, its slot is set to null rather than deleted.
     */
    private final SparseArray<Marker> markers = new SparseArray<>();
    /**
     * Replaced wholesale by each render, so updateMarkers never reads a half-built array.
     */
    private SparseArray<BitmapDescriptor> markerIcons = new SparseArray<>();
    /**
     * These paints are mutated per satellite during a render, so each SatelliteView receives its
     * own copies.
     */
    private Paint strokePaint, fillPaint, highlightPaint;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        mainHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        locationService =
                new LocalServiceClient(context, registerListenersTask);

        // Satellite drawing resources
        satelliteSize = RadarUtils.dpToPx(this.context, 26);
        // The canvas is translated by padding before drawing, so centerX (half the size) is the
        // middle of the drawn oval, not of the bitmap.
        satelliteRadius = satelliteSize / 2;
        satelliteShape = new OvalShape();
        satelliteShape.resize(satelliteSize, satelliteSize);
        textSize = RadarUtils.dpToPx(context, 12);
        padding = RadarUtils.dpToPx(context, 1);
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(RadarUtils.loadTypeface(context, "medium.otf"));
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(RadarUtils.dpToPx(context, 1));
        strokePaint.setStyle(Paint.Style.STROKE);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The alpha here is overwritten with 120 in renderSatellites before this paint is first
        // copied into a view.
        fillPaint.setAlpha(160);
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL);
        centerX = satelliteSize / 2;
        // Places the text baseline so the label sits vertically centred in the oval. For example,
        // a 26px oval, 12px text and a descent of 3px give (26 + 12 - 3) / 2 = 17.5.
        textBaseline = (satelliteSize + textSize - textPaint.descent()) / 2;
    }

    @Override
    public void onAttach(Activity activity) {
        // Only delegates. All setup lives in the Context overload.
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // We have an options menu
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The map arrives asynchronously; mapReadyCallback stores it and applies the stored map
        // type and listeners.
        getMapAsync(mapReadyCallback);
    }

    @Override
    public void onResume() {
        super.onResume();

        locationService.bind();
        // Posting is safe even though workerHandler is assigned below. The runnable runs on a
        // later pass of the main loop, after this method has finished creating the worker.
        mainHandler.post(periodicRedraw);

        // Create background handler
        handlerThread = new HandlerThread("GoogleMapFragment",
                Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        // Message 100 is the only one handled here: it means "render all satellite icons".
        workerHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case 100:
                        renderSatellites();
                        break;
                    default:
                        super.handleMessage(message);
                        break;
                }
            }
        };

        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // Calling with a null key loads both map type and offset. That branch does not replay
        // lastLocation or reset firstFix.
        prefsListener.onSharedPreferenceChanged(null, null);

        MobclickAgent.onPageStart("GoogleMapFragment");
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clearing mainHandler ends the periodicRedraw loop. Clearing workerHandler drops queued
        // renders, and quitSafely lets an already due message finish before the looper stops.
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);
        if(handlerThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                handlerThread.quitSafely();
            } else {
                handlerThread.quit();
            }
        }
        // Listeners are removed before unbinding, so no callbacks are left registered on the
        // client.
        locationService.removeSatelliteListener(satelliteListener);
        locationService.removeLocationListener(locationListener);
        locationService.unbind();

        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);

        MobclickAgent.onPageEnd("GoogleMapFragment");
    }

    // ----------------- Options Menu -----------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The offset toggle is shown only once a fix exists and toAmapLocation returns a non-null
        // conversion for it.
        menu.findItem(R.id.map_offset).setVisible(false);
        if (lastLocation != null &&
                CoordinateHelper.toAmapLocation(lastLocation) != null) {
            menu.findItem(R.id.map_offset).setVisible(true);
            menu.findItem(R.id.map_offset).setChecked(offsetEnabled);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // Change Map Layer
            case R.id.map_layer:
                // This item order must match mapTypes, because the checked position is used
                // directly as the index.
                String[] items = new String[5];
                items[0] = context.getString(R.string.layer_none);
                items[1] = context.getString(R.string.layer_normal);
                items[2] = context.getString(R.string.layer_satellite);
                items[3] = context.getString(R.string.layer_terrain);
                items[4] = context.getString(R.string.layer_hybrid);
                AlertDialog.Builder mapLayerDialog = new AlertDialog.Builder(context);
                mapLayerDialog.setTitle(context.getString(R.string.map_layer));
                // Preselects the current index. With a null click listener, the choice is read
                // only when OK is pressed.
                mapLayerDialog.setSingleChoiceItems(items, mapType, null);
                mapLayerDialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Get selected position
                            ListView lw = ((AlertDialog)dialog).getListView();
                            int action = lw.getCheckedItemPosition();
                            // Apply selection
                            if (googleMap != null) {
                                mapType = action;
                                applyMapType(mapTypes[action]);

                                // Store in preferences
                                SharedPreferences.Editor prefsEditor = prefs.edit();
                                // Saving fires prefsListener, which reads the same index back.
                                // applyMapType then skips the map because its type already
                                // matches.
                                prefsEditor.putInt("map_type", action);
                                if (Build.VERSION.SDK_INT >=
                                        Build.VERSION_CODES.GINGERBREAD) {
                                    prefsEditor.apply();
                                } else {
                                    prefsEditor.commit();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mapLayerDialog.setNegativeButton(context.getString(R.string.cancel), null);
                mapLayerDialog.show();
                break;
            // Change Map Offset
            case R.id.map_offset:
                // The new state is only persisted here. prefsListener reacts to the save by
                // updating offsetEnabled, setting firstFix and replaying lastLocation.
                item.setChecked(!item.isChecked());
                boolean checked = item.isChecked();

                // Save preference
                if (prefs != null) {
                    SharedPreferences.Editor prefsEditor = prefs.edit();
                    prefsEditor.putBoolean("map_offset", checked);
                    if (Build.VERSION.SDK_INT >=
                            Build.VERSION_CODES.GINGERBREAD) {
                        prefsEditor.apply();
                    } else {
                        prefsEditor.commit();
                    }
                }
                break;
        }

        // Falls through to super for every item, including the two handled above.
        return super.onOptionsItemSelected(item);
    }
    // ------------------------------------------------
    // Paint satellites
    private void renderSatellites() {
        // Runs on the worker thread via message 100. It rebuilds every icon on each call,
        // including icons that did not change.
        List<Satellite> satelliteList = satellites;
        if (satelliteList != null) {
            // Icons are collected in a fresh array and published at the end, so the main thread
            // sees either the old set or the complete new one.
            SparseArray<BitmapDescriptor> icons = new SparseArray<>();
            for (Satellite satellite : satelliteList) {
                if (satellite != null) {
                    int prn = satellite.prn;

                    // Colors
                    if (mapType == GoogleMap.MAP_TYPE_SATELLITE ||
                            mapType == GoogleMap.MAP_TYPE_HYBRID) {
                        textPaint.setColor(SatellitePlot
                                .lightColorForConstellation(prn, satellite.usedInFix));
                        textPaint.setShadowLayer(1, 0, 1, Color.parseColor("#666666"));
                    } else {
                        textPaint.setColor(SatellitePlot
                                .darkColorForConstellation(prn, satellite.usedInFix));
                        if (satellite.usedInFix) {
                            textPaint.setShadowLayer(1, 0, 1, Color.parseColor("#666666"));
                        } else {
                            textPaint.setShadowLayer(1, 0, 1, Color.parseColor("#FFFFFF"));
                        }
                    }

                    // Get satellite view
                    SatelliteView satelliteView = satelliteViews.get(prn);
                    // A view is created once per PRN. Fill, highlight and stroke colours are fixed
                    // at that point; later renders only update the signal bounds and text paint.
                    if (satelliteView == null) {
                        // Create a new view
                        fillPaint.setColor(SatellitePlot.brightColorForConstellation(prn));
                        fillPaint.setAlpha(120);
                        highlightPaint = new Paint(fillPaint);
                        highlightPaint.setAlpha(220);
                        strokePaint.setColor(SatellitePlot.brightColorForConstellation(prn));
                        satelliteView = new SatelliteView(satelliteShape,
                                centerX, textBaseline, Integer.toString(prn),
                                satellite.signalBounds[0], satellite.signalBounds[1],
                                new Paint(textPaint), new Paint(fillPaint),
                                new Paint(highlightPaint), new Paint(strokePaint));

                        // Put view in sparse array
                        satelliteViews.put(prn, satelliteView);
                    } else {
                        satelliteView.update(satellite.signalBounds[0], satellite.signalBounds[1],
                                new Paint(textPaint));
                    }

                    // Draw view onto a bitmap
                    int width = (int)(satelliteSize + 2 * padding);
                    int height = (int)(satelliteSize + 2 * padding);
                    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.translate(padding, padding);
                    satelliteView.draw(canvas);

                    // Convert bitmap into BitmapDescriptor
                    icons.put(prn, BitmapDescriptorFactory.fromBitmap(bitmap));
                }
            }

            // Publishes the finished icon set by swapping the reference.
            markerIcons = icons;

            // Marker objects are created and changed only from the main thread, so the update is
            // posted there.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateMarkers();
                }
            });
        }
    }

    /**
     * Runs on the main thread, from the worker's posted runnable and from every camera change.
     * Markers are placed relative to lastLocation.
     */
    private void updateMarkers() {
        List<Satellite> satelliteList = satellites;
        if (satelliteList != null) {
            List<Integer> usedMarkers = new ArrayList<>();

            SparseArray<BitmapDescriptor> icons = markerIcons;
            if (icons != null) {
                // Update markers based on satellites
                for (Satellite satellite : satelliteList) {
                    if (satellite != null) {
                        int prn = satellite.prn;
                        BitmapDescriptor icon = icons.get(prn);
                        if (icon != null) {
                            // Get marker from map markers
                            LatLng location = SatellitePlot.satelliteLocation(
                                    lastLocation, satellite);
                            // Only satellites whose computed position falls inside the current
                            // visible bounds keep a marker. Any other satellite is treated as
                            // unused below.
                            if (location != null &&
                                    (googleMap != null && googleMap
                                            .getProjection().getVisibleRegion().latLngBounds.contains(location))) {
                                usedMarkers.add(prn);

                                Marker stateMarker = markers.get(prn);
                                // A null slot covers both a PRN seen for the first time and one
                                // whose marker was removed earlier. In both cases a new marker is
                                // added.
                                if (stateMarker == null) {
                                    // Marker is not found, add marker onto map
                                    stateMarker = googleMap.addMarker(
                                            new MarkerOptions()
                                                    .position(location)
                                                    .anchor(0.5f, 0.5f)
                                                    .icon(icon));
                                    markers.put(prn, stateMarker);
                                } else {
                                    // Marker is found, update its location and icon
                                    stateMarker.setPosition(location);
                                    stateMarker.setIcon(icon);
                                }
                            }
                        }
                    }
                }

                // Hide unused markers
                for (int index = 0; index < markers.size(); index++) {
                    int prn = markers.keyAt(index);
                    if (!usedMarkers.contains(prn)) {
                        // Hide marker
                        Marker stateMarker = markers.get(prn);
                        if (stateMarker != null) {
                            stateMarker.setVisible(false);
                            stateMarker.remove();
                        }
                        markers.put(prn, null);
                    }
                }
            }
        }
    }

    // Periodically update views
    private final Runnable periodicRedraw = new Runnable() {
        @Override
        public void run() {
            // Requests a render, then reposts itself every 3000 ms until onPause clears the main
            // handler.
            workerHandler.sendEmptyMessage(100);
            mainHandler.postDelayed(this, 3000L);
        }
    };

    // Register location and satellite listeners
    private final Runnable registerListenersTask = new Runnable() {
        @Override
        public void run() {
            locationService.addLocationListener(locationListener);
            locationService.addSatelliteListener(satelliteListener);
        }
    };

    // Location listener
    private final LocalService.PositionListener
            locationListener = new LocalService.PositionListener() {
        @Override
        public void onLocation(final Location location) {
            // Work is posted to mainHandler, so lastLocation, the overlay and the camera are all
            // touched from that handler's thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Fixes are ignored until the overlay is activated, and lastLocation only
                    // updates then. A null location, as the offset toggle replays before any
                    // fix, is dropped.
                    if (myLocationOverlay != null && location != null) {
                        lastLocation = location;

                        // Uses the raw fix whenever the offset is off or the conversion returns
                        // null.
                        Location offsetLocation = null;
                        if (offsetEnabled) {
                            offsetLocation = CoordinateHelper.toAmapLocation(location);
                        }
                        // Determine final location
                        if (offsetLocation == null) {
                            offsetLocation = location;
                        }

                        // Set my location
                        myLocationOverlay.onLocationChanged(offsetLocation);

                        // Center on first fix
                        if (firstFix) {
                            // The offset toggle sets firstFix again, so the camera re-centers
                            // after it.
                            firstFix = false;

                            // Move camera to last location
                            googleMap.animateCamera(CameraUpdateFactory
                                    .newLatLng(CoordinateHelper.toGoogleLatLng(offsetLocation)));
                        }
                    }
                }
            });
        }
    };

    // Satellite listener
    private final LocalService.SatelliteListener
            satelliteListener = new LocalService.SatelliteListener() {
        @Override
        public void onSatellites(List<Satellite> satellites) {
            // Only swaps the reference. The new list is drawn on the next periodic render, at most
            // about 3 seconds later.
            GoogleMapFragment.this.satellites = satellites;
        }
    };

    // My Location Overlay Listener
    private final LocationSource
            overlayListener = new LocationSource() {
        @Override
        public void activate(LocationSource.OnLocationChangedListener overlay) {
            // The map hands over its overlay callback here once the my-location layer is on. Until
            // then, incoming fixes are ignored.
            myLocationOverlay = overlay;
        }

        @Override
        public void deactivate() {
            myLocationOverlay = null;
        }
    };

    // My Location Button Listener
    private final GoogleMap.OnMyLocationButtonClickListener
            myLocationButtonListener = new GoogleMap.OnMyLocationButtonClickListener() {
        @Override
        public boolean onMyLocationButtonClick() {
            if (googleMap != null) {
                // Zooms to the map's minimum zoom level on the map's current location. Returning
                // true suppresses the default button behaviour.
                Location location = googleMap.getMyLocation();
                if (location != null) {
                    googleMap.animateCamera(CameraUpdateFactory
                            .newLatLngZoom(CoordinateHelper.toGoogleLatLng(location),
                                    googleMap.getMinZoomLevel()));
                }
            }
            return true;
        }
    };

    // Camera Change Listener
    private final GoogleMap.OnCameraChangeListener
            cameraChangeListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            // Re-running updateMarkers on each camera move adds markers entering the view and
            // removes those leaving it, using the icons already built.
            updateMarkers();
        }
    };

    // Map Ready Callback
    private final OnMapReadyCallback mapReadyCallback =
            new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    try {
                        if (googleMap != null) {
                            GoogleMapFragment.this.googleMap = googleMap;
                            // Update map center
                            googleMap.moveCamera(CameraUpdateFactory
                                    .newLatLngZoom(CoordinateHelper.DEFAULT_CENTER, googleMap.getMinZoomLevel()));

                            // UI settings
                            googleMap.setMapType(mapTypes[mapType]); // Map type
                            googleMap.setBuildingsEnabled(true);
                            googleMap.setLocationSource(overlayListener); // My Location overlay listener
                            googleMap.setOnMyLocationButtonClickListener(myLocationButtonListener); // My Location button listener
                            googleMap.setOnCameraChangeListener(cameraChangeListener); // Camera Change Listener
                            googleMap.setOnMarkerClickListener(markerClickListener); // Marker Click Listener

                            // Enable my location layer
                            if (PermissionUtils
                                    .hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                                try {
                                    googleMap.setMyLocationEnabled(true);
                                } catch (SecurityException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Enable UI controls
                            UiSettings googleMapUiSettings = googleMap.getUiSettings();
                            if (googleMapUiSettings != null) {
                                googleMapUiSettings.setZoomControlsEnabled(true);
                                googleMapUiSettings.setMyLocationButtonEnabled(true);
                                googleMapUiSettings.setCompassEnabled(true);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

    // Preferences listener
    private final SharedPreferences.OnSharedPreferenceChangeListener
            prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                if (prefs != null) {
                    // ------------ Map type ------------
                    if (key == null || key.equals("map_type")) {
                        mapType = prefs.getInt("map_type", 1);
                        applyMapType(mapTypes[mapType]);
                    }
                    // ------------ Map offset ------------
                    if (key == null || key.equals("map_offset")) {
                        offsetEnabled = prefs.getBoolean("map_offset", false);
                        // Update map offset
                        if (key != null) {
                            firstFix = true;
                            locationListener.onLocation(lastLocation);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    // Marker Click Listener
    private final GoogleMap.OnMarkerClickListener markerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(final Marker marker) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LatLng latLng = marker.getPosition();
                        if (latLng != null) {
                            String latText = getString(R.string.lat);
                            String lngText = getString(R.string.lng);
                            showToast(String.format(Locale.US, "%s: %.6f, %s: %.6f",
                                    latText, latLng.latitude, lngText, latLng.longitude));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return false;
        }
    };
    /**
     * Does nothing when the map is missing or already shows this type. Otherwise it asks the
     * worker to re-render, because label colours depend on the layer.
     */
    private void applyMapType(int googleMapType) {
        try {
            if (googleMap != null && googleMap.getMapType() != googleMapType) {
                googleMap.setMapType(googleMapType);
                // Update satellite locations
                if (workerHandler != null) {
                    workerHandler.sendEmptyMessage(100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Cancels the previous toast so rapid marker taps replace the message instead of queueing
     * several.
     */
    private void showToast(String text) {
        if (text != null) {
            if (toast != null) toast.cancel();
            toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}

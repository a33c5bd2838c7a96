/*
 * Shows a map with a satellite marker for each entry in the latest satellite list, placed relative
 * to the last location fix, plus custom zoom and my-location buttons. onAttach builds the handler,
 * preferences, service client and paints; onActivityCreated configures the map; onResume binds the
 * service, starts a 3-second ticker and a background HandlerThread. Each tick, the worker renders
 * a bitmap icon per satellite into a fresh icons array and posts updateMarkers to the main thread,
 * which adds, moves or removes markers. Fixes reach the map's location layer through
 * locationSource, optionally converted by CoordinateHelper.toAmapLocation when the "map_offset"
 * preference is on. onPause undoes everything onResume set up.
 */
package me.syterio.gpsradar.map;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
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

public class AMapFragment extends SupportMapFragment {

    /**
     * Indexed by layerIndex, which comes from the "amap_type" preference or the layer dialog's
     * checked row. The dialog lists normal then satellite, matching this array's order.
     */
    private static final int[] mapTypes = { AMap.MAP_TYPE_NORMAL, AMap.MAP_TYPE_SATELLITE };

    private Context context;

    private Handler mainHandler;

    /**
     * Index into mapTypes. It stays 0 until onResume loads the stored preference.
     */
    private int layerIndex;

    /**
     * Mirrors the "map_offset" preference. When true, each fix goes through
     * CoordinateHelper.toAmapLocation before it reaches the map.
     */
    private boolean mapOffset;

    /**
     * One-shot flag: the next fix delivered to the map also recenters the camera, then the flag is
     * cleared. A real change to the offset setting sets it again, so the view jumps to the newly
     * shifted position.
     */
    private boolean centerOnNextFix = true;

    /**
     * Raw, unconverted fix. It feeds satellite marker placement and decides whether the offset
     * menu item is shown.
     */
    private Location lastLocation;

    /**
     * Written by the satellite listener and read on both the worker and main threads. Each reader
     * copies the reference into a local first, so one pass works on a single list.
     */
    private List<Satellite> satellites;

    /**
     * Replaced wholesale by refreshSatelliteMarkers rather than edited in place, so updateMarkers
     * always reads a finished set of icons keyed by prn.
     */
    private SparseArray<BitmapDescriptor> icons = new SparseArray<BitmapDescriptor>();

    /**
     * Markers now on the map, keyed by prn. A prn that drops out of view has its entry set to
     * null, so a new marker is added for it when it returns.
     */
    private final SparseArray<Marker> markers = new SparseArray<Marker>();

    /**
     * One view per prn, built once with its constellation colours. Later passes only update its
     * signal bounds and text paint.
     */
    private final SparseArray<SatelliteView> satelliteViews = new SparseArray<SatelliteView>();

    /**
     * Created fresh in each onResume and quit in onPause, because a thread that has quit cannot be
     * started again.
     */
    private HandlerThread workerThread;

    private Handler workerHandler;

    private SharedPreferences prefs;

    private Toast toast;

    private LocalServiceClient tracker;

    private View mapView;

    private AMap map;

    private ImageButton btnMyLocation;

    private ImageButton btnZoomDown;

    private ImageButton btnZoomUp;

    private Paint textPaint;

    private Paint strokePaint;

    private Paint fillPaint;

    private Paint highlightPaint;

    private OvalShape markerShape;

    private LocationSource.OnLocationChangedListener locationListener;

    /**
     * Shared by the three overlay buttons and dispatched on view id.
     */
    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view != null) {
                switch (view.getId()) {
                    case R.id.btn_my_location:
                        moveToMyLocation();
                        break;
                    case R.id.btn_zoom_up:
                        zoomIn();
                        break;
                    case R.id.btn_zoom_down:
                        zoomOut();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * This and the sizes below are in pixels, set once in onAttach from dp values.
     */
    private float markerSize;

    private float markerRadius;

    private float centerOffset;

    private float textSize;

    private float textBaseline;

    private float padding;

    /**
     * Passed to LocalServiceClient in onAttach. It registers both listeners, and onPause removes
     * them again.
     */
    private final Runnable trackerCallback = new Runnable() {
        @Override
        public void run() {
            tracker.addLocationListener(locationCallback);
            tracker.addSatelliteListener(satelliteCallback);
        }
    };

    /**
     * Reschedules itself every 3000 ms and asks the worker to rebuild icons. It is first posted in
     * onResume before workerHandler exists, but runs only after onResume returns, when the handler
     * is set. Clearing mainHandler in onPause stops it.
     */
    private final Runnable refreshTicker = new Runnable() {
        @Override
        public void run() {
            workerHandler.sendEmptyMessage(100);
            mainHandler.postDelayed(this, 3000L);
        }
    };

    /**
     * Hops to the main thread, because the map and its listener are used there. A fix that arrives
     * while the location layer is inactive (locationListener null) is dropped, and lastLocation is
     * left unchanged. prefListener also calls this directly to re-send lastLocation.
     */
    private final LocalService.PositionListener locationCallback = new LocalService.PositionListener() {
        @Override
        public void onLocation(final Location location) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (locationListener != null && location != null) {
                        lastLocation = location;
                        Location adjustedLocation = null;
                        // If the offset conversion returns null, the raw fix is used instead.
                        if (mapOffset) {
                            adjustedLocation = CoordinateHelper.toAmapLocation(location);
                        }
                        if (adjustedLocation == null) {
                            adjustedLocation = location;
                        }
                        locationListener.onLocationChanged(adjustedLocation);
                        if (centerOnNextFix) {
                            centerOnNextFix = false;
                            map.moveCamera(CameraUpdateFactory.changeLatLng(CoordinateHelper.toAmapLatLngFromLocation(adjustedLocation)));
                        }
                    }
                }
            });
        }
    };

    /**
     * Only stores the list. Drawing waits for the next ticker pass, so changes show within about 3
     * s.
     */
    private final LocalService.SatelliteListener satelliteCallback = new LocalService.SatelliteListener() {
        @Override
        public void onSatellites(List<Satellite> sats) {
            satellites = sats;
        }
    };

    /**
     * The map hands its listener over through activate. Fixes reach the map's location dot only
     * while a listener is held.
     */
    private final LocationSource locationSource = new LocationSource() {
        @Override
        public void activate(OnLocationChangedListener listener) {
            locationListener = listener;
        }

        @Override
        public void deactivate() {
            locationListener = null;
        }
    };

    /**
     * Keeps the zoom buttons in step with gestures. For example, reaching max zoom disables
     * zoom-in and enables zoom-out. The third branch re-enables both only when one of them is off.
     */
    private final AMap.OnCameraChangeListener cameraListener = new AMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            if (btnZoomUp != null && btnZoomDown != null && cameraPosition != null) {
                float curZoom = cameraPosition.zoom;
                if (curZoom >= map.getMaxZoomLevel()) {
                    btnZoomUp.setEnabled(false);
                    btnZoomDown.setEnabled(true);
                } else if (curZoom <= map.getMinZoomLevel()) {
                    btnZoomUp.setEnabled(true);
                    btnZoomDown.setEnabled(false);
                } else if (!btnZoomUp.isEnabled() || !btnZoomDown.isEnabled()) {
                    btnZoomUp.setEnabled(true);
                    btnZoomDown.setEnabled(true);
                }
            }
        }

        @Override
        public void onCameraChangeFinish(CameraPosition cameraPosition) {
            // Markers exist only inside the visible bounds, so a finished pan or zoom needs a new
            // placement pass.
            updateMarkers();
        }
    };

    /**
     * onResume calls this with a null key to load both settings at once. A real change to
     * "map_offset" also re-sends the last fix and recenters the camera.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        @SuppressWarnings("ConstantConditions")
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                if (prefs == null) return;
                if (key == null || key.equals("amap_type")) {
                    layerIndex = prefs.getInt("amap_type", 0);
                    // applyMapType acts only when the type differs, and then triggers an icon
                    // rebuild, because text colours depend on the layer.
                    applyMapType(mapTypes[layerIndex]);
                }
                if (key == null || key.equals("map_offset")) {
                    mapOffset = prefs.getBoolean("map_offset", false);
                    // Skipped on the initial load with a null key. If lastLocation is null, the
                    // re-sent call does nothing, because the callback checks for null.
                    if (key != null) {
                        centerOnNextFix = true;
                        locationCallback.onLocation(lastLocation);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Returning true consumes the click, so the map's default marker behaviour does not run. The
     * camera move and toast are posted to the main thread.
     */
    private final AMap.OnMarkerClickListener markerClickListener = new AMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(final Marker marker) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        LatLng latLng = marker.getPosition();
                        if (map != null && latLng != null) {
                            map.moveCamera(CameraUpdateFactory.changeLatLng(latLng));
                            // Locale.US keeps the decimal point as '.' on any device locale. Each
                            // coordinate is shown with six decimals.
                            showToast(String.format(Locale.US, "%s: %.6f, %s: %.6f",
                                    getString(R.string.lat), latLng.latitude, getString(R.string.lng), latLng.longitude));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            return true;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        mainHandler = new Handler();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        tracker = new LocalServiceClient(context, trackerCallback);

        markerSize = RadarUtils.dpToPx(context, 26f);
        markerRadius = markerSize / 2f;
        markerShape = new OvalShape();
        markerShape.resize(markerSize, markerSize);

        textSize = RadarUtils.dpToPx(context, 12f);
        padding = RadarUtils.dpToPx(context, 1f);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(RadarUtils.loadTypeface(context, "medium.otf"));

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(RadarUtils.dpToPx(context, 1f));
        strokePaint.setStyle(Paint.Style.STROKE);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setAlpha(160);
        fillPaint.setStrokeWidth(0.0f);
        fillPaint.setStyle(Paint.Style.FILL);

        // The marker centre sits half a marker from the bitmap's drawing origin.
        centerOffset = markerSize / 2f;
        // Vertical text position inside the marker. For example, at density 2 markerSize is 52 px
        // and textSize is 24 px, giving (52 + 24 - descent) / 2 = 38 - descent/2.
        textBaseline = (markerSize + textSize - textPaint.descent()) / 2f;
    }

    @Override
    public void onAttach(Activity activity) {
        // Older overload, which only delegates.
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Enables the layer and offset items from R.menu.map.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map's own view is inserted at index 0, so the layout's buttons, added later, draw
        // above it.
        mapView = super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        ((RelativeLayout)v.findViewById(R.id.map_container)).addView(mapView, 0);

        btnMyLocation = (ImageButton)v.findViewById(R.id.btn_my_location);
        btnZoomDown = (ImageButton)v.findViewById(R.id.btn_zoom_down);
        btnZoomUp = (ImageButton)v.findViewById(R.id.btn_zoom_up);
        bindClickListeners(btnMyLocation, btnZoomDown, btnZoomUp);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // getMap can return null. All setup is then skipped, and every other method checks map
            // before using it.
            map = getMap();
            if (map != null) {
                // Map labels follow the device language
                if (Locale.getDefault().getLanguage().equalsIgnoreCase("zh")) {
                    map.setMapLanguage(AMap.CHINESE);
                } else {
                    map.setMapLanguage(AMap.ENGLISH);
                }

                // At this point layerIndex is still its initial value. The stored layer is applied
                // when onResume reloads preferences.
                map.setMapType(mapTypes[layerIndex]);
                map.setOnCameraChangeListener(cameraListener);
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(CoordinateHelper.toAmapLatLng(CoordinateHelper.DEFAULT_CENTER), map.getMinZoomLevel()));
                map.setLocationSource(locationSource);
                map.setOnMarkerClickListener(markerClickListener);
                // Enabling the location layer needs fine location permission. A SecurityException
                // is caught anyway.
                if (PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    try {
                        map.setMyLocationEnabled(true);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                }

                MyLocationStyle locStyle = new MyLocationStyle();
                locStyle.myLocationIcon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(
                        context.getResources(), R.drawable.ic_bluedot)));
                locStyle.strokeWidth(RadarUtils.dpToPx(context, 1f));
                locStyle.radiusFillColor(Color.parseColor("#3364B5F6"));
                locStyle.strokeColor(Color.parseColor("#3364B5F6"));
                map.setMyLocationStyle(locStyle);

                UiSettings mapUiSettings = map.getUiSettings();
                if (mapUiSettings != null) {
                    // The map's built-in buttons are hidden because this fragment supplies its
                    // own.
                    mapUiSettings.setMyLocationButtonEnabled(false);
                    mapUiSettings.setZoomControlsEnabled(false);
                    mapUiSettings.setAllGesturesEnabled(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Binding lets the client run trackerCallback, which registers the listeners.
        tracker.bind();
        mainHandler.post(refreshTicker);

        workerThread = new HandlerThread("AMapFragment", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        refreshSatelliteMarkers();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(prefListener);
        // Loads both preferences. It must follow workerHandler creation, so a layer change here
        // can queue an icon rebuild.
        prefListener.onSharedPreferenceChanged(null, null);

        MobclickAgent.onPageStart("AMapFragment");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops refreshTicker and any pending marker updates or camera moves.
        mainHandler.removeCallbacksAndMessages(null);
        workerHandler.removeCallbacksAndMessages(null);

        if (workerThread != null) {
            // quitSafely exists only from API 18; older devices use quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                workerThread.quitSafely();
            } else {
                workerThread.quit();
            }
        }

        // Listeners are removed before unbinding, which mirrors the setup order in onResume.
        tracker.removeSatelliteListener(satelliteCallback);
        tracker.removeLocationListener(locationCallback);
        tracker.unbind();
        prefs.unregisterOnSharedPreferenceChangeListener(prefListener);

        MobclickAgent.onPageEnd("AMapFragment");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.map, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The offset item is shown only when a fix exists and toAmapLocation can convert it.
        menu.findItem(R.id.map_offset).setVisible(false);
        if (lastLocation != null && CoordinateHelper.toAmapLocation(lastLocation) != null) {
            menu.findItem(R.id.map_offset).setVisible(true);
            menu.findItem(R.id.map_offset).setChecked(mapOffset);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.map_layer:
            {
                String items[] =  {
                        context.getString(R.string.layer_normal),
                        context.getString(R.string.layer_satellite),
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.map_layer));
                // A null item listener means tapping a row only moves the check. The choice is
                // read when OK is pressed.
                builder.setSingleChoiceItems(items, layerIndex, null);
                builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        try {
                            int selectedPosition = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition();
                            if (map != null) {
                                layerIndex = selectedPosition;
                                applyMapType(mapTypes[selectedPosition]);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("amap_type", selectedPosition);
                                // apply writes asynchronously from API 9; older devices fall back
                                // to a blocking commit.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                    editor.apply();
                                } else {
                                    editor.commit();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(context.getString(R.string.cancel), null);
                builder.show();
                break;
            }
            case R.id.map_offset:
            {
                // Flips the check and stores it. While resumed, the preference listener then
                // updates mapOffset and recenters on the last fix.
                menuItem.setChecked(!menuItem.isChecked());
                boolean newValue = menuItem.isChecked();
                if (prefs != null) {
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("map_offset", newValue);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                        edit.apply();
                    } else {
                        edit.commit();
                    }
                }
                break;
            }
            default:
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    private void bindClickListeners(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(buttonListener);
            }
        }
    }

    private void moveToMyLocation() {
        if (map != null) {
            // This is the fix the map's location layer received, possibly already offset. The
            // camera moves there at the minimum zoom level.
            Location location = map.getMyLocation();
            if (location != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(CoordinateHelper.toAmapLatLngFromLocation(location), map.getMinZoomLevel()));
            }
        }
    }

    /**
     * Predicts whether one step reaches the limit. For example, zoom 4 with min 3 gives 3 <= 3, so
     * zoom-out is disabled before the move.
     */
    private void zoomOut() {
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();
            if (cameraPosition != null) {
                if (!btnZoomUp.isEnabled()) {
                    btnZoomUp.setEnabled(true);
                }
                if (cameraPosition.zoom - 1 <= map.getMinZoomLevel()) {
                    btnZoomDown.setEnabled(false);
                }
                map.moveCamera(CameraUpdateFactory.zoomBy(-1f));
            }
        }
    }

    private void zoomIn() {
        if (map != null) {
            CameraPosition cameraPosition = map.getCameraPosition();
            if (cameraPosition != null) {
                if (!btnZoomDown.isEnabled()) {
                    btnZoomDown.setEnabled(true);
                }
                // For example, zoom 18 with max 19 gives 19 >= 19, so zoom-in is disabled before
                // the move.
                if (cameraPosition.zoom + 1 >= map.getMaxZoomLevel()) {
                    btnZoomUp.setEnabled(false);
                }
                map.moveCamera(CameraUpdateFactory.zoomBy(1f));
            }
        }
    }

    /**
     * Runs on the worker thread. For each satellite it picks a text colour by layer (light on the
     * satellite layer, dark otherwise), creates or updates its SatelliteView, and draws it into a
     * square bitmap markerSize + 2 * padding wide. For example, 52 + 2 * 2 = 56 px.
     */
    private void refreshSatelliteMarkers() {
        List<Satellite> sats = satellites;
        if (sats != null) {
            final SparseArray<BitmapDescriptor> newIcons = new SparseArray<BitmapDescriptor>();
            for (Satellite satellite : sats) {
                if (satellite != null) {
                    int id = satellite.prn;
                    if (mapTypes[layerIndex] == AMap.MAP_TYPE_SATELLITE || mapTypes[layerIndex] == 4) {
                        textPaint.setColor(SatellitePlot.lightColorForConstellation(id, satellite.usedInFix));
                        textPaint.setShadowLayer(1, 0, 1, Color.parseColor("#666666"));
                    } else {
                        textPaint.setColor(SatellitePlot.darkColorForConstellation(id, satellite.usedInFix));
                        if (satellite.usedInFix) {
                            textPaint.setShadowLayer(1, 0, 1, Color.parseColor("#666666"));
                        } else {
                            textPaint.setShadowLayer(1, 0, 1, Color.parseColor("#FFFFFF"));
                        }
                    }
                    SatelliteView sv = satelliteViews.get(id);
                    if (sv == null) {
                        // setColor also replaces alpha, so alpha is set again right after.
                        fillPaint.setColor(SatellitePlot.brightColorForConstellation(id));
                        fillPaint.setAlpha(120);

                        // Same colour as the fill, but with alpha 220 instead of 120.
                        highlightPaint = new Paint(fillPaint);
                        highlightPaint.setAlpha(220);

                        strokePaint.setColor(SatellitePlot.brightColorForConstellation(id));

                        // The view gets its own Paint copies, because the shared paints are
                        // changed again for each later satellite.
                        sv = new SatelliteView(markerShape, centerOffset, textBaseline, Integer.toString(id),
                                satellite.signalBounds[0], satellite.signalBounds[1],
                                new Paint(textPaint), new Paint(fillPaint), new Paint(highlightPaint), new Paint(strokePaint));
                        satelliteViews.put(id, sv);
                    } else {
                        sv.update(satellite.signalBounds[0], satellite.signalBounds[1], new Paint(textPaint));
                    }

                    Bitmap marker = Bitmap.createBitmap((int)(markerSize + padding * 2),
                            (int)(markerSize + padding * 2), Bitmap.Config.ARGB_8888);
                    Canvas cv = new Canvas(marker);
                    // Shifts drawing by padding, centring the marker with a padding-wide margin on
                    // each side.
                    cv.translate(padding, padding);
                    sv.draw(cv);

                    newIcons.put(id, BitmapDescriptorFactory.fromBitmap(marker));
                }
            }
            // The finished set is published with a single reference assignment; placement is then
            // posted to the main thread.
            icons = newIcons;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateMarkers();
                }
            });
        }
    }

    /**
     * Runs on the main thread. Each satellite's map position is computed from lastLocation;
     * satellites with an icon and a position inside the visible bounds get a marker added or
     * moved. A satellite that arrived after the last rebuild has no icon yet and waits for the
     * next tick.
     */
    private void updateMarkers() {
        List<Satellite> sats = satellites;
        if (sats != null) {
            List<Integer> ids = new ArrayList<Integer>();
            final SparseArray<BitmapDescriptor> localIcons = icons;
            if (localIcons != null) {
                for (Satellite sat : sats) {
                    if (sat != null) {
                        int id = sat.prn;
                        BitmapDescriptor icon = localIcons.get(id);
                        if (icon != null) {
                            LatLng coord = CoordinateHelper.toAmapLatLng(SatellitePlot.satelliteLocation(lastLocation, sat));
                            if (coord != null && map != null && map.getProjection().getVisibleRegion().latLngBounds.contains(coord)) {
                                ids.add(id);
                                Marker marker = markers.get(id);
                                if (marker == null) {
                                    marker = map.addMarker(new MarkerOptions().position(coord)
                                            .anchor(0.5f, 0.5f).icon(icon));
                                    markers.put(id, marker);
                                } else {
                                    marker.setPosition(coord);
                                    marker.setIcon(icon);
                                }
                            }
                        }
                    }
                }
                // Second pass: any prn not placed this round loses its marker, and its slot is
                // nulled.
                for (int i = 0; i < markers.size(); i++) {
                    int id = markers.keyAt(i);
                    if (!ids.contains(id)) {
                        Marker m = markers.get(id);
                        if (m != null) {
                            m.setVisible(false);
                            m.remove();
                        }
                        markers.put(id, null);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the type already matches, so reloading an unchanged preference queues no
     * rebuild.
     */
    private void applyMapType(int type) {
        try {
            if (map != null && map.getMapType() != type) {
                map.setMapType(type);
                if (workerHandler != null) {
                    workerHandler.sendEmptyMessage(100);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the previous toast, so repeated marker taps replace the message rather than queueing
     * it.
     */
    private void showToast(String str) {
        if (str != null) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(context, str, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}

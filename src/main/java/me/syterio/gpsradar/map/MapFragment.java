/*
 * Draws GNSS satellites as markers on a Mapbox map around the last known position, with a separate
 * marker for that position. The service listeners replace the satellite list and the location.
 * Every 3 seconds a main-thread tick asks a background HandlerThread to render one bitmap icon per
 * satellite in buildIcons. buildIcons swaps in a new icon array and posts updateMarkers to the
 * main thread, which adds, moves or removes map markers. Camera changes also run updateMarkers and
 * keep the zoom buttons' enabled state in step with the zoom. onResume creates the worker thread,
 * binds the service and applies the style stored under "mapbox_type"; onPause stops all of these,
 * so icon builds only run between the two calls.
 */
package me.syterio.gpsradar.map;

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
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerView;
import com.mapbox.mapboxsdk.annotations.MarkerViewOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.UiSettings;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.syterio.gpsradar.R;
import me.syterio.gpsradar.RadarUtils;
import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.service.LocalService;
import me.syterio.gpsradar.service.LocalServiceClient;
import me.syterio.gpsradar.ui.MapboxView;
import me.syterio.gpsradar.ui.SatelliteView;
import me.syterio.gpsradar.util.CoordinateHelper;
import me.syterio.gpsradar.util.SatellitePlot;

public class MapFragment extends Fragment {
	/**
	 * Indexed by styleIndex, in the same order as the layer dialog labels and the int stored under
	 * "mapbox_type".
	 */
	private static final String[] STYLE_URLS = new String[]{"mapbox://styles/mapbox/outdoors-v9",
			"mapbox://styles/mapbox/dark-v9", "mapbox://styles/mapbox/satellite-v9", "mapbox://styles/mapbox/satellite-streets-v9"};
	private Context context;
	private float dotSize;
	private float dotRadius;
	private float labelSize;
	private float margin;
	private float dotCenter;
	/**
	 * Vertical baseline that centres the satellite label inside the dot; set once in onAttach.
	 */
	private float labelBaseline;
	private OvalShape dotShape;
	private Paint fillPaint;
	private Paint strokePaint;
	private Paint textPaint;
	/**
	 * Replaced each time buildIcons creates a new SatelliteView.
	 */
	private Paint haloPaint;
	private Toast toast;
	/**
	 * Last non-null fix, written on the main thread; updateMarkers places each satellite relative
	 * to it.
	 */
	private Location location;
	private SharedPreferences prefs;
	private IconFactory iconFactory;
	private Handler mainHandler;
	private Handler workerHandler;
	private HandlerThread workerThread;
	/**
	 * Replaced as a whole by satelliteListener; readers copy the reference into a local once, so a
	 * swap mid-loop does not change the list being iterated.
	 */
	private List<Satellite> satellites;
	private LocalServiceClient locationService;
	private MapboxView mapView;
	private MapboxMap map;
	/**
	 * Cleared by the first fix that arrives after the map is ready; later fixes only move the
	 * position marker.
	 */
	private boolean centerOnFirstFix = true;
	private int styleIndex;
	private MarkerView locationMarker;
	/**
	 * Keyed by PRN; read and written only in buildIcons, so only on the worker thread.
	 */
	private final SparseArray<SatelliteView> satelliteViews = new SparseArray<>();
	/**
	 * Keyed by PRN; a satellite that disappears keeps its key with a null value instead of being
	 * deleted.
	 */
	private final SparseArray<MarkerView> markers = new SparseArray<>();
	/**
	 * Built in full on the worker thread and then swapped in, so the main thread never reads a
	 * half-filled array.
	 */
	private SparseArray<Icon> icons = new SparseArray<>();
	private ImageButton myLocationButton;
	private ImageButton zoomOutButton;
	private ImageButton zoomInButton;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		this.context = context;
		mainHandler = new Handler();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// registerRunnable adds the location and satellite listeners, and onPause removes them.
		locationService = new LocalServiceClient(context, registerRunnable);
		iconFactory = IconFactory.getInstance(context);

		// 26dp gives a 13dp radius; the icon bitmap adds a margin on each side of this size.
		dotSize = RadarUtils.dpToPx(this.context, 26f);
		dotRadius = dotSize / 2f;
		dotShape = new OvalShape();
		dotShape.resize(dotSize, dotSize);

		labelSize = RadarUtils.dpToPx(context, 12f);
		margin = RadarUtils.dpToPx(context, 1f);

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(labelSize);
		textPaint.setTypeface(RadarUtils.loadTypeface(context, "medium.otf"));

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStrokeWidth(RadarUtils.dpToPx(context, 1f));
		strokePaint.setStyle(Paint.Style.STROKE);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setAlpha(160);
		fillPaint.setStrokeWidth(0f);
		fillPaint.setStyle(Paint.Style.FILL);

		dotCenter = dotSize / 2f;
		// Centres the text in the dot: with dotSize 26, labelSize 12 and a descent of 3 px, (26 +
		// 12 - 3) / 2 = 17.5.
		labelBaseline = ((dotSize + labelSize) - textPaint.descent()) / 2f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_mapbox, container, false);
		mapView = (MapboxView) root.findViewById(R.id.map);
		if (mapView != null) {
			// Passes the saved state to the map view before the async map request, as the Mapbox
			// view lifecycle expects.
			mapView.onCreate(savedInstanceState);
			mapView.getMapAsync(mapReadyCallback);
		}
		myLocationButton = (ImageButton) root.findViewById(R.id.btn_my_location);
		zoomOutButton = (ImageButton) root.findViewById(R.id.btn_zoom_down);
		zoomInButton = (ImageButton) root.findViewById(R.id.btn_zoom_up);
		// Buttons absent from the layout come back null and are skipped by setButtonListeners.
		setButtonListeners(myLocationButton, zoomOutButton, zoomInButton);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
		// The service client is bound again on each resume because onPause unbinds it.
		locationService.bind();
		// The tick runs on the main thread only after onResume returns, so workerHandler, assigned
		// below, already exists when it first fires.
		mainHandler.post(tickRunnable);
		// A fresh thread is needed on each resume because onPause quits the previous one.
		workerThread = new HandlerThread("MapboxFragment", Process.THREAD_PRIORITY_BACKGROUND);
		workerThread.start();
		workerHandler = new Handler(workerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// Message 100 is the only code the worker handles; it is sent by the tick and
					// by setMapStyle.
					case 100:
						buildIcons();
						break;
					default:
						super.handleMessage(msg);
				}
			}
		};
		prefs.registerOnSharedPreferenceChangeListener(prefListener);
		// A null key makes the listener load the stored style and apply it; if the map is not
		// ready yet, onMapReady later uses the styleIndex loaded here.
		prefListener.onSharedPreferenceChanged(null, null);
		MobclickAgent.onPageStart("MapboxFragment");
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mapView != null) {
			mapView.onPause();
		}
		// Stops the repeating tick and any queued location or marker-click posts.
		mainHandler.removeCallbacksAndMessages(null);
		// Drops icon builds that are still queued before the worker thread quits.
		workerHandler.removeCallbacksAndMessages(null);
		if (workerThread != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				workerThread.quitSafely();
			} else {
				workerThread.quit();
			}
		}
		locationService.removeSatelliteListener(satelliteListener);
		locationService.removeLocationListener(locationListener);
		locationService.unbind();
		prefs.unregisterOnSharedPreferenceChangeListener(prefListener);
		MobclickAgent.onPageEnd("MapboxFragment");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (mapView != null) {
			mapView.onLowMemory();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mapView != null) {
			mapView.onDestroy();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.map, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.map_offset).setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case R.id.map_layer:
				final String[] items = new String[]{context.getString(R.string.layer_normal),
						context.getString(R.string.layer_dark), context.getString(R.string.layer_satellite),
						context.getString(R.string.layer_hybrid)};
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(context.getString(R.string.map_layer));
				// The listener is null, so tapping an item only moves the check mark; the choice
				// is read when OK is pressed.
				builder.setSingleChoiceItems(items, styleIndex, null);
				builder.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							AlertDialog alert = (AlertDialog) dialog;
							ListView list = alert.getListView();
							int choice = list.getCheckedItemPosition();
							// If the map is not ready, the choice is discarded and nothing is
							// saved.
							if (map != null) {
								styleIndex = choice;
								setMapStyle(STYLE_URLS[choice]);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putInt("mapbox_type", choice);
								// apply writes in the background; commit is the blocking fallback
								// on older releases.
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
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Runs on the worker thread; the same shared Paint objects are changed for each satellite, and
	 * copies are handed to each view.
	 */
	private void buildIcons() {
		List<Satellite> satellites = this.satellites;
		if (satellites == null) {
			return;
		}
		SparseArray<Icon> newIcons = new SparseArray<>();
		for (Satellite satellite : satellites) {
			if (satellite == null) {
				continue;
			}
			int satelliteId = satellite.prn;

			// Style 0 uses the dark palette, with a grey shadow for satellites used in the fix and
			// a white shadow otherwise; every other style uses the light palette with a grey
			// shadow.
			if (styleIndex == 0) {
				textPaint.setColor(SatellitePlot.darkColorForConstellation(satelliteId, satellite.usedInFix));
				if (satellite.usedInFix) {
					textPaint.setShadowLayer(1f, 0f, 1f, Color.parseColor("#666666"));
				} else {
					textPaint.setShadowLayer(1f, 0f, 1f, Color.parseColor("#FFFFFF"));
				}
			} else {
				textPaint.setColor(SatellitePlot.lightColorForConstellation(satelliteId, satellite.usedInFix));
				textPaint.setShadowLayer(1f, 0f, 1f, Color.parseColor("#666666"));
			}

			// An existing view is reused and only gets new signal bounds and text paint, so its
			// fill, halo and stroke colours stay as first built.
			SatelliteView view = this.satelliteViews.get(satelliteId);
			if (view == null) {
				int alpha = 120;
				int haloAlpha = 220;
				Paint fill = this.fillPaint;
				fill.setColor(SatellitePlot.brightColorForConstellation(satelliteId));
				fill.setAlpha(alpha);
				haloPaint = new Paint(fill);
				haloPaint.setAlpha(haloAlpha);
				strokePaint.setColor(SatellitePlot.brightColorForConstellation(satelliteId));

				// Copies of each paint are passed so later changes to the shared paints for other
				// satellites do not alter this view.
				view = new SatelliteView(dotShape, dotCenter, labelBaseline, Integer.toString(satelliteId),
						satellite.signalBounds[0], satellite.signalBounds[1], new Paint(textPaint), new Paint(fill), new Paint(haloPaint), new Paint(strokePaint));
				this.satelliteViews.put(satelliteId, view);
			} else {
				view.update(satellite.signalBounds[0], satellite.signalBounds[1], new Paint(textPaint));
			}

			// The square side is dotSize plus a margin on each side, for example 26dp + 2 × 1dp =
			// 28dp; the translate keeps the dot inside that border.
			Bitmap bitmap = Bitmap.createBitmap((int) (dotSize + (2 * margin)), (int) (dotSize + (2 * margin)), Bitmap.Config.ARGB_8888);
			Canvas iconCanvas = new Canvas(bitmap);
			iconCanvas.translate(margin, margin);
			view.draw(iconCanvas);
			Icon icon = iconFactory.fromBitmap(bitmap);
			newIcons.put(satelliteId, icon);
		}
		this.icons = newIcons;
		// Map markers are changed on the main thread, so marker work is posted back once all icons
		// are ready.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				updateMarkers();
			}
		});
	}

	/**
	 * Runs on the main thread, both after each icon build and on every camera change.
	 */
	private void updateMarkers() {
		List<Satellite> satellites = this.satellites;
		if (satellites == null) {
			return;
		}

		final List<Integer> satelliteIds = new ArrayList<>();
		SparseArray<Icon> icons = this.icons;
		if (icons == null) {
			return;
		}

		for (Satellite satellite : satellites) {
			if (satellite == null) {
				continue;
			}
			final int satelliteId = satellite.prn;
			final Icon icon = icons.get(satelliteId);
			if (icon == null) {
				continue;
			}
			// A satellite with no position from the current location gets no marker this pass, so
			// any existing marker for it is removed below.
			final LatLng latLng = CoordinateHelper.toMapboxLatLng(SatellitePlot.satelliteLocation(this.location, satellite));
			if (latLng == null) {
				continue;
			}
			if (map == null) {
				continue;
			}
			// Only satellites that end up with a placed marker are recorded, and only recorded IDs
			// keep their markers.
			satelliteIds.add(satelliteId);
			MarkerView marker = this.markers.get(satelliteId);
			if (marker == null) {
				marker = map.addMarker(new MarkerViewOptions().position(latLng).anchor(0.5f, 0.5f).icon(icon));
				this.markers.put(satelliteId, marker);
				continue;
			}
			marker.setPosition(latLng);
			marker.setIcon(icon);
		}

		// Putting null keeps the key, so the array's size and indices stay fixed while this loop
		// runs.
		for (int index = 0; index < markers.size(); index++) {
			int key = markers.keyAt(index);
			if (satelliteIds.contains(key)) {
				continue;
			}
			MarkerView marker = markers.get(key);
			if (marker != null) {
				marker.setVisible(false);
				marker.remove();
			}
			markers.put(key, null);
		}
	}

	private void setButtonListeners(View... views) {
		for (View view : views) {
			if (view == null) {
				continue;
			}
			view.setOnClickListener(buttonClickListener);
		}
	}

	private void moveToMyLocation(){
		try{
			if (map != null && location != null) {
				// Zoom 1 equals the map's minimum zoom, so this centres on the fix at the widest
				// view.
				final CameraUpdate positions = CameraUpdateFactory.newLatLngZoom(CoordinateHelper.toMapboxLatLng(location), 1.0f);
				map.moveCamera(positions);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	private void zoomOut() {
		try {
			if (map != null) {
				CameraPosition p = map.getCameraPosition();
				if (p != null) {
					if (!zoomInButton.isEnabled()) {
						zoomInButton.setEnabled(true);
					}
					// Predicts the zoom after this step: from 2.0 the result is 1.0, which reaches
					// the minimum and disables zoom-out before the animation starts.
					double zoom = p.zoom - 1f;
					if (zoom <= 1f) {
						zoomOutButton.setEnabled(false);
					}
					map.animateCamera(CameraUpdateFactory.zoomBy(-1f));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void zoomIn() {
		try {
			if (map != null) {
				CameraPosition p = map.getCameraPosition();
				if (p != null) {
					if (!zoomOutButton.isEnabled()) {
						zoomOutButton.setEnabled(true);
					}
					// Same prediction toward the map's maximum zoom, disabling zoom-in when the
					// next step reaches it.
					double zoom = p.zoom + 1f;
					if (zoom >= map.getMaxZoom()) {
						zoomInButton.setEnabled(false);
					}
					map.animateCamera(CameraUpdateFactory.zoomBy(1f));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setMapStyle(String style) {
		try {
			// Skipping an unchanged URL stops a style reload when preferences are reapplied on
			// resume.
			if (map != null && !map.getStyleUrl().equals(style)) {
				map.setStyleUrl(style);
				if (workerHandler != null) {
					// Icons are rebuilt because their text colours depend on styleIndex, which
					// both callers set before calling.
					workerHandler.sendEmptyMessage(100);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void showToast(String text) {
		if (text == null) {
			return;
		}
		// Cancelling the previous toast stops repeated marker taps from queueing long messages.
		if (this.toast != null) {
			this.toast.cancel();
		}
		this.toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		this.toast.show();
	}

	private final Runnable registerRunnable = new Runnable() {
		@Override
		public void run() {
			locationService.addLocationListener(locationListener);
			locationService.addSatelliteListener(satelliteListener);
		}
	};
	private final Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			workerHandler.sendEmptyMessage(100);
			// Reposts itself every 3 seconds until onPause clears the main handler.
			mainHandler.postDelayed(this, 3000 /* ms */);
		}
	};
	private final LocalService.PositionListener locationListener = new LocalService.PositionListener() {
		@Override
		public void onLocation(final Location location) {
			// Hands the fix to the main thread, where the map, markers and location field are
			// used.
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (location == null) {
						return;
					}
					MapFragment.this.location = location;
					// If the map isn't ready yet, the flag stays true and a later fix centers the
					// camera. After the first fix, later fixes only move the position dot.
					if (map != null && centerOnFirstFix) {
						// center the camera on the first fix
						centerOnFirstFix = false;
						map.animateCamera(CameraUpdateFactory.newLatLng(CoordinateHelper.toMapboxLatLng(
								MapFragment.this.location)));
					}
					if (map != null) {
						// The position marker is created once and then only moved.
						if(locationMarker == null){
							locationMarker = map.addMarker(new MarkerViewOptions()
									.position(CoordinateHelper.toMapboxLatLng(location)).anchor(0.5f, 0.5f).icon(iconFactory.fromResource(R.drawable.ic_bluedot)));
						}else{
							locationMarker.setPosition(CoordinateHelper.toMapboxLatLng(location));
						}
					}
				}
			});
		}
	};
	private final LocalService.SatelliteListener satelliteListener = new LocalService.SatelliteListener() {
		@Override
		public void onSatellites(List<Satellite> items) {
			// No redraw happens here; the next tick builds icons from this list within 3 seconds.
			satellites = items;
		}
	};

	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view)
		{
			if(view == null){
				return;
			}
			switch(view.getId()){
				case R.id.btn_zoom_up:
					zoomIn();
					break;
				case R.id.btn_zoom_down:
					zoomOut();
					break;
				case R.id.btn_my_location:
					moveToMyLocation();
					break;
			}

		}
	};

	private final OnMapReadyCallback mapReadyCallback = new OnMapReadyCallback() {
		@Override
		public void onMapReady(MapboxMap mapboxMap) {
			if (mapboxMap == null) {
				return;
			}
			map = mapboxMap;
			// Minimum zoom 1 matches the limit used by zoomOut and the camera listener.
			map.setMinZoom(1f);
			map.setStyleUrl(STYLE_URLS[styleIndex]);
			map.setMyLocationEnabled(false);
			map.setOnCameraChangeListener(cameraChangeListener);

			// Shows the default centre at zoom 1 until the first fix animates the camera to the
			// user; that animation keeps the zoom.
			final CameraUpdate positions = CameraUpdateFactory.newLatLngZoom(CoordinateHelper.toMapboxLatLng(CoordinateHelper.DEFAULT_CENTER), 1.0f);
			map.moveCamera(positions);

			map.setOnMarkerClickListener(markerClickListener);

			UiSettings uiSettings = map.getUiSettings();
			if (uiSettings != null) {
				uiSettings.setLogoEnabled(false);
				uiSettings.setAttributionEnabled(false);
				uiSettings.setZoomControlsEnabled(false);
				uiSettings.setRotateGesturesEnabled(false);
			}
		}
	};

	private final MapboxMap.OnCameraChangeListener cameraChangeListener = new MapboxMap.OnCameraChangeListener() {
		@Override
		public void onCameraChange(CameraPosition position) {
			if (zoomInButton != null && zoomOutButton != null) {
				if (position != null) {
					double zoom = position.zoom;
					// At or above maximum zoom only zoom-out stays active, and at or below 1 only
					// zoom-in stays active.
					if (zoom >= map.getMaxZoom()) {
						zoomInButton.setEnabled(false);
						zoomOutButton.setEnabled(true);
					} else if (zoom <= 1.0) {
						zoomInButton.setEnabled(true);
						zoomOutButton.setEnabled(false);
					} else if (!(zoomInButton.isEnabled() && zoomOutButton.isEnabled())) {
						zoomInButton.setEnabled(true);
						zoomOutButton.setEnabled(true);
					}
				}
			}
			// Satellite positions are recomputed on every camera movement, not just on the
			// 3-second tick.
			updateMarkers();
		}
	};

	private final MapboxMap.OnMarkerClickListener markerClickListener = new MapboxMap.OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(final Marker marker) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						final LatLng latLng = marker.getPosition();
						if (latLng != null) {
							// The US locale keeps a dot as the decimal separator; coordinates
							// print to six decimal places, for example 51.500000.
							showToast(String.format(Locale.US, "%s: %.6f, %s: %.6f", getString(R.string.lat), latLng.getLatitude(),
									getString(R.string.lng), latLng.getLongitude()));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			// Returning true consumes the click, so the map does not run its default marker
			// handling.
			return true;
		}
	};

	private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			try {
				// A null key covers the manual call from onResume; changes to any other key are
				// ignored.
				if (prefs != null && (key == null || key.equals("mapbox_type"))) {
					styleIndex = prefs.getInt("mapbox_type", 0);
					setMapStyle(STYLE_URLS[styleIndex]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}

/*
 * Shows one of four panels of GPS readings as rows of key/value pairs, with the panel picked by
 * the "index" argument. onAttach sets up preferences, a Handler and a LocalServiceClient that is
 * handed updateRunnable, which registers this fragment's listeners when run; onResume binds the
 * client and onPause removes the listeners and unbinds. Each listener callback caches its latest
 * value and posts a row update to the handler only while the fragment is user-visible. Preference
 * changes and visibility changes replay the cached values through the same listeners so the rows
 * redraw. Panel 0 also blanks stale positions and copies coordinates on long press.
 */
package me.syterio.gpsradar.map;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

import me.syterio.gpsradar.R;
import me.syterio.gpsradar.data.GpsData;
import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.service.LocalService;
import me.syterio.gpsradar.service.LocalServiceClient;
import me.syterio.gpsradar.ui.KeyValueRow;
import me.syterio.gpsradar.util.CoordinateHelper;

public class PanelFragment extends Fragment {
    /**
     * Stays -1 until onCreateView reads the argument; it then decides which rows exist, which
     * listeners updateRunnable registers and which switch branches run in the listeners.
     */
    private int panelIndex = -1;
    private SharedPreferences prefs;
    /**
     * These three hold raw preference strings and stay null until prefsListener first runs in
     * onResume; the null and equality checks there decide whether a redraw is needed.
     */
    private String coordinateFormat;
    private String lengthUnits;
    private String speedUnits;

    private Context context;
    private LocalServiceClient gpsClient;
    private Handler handler;
    private LinearLayout container;
    /**
     * Set in onAttach, which runs before onCreateView, so createRow sees the final value.
     */
    private boolean narrowScreen = false;

    private Toast toast;
    /**
     * The latest fix, location and satellite list are cached even while hidden so they can be
     * replayed when the panel becomes visible or a preference changes.
     */
    private GpsData lastFix;
    private Location lastLocation;
    /**
     * System.nanoTime() of the last location callback; 0 means no reference time yet, and the
     * satellite listener then only records the current time.
     */
    private long lastFixNanos;
    private List<Satellite> satellites;

    private KeyValueRow satsRow, latitudeRow, longitudeRow, accuracyRow;
    private KeyValueRow fixTimeRow, speedRow, bearingRow, altitudeRow;
    private KeyValueRow fixTypeRow, pdopRow, hdopRow, vdopRow;
    private KeyValueRow geoidRow, magVarRow;

    /**
     * Gates every posted UI update; the listeners still cache data while this is false.
     */
    private boolean visible;

    /**
     * The index goes into the argument bundle, which the framework keeps across fragment
     * recreation, and onCreateView reads it back.
     */
    public static PanelFragment newInstance(int index) {
        Bundle args = new Bundle();
        args.putInt("index", index);

        PanelFragment panel = new PanelFragment();
        panel.setArguments(args);
        return panel;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        // Resetting lastFixNanos to 0 makes the next satellite update restart the 3-second
        // staleness timer instead of blanking a position at once after the panel was hidden.
        super.setUserVisibleHint(visible);
        this.visible = visible;
        this.lastFixNanos = 0;

        // Replaying the cached values lets a newly shown panel draw without waiting for the next
        // update. If this runs before onCreateView, panelIndex is still -1, so only fixListener is
        // called and its switch matches no panel.
        if (visible) {
            if (panelIndex == 0) {
                locationListener.onLocation(lastLocation);
                satelliteListener.onSatellites(satellites);
                fixListener.onData(lastFix);
            } else {
                fixListener.onData(lastFix);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A Handler built with no arguments uses the calling thread's looper, so every runnable
        // the listeners post runs on the thread that attached the fragment.
        this.handler = new Handler();
        this.gpsClient = new LocalServiceClient(this.context, updateRunnable);

        try {
            float density = context.getResources().getDisplayMetrics().density;
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);

                // Use smaller text on screens narrower than 359dp
                float width = metrics.widthPixels / density;
                // Width is in dp, for example 1000 px at density 3.0 gives about 333 dp and turns
                // on smaller text, while 1080 px at 3.0 gives 360 dp and does not; a zero width
                // leaves the flag false.
                if (width > 0 && width < 359) {
                    narrowScreen = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast needs the fragment_panel layout root to be a LinearLayout.
        this.container = (LinearLayout) inflater.inflate(R.layout.fragment_panel, container, false);

        this.panelIndex = getArguments().getInt("index");
        // Each panel's row weights add up to its weight sum, so widths are fractions: panel 0 uses
        // 2+3+3+2 = 10, giving each coordinate row 3/10 of the width. Any index other than 0 to 3
        // leaves the container empty.
        switch (panelIndex) {
            case 0:
                satsRow = createRow(context, context.getString(R.string.panel_sats), 2);
                latitudeRow = createRow(context, context.getString(R.string.panel_latitude), 3);
                longitudeRow = createRow(context, context.getString(R.string.panel_longitude), 3);
                accuracyRow = createRow(context, context.getString(R.string.panel_acc), 2);

                // createRow returns null when construction fails, so this try keeps a null row
                // from stopping view creation.
                try {
                    latitudeRow.setOnLongClickListener(copyClickListener);
                    longitudeRow.setOnLongClickListener(copyClickListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                this.container.setWeightSum(10);
                addRows(satsRow, latitudeRow, longitudeRow, accuracyRow);
                break;

            case 1:
                fixTimeRow = createRow(context, context.getString(R.string.panel_fix_time), 1);
                speedRow = createRow(context, context.getString(R.string.panel_speed), 1);
                bearingRow = createRow(context, context.getString(R.string.panel_bearing), 1);
                altitudeRow = createRow(context, context.getString(R.string.panel_altitude), 1);

                this.container.setWeightSum(4);
                addRows(fixTimeRow, speedRow, bearingRow, altitudeRow);
                break;

            case 2:
                fixTypeRow = createRow(context, context.getString(R.string.panel_fix_type), 3);
                pdopRow = createRow(context, context.getString(R.string.panel_pdop), 2);
                hdopRow = createRow(context, context.getString(R.string.panel_hdop), 2);
                vdopRow = createRow(context, context.getString(R.string.panel_vdop), 2);

                this.container.setWeightSum(9);
                addRows(fixTypeRow, pdopRow, hdopRow, vdopRow);
                break;

            case 3:
                geoidRow = createRow(context, context.getString(R.string.panel_geoid_height), 3);
                magVarRow = createRow(context, context.getString(R.string.panel_mag_var), 4);

                this.container.setWeightSum(7);
                addRows(geoidRow, magVarRow);
                break;
        }

        return this.container;
    }

    /**
     * Returns null on any exception; every later use of a row field checks it for null first.
     */
    private KeyValueRow createRow(Context context, String key, float weight) {
        KeyValueRow row = null;

        try {
            row = new KeyValueRow(context);
            row.setKey(key);

            // Width 0 with a weight lets the LinearLayout share the width by weight; the
            // height matches the parent.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            params.weight = weight;

            row.setLayoutParams(params);
            // On narrow screens every row gets text size 15; otherwise KeyValueRow keeps its own
            // size.
            if (narrowScreen) {
                row.setTextSize(15);
            }
        } catch (Exception e) {
            e.printStackTrace();
            row = null;
        }

        return row;
    }

    /**
     * A single try wraps the loop, so an exception on one row also skips every row after it.
     */
    private void addRows(KeyValueRow ...rows) {
        try {
            for (KeyValueRow row : rows) {
                container.addView(row);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        // Binding here and unbinding in onPause keeps the service connection only while the
        // fragment is resumed.
        super.onResume();
        if (gpsClient != null) {
            gpsClient.bind();
        }
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        // A null key makes prefsListener read every preference this panel uses; since the cached
        // strings start null, the first call always loads them and triggers a redraw.
        prefsListener.onSharedPreferenceChanged(null, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gpsClient != null) {
            // Removes exactly what updateRunnable adds, using the same panel 0 condition, before
            // unbinding.
            gpsClient.removeDataListener(fixListener);
            if (panelIndex == 0) {
                gpsClient.removeLocationListener(locationListener);
                gpsClient.removeSatelliteListener(satelliteListener);
            }
            gpsClient.unbind();
        }
        prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
    }

    private boolean isValidCoordinate(String coord) {
        // Needs more than 4 characters after trimming, for example "12.3" is rejected and "12.34"
        // passes.
        return !TextUtils.isEmpty(coord) && coord.trim().length() > 4;
    }

    private void showToast(String message) {
        if (message != null) {
            // Cancelling the previous toast keeps repeated long presses from queuing messages; a
            // null message shows nothing.
            if (toast != null) {
                toast.cancel();
            }

            toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Adds fixListener for every panel, and the location and satellite listeners only for panel 0,
     * which is the only panel with those rows.
     */
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (gpsClient != null) {
                gpsClient.addDataListener(fixListener);
                if (panelIndex == 0) {
                    gpsClient.addLocationListener(locationListener);
                    gpsClient.addSatelliteListener(satelliteListener);
                }
            }
        }
    };

    private final LocalService.PositionListener locationListener = new LocalService.PositionListener() {
        @Override
        public void onLocation(final Location location) {
            lastLocation = location;
            // Any call, even with a null location such as a preference replay, restarts the
            // staleness timer the satellite listener checks.
            lastFixNanos = System.nanoTime();

            if (visible && location != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (latitudeRow != null && longitudeRow != null) {
                            // The format preference is read when the runnable runs, so a format
                            // change followed by a replay shows the new format.
                            String[] coordinates = CoordinateHelper.formatCoordinates(location, coordinateFormat);
                            // Only a result of exactly two strings updates the rows; anything else
                            // leaves the old values on screen.
                            if (coordinates != null && coordinates.length == 2) {
                                latitudeRow.setValue(coordinates[0]);
                                longitudeRow.setValue(coordinates[1]);
                            }
                        }

                        if (accuracyRow != null) {
                            // Without an accuracy value, the HDOP rating of the cached fix is
                            // shown instead; if no fix is cached either, the row keeps its old
                            // value.
                            if (location.hasAccuracy()) {
                                accuracyRow.setValue(CoordinateHelper.formatAccuracy(location, lengthUnits));
                            } else {
                                if (lastFix != null) {
                                    accuracyRow.setValue(lastFix.getHdopRating());
                                }
                            }
                        }
                    }
                });
            }
        }
    };

    private final LocalService.SatelliteListener satelliteListener = new LocalService.SatelliteListener() {
        @Override
        public void onSatellites(final List<Satellite> satellites) {
            // Cached before the visibility check so setUserVisibleHint can replay it.
            PanelFragment.this.satellites = satellites;

            if (visible && satellites != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // For example, 7 used out of 12 in view shows "7/12".
                            int used = 0, inView = satellites.size();
                            for (Satellite satellite : satellites) {
                                if (satellite != null && satellite.usedInFix) {
                                    ++used;
                                }
                            }

                            if (satsRow != null) {
                                satsRow.setValue(String.format(Locale.US, "%d/%d", used, inView));
                            }

                            // Satellite updates also drive the staleness check for position,
                            // because they keep arriving when locations stop.
                            if (lastFixNanos == 0) {
                                lastFixNanos = System.nanoTime();
                            } else {
                                // Clear the position once no location has arrived for 3 seconds
                                long fixTime = System.nanoTime() - lastFixNanos;
                                // Three seconds is 3,000,000,000 ns; for example, a location at
                                // time T followed by a satellite update at T + 3.5 s blanks the
                                // rows. Clearing lastLocation stops later replays from drawing the
                                // old position again.
                                if (fixTime > 3_000_000_000L) {
                                    lastLocation = null;
                                    if (latitudeRow != null && longitudeRow != null) {
                                        latitudeRow.showPlaceholder();
                                        longitudeRow.showPlaceholder();
                                    }
                                    if (accuracyRow != null) {
                                        accuracyRow.showPlaceholder();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    };

    private final LocalService.DataListener fixListener = new LocalService.DataListener() {
        @Override
        public void onData(final GpsData data) {
            // Cached before the visibility check; on panel 0 the cached fix is used only as the
            // accuracy fallback, since this switch has no case for panel 0.
            lastFix = data;
            if (visible && data != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (panelIndex) {
                            case 1:
                                if (fixTimeRow != null) {
                                    fixTimeRow.setValue(data.getTimeText());
                                }
                                if (speedRow != null) {
                                    // Preference values "1" to "5" select getSpeedText(0) to
                                    // getSpeedText(4). Any other value leaves the row unchanged.
                                    switch (speedUnits) {
                                        case "1":
                                            speedRow.setValue(data.getSpeedText(0));
                                            break;
                                        case "2":
                                            speedRow.setValue(data.getSpeedText(1));
                                            break;
                                        case "3":
                                            speedRow.setValue(data.getSpeedText(2));
                                            break;
                                        case "4":
                                            speedRow.setValue(data.getSpeedText(3));
                                            break;
                                        case "5":
                                            speedRow.setValue(data.getSpeedText(4));
                                            break;
                                    }
                                }
                                if (bearingRow != null) {
                                    bearingRow.setValue(data.getCourseText());
                                }
                                if (altitudeRow != null) {
                                    // "1" selects getAltitudeText(5) and "2" selects
                                    // getAltitudeText(6); any other value leaves the altitude row
                                    // unchanged. The same mapping is used for geoid separation
                                    // below.
                                    switch (lengthUnits) {
                                        case "1":
                                            altitudeRow.setValue(data.getAltitudeText(5));
                                            break;
                                        case "2":
                                            altitudeRow.setValue(data.getAltitudeText(6));
                                            break;
                                    }
                                }
                                break;

                            // The DOP rows do not depend on any preference, which is why
                            // prefsListener has no case for panel 2.
                            case 2:
                                if (fixTypeRow != null) {
                                    fixTypeRow.setValue(data.getFixDescription());
                                }
                                if (pdopRow != null) {
                                    pdopRow.setValue(data.getPdopText());
                                }
                                if (hdopRow != null) {
                                    hdopRow.setValue(data.getHdopText());
                                }
                                if (vdopRow != null) {
                                    vdopRow.setValue(data.getVdopText());
                                }
                                break;

                            case 3:
                                if (geoidRow != null) {
                                    switch (lengthUnits) {
                                        case "1":
                                            geoidRow.setValue(data.getGeoidSeparationText(5));
                                            break;
                                        case "2":
                                            geoidRow.setValue(data.getGeoidSeparationText(6));
                                            break;
                                    }
                                }
                                if (magVarRow != null) {
                                    magVarRow.setValue(data.getMagneticVariationText());
                                }
                                break;
                        }
                    }
                });
            }
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Guards against a call before onAttach has loaded the preferences.
            if (prefs == null) return;

            // Each panel reads only the keys its rows use, and redraws only when the stored value
            // differs from the cached one, so unrelated preference edits cause no work.
            switch (panelIndex) {
                case 0:
                    if (key == null || key.equals("coordinate_format")) {
                        // "3" is the default coordinate format and "1" the default for both unit
                        // preferences when nothing is stored.
                        String current = prefs.getString("coordinate_format", "3");
                        if (coordinateFormat == null || !current.equals(coordinateFormat)) {
                            coordinateFormat = current;
                            // Replaying the cached location redraws the coordinate rows; the
                            // listener ignores a null location, so nothing changes before the
                            // first fix.
                            locationListener.onLocation(lastLocation);
                        }
                    }
                    // Panel 0 needs length units for the accuracy row, so a unit change replays
                    // the location as well.
                    if (key == null || key.equals("length_units")) {
                        String current = prefs.getString("length_units", "1");
                        if (lengthUnits == null || !current.equals(lengthUnits)) {
                            lengthUnits = current;
                            locationListener.onLocation(lastLocation);
                        }
                    }
                    break;

                case 1:
                    if (key == null || key.equals("speed_units")) {
                        String current = prefs.getString("speed_units", "1");
                        if (speedUnits == null || !current.equals(speedUnits)) {
                            speedUnits = current;
                            // Replaying the cached fix redraws speed and altitude in the new
                            // units; a null fix is ignored.
                            fixListener.onData(lastFix);
                        }
                    }
                    if (key == null || key.equals("length_units")) {
                        String current = prefs.getString("length_units", "1");
                        if (lengthUnits == null || !current.equals(lengthUnits)) {
                            lengthUnits = current;
                            fixListener.onData(lastFix);
                        }
                    }
                    break;

                case 3:
                    if (key == null || key.equals("length_units")) {
                        String current = prefs.getString("length_units", "1");
                        if (lengthUnits == null || !current.equals(lengthUnits)) {
                            lengthUnits = current;
                            fixListener.onData(lastFix);
                        }
                    }
                    break;
            }
        }
    };

    @SuppressWarnings("deprecation")
    private final View.OnLongClickListener copyClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (latitudeRow != null && longitudeRow != null) {
                String latitude = latitudeRow.getValue(), longitude = longitudeRow.getValue();
                if (isValidCoordinate(latitude) && isValidCoordinate(longitude)) {
                    try {
                        // For example, "12.34" and "56.78" are copied as "(12.34, 56.78)".
                        String coordinates = String.format("(%s, %s)", latitude, longitude);

                        // From API 11 the ClipData clipboard is used; older versions only offer
                        // the deprecated text clipboard, which is why the warning is suppressed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText("coordinates", coordinates);
                            clipboard.setPrimaryClip(clip);
                        } else {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                            clipboard.setText(coordinates);
                        }

                        showToast(context.getString(R.string.coords_copied));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Always returns true, so the long press is consumed even when nothing was copied.
            return true;
        }
    };
}

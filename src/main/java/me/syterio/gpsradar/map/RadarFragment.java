/*
 * Shows a sky plot of the satellites, one badge for each satellite system seen, and, when the
 * device has an orientation sensor and the disable_compass preference is off, a bearing line that
 * also turns the plot. Satellite lists arrive through a listener on the local service client. Each
 * list goes to the plot view at once, then travels as a message to a background worker thread.
 * That thread picks out new systems and posts their badges back to the main thread. The preference
 * listener registers or unregisters the sensor listener and shows or hides the bearing row.
 * onAttach builds the handlers, client and sensor lookup, onCreateView builds the views, and
 * onResume binds the client and replays the preferences, so each step relies on the one before.
 */
package me.syterio.gpsradar.map;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.syterio.gpsradar.R;
import me.syterio.gpsradar.RadarUtils;
import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.data.SatelliteSystem;
import me.syterio.gpsradar.service.LocalService;
import me.syterio.gpsradar.service.LocalServiceClient;
import me.syterio.gpsradar.ui.BadgeView;
import me.syterio.gpsradar.ui.PlotLayout;
import me.syterio.gpsradar.ui.SatelliteBaseView;
import me.syterio.gpsradar.ui.SkyPlotView;
import me.syterio.gpsradar.ui.SkyPlotView2;
import me.syterio.gpsradar.ui.TypefaceTextView;

public class RadarFragment extends Fragment {
    private Context context;
    private SharedPreferences preferences;
    private Handler mainHandler;
    /**
     * Runs on the background HandlerThread; a message with what 100 carries a satellite list to
     * updateSatellites.
     */
    private Handler workerHandler;
    private HandlerThread handlerThread;

    private LocalServiceClient locationService;
    private SensorManager sensorManager;
    private Sensor compassSensor;
    /**
     * True only when findOrientationSensor returned a sensor; when false, the preference listener
     * forces the compass preference off.
     */
    private boolean hasCompass;
    /**
     * Holds the inverse of disable_compass, but is forced false without a sensor; onPause reads it
     * to decide whether the sensor listener must be unregistered.
     */
    private boolean compassEnabled;
    /**
     * Parsed from compass_sensitivity and passed to registerListener as its sampling-rate
     * argument; it keeps its previous value when the stored text is not a number.
     */
    private int sensitivity;

    // Views
    private SatelliteBaseView plotView;
    private View bearingLayout;
    private View topPadding;
    private TypefaceTextView bearingText;
    private LinearLayout badgeLayout;

    // All detected satellite systems
    private Set<SatelliteSystem> satelliteSystems = EnumSet.noneOf(SatelliteSystem.class);

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Component that accepts all UI-related works
        mainHandler = new Handler();

        // Component that responsible to do heavy works (work thread created)
        handlerThread = new HandlerThread(RadarFragment.class.getSimpleName(),
                Process.THREAD_PRIORITY_BACKGROUND);
        // The thread must be started before getLooper() below, which returns null for a thread
        // that has not been started.
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100: {
                        // Badge detection runs here, off the main thread; msg.obj is the list sent
                        // by satelliteListener.
                        updateSatellites(msg.obj);
                        break;
                    }
                    default: {
                        super.handleMessage(msg);
                        break;
                    }
                }
            }
        };

        // updateRunnable is the only place satelliteListener is added, so no satellites reach this
        // fragment until the client runs it.
        locationService = new LocalServiceClient(context, updateRunnable);

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Null when no orientation sensor is found, which hasCompass records for the preference
        // listener.
        compassSensor = RadarUtils.findOrientationSensor(context);
        hasCompass = compassSensor != null;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onAttach starts a new worker thread each time, so this one ends here.
        handlerThread.quit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_radar, container, false);

        bearingLayout = view.findViewById(R.id.layout_bearing);
        topPadding = view.findViewById(R.id.plot_top_padding);
        bearingText = (TypefaceTextView) view.findViewById(R.id.bearing);

        // Both start hidden; only the preference listener shows them, and only with a sensor and
        // the compass enabled.
        bearingLayout.setVisibility(View.GONE);
        topPadding.setVisibility(View.GONE);

        PlotLayout plotLayout = (PlotLayout) view.findViewById(R.id.plot);
        // The plot view is chosen by API level
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            plotView = new SkyPlotView(context);
        } else {
            plotView = new SkyPlotView2(context);
        }
        plotLayout.addView(plotView);

        badgeLayout = (LinearLayout) view.findViewById(R.id.badge);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The client is bound first, then the preference listener is registered so that later
        // changes are seen.
        locationService.bind();
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
        // Update preferences
        preferenceListener.onSharedPreferenceChanged(null, null);

        // Paired with onPageEnd in onPause.
        MobclickAgent.onPageStart(RadarFragment.class.getSimpleName());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes onResume: satellite listener and binding first, then the sensor, then the
        // preference listener.
        locationService.removeSatelliteListener(satelliteListener);
        locationService.unbind();
        // The sensor listener is registered only while compassEnabled is true, so only that state
        // needs unregistering.
        if (compassEnabled) {
            sensorManager.unregisterListener(sensorListener);
        }
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);

        MobclickAgent.onPageEnd(RadarFragment.class.getSimpleName());
    }

    private void updateSatellites(Object obj) {
        // Only an ArrayList gets through; null or any other List type is ignored.
        if (obj == null || !(obj instanceof ArrayList)) {
            return;
        }
        //noinspection unchecked
        List<Satellite> satellites = (List<Satellite>) obj;

        // Example: PRNs 5, 12 and 70 add a GPS badge at the first, nothing at the second, and a
        // GLONASS badge at the third; a later list with PRN 7 adds nothing more.
        for (Satellite s : satellites) {
            if (s == null) {
                // A null element ends the whole scan, so satellites after it in this list add no
                // badges.
                return;
            }
            int prn = s.prn;
            // These are the same ranges brightColorForConstellation uses; a PRN outside all five,
            // such as 60 or 150, adds no badge.
            if (prn >= 1 && prn <= 32) {
                if (!satelliteSystems.contains(SatelliteSystem.GPS)) {
                    satelliteSystems.add(SatelliteSystem.GPS);
                    addBadge(context, SatelliteSystem.GPS);
                }
            } else if (prn >= 33 && prn <= 54) {
                if (!satelliteSystems.contains(SatelliteSystem.SBAS)) {
                    satelliteSystems.add(SatelliteSystem.SBAS);
                    addBadge(context, SatelliteSystem.SBAS);
                }
            } else if (prn >= 65 && prn <= 96) {
                if (!satelliteSystems.contains(SatelliteSystem.GLONASS)) {
                    satelliteSystems.add(SatelliteSystem.GLONASS);
                    addBadge(context, SatelliteSystem.GLONASS);
                }
            } else if (prn >= 193 && prn <= 200) {
                if (!satelliteSystems.contains(SatelliteSystem.QZSS)) {
                    satelliteSystems.add(SatelliteSystem.QZSS);
                    addBadge(context, SatelliteSystem.QZSS);
                }
            } else if (prn >= 201 && prn <= 235) {
                if (!satelliteSystems.contains(SatelliteSystem.BDS)) {
                    satelliteSystems.add(SatelliteSystem.BDS);
                    addBadge(context, SatelliteSystem.BDS);
                }
            }
        }
    }

    /**
     * The attach step is posted to mainHandler so the view tree changes on the main thread;
     * badgeLayout is checked because it is set only in onCreateView.
     */
    private void addBadge(Context context, SatelliteSystem satelliteSystem) {
        final BadgeView badge = new BadgeView(context, satelliteSystem);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (badgeLayout != null) {
                    badgeLayout.addView(badge);
                }
            }
        });
    }

    /**
     * Satellite listener to receive the list of satellites
     */
    private final LocalService.SatelliteListener satelliteListener =
            new LocalService.SatelliteListener() {
                @Override
                public void onSatellites(List<Satellite> satellites) {
                    // plotView is null until onCreateView, and then neither the plot nor the
                    // badges are updated for that list.
                    if (plotView != null) {
                        plotView.setSatellites(satellites);

                        // Shift the badge update to the work thread
                        Message msg = Message.obtain();
                        // 100 matches the case in workerHandler; the list object itself is sent,
                        // after the plot view has received it.
                        msg.what = 100;
                        msg.obj = satellites;
                        workerHandler.sendMessage(msg);
                    }
                }
            };

    /**
     * Reads the compass sensitivity and whether the compass is enabled. Disables the compass if
     * the device doesn't have a sensor for orientation.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    if (preferences == null) {
                        return;
                    }

                    // A null key comes from the refresh in onResume and means every setting is
                    // reread.
                    if (key == null || key.equals("compass_sensitivity")) {
                        try {
                            sensitivity =
                                    Integer.parseInt(
                                            preferences.getString("compass_sensitivity", "0"));
                        } catch (NumberFormatException e) {
                            // On a bad number sensitivity keeps its previous value.
                            e.printStackTrace();
                        }
                    }
                    // This block comes after sensitivity, so a full refresh registers the sensor
                    // with the newly read rate.
                    if (key == null || key.equals("disable_compass")) {

                        compassEnabled = !preferences.getBoolean("disable_compass", false);

                        if (hasCompass) {
                            if (compassEnabled) {
                                // sensorListener acts only on rotation-vector and orientation
                                // events; other sensor types are ignored there.
                                sensorManager.registerListener(
                                        sensorListener, compassSensor, sensitivity);
                                topPadding.setVisibility(View.VISIBLE);
                                bearingLayout.setVisibility(View.VISIBLE);
                            } else {
                                sensorManager.unregisterListener(sensorListener);
                                // Clearing the offset to 0 stops the plot staying turned by the
                                // last heading.
                                plotView.setOffset(0f);
                                bearingLayout.setVisibility(View.GONE);
                                topPadding.setVisibility(View.GONE);
                            }
                        } else {
                            if (compassEnabled) {
                                // Writing the preference calls this listener again with key
                                // disable_compass; that pass reads true, finds compassEnabled
                                // already false and writes nothing, so there is no loop.
                                compassEnabled = false;
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("disable_compass", true);
                                // apply() exists from API 9; on older releases commit() writes at
                                // once.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                    editor.apply();
                                } else {
                                    editor.commit();
                                }
                            }
                            if (bearingLayout.getVisibility() != View.GONE) {
                                bearingLayout.setVisibility(View.GONE);
                            }
                            if (topPadding.getVisibility() != View.GONE) {
                                topPadding.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            };

    /**
     * Compass listener. The azimuth (0 to 359) comes either from the rotation matrix of
     * TYPE_ROTATION_VECTOR (API 9 or later) or from the deprecated TYPE_ORIENTATION.
     */
    private final float[] orientationAngles = new float[3];
    /**
     * Buffers reused for every event: a 3×3 matrix filled by getRotationMatrixFromVector, and
     * azimuth, pitch and roll in radians filled by getOrientation.
     */
    private final float[] rotationMatrix = new float[9];
    /**
     * Azimuth at the last text update, compared by whole degrees.
     */
    private float lastAzimuth = 0;
    private final SensorEventListener sensorListener =
            new SensorEventListener() {
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }

                @SuppressWarnings("deprecation")
                public void onSensorChanged(SensorEvent event) {
                    float offset;
                    switch (event.sensor.getType()) {
                        case Sensor.TYPE_ROTATION_VECTOR: {
                            // getRotationMatrixFromVector needs API 9, so older devices leave
                            // rotation-vector events unhandled.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                                SensorManager.getOrientation(rotationMatrix, orientationAngles);
                                // getOrientation gives azimuth from −π to π; adding 360 and taking
                                // the remainder maps it to 0–360, so −90° becomes 270 and 45°
                                // stays 45.
                                offset = (float) (Math.toDegrees(orientationAngles[0]) + 360) % 360f;
                                // Negated so the plot turns against the device heading.
                                plotView.setOffset(-offset);
                                // The text changes only when the whole-degree part changes: 45.2
                                // to 45.8 keeps it, 45.8 to 46.1 updates it.
                                if ((int) offset != (int) lastAzimuth) {
                                    bearingText.setText(bearingToText(offset));
                                    lastAzimuth = offset;
                                }
                            }
                            break;
                        }
                        case Sensor.TYPE_ORIENTATION: {
                            // The orientation sensor already reports azimuth in degrees in
                            // values[0], so no conversion is needed.
                            offset = event.values[0];
                            plotView.setOffset(-offset);
                            if ((int) offset != (int) lastAzimuth) {
                                bearingText.setText(bearingToText(offset));
                                lastAzimuth = offset;
                            }
                            break;
                        }
                    }
                }
            };

    /**
     * Registers the satellite listener; handed to the service client.
     */
    private final Runnable updateRunnable =
            new Runnable() {
                @Override
                public void run() {
                    locationService.addSatelliteListener(satelliteListener);
                }
            };

    private String bearingToText(float offset) {
        String text;
        // Within 0.5° of 0 or 360, 90, 180 or 270 gives a bare letter; otherwise the angle is
        // measured from N or S toward E or W, so 100 gives "80° SE" and 300 gives "60° NW".
        // Negative input gives an empty string.
        if (Math.abs(offset - 360) < 0.5 || Math.abs(offset - 0) < 0.5) {
            text = "N";
        } else if (Math.abs(offset - 90) < 0.5) {
            text = "E";
        } else if (Math.abs(offset - 180) < 0.5) {
            text = "S";
        } else if (Math.abs(offset - 270) < 0.5) {
            text = "W";
        } else if (offset > 0 && offset < 90) {
            text = String.format(Locale.US, "%.0f° NE", offset);
        } else if (offset > 90 && offset < 180) {
            text = String.format(Locale.US, "%.0f° SE", 180 - offset);
        } else if (offset > 180 && offset < 270) {
            text = String.format(Locale.US, "%.0f° SW", offset - 180);
        } else if (offset > 270 && offset < 360) {
            text = String.format(Locale.US, "%.0f° NW", 360 - offset);
        } else {
            text = "";
        }
        return text;
    }
}

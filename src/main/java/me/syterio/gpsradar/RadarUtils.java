/*
 * Static helpers for dp-to-pixel conversion, cached font loading and finding an
 * orientation-capable sensor. Typefaces loaded from assets are kept in a synchronized Hashtable
 * keyed by asset path for the life of the process, so each font is read from assets only once.
 */
package me.syterio.gpsradar;

import android.content.Context;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;

import java.util.Hashtable;

public class RadarUtils {

    private final static Hashtable<String, Typeface> typefaceCache =
            new Hashtable<String, Typeface>();

    public static int dpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.0, which becomes 5.
        return (int) (dp * density + 0.5f);
    }

    public static Typeface loadTypeface(Context context, String key) {
        Typeface typeface = typefaceCache.get(key);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), key);
            } catch (Exception e) {
                // A failed load returns null without caching anything, so the next call tries the
                // asset again.
                return null;
            }
            typefaceCache.put(key, typeface);
        }
        return typeface;
    }

    public static boolean hasOrientationSensor(Context context) {
        return findOrientationSensor(context) != null;
    }

    public static Sensor findOrientationSensor(Context context) {
        SensorManager sensorManager = (SensorManager) context
                .getSystemService(Context.SENSOR_SERVICE);

        Sensor orientationSensor;

        // Prefers the rotation vector sensor on API levels that have it and falls back to the
        // older orientation sensor; a null result means neither was found.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            if (orientationSensor == null) {
                orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            }
        } else {
            orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
        }

        return orientationSensor;
    }
}

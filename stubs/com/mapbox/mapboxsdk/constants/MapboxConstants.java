// Stand-in for the Mapbox Android SDK: the fixed locale its account code lowercases tokens with.
package com.mapbox.mapboxsdk.constants;

import java.util.Locale;

public class MapboxConstants {
    public static final Locale MAPBOX_LOCALE = Locale.US;
}

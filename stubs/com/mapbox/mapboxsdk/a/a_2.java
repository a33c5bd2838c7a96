// Stand-in for the Mapbox Android SDK: the fixed locale its account code lowercases tokens with.
package com.mapbox.mapboxsdk.a;

import java.util.Locale;

public class a_2 {
    public static final Locale a = Locale.US;
}

// Stand-in for the Mapbox Android SDK: map view options (none are used).
package com.mapbox.mapboxsdk.maps;

public class MapboxMapOptions {
}

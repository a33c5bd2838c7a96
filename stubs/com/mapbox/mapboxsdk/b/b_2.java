// Stand-in for the Mapbox Android SDK: thrown when the access token is invalid.
package com.mapbox.mapboxsdk.b;

public class b_2 extends RuntimeException {
    public b_2() {
        super("Invalid access token: a Mapbox access token must start with \"pk.\" or \"sk.\"");
    }
}

// Stand-in for the Mapbox Android SDK: thrown when the access token is invalid.
package com.mapbox.mapboxsdk.exceptions;

public class InvalidAccessTokenException extends RuntimeException {
    public InvalidAccessTokenException() {
        super("Invalid access token: a Mapbox access token must start with \"pk.\" or \"sk.\"");
    }
}

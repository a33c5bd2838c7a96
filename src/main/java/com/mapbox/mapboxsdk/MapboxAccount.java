package com.mapbox.mapboxsdk;

import android.text.TextUtils;

import com.mapbox.mapboxsdk.constants.MapboxConstants;
import com.mapbox.mapboxsdk.exceptions.InvalidAccessTokenException;

/**
 * Keeps the user's Mapbox Access Token.
 */
public class MapboxAccount {

  private static MapboxAccount instance = null;
  private String accessToken;

  public static MapboxAccount getInstance() {
    return instance;
  }

  public String getAccessToken() {
    return accessToken;
  }

  // A valid token is non-empty and starts with "pk." or "sk."
  public static void validateAccessToken(String accessToken) throws InvalidAccessTokenException {
    // Null and empty tokens fail too, and the prefix check lowercases first, so "PK.abc" passes
    // while "pkabc" does not.
    if (TextUtils.isEmpty(accessToken)
      || (!accessToken.toLowerCase(MapboxConstants.MAPBOX_LOCALE).startsWith("pk.")
      && !accessToken.toLowerCase(MapboxConstants.MAPBOX_LOCALE).startsWith("sk."))) {
      throw new InvalidAccessTokenException();
    }
  }

}

package com.mapbox.mapboxsdk;

import android.text.TextUtils;

import com.mapbox.mapboxsdk.a.a_2;
import com.mapbox.mapboxsdk.b.b_2;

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
  public static void validateAccessToken(String accessToken) throws b_2 {
    // Null and empty tokens fail too, and the prefix check lowercases first, so "PK.abc" passes
    // while "pkabc" does not.
    if (TextUtils.isEmpty(accessToken)
      || (!accessToken.toLowerCase(a_2.a).startsWith("pk.")
      && !accessToken.toLowerCase(a_2.a).startsWith("sk."))) {
      throw new b_2();
    }
  }

}

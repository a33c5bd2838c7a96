/*
 * Theme and tint helpers: getPrimaryColor reads colorPrimary from the context's theme, and
 * tintImage wraps an ImageView's drawable and tints it with a single-color ColorStateList.
 */
package com.mapbox.mapboxsdk.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.widget.ImageView;

public class ViewUtils {

  public static int getPrimaryColor(Context context) {
    TypedValue typedValue = new TypedValue();
    // Passing true resolves a reference to a color resource, so data holds the color value itself.
    context.getTheme().resolveAttribute(me.syterio.gpsradar.R.attr.colorPrimary, typedValue, true);
    return typedValue.data;
  }

  public static ColorStateList createColorStateList(int color) {
    // Both states map to the same color, so the tint does not change while pressed.
    return new ColorStateList(
      new int[][]{
        // Pressed state
        new int[]{android.R.attr.state_pressed},
        // Default state
        new int[]{}
      },
      new int[]{
        color,
        color
      }
    );
  }

  public static void tintImage(ImageView imageView, int color) {
    android.support.v4.graphics.drawable.DrawableCompat.setTintList(android.support.v4.graphics.drawable.DrawableCompat.wrap(imageView.getDrawable()), createColorStateList(color));
  }
}

/*
 * Checks ViewAnimations and ViewUtils in Robolectric with native graphics: each animation is
 * driven by idling the main looper for a simulated second and must land on its end value, using a
 * hardware layer only while it runs. It also checks the primary color read from AppTheme and that
 * tinting an image recolors the pixels it draws.
 */
package com.mapbox.mapboxsdk.utils;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void animationsRunToTheirEndValues() {
        View view = new View(app);
        view.setRotation(350);
        ViewAnimations.animateRotation(view, 10);
        // While the rotation runs the view is on a hardware layer; the assert after the looper
        // advances shows the layer is dropped at the end.
        assertEquals(View.LAYER_TYPE_HARDWARE, view.getLayerType());
        // One simulated second is enough for the animation to finish and its end listener to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(10f, view.getRotation(), 0f);
        assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());

        view.setAlpha(0f);
        view.setVisibility(View.INVISIBLE);
        final boolean[] ended = {false};
        ViewAnimations.animateAlpha(view, 1f, new ViewAnimations.AnimationCallback() {
            @Override
            public void onAnimationEnd() {
                ended[0] = true;
            }
        });
        // animateAlpha makes an invisible view visible as soon as it is called, before any frame
        // runs.
        assertEquals(View.VISIBLE, view.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1f, view.getAlpha(), 0f);
        assertTrue(ended[0]);
        assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());
    }

    @Test
    public void primaryColorAndTint() {
        assertEquals(0xFF2B3445, ViewUtils.getPrimaryColor(
                new android.view.ContextThemeWrapper(app, me.syterio.gpsradar.R.style.AppTheme)));

        ImageView image = new ImageView(app);
        image.setImageDrawable(new ColorDrawable(Color.WHITE));
        ViewUtils.tintImage(image, Color.RED);
        // The tinted drawable is drawn into a 4 by 4 bitmap; a pure red centre pixel shows the
        // tint replaced the white fill.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        image.getDrawable().setBounds(0, 0, 4, 4);
        image.getDrawable().draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(2, 2));
    }
}

/*
 * Tests SkyPlotView2 by itself inside a 400-pixel FrameLayout. Satellites passed to setSatellites
 * are processed on the view's PlotViewThread, a tap at a satellite's position shows its details in
 * a toast, and a satellite left out of the next list stops answering taps. The second test checks
 * that attaching the view starts one PlotViewThread and removing it ends that thread. The tap
 * points are computed from the laid-out size, so measure and layout must come before update.
 */
package me.syterio.gpsradar.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import me.syterio.gpsradar.Host;
import me.syterio.gpsradar.RadarUtils;
import me.syterio.gpsradar.data.Satellite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SkyPlotView2Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private SkyPlotView2 plot;
    private FrameLayout screen;

    @Test
    public void satellitesAppearShowDetailsOnTapAndFadeOut() {
        plot = new SkyPlotView2(app);
        screen = new FrameLayout(app);
        screen.addView(plot);
        int size = 400;
        screen.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, size, size);
        // bounds are inset by margin, and the horizon circle by margin again
        float margin = RadarUtils.dpToPx(app, 20);
        float c = size / 2f;
        // With size 400 and a margin of m pixels, the horizon radius is (400 - 2m) / 2 - m = 200 -
        // 2m. Elevation 90 sits at the centre and elevation 0 on this circle.
        float horizon = (size - 2 * margin) / 2 - margin;
        // Zenith has elevation 90 and azimuth 0, so it sits at the centre. East has elevation 0
        // and azimuth 90, so it sits horizon pixels right of centre.
        Satellite zenith = new Satellite("7", "90", "0", "35", true);
        Satellite east = new Satellite("12", "0", "90", "41", false);

        update(zenith, east);
        tap(c, c);
        assertEquals("PRN: 7, AZ: 0°, EL: 90°, SNR: 35", ShadowToast.getTextOfLatestToast());
        tap(c + horizon, c);
        assertEquals("PRN: 12, AZ: 90°, EL: 0°, SNR: 41", ShadowToast.getTextOfLatestToast());
        // The point halfway to the horizon straight up holds no satellite, so the toast count
        // stays at 2.
        tap(c, c - horizon / 2);
        assertEquals(2, ShadowToast.shownToastCount());

        // The zenith satellite is dropped. After the second of animation its spot no longer
        // answers, while the east satellite still does.
        update(east);
        tap(c, c);
        assertEquals(2, ShadowToast.shownToastCount());
        tap(c + horizon, c);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void aRemovedPlotEndsItsThread() throws Exception {
        int before = Host.threads("PlotViewThread");
        FrameLayout content = new FrameLayout(app);
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(content);
        content.addView(new SkyPlotView2(app));
        assertEquals(before + 1, Host.threads("PlotViewThread"));
        content.removeAllViews();
        // Gives the worker 100 ms to end before the threads are counted again.
        Thread.sleep(100);
        assertEquals(before, Host.threads("PlotViewThread"));
    }

    /** Hands the list to the plot, lets its worker thread map it, then runs the animations. */
    private void update(Satellite... satellites) {
        plot.setSatellites(new ArrayList<>(Arrays.asList(satellites)));
        // Idles every looper on a thread named PlotViewThread so the worker handles the list, then
        // runs the main looper for one second so the appear and fade animations finish.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("PlotViewThread")) {
                shadowOf(looper).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}

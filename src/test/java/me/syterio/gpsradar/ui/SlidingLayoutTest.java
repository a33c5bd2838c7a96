/*
 * Tests MainActivity's SlidingLayout together with its console list. Dragging up from the
 * collapsed strip expands the panel and reports slide and state changes to a panel listener. Once
 * the console holds 200 lines and shows the newest, a downward drag inside it scrolls the list and
 * leaves the panel expanded; only after the list is back at its first row does a downward drag
 * collapse the panel. Gestures are sent to the layout itself through drag.
 */
package me.syterio.gpsradar.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import me.syterio.gpsradar.Host;
import me.syterio.gpsradar.R;
import me.syterio.gpsradar.activity.MainActivity;
import me.syterio.gpsradar.data.GpsData;
import me.syterio.gpsradar.service.LocalService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SlidingLayoutTest {
    /**
     * Sends a DOWN event, then ten MOVE events 10 ms apart, each a further tenth of the way, then
     * an UP event at toY 120 ms after the DOWN.
     */
    private void drag(View view, float x, float fromY, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, x,
                    fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 120, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void dragSlidesThePanelAndScrollsTheListFirst() {
        Host host = new Host();
        MainActivity activity = host.launch(MainActivity.class).get();
        host.run(600);
        SlidingLayout sliding = (SlidingLayout) activity.findViewById(R.id.sliding_layout);
        final List<String> events = new ArrayList<>();
        sliding.addPanelListener(new SlidingLayout.PanelListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                events.add("slide");
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingLayout.PanelState previousState, SlidingLayout.PanelState newState) {
                events.add(previousState + ">" + newState);
            }
        });
        ListView console = (ListView) activity.findViewById(R.id.console);
        int height = sliding.getHeight();
        int strip = activity.getResources().getDimensionPixelSize(R.dimen.sliding_panel_height);
        // When collapsed only a strip of sliding_panel_height shows, so the console's top sits
        // that many pixels above the layout's bottom.
        assertEquals(height - strip, console.getTop());

        // The drag starts in the middle of the strip and ends at y = strip.
        drag(sliding, 100, height - strip / 2f, strip);
        assertEquals(SlidingLayout.PanelState.EXPANDED, sliding.getPanelState());
        assertTrue(events.contains("slide"));
        assertTrue(events.contains("COLLAPSED>DRAGGING"));
        assertTrue(events.contains("DRAGGING>EXPANDED"));
        host.run(100);
        // When expanded, the console's bottom lines up with the layout's bottom.
        assertEquals(height - console.getHeight(), console.getTop());

        // With the console scrolled to its newest line, a downward drag scrolls it first.
        LocalService.DataListener data = ReflectionHelpers.getField(activity, "dataListener");
        GpsData batch = new GpsData();
        LinkedList<String> lines = new LinkedList<>();
        for (int i = 0; i < 200; i++) {
            lines.add("$GPTXT,01,01,02," + i + "*00");
        }
        batch.setSentences(lines);
        data.onData(batch);
        host.run(100);
        float middle = console.getTop() + console.getHeight() / 2f;
        drag(sliding, 100, middle, middle + 100);
        host.run(100);
        // That drag only scrolled the list, so the panel stays EXPANDED.
        assertEquals(SlidingLayout.PanelState.EXPANDED, sliding.getPanelState());
        // At row 0 the list cannot scroll further up, so the next downward drag, from near the
        // console's top to the bottom, collapses the panel.
        console.setSelection(0);
        host.run(100);
        drag(sliding, 100, console.getTop() + 10, height);
        assertEquals(SlidingLayout.PanelState.COLLAPSED, sliding.getPanelState());
    }
}

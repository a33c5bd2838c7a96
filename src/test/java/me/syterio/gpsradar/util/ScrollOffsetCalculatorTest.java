package me.syterio.gpsradar.util;

import android.app.Application;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ScrollOffsetCalculatorTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ScrollOffsetCalculator calc = new ScrollOffsetCalculator();

    private static void layOut(View view, int w, int h) {
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    @Test
    public void scrollViewOffsets() {
        ScrollView scroll = new ScrollView(app);
        View content = new View(app);
        content.setMinimumHeight(1000);
        scroll.addView(content);
        layOut(scroll, 100, 300);
        scroll.scrollTo(0, 200);
        assertEquals(200, calc.getScrollOffset(scroll, true));
        assertEquals(500, calc.getScrollOffset(scroll, false));
    }

    @Test
    public void listViewOffsets() {
        String[] rows = new String[20];
        java.util.Arrays.fill(rows, "row");
        ListView list = new ListView(app);
        list.setDividerHeight(0);
        assertEquals(0, calc.getScrollOffset(list, true));
        list.setAdapter(new ArrayAdapter<String>(app, 0, rows) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView row = new TextView(app);
                row.setLayoutParams(new ListView.LayoutParams(100, 50));
                return row;
            }
        });
        assertEquals(0, calc.getScrollOffset(list, false));
        layOut(list, 100, 300);
        list.setSelectionFromTop(3, -20);
        layOut(list, 100, 300);
        assertEquals(170, calc.getScrollOffset(list, true));
        // rows 3..9 visible, last one's bottom at 330: (20 - 9 - 1) * 50 + 330 - 300
        assertEquals(530, calc.getScrollOffset(list, false));

        assertEquals(0, calc.getScrollOffset(null, true));
        assertEquals(0, calc.getScrollOffset(new TextView(app), false));
    }
}

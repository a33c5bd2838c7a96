/*
 * Checks ScrollOffsetCalculator against a real RecyclerView, ScrollView and ListView, each laid
 * out 300 px tall under Robolectric. The scrolled content is 1000 px in each case, either 20 rows
 * of 50 px or one 1000 px view. The asserted numbers show that true asks for the distance scrolled
 * from the top and false for the distance left to the bottom. They also show that null, an empty
 * list and a view that does not scroll give 0.
 */
package me.syterio.gpsradar.util;

import android.app.Application;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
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

    @Test
    public void recyclerViewOffsets() {
        RecyclerView recycler = new RecyclerView(app);
        recycler.setLayoutManager(new LinearLayoutManager(app));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(app);
                // Fixed 50 px rows make the content 20 * 50 = 1000 px tall.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
                return new RecyclerView.ViewHolder(row) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 20;
            }
        });
        // Measure and lay out first; the scroll below needs rows in place to move.
        layOut(recycler, 100, 300);
        // 170 px is three full rows plus 20 px of row 3.
        recycler.scrollBy(0, 170);
        // placed 100 px down in its parent, rows 3..9 visible as in the list above
        recycler.layout(0, 100, 100, 400);
        // Still 170 after the move to y = 100, so the offset follows the content and not the
        // view's place in its parent.
        assertEquals(170, calc.getScrollOffset(recycler, true));
        // 1000 total - 300 shown - 170 above = 530 below.
        assertEquals(530, calc.getScrollOffset(recycler, false));
    }

    private static void layOut(View view, int w, int h) {
        // EXACTLY specs force the view to precisely w by h px, which the expected offsets rely on.
        view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, w, h);
    }

    @Test
    public void scrollViewOffsets() {
        ScrollView scroll = new ScrollView(app);
        View content = new View(app);
        // The ScrollView measures its child with no height limit, so this minimum becomes the
        // child's 1000 px height.
        content.setMinimumHeight(1000);
        scroll.addView(content);
        layOut(scroll, 100, 300);
        // 1000 px content in a 300 px view: 200 above and 1000 - 300 - 200 = 500 below.
        scroll.scrollTo(0, 200);
        assertEquals(200, calc.getScrollOffset(scroll, true));
        assertEquals(500, calc.getScrollOffset(scroll, false));
    }

    @Test
    public void listViewOffsets() {
        String[] rows = new String[20];
        java.util.Arrays.fill(rows, "row");
        ListView list = new ListView(app);
        // With no divider, rows sit exactly 50 px apart, so the offsets are sums of row heights.
        list.setDividerHeight(0);
        // No adapter and no layout yet: no rows, so the offset is 0.
        assertEquals(0, calc.getScrollOffset(list, true));
        // The resource id 0 is never used, because getView builds every row itself.
        list.setAdapter(new ArrayAdapter<String>(app, 0, rows) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView row = new TextView(app);
                row.setLayoutParams(new ListView.LayoutParams(100, 50));
                return row;
            }
        });
        // The adapter is set but nothing is laid out, so there are still no child rows and the
        // result stays 0.
        assertEquals(0, calc.getScrollOffset(list, false));
        layOut(list, 100, 300);
        // Row 3's top ends up 20 px above the list's top: 3 * 50 + 20 = 170 scrolled.
        list.setSelectionFromTop(3, -20);
        // A second layout applies the pending selection to the children.
        layOut(list, 100, 300);
        assertEquals(170, calc.getScrollOffset(list, true));
        // rows 3..9 visible, last one's bottom at 330: (20 - 9 - 1) * 50 + 330 - 300
        assertEquals(530, calc.getScrollOffset(list, false));
        // the same list placed 100 px down in its parent
        list.layout(0, 100, 100, 400);
        // The same 530 after the move.
        assertEquals(530, calc.getScrollOffset(list, false));

        // Null and a view that does not scroll both give 0 rather than an error.
        assertEquals(0, calc.getScrollOffset(null, true));
        assertEquals(0, calc.getScrollOffset(new TextView(app), false));
    }
}

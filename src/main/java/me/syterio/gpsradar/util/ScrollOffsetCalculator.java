/*
 * Measures in pixels how far a ScrollView, ListView or RecyclerView is scrolled from its top, or
 * how much content lies below its visible area. Any other view, an empty list or one without an
 * adapter gives 0.
 */
package me.syterio.gpsradar.util;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

/**
 * Calculates how far a view is scrolled from its top or from its bottom.
 */
public class ScrollOffsetCalculator {
    public int getScrollOffset(View view, boolean top) {
        if (view == null) {
            return 0;
        } else if (view instanceof ScrollView) {
            if (top) {
                return view.getScrollY();
            } else {
                final ScrollView sv = (ScrollView) view;
                // Content bottom minus viewport bottom: a child bottom of 2000, height 800 and
                // scrollY 1000 gives 200, and 0 means the end is reached.
                return sv.getChildAt(0).getBottom() - (sv.getHeight() + sv.getScrollY());
            }
        } else if (view instanceof ListView && ((ListView) view).getChildCount() > 0) {
            final ListView lv = (ListView) view;
            if (lv.getAdapter() == null) {
                return 0;
            }
            if (top) {
                final View child = lv.getChildAt(0);
                // This is an estimate that treats every row as the height of the first visible
                // one: position 3, rows of 50 px and child top −20 give 170.
                return (lv.getFirstVisiblePosition() * child.getHeight()) - child.getTop();
            } else {
                final View child = lv.getChildAt(lv.getChildCount() - 1);
                return ((((lv.getAdapter().getCount() - lv.getLastVisiblePosition()) - 1) * child
                        .getHeight()) + child.getBottom()) - lv.getHeight();
            }
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getChildCount() > 0) {
            final RecyclerView rv = (RecyclerView) view;
            final RecyclerView.LayoutManager lm = rv.getLayoutManager();
            if (rv.getAdapter() == null) {
                return 0;
            }
            if (top) {
                final View child = rv.getChildAt(0);
                // Same estimate, using decorated heights so item decorations count toward each
                // row.
                return (rv.getChildLayoutPosition(child) * lm.getDecoratedMeasuredHeight(child)) - lm.getDecoratedTop(child);
            } else {
                final View child = rv.getChildAt(rv.getChildCount() - 1);
                return (((rv.getAdapter().getItemCount() - rv.getChildLayoutPosition(child) - 1)
                        * lm.getDecoratedMeasuredHeight(child)) + lm.getDecoratedBottom(child)) - rv.getHeight();
            }
        }
        return 0;
    }
}

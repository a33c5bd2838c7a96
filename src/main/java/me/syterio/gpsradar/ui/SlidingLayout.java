/*
 * Lays out a content view and a bottom panel, and turns vertical drags into a slide offset from 0
 * to 1 that places the panel. Touch handling changes the offset through setSlideOffset, which
 * clamps it, requests a new layout and tells listeners; onLayout then turns the offset into the
 * panel's top edge. State changes go through setPanelState, which notifies only on a real change.
 * Both toggle and the end of a drag set the offset before the state, so listeners already have the
 * final offset when they hear the new state. Child 0 must be the content and child 1 the panel.
 */
package me.syterio.gpsradar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import me.syterio.gpsradar.R;
import me.syterio.gpsradar.util.ScrollOffsetCalculator;

/**
 * Holds two children: the main content, and a panel that slides up over it from the bottom.
 * Collapsed, only a strip of sliding_panel_height of the panel shows; expanded, the whole panel.
 * A drag on the panel slides it, except that while expanded a downward drag first scrolls the
 * panel's list back to its top.
 */
public class SlidingLayout extends ViewGroup {

    /**
     * DRAGGING is set on every move of a drag, and is replaced by EXPANDED or COLLAPSED only when
     * the finger lifts or the gesture is cancelled.
     */
    public enum PanelState {
        EXPANDED, COLLAPSED, DRAGGING
    }

    public interface PanelListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private final List<PanelListener> listeners = new ArrayList<>();
    private final ScrollOffsetCalculator scrollOffsetCalculator = new ScrollOffsetCalculator();
    /**
     * Strip height in pixels, read once from resources when the view is built.
     */
    private final int stripHeight;
    private final int touchSlop;
    private PanelState panelState = PanelState.COLLAPSED;
    // 0 is collapsed, 1 is expanded.
    private float slideOffset = 0f;
    /**
     * downY is where the gesture began and feeds the slop test; lastY is the last position already
     * applied to the offset, so each move adds only its own change.
     */
    private float downY;
    private float lastY;
    /**
     * True once a gesture is taken as a panel drag; returning it from onInterceptTouchEvent takes
     * the rest of the gesture away from the children.
     */
    private boolean dragging;

    public SlidingLayout(Context context) {
        this(context, null);
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        stripHeight = context.getResources().getDimensionPixelSize(R.dimen.sliding_panel_height);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPanelListener(PanelListener listener) {
        // Duplicates are kept, so a listener added twice is called twice per event.
        listeners.add(listener);
    }

    public PanelState getPanelState() {
        return panelState;
    }

    /**
     * Expands a collapsed panel and collapses an expanded one.
     */
    public void toggle() {
        boolean expand = panelState != PanelState.EXPANDED;
        setSlideOffset(expand ? 1f : 0f);
        setPanelState(expand ? PanelState.EXPANDED : PanelState.COLLAPSED);
    }

    private View getPanel() {
        return getChildAt(1);
    }

    /**
     * Distance between the collapsed and expanded tops, e.g. a 600 px panel with a 100 px strip
     * gives 500; zero when the panel is no taller than the strip.
     */
    private int getSlideRange() {
        return Math.max(0, getPanel().getMeasuredHeight() - stripHeight);
    }

    private void setSlideOffset(float offset) {
        // A drag that would reach 1.2 stops at 1, and one below 0 stops at 0.
        slideOffset = Math.max(0f, Math.min(1f, offset));
        requestLayout();
        for (PanelListener listener : listeners) {
            listener.onPanelSlide(getPanel(), slideOffset);
        }
    }

    private void setPanelState(PanelState state) {
        // Repeated DRAGGING calls on every move notify listeners only once per drag.
        if (state != panelState) {
            PanelState previousState = panelState;
            panelState = state;
            for (PanelListener listener : listeners) {
                listener.onPanelStateChanged(getPanel(), previousState, state);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // The main content ends where the collapsed strip begins, so the strip covers nothing.
        getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.max(0, height - stripHeight), MeasureSpec.EXACTLY));
        // AT_MOST lets the panel be as tall as the whole layout but no taller, so when expanded it
        // can cover all of the content.
        getPanel().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        getChildAt(0).layout(0, 0, width, Math.max(0, height - stripHeight));
        // Example: height 1000, strip 100, range 500. Offset 0 puts the top at 900, showing the
        // 100 px strip; offset 1 puts it at 400, so the panel reaches the bottom; 0.5 gives 650.
        int panelTop = height - stripHeight - (int) (slideOffset * getSlideRange());
        getPanel().layout(0, panelTop, width, panelTop + getPanel().getMeasuredHeight());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - downY;
                // Only gestures that began on or below the panel's top and moved more than the
                // touch slop are judged here; all others go on to the children.
                if (downY >= getPanel().getTop() && Math.abs(dy) > touchSlop) {
                    // Expanded, the list scrolls first: the panel only follows a downward drag
                    // once the list is back at its top.
                    dragging = panelState != PanelState.EXPANDED
                            || (dy > 0 && scrollOffsetCalculator.getScrollOffset(getPanel(), true) <= 0);
                    // Restarting lastY here keeps the slop distance already travelled from jumping
                    // the offset.
                    lastY = event.getY();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = lastY = event.getY();
                // Claiming DOWN only on the panel makes the rest of a drag there arrive here;
                // touches above the panel are left unhandled.
                return downY >= getPanel().getTop();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                }
                if (dragging && getSlideRange() > 0) {
                    setPanelState(PanelState.DRAGGING);
                    // An upward move has a negative change, so the offset rises, e.g. 50 px up
                    // with range 500 adds 0.1. The range check above keeps this from dividing by
                    // zero.
                    setSlideOffset(slideOffset - (event.getY() - lastY) / getSlideRange());
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    // The panel settles on the nearer end.
                    setSlideOffset(slideOffset > 0.5f ? 1f : 0f);
                    // setSlideOffset has just clamped the offset to exactly 0 or 1, so this
                    // equality test is exact.
                    setPanelState(slideOffset == 1f ? PanelState.EXPANDED : PanelState.COLLAPSED);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}

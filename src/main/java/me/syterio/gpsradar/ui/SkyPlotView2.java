/*
 * Draws a compass-style sky plot: four tick marks with N/E/S/W labels around a square area, plus
 * one circular symbol per satellite placed from its projected coordinates. Satellite lists given
 * to setSatellites go to a background HandlerThread as message 1000. There applySatellites updates
 * the shared SparseArrays under the view's monitor and queues fade-in, move and fade-out
 * animators, which runAnimations then starts on the UI thread. setOffset rotates the whole drawing
 * by an azimuth, and taps are mapped through that same rotation to find the nearest visible
 * symbol, which shows a toast and flashes any overlapping symbols in turn.
 */
package me.syterio.gpsradar.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.syterio.gpsradar.RadarUtils;
import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.util.SatellitePlot;

public class SkyPlotView2 extends SatelliteBaseView {

    /**
     * Inset between the view edge and the plot bounds; it is subtracted again when computing
     * radius, and sets the tick length.
     */
    private final float margin;
    private final float satelliteSize;
    private final float satelliteRadius;
    private final float labelOffset;
    /**
     * Vertical offset of the PRN text inside a symbol, computed in the constructor from the text
     * size, symbol size and font descent.
     */
    private final float textBaseline;
    private final OvalShape satelliteShape;
    private final Paint tickPaint;
    private final Paint labelPaint;
    private final Paint prnPaint;
    private final Paint fillPaint;
    private final Paint strokePaint;
    /**
     * Drawn clockwise: each label is drawn at the top and the canvas is then turned 90 degrees, so
     * this order puts N at top, E right, S bottom and W left before any azimuth rotation.
     */
    private final String[] directions = new String[]{
            "N",
            "E",
            "S",
            "W"
    };

    /**
     * Square plot area set in onMeasure from the smaller spec dimension; center and radius are
     * derived from it in onSizeChanged.
     */
    private final RectF bounds = new RectF();
    private final PointF center = new PointF();
    /**
     * Latest Satellite per PRN, read by selectSatellite for the toast; entries are only added or
     * replaced here.
     */
    private final SparseArray<Satellite> satellites = new SparseArray<>();
    /**
     * One symbol per PRN. A symbol is kept after its satellite leaves a batch and is faded to
     * alpha 0 rather than removed.
     */
    private final SparseArray<SatelliteView> satelliteViews = new SparseArray<>();
    /**
     * Animators queued by the worker thread for the next UI batch, keyed by PRN, so a later put
     * for the same PRN replaces an earlier one.
     */
    private final SparseArray<ObjectAnimator> animators = new SparseArray<>();
    private final Interpolator interpolator = new AccelerateInterpolator();
    private final Handler uiHandler;
    private final HandlerThread workerThread;
    private final Handler workerHandler;

    private Context context;
    private float radius;
    /**
     * Current azimuth offset in degrees, applied as a clockwise canvas rotation in onDraw and
     * inverted for taps.
     */
    private float rotation = 0;
    private GestureDetectorCompat gestureDetector;

    private Toast toast;

    public SkyPlotView2(Context context) {
        this(context, null);
    }

    public SkyPlotView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SkyPlotView2(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        margin = RadarUtils.dpToPx(context, 20);
        satelliteSize = RadarUtils.dpToPx(context, 26);
        labelOffset = RadarUtils.dpToPx(context, 40);
        satelliteShape = new OvalShape();
        satelliteShape.resize(satelliteSize, satelliteSize);
        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.parseColor("#969BA4"));
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tickPaint.setStrokeWidth(RadarUtils.dpToPx(context, 5));
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(RadarUtils.dpToPx(context, 16));
        labelPaint.setColor(Color.parseColor("#969BA4"));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        float textPaintSize = RadarUtils.dpToPx(context, 12);
        prnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        prnPaint.setTextAlign(Paint.Align.CENTER);
        prnPaint.setTextSize(textPaintSize);
        prnPaint.setTypeface(RadarUtils.loadTypeface(context, "medium.otf"));
        satelliteRadius = satelliteSize / 2f;
        // With 12dp text and a 26dp symbol this is (12 + 26 − descent) / 2 in pixels, roughly
        // centering the text vertically in the circle.
        textBaseline = (textPaintSize + satelliteSize - prnPaint.descent()) / 2;
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setAlpha(160);
        fillPaint.setStrokeWidth(0f);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStrokeWidth(RadarUtils.dpToPx(context, 1));
        strokePaint.setStyle(Paint.Style.STROKE);

        // Bound to the looper of the thread constructing the view, so runAnimations posted here
        // runs where the view can be invalidated and animated.
        uiHandler = new Handler();
        workerThread = new HandlerThread("PlotViewThread", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        // Only what 1000 is handled; any other message falls through to the default Handler
        // behavior.
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    switch (msg.what) {
                        case 1000:
                            applySatellites(msg.obj);
                            break;
                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
            }
        };

        gestureDetector = new GestureDetectorCompat(context, new TapListener());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Uses the spec sizes, not the measured dimensions. For example, 1080×1920 px with a 60 px
        // margin gives bounds from 60 to 1020 on both axes.
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        int minDimension = measuredWidth < measuredHeight ? measuredWidth : measuredHeight;
        bounds.set(margin, margin, minDimension - margin, minDimension - margin);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float width = bounds.width();
        float height = bounds.height();
        center.set(width / 2f + bounds.left, height / 2f + bounds.top);
        // Continuing the example, a 960 px wide bounds gives radius 480 − 60 = 420 px, so
        // satellites at the horizon sit one margin inside the tick ring.
        radius = (width < height ? width : height) / 2 - margin;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Applied before everything else, so both the compass labels and the satellite symbols
        // turn with the azimuth.
        if (rotation != 0) {
            // Rotate the entire canvas by the current rotation around the center.
            canvas.rotate(rotation, center.x, center.y);
        }

        // DRAW COMPASS TICKS
        canvas.save();
        // Each tick runs from a quarter margin above the bounds top to half a margin below it. The
        // label sits labelOffset below the top, and the 90 degree rotation moves the next pair to
        // the following compass point.
        for (int i = 0; i < 4; i++) {
            canvas.drawLine(
                    center.x, bounds.top - margin / 4f,
                    center.x, bounds.top + margin / 2f,
                    tickPaint
            );
            canvas.drawText(
                    directions[i],
                    center.x, bounds.top + labelOffset,
                    labelPaint
            );
            canvas.rotate(90, center.x, center.y);
        }
        canvas.restore();

        // DRAW SATELLITES IF NECESSARY
        int count = satelliteViews.size();
        // Symbols at alpha 0 are skipped. Each drawn symbol gets the opposite of the canvas
        // rotation as its angle, and its x/y is its top-left corner, hence the translate before
        // drawing and the reverse translate after.
        for (int i = 0; i < count; i++) {
            SatelliteView satellite = satelliteViews.valueAt(i);
            if (satellite.alpha != 0) {
                satellite.angle = -rotation;
                canvas.translate(satellite.x, satellite.y);
                satellite.draw(canvas);
                canvas.translate(-satellite.x, -satellite.y);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // TapListener.onDown returns true, so the detector keeps receiving the rest of each
        // gesture and can report single taps.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is not attached again, so its worker thread ends with it.
        workerThread.quit();
    }

    @Override
    public void setOffset(float azimuth) {
        // Changes of 0.2 degrees or less are ignored, so small sensor jitter does not force a
        // redraw.
        if (Math.abs(azimuth - rotation) > 0.2) {
            rotation = azimuth;
            invalidate();
        }
    }

    @Override
    public void setSatellites(List<Satellite> satellites) {
        // A null list becomes an empty ArrayList, so the worker still runs its sweep and fades out
        // every fully shown symbol. Only ArrayList instances are processed by applySatellites.
        Message msg = Message.obtain();
        msg.what = 1000;
        if (satellites != null) {
            msg.obj = satellites;
        } else {
            msg.obj = new ArrayList<Satellite>();
        }
        workerHandler.sendMessage(msg);
    }

    /**
     * Copies the values of a SparseArray into a list in key order, as AnimatorSet.playTogether
     * expects; a null array yields an empty list.
     */
    private ArrayList<Animator> toAnimatorList(SparseArray<ObjectAnimator> array) {
        ArrayList<Animator> animators = new ArrayList<>();
        if (array != null) {
            for (int i = 0, count = array.size(); i < count; i++) {
                animators.add(array.valueAt(i));
            }
        }
        return animators;
    }

    /**
     * Redraws the view on every animation frame, since the animated properties live on
     * SatelliteView objects that do not redraw themselves.
     */
    private ValueAnimator.AnimatorUpdateListener updateListener = new ValueAnimator.AnimatorUpdateListener() {

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            SkyPlotView2.this.invalidate();
        }
    };

    private final Runnable runAnimations = new Runnable() {
        public void run() {
            // animators is filled on the worker thread and handed off here on the UI thread, under
            // the view's lock. It is cleared so the next batch starts empty. With nothing queued,
            // the view still redraws.
            synchronized (SkyPlotView2.this) {
                if (animators.size() > 0) {
                    // Only the first animator gets the redraw listener; all animators in a batch
                    // start together with the same 350 ms duration, so its frames cover the
                    // others.
                    animators.valueAt(0).addUpdateListener(updateListener);
                    AnimatorSet animatorSet = new AnimatorSet();
                    animatorSet.setInterpolator(interpolator);
                    animatorSet.playTogether(toAnimatorList(animators));
                    animatorSet.start();
                    animators.clear();
                } else {
                    invalidate();
                }
            }
        }
    };

    /**
     * Runs on the worker thread, sharing the view's monitor with onDraw, runAnimations and
     * selectSatellite. Each satellite becomes a new symbol that fades in, a hidden symbol that
     * fades back in, or a shown symbol that slides to its new place; unseen symbols are faded out
     * afterwards.
     */
    private synchronized void applySatellites(Object data) {
        if (data != null && data instanceof ArrayList<?>) {
            for (Satellite satellite : ((ArrayList<Satellite>) data)) {
                // MAP DATA TO UI VIEWS
                int satelliteId = satellite.prn;
                satellites.put(satelliteId, satellite);

                // DRAWS IMAGES DIFFERENTLY FOR DIFFERENT CONSTELLATION
                float[] position = satellite.position;
                // prnPaint is reused for every satellite, so it is recolored here and copied into
                // each symbol rather than shared.
                prnPaint.setColor(SatellitePlot.lightColorForConstellation(satelliteId, satellite.usedInFix));
                SatelliteView satelliteView = satelliteViews.get(satelliteId);
                if (satelliteView == null) {
                    fillPaint.setColor(SatellitePlot.brightColorForConstellation(satelliteId));
                    // setColor replaces the paint's alpha with the color's own, so the 160 fill
                    // alpha has to be set again after it.
                    fillPaint.setAlpha(160);
                    strokePaint.setColor(SatellitePlot.brightColorForConstellation(satelliteId));
                    satelliteView = new SatelliteView(
                            satelliteShape, satelliteRadius, textBaseline,
                            Integer.toString(satelliteId),
                            satellite.signalBounds[0], satellite.signalBounds[1],
                            new Paint(prnPaint), new Paint(fillPaint), null, new Paint(strokePaint)
                    );
                    satelliteView.isValid = true;
                    satelliteView.setAlpha(1f);
                    // Projected coordinates are divided by the slant range at elevation 0, so a
                    // value equal to that range lands on the radius. Half the symbol size is
                    // subtracted to get the top-left corner. Example: center.x 540, radius 420, a
                    // ratio of 0.5 and a 78 px symbol give x = 540 + 210 − 39 = 711.
                    satelliteView.x = (float) (center.x + radius * position[0] / SatellitePlot.slantRangeFromElevation(0) - satelliteSize / 2);
                    satelliteView.y = (float) (center.y + radius * position[1] / SatellitePlot.slantRangeFromElevation(0) - satelliteSize / 2);
                    satelliteViews.put(satelliteId, satelliteView);
                    // New symbols fade in from alpha 0 to 255 over 350 ms at their final position,
                    // with no movement animation.
                    ObjectAnimator animator = ObjectAnimator.ofFloat(satelliteView, "alpha", 0f, 255f).setDuration(350);
                    animators.put(satelliteId, animator);
                    continue;
                }

                // Marks the symbol as present in this batch, so the sweep below leaves it visible.
                satelliteView.isValid = true;
                float oldX = satelliteView.x;
                float oldY = satelliteView.y;
                satelliteView.x = (float) (center.x + radius * position[0] / SatellitePlot.slantRangeFromElevation(0) - satelliteSize / 2);
                satelliteView.y = (float) (center.y + radius * position[1] / SatellitePlot.slantRangeFromElevation(0) - satelliteSize / 2);
                // Signal bounds and text paint are refreshed for symbols that already exist.
                satelliteView.update(satellite.signalBounds[0], satellite.signalBounds[1], new Paint(prnPaint));

                // A symbol that had faded out reappears by fading in at its new position, with no
                // slide from the old one.
                if (satelliteView.alpha == 0) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(satelliteView, "alpha", 0f, 255f).setDuration(350);
                    animators.put(satelliteId, animator);
                    continue;
                }

                // Moves of 1 px or less on both axes are applied without animation. Larger moves
                // animate x and y together from the old position.
                boolean xChange = Math.abs(oldX - satelliteView.x) > 1;
                boolean yChange = Math.abs(oldY - satelliteView.y) > 1;
                if (xChange || yChange) {
                    ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(satelliteView,
                            PropertyValuesHolder.ofFloat("x", oldX, satelliteView.x),
                            PropertyValuesHolder.ofFloat("y", oldY, satelliteView.y)).setDuration(350);
                    animators.put(satelliteId, animator);
                }
            }

            // Clears isValid on symbols seen this batch, so the flag starts false for the next
            // one. Unseen symbols fade out only when fully shown (alpha 255); those already at 0
            // or mid-animation are left as they are.
            for (int index = 0, count = satelliteViews.size(); index < count; index++) {
                SatelliteView satelliteView = satelliteViews.valueAt(index);
                if (satelliteView.isValid) {
                    satelliteView.isValid = false;
                } else if (satelliteView.alpha == 255) {
                    ObjectAnimator animator = ObjectAnimator.ofFloat(satelliteView, "alpha", 255f, 0f).setDuration(350);
                    animators.put(satelliteViews.keyAt(index), animator);
                }
            }

            // Posted even when nothing was queued, so runAnimations still triggers a redraw on the
            // UI thread.
            uiHandler.post(runAnimations);
        }

    }

    /**
     * Returns true only if a Satellite with this PRN has been received; the overlap flash runs
     * only when its symbol is fully shown.
     */
    private synchronized boolean selectSatellite(int prn) {
        boolean handled = false;
        Satellite satellite = satellites.get(prn);
        if ((handled = satellite != null)) {

            // display the information
            if (toast != null) toast.cancel();
            toast = Toast.makeText(context, String.format(Locale.US, "PRN: %d, AZ: %.0f°, EL: %.0f°, SNR: %.0f",
                    satellite.prn, satellite.azimuth, satellite.elevation, satellite.snr), Toast.LENGTH_LONG);
            toast.show();

            // Get the currently selected symbol and check for overlapping
            // satellites
            SatelliteView selected = satelliteViews.get(prn);
            // Both x/y values are top-left corners offset equally from the centers, so comparing
            // them against the symbol size tests whether two circles overlap.
            if (selected != null && selected.alpha == 255) {
                final List<Integer> group = new ArrayList<>();
                group.add(prn);
                for (int i = 0, count = satelliteViews.size(); i < count; i++) {
                    // Re-checks the size each pass, since the loop bound was read once.
                    if (i < satelliteViews.size()) {
                        int otherPRN = satelliteViews.keyAt(i);
                        if (otherPRN != prn) {
                            SatelliteView satelliteView = satelliteViews.valueAt(i);
                            if (satelliteView.alpha == 255) {
                                float deltaX = selected.x - satelliteView.x;
                                float deltaY = selected.y - satelliteView.y;
                                double distance = Math.sqrt(
                                        Math.pow(deltaX, 2) + Math.pow(deltaY, 2)
                                );
                                if (distance < satelliteSize) {
                                    group.add(otherPRN);
                                }
                            }
                        }
                    }
                }

                if (group.size() > 1) {
                    final ArrayList<Animator> batch = new ArrayList<>();
                    for (int otherPRN : group) {
                        SatelliteView satelliteView = satelliteViews.get(otherPRN);
                        if (satelliteView != null && satelliteView.alpha == 255) {
                            // Each overlapping symbol goes 1 → 255 → 1 over 2 s. Played one after
                            // another, they show each stacked symbol in turn while the rest stay
                            // dim.
                            ObjectAnimator animator = ObjectAnimator.ofFloat(satelliteView, "alpha", 1f, 255f, 1f).setDuration(
                                    2000);
                            animator.addUpdateListener(updateListener);
                            batch.add(animator);
                        }
                    }
                    // At least two symbols must still be fully shown; otherwise there is nothing
                    // to cycle through.
                    if (batch.size() > 1) {
                        AnimatorSet animatorSet = new AnimatorSet();
                        animatorSet.playSequentially(batch);
                        animatorSet.addListener(new Animator.AnimatorListener() {

                            @Override
                            public void onAnimationStart(Animator animation) {
                                // The whole group is dimmed to alpha 1 at the start and restored
                                // to 255 at the end, so only the symbol currently animating stands
                                // out.
                                for (int otherPRN : group) {
                                    SatelliteView satelliteView = satelliteViews.get(otherPRN);
                                    satelliteView.setAlpha(1f);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                for (int otherPRN : group) {
                                    SatelliteView satelliteView = satelliteViews.get(otherPRN);
                                    satelliteView.setAlpha(255f);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }

                        });
                        animatorSet.start();
                    }

                }
            }
        }

        return handled;
    }

    private final class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            // 0 means no symbol was hit, so a satellite with PRN 0 cannot be selected by tapping.
            int id = 0;
            double minDistance = Integer.MAX_VALUE;

            float x = event.getX();
            float y = event.getY();

            // Find the shortest distance to one of the symbols
            for (int i = 0, count = satelliteViews.size(); i < count; i++) {
                if (i < satelliteViews.size()) {
                    SatelliteView satelliteView = satelliteViews.valueAt(i);
                    // Only fully shown symbols can be tapped; fading or hidden ones are skipped.
                    if (satelliteView.alpha != 255) continue;

                    // Center of the symbol in unrotated plot coordinates.
                    float x2 = (satelliteView.x + satelliteSize / 2);
                    float y2 = (satelliteView.y + satelliteSize / 2);
                    // The canvas was rotated when drawing, so the symbol center is moved the same
                    // way. Its bearing from the plot center (clockwise from up) is found with asin
                    // and quadrant fixes, the rotation is added, and the point is rebuilt.
                    // Example: a symbol right of center (asin 90°) with rotation 90 gives 180°,
                    // directly below center.
                    if (rotation != 0) {
                        // Rotate the symbol center around the plot center
                        // the same way the canvas is rotated when drawing
                        float rx = center.x;
                        float ry = center.y;
                        float deltaX = x2 - rx;
                        float deltaY = ry - y2;
                        double radius = Math.sqrt(
                                Math.pow(deltaX, 2) + Math.pow(deltaY, 2)
                        );
                        double degrees = Math.toDegrees(Math.asin(deltaX / radius));
                        // asin only covers −90 to 90 degrees. Upper-left points map to 360 +
                        // degrees, and lower points to 180 − degrees; for example, −30 in the
                        // lower left becomes 210.
                        if (degrees < 0) {
                            if (deltaY > 0) {
                                degrees = 360 + degrees;
                            } else {
                                degrees = 180 - degrees;
                            }
                        } else if (deltaY < 0) {
                            degrees = 180 - degrees;
                        }
                        double angle = Math.toRadians(degrees + rotation);
                        x2 = (float) (rx + radius * Math.sin(angle));
                        y2 = ry - (float) (radius * Math.cos(angle));
                    }

                    double distance = Math.sqrt(
                            Math.pow(x - x2, 2) + Math.pow(y - y2, 2)
                    );
                    // A tap must fall within the symbol's radius, and when circles overlap the one
                    // with the closest center wins.
                    if (distance < minDistance && distance < satelliteSize / 2) {
                        minDistance = distance;
                        id = satelliteViews.keyAt(i);
                    }
                }
            }

            boolean handled = false;
            if (id != 0) {
                // The click sound plays whenever a symbol was hit, before selectSatellite shows
                // its details.
                playSoundEffect(SoundEffectConstants.CLICK);
                handled = selectSatellite(id);
            }
            return handled;
        }
    }
}

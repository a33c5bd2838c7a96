/*
 * Draws a circular sky plot: four tick marks with N, E, S and W labels around a ring, plus one
 * round marker per satellite placed from its position, with the whole plot turned by an offset
 * angle. Satellite lists come in through setSatellites from any thread and go to a background
 * HandlerThread. There, updateViews creates, moves or fades marker objects and queues their
 * animators under the view's lock. animationStarter then runs on the main thread and starts the
 * queued animators together, and redrawListener invalidates the view on every frame. Taps go
 * through a gesture detector that finds the nearest fully visible marker, shows a toast with its
 * details and flashes overlapping markers one after another.
 */
package me.syterio.gpsradar.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.syterio.gpsradar.RadarUtils;
import me.syterio.gpsradar.data.Satellite;
import me.syterio.gpsradar.util.SatellitePlot;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SkyPlotView extends SatelliteBaseView {
    /**
     * Inset from the measured square to bounds; also subtracted again for radius and used to size
     * the tick marks.
     */
    private final float margin;
    private final float satelliteSize;
    private final float satelliteRadius;
    private final float labelOffset;
    private final OvalShape satelliteShape;
    /**
     * Drawn in this order, each after a further 90 degree canvas turn, so N is at the top, E at
     * the right, S at the bottom and W at the left.
     */
    private final String[] directions = {"N", "E", "S", "W"};
    private final Paint labelPaint;
    private final Paint tickPaint;
    private final Paint satelliteFillPaint;
    private final Paint satelliteStrokePaint;
    private final Paint prnPaint;
    private final float textBaseline;
    private final RectF bounds = new RectF();
    private final PointF center = new PointF();
    private GestureDetectorCompat gestureDetector;
    private float radius;
    private float rotation = 0.0f;
    /**
     * Last Satellite received for each PRN, read by showSatelliteInfo; entries are overwritten by
     * later updates and never removed.
     */
    private final SparseArray<Satellite> satellites = new SparseArray<>();
    /**
     * One marker per PRN. Once created, a marker stays in this array and is faded to alpha 0
     * rather than removed.
     */
    private final SparseArray<SatelliteView> satelliteViews = new SparseArray<>();
    /**
     * Pending fade-in, fade-out and move animators keyed by PRN; a second put for the same PRN
     * replaces the earlier one before it starts.
     */
    private final SparseArray<ObjectAnimator> fadeAnimators = new SparseArray<>();
    private final Interpolator interpolator = new AccelerateInterpolator();

    /**
     * Bound to the looper of the thread that runs the constructor; animationStarter is posted
     * here.
     */
    private final Handler mainHandler;
    private final HandlerThread workerThread;
    private final Handler workerHandler;

    private Toast toast;
    private Context context;

    public SkyPlotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.margin = RadarUtils.dpToPx(context, 20.0f);
        this.satelliteSize = RadarUtils.dpToPx(context, 26.0f);
        this.labelOffset = RadarUtils.dpToPx(context, 40.0f);
        this.satelliteShape = new OvalShape();
        this.satelliteShape.resize(satelliteSize, satelliteSize);
        this.tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.tickPaint.setColor(Color.parseColor("#969BA4"));
        this.tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.tickPaint.setStrokeWidth(RadarUtils.dpToPx(context, 5.0f));
        this.labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.labelPaint.setTextSize(RadarUtils.dpToPx(context, 16.0f));
        this.labelPaint.setColor(Color.parseColor("#969BA4"));
        this.labelPaint.setTextAlign(Paint.Align.CENTER);
        this.labelPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        final float prnTextSize = RadarUtils.dpToPx(context, 12.0f);
        this.prnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.prnPaint.setTextAlign(Paint.Align.CENTER);
        this.prnPaint.setTextSize(prnTextSize);
        this.prnPaint.setTypeface(RadarUtils.loadTypeface(context, "medium.otf"));
        this.satelliteRadius = satelliteSize / 2.0f;
        // Vertical text offset handed to each marker. For example, with sizes of 12 and 26 px and
        // a descent of 3, it is (12 + 26 - 3) / 2 = 17.5, a little below the circle's middle at
        // 13.
        this.textBaseline = ((prnTextSize + satelliteSize) - prnPaint.descent()) / 2.0f;

        satelliteFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        satelliteFillPaint.setAlpha(160);
        satelliteFillPaint.setStrokeWidth(0.0f);
        satelliteFillPaint.setStyle(Paint.Style.FILL);

        satelliteStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        satelliteStrokePaint.setStrokeWidth(RadarUtils.dpToPx(context, 1.0f));
        satelliteStrokePaint.setStyle(Paint.Style.STROKE);

        mainHandler = new Handler();
        // Started here and stopped in onDetachedFromWindow, so updates are processed only while
        // the view exists and is attached.
        workerThread = new HandlerThread("PlotViewThread", Process.THREAD_PRIORITY_BACKGROUND);
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg != null) {
                    // Only code 1000, which setSatellites uses, is handled; any other code falls
                    // through to the default handling.
                    switch (msg.what) {
                        case 1000:
                            updateViews(msg.obj);
                            break;
                        default:
                            super.handleMessage(msg);
                            break;
                    }
                }
            }
        };

        gestureDetector = new GestureDetectorCompat(context, new SatelliteTapListener());

    }

    public SkyPlotView(Context context) {
        this(context, null);
    }

    public SkyPlotView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);
        final int size = width < height ? width : height;
        this.bounds.set(margin, margin, size - margin, size - margin);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final float width = bounds.width();
        final float height = bounds.height();
        this.center.set(width / 2.0f + bounds.left, height / 2.0f + bounds.top);
        this.radius = width < height ? width / 2.0f - margin : height / 2.0f
                - margin;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        if (rotation != 0) {
            canvas.rotate(rotation, center.x, center.y);
        }

        // The save and restore keep the four 90 degree turns of the tick loop from affecting
        // marker drawing. Each tick runs from margin/4 above bounds.top to margin/2 below it.
        canvas.save();
        for (int i = 0; i < 4; ++i) {
            canvas.drawLine(center.x, bounds.top - margin / 4, center.x,
                    bounds.top + margin / 2, tickPaint);
            canvas.drawText(directions[i], center.x, bounds.top + labelOffset, labelPaint);
            canvas.rotate(90, center.x, center.y);
        }
        canvas.restore();

        // Markers at alpha 0 are skipped. Each drawn marker gets the negative of rotation as its
        // angle, and the canvas is moved to the marker's top-left corner and back.
        final int n = satelliteViews.size();
        for (int i = 0; i < n; ++i) {
            final SatelliteView sat = satelliteViews.valueAt(i);
            if (sat.alpha != 0) {
                sat.angle = -rotation;
                canvas.translate(sat.x, sat.y);
                sat.draw(canvas);
                canvas.translate(-sat.x, -sat.y);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touches go to the gesture detector, whose listener decides the return value.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The view is not attached again, so its worker thread ends with it.
        workerThread.quit();
    }

    @Override
    public void setOffset(float offsetDegrees) {
        // Changes of 0.2 degrees or less are ignored to spare redraws: from 10, an offset of 10.15
        // is dropped and 10.3 is applied.
        if (Math.abs(offsetDegrees - rotation) > 0.2) {
            this.rotation = offsetDegrees;
            invalidate();
        }
    }

    /*
     * This method can be called from any thread
     */
    @Override
    public void setSatellites(List<Satellite> satellites) {
        final Message msg = Message.obtain();
        msg.what = 1000;
        // A null list becomes an empty ArrayList, so updateViews still runs its sweep and fades
        // out every fully visible marker.
        if (satellites != null) {
            msg.obj = satellites;
        } else {
            msg.obj = new ArrayList<Satellite>();
        }

        workerHandler.sendMessage(msg);
    }

    /**
     * Copies the values into a list for AnimatorSet.playTogether; a null array gives an empty
     * list.
     */
    private ArrayList<Animator> toAnimatorList(SparseArray<ObjectAnimator> anims) {
        ArrayList<Animator> animators = new ArrayList<>();
        if (anims != null) {
            final int n = anims.size();
            for (int i = 0; i < n; ++i) {
                animators.add(anims.valueAt(i));
            }
        }
        return animators;
    }

    private final Runnable animationStarter = new Runnable() {
        @Override
        public void run() {
            // The view's lock keeps the worker's updateViews from adding animators meanwhile.
            synchronized (SkyPlotView.this) {
                // Only the first animator gets redrawListener. Every queued animator lasts 350 ms
                // and they all start together, so one listener invalidates each frame. With
                // nothing queued, a single redraw is still requested.
                if (fadeAnimators.size() > 0) {
                    final ObjectAnimator anim = fadeAnimators.valueAt(0);
                    anim.addUpdateListener(redrawListener);
                    final AnimatorSet animations = new AnimatorSet();
                    animations.setInterpolator(interpolator);
                    animations.playTogether(toAnimatorList(fadeAnimators));
                    animations.start();
                    // Clearing after start lets the next update queue a fresh batch; the started
                    // set keeps its own references.
                    fadeAnimators.clear();
                } else {
                    invalidate();
                }
            }
        }
    };

    private ValueAnimator.AnimatorUpdateListener redrawListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            invalidate();
        }
    };

    private synchronized void updateViews(Object obj) {
        // Runs on the worker thread. Only ArrayList objects are processed. Positions are scaled by
        // radius over SatellitePlot.slantRangeFromElevation(0) and shifted by half a marker so x
        // and y are top-left corners. With center 540, radius 440, a scaled value of 0.5 and
        // satelliteSize 78, x = 540 + 220 - 39 = 721.
        if (obj != null && obj instanceof ArrayList) {
            for (Satellite sv : (List<Satellite>) obj) {
                final int prn = sv.prn;
                satellites.put(prn, sv);
                final float[] p = sv.position;
                // The shared prnPaint is recolored per satellite and then copied, so each marker
                // keeps its own color.
                prnPaint.setColor(SatellitePlot.lightColorForConstellation(prn,
                        sv.usedInFix));
                SatelliteView sat = satelliteViews.get(prn);
                if (sat == null) { // need to create satellite view
                    satelliteFillPaint.setColor(SatellitePlot
                            .brightColorForConstellation(prn));
                    // setColor also replaces the alpha, so 160 is set again after each color
                    // change.
                    satelliteFillPaint.setAlpha(160);
                    satelliteStrokePaint.setColor(SatellitePlot.brightColorForConstellation(prn));
                    sat = new SatelliteView(this.satelliteShape,
                            this.satelliteRadius, this.textBaseline, Integer
                            .toString(prn), sv.signalBounds[0],
                            sv.signalBounds[1], new Paint(prnPaint),
                            new Paint(satelliteFillPaint),
                            null,
                            new Paint(satelliteStrokePaint));
                    // isValid tells the sweep below that this PRN was present in the current list.
                    sat.isValid = true;
                    sat.setAlpha(1.0f);
                    sat.x = (float) (this.center.x + this.radius * p[0]
                            / SatellitePlot.slantRangeFromElevation(0)
                            - satelliteSize / 2.0f);
                    sat.y = (float) (this.center.y + this.radius * p[1]
                            / SatellitePlot.slantRangeFromElevation(0)
                            - satelliteSize / 2.0f);
                    satelliteViews.put(prn, sat);

                    // A new marker fades in from 0 to 255 over 350 ms once animationStarter runs.
                    final ObjectAnimator anim = ObjectAnimator.ofFloat(sat,
                            "alpha", 0, 255).setDuration(350);
                    fadeAnimators.put(prn, anim);
                } else {
                    sat.isValid = true;
                    // The old position is kept before being overwritten so a move can animate from
                    // it.
                    final float startX = sat.x;
                    final float startY = sat.y;
                    sat.x = (float) (this.center.x + this.radius * p[0]
                            / SatellitePlot.slantRangeFromElevation(0)
                            - satelliteSize / 2.0f);
                    sat.y = (float) (this.center.y + this.radius * p[1]
                            / SatellitePlot.slantRangeFromElevation(0)
                            - satelliteSize / 2.0f);

                    sat.update(sv.signalBounds[0], sv.signalBounds[1],
                            new Paint(prnPaint));

                    // A faded-out marker fades back in rather than moving. Otherwise a move is
                    // animated only if either coordinate shifts by more than 1 px; a 0.8 px shift
                    // just jumps, since x and y are already updated.
                    if (sat.alpha == 0.0f) {
                        ObjectAnimator anim = ObjectAnimator.ofFloat(sat,
                                "alpha", 0, 255).setDuration(350);
                        fadeAnimators.put(prn, anim);
                    } else if (Math.abs(startX - sat.x) > 1.0f
                            || Math.abs(startY - sat.y) > 1.0f) {
                        PropertyValuesHolder pv0 = PropertyValuesHolder
                                .ofFloat("x", startX, sat.x);
                        PropertyValuesHolder pv1 = PropertyValuesHolder
                                .ofFloat("y", startY, sat.y);
                        ObjectAnimator anim = ObjectAnimator.ofPropertyValuesHolder(sat,
                                pv0, pv1).setDuration(350);
                        fadeAnimators.put(prn, anim);
                    }
                }
            }

            // need to loop through our satellites and see if any are not valid
            int n = satelliteViews.size();
            for (int i = 0; i < n; ++i) {
                final SatelliteView sat = satelliteViews.valueAt(i);
                if (sat.isValid) {
                    sat.isValid = false;
                } else {
                    if (sat.alpha == 255.0f) {
                        final ObjectAnimator anim = ObjectAnimator.ofFloat(sat,
                                "alpha", 255, 0).setDuration(350);
                        fadeAnimators.put(satelliteViews.keyAt(i), anim);
                    }
                }
            }

            // Animators are created on the worker thread but started on the main thread.
            mainHandler.post(animationStarter);
        }
    }

    /**
     * Returns true whenever the PRN has stored data, even if its marker is not fully visible. Any
     * earlier toast is cancelled so only one shows at a time.
     */
    private synchronized boolean showSatelliteInfo(int prn) {
        final Satellite satellite = satellites.get(prn);
        if (satellite != null) {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this.context, String.format(Locale.US,
                    "PRN: %d, AZ: %.0f°, EL: %.0f°, SNR: %.0f", satellite.prn,
                    satellite.azimuth, satellite.elevation, satellite.snr),
                    Toast.LENGTH_LONG);
            toast.show();

            final SatelliteView sat = satelliteViews.get(prn);
            if (sat != null && sat.alpha == 255.0f) {
                // The group is the tapped marker plus every other fully visible marker whose
                // top-left corner lies within satelliteSize of it, meaning their circles overlap.
                final List<Integer> group = new ArrayList<>();
                group.add(prn);
                final int n = satelliteViews.size();
                for (int i = 0; i < n; ++i) {

                    if (i < satelliteViews.size()) {
                        final int key = satelliteViews.keyAt(i);
                        if (key != prn) {
                            final SatelliteView s = satelliteViews.valueAt(i);
                            if (s.alpha == 255.0f) {
                                final float dx = sat.x - s.x;
                                final float dy = sat.y - s.y;
                                final double distance = Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
                                if (distance < this.satelliteSize) {
                                    group.add(key);
                                }
                            }
                        }
                    }
                }
                if (group.size() > 1) {
                    final ArrayList<Animator> animators = new ArrayList<>();
                    for (int groupPrn : group) {
                        final SatelliteView s = satelliteViews.get(groupPrn);
                        if (s != null && s.alpha == 255.0f) {
                            // Each member rises from 1 to 255 and back to 1 over 2000 ms. Played
                            // in sequence, they show the overlapping markers one at a time.
                            final ObjectAnimator anim = ObjectAnimator.ofFloat(s, "alpha", 1.0f, 255.0f, 1.0f);
                            anim.setDuration(2000);
                            anim.addUpdateListener(redrawListener);
                            animators.add(anim);
                        }
                    }
                    // The set plays only when at least two group members are still fully visible.
                    if (animators.size() > 1) {
                        final AnimatorSet set = new AnimatorSet();
                        set.playSequentially(animators);
                        set.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                                // All members are dimmed to 1 at the start so only the one
                                // currently animating stands out. End and cancel both restore 255,
                                // which taps and sweeps treat as fully visible.
                                for (int groupPrn : group) {
                                    final SatelliteView s = satelliteViews.get(groupPrn);
                                    s.setAlpha(1.0f);
                                }
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                for (int groupPrn : group) {
                                    final SatelliteView s = satelliteViews.get(groupPrn);
                                    s.setAlpha(255.0f);
                                }
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                                for (int groupPrn : group) {
                                    final SatelliteView s = satelliteViews.get(groupPrn);
                                    s.setAlpha(255.0f);
                                }
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        });
                        set.start();
                    }
                }
            }

            return true;
        }

        return false;
    }

    /**
     * Maps taps to markers; it reads the view's arrays and rotation directly.
     */
    private final class SatelliteTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the gesture so the detector keeps delivering events and can
            // report the single tap.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only fully visible markers are tested. Each marker's center is compared with the tap
            // point, and the closest one within half a marker size wins.
            final float x = e.getX();
            final float y = e.getY();
            double distance = Integer.MAX_VALUE;
            int tappedPrn = 0;
            final int n = satelliteViews.size();

            for (int i = 0; i < n; ++i) {

                if (i < satelliteViews.size()) {
                    final SatelliteView sat = satelliteViews.valueAt(i);
                    if (sat.alpha != 255.0f) {
                        continue;
                    }

                    float cx = sat.x + satelliteSize / 2.0f;
                    float cy = sat.y + satelliteSize / 2.0f;

                    // With rotation, the marker's screen center is found from its polar angle,
                    // measured clockwise from up, plus the rotation. asin yields -90 to 90, so the
                    // quadrant is fixed from cy: a point 70.7 left of and 70.7 below center gives
                    // asin = -45, which becomes 225. A point 100 to the right with rotation 90
                    // gives phi = 180, which lands 100 below center, as the clockwise canvas turn
                    // does.
                    if (rotation != 0) {
                        final double cr = Math.sqrt(Math.pow(cx - center.x, 2) + Math.pow(center.y - cy, 2));
                        double theta = Math.toDegrees(Math.asin((cx - center.x) / cr));
                        if (theta < 0) {
                            if (cy < center.y) {
                                theta += 360.0f;
                            } else {
                                theta = 180.0f - theta;
                            }
                        } else if (cy > center.y) {
                            theta = 180.0f - theta;
                        }

                        final double phi = rotation + theta;
                        cx = (float) (center.x + cr * Math.sin(Math.toRadians(phi)));
                        cy = center.y - (float) (cr * Math.cos(Math.toRadians(phi)));

                    }

                    final double d = Math.sqrt(Math.pow(x - cx, 2) + Math.pow(y - cy, 2));
                    // distance starts at Integer.MAX_VALUE, so the first marker within range is
                    // always accepted and later ones must be closer.
                    if (d < distance && d < satelliteSize / 2.0f) {
                        distance = d;
                        tappedPrn = satelliteViews.keyAt(i);
                    }
                }
            }

            // A PRN of 0 means no hit, so a satellite keyed 0 can never be selected by tapping.
            if (tappedPrn != 0) {
                // The click sound plays only on a hit, and the result of showSatelliteInfo becomes
                // the gesture's result.
                playSoundEffect(android.view.SoundEffectConstants.CLICK);
                return showSatelliteInfo(tappedPrn);
            } else {
                return false;
            }
        }
    }

}

/*
 * A square container that paints a radar backdrop behind its children: a ring of tick marks and
 * four concentric filled circles. onMeasure squares the view to its smaller side and sets the plot
 * bounds inset by the margin. onSizeChanged derives the centre and ring radii from those bounds,
 * and dispatchDraw paints ticks and rings before the children draw on top.
 */
package me.syterio.gpsradar.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import me.syterio.gpsradar.RadarUtils;
import me.syterio.gpsradar.util.SatellitePlot;

/**
 * 自定义雷达视图
 */
public class PlotLayout extends FrameLayout {

    private float outerRadius;
    private float ring30Radius;
    private float ring60Radius;
    private float innerRadius;

    private final Paint ringPaint;
    private final Paint tickPaint;

    private final float margin;
    private final PointF center = new PointF();
    private final RectF plotBounds = new RectF();

    private final int colorOuter = Color.parseColor("#3C4961");
    private final int colorSecond = Color.parseColor("#485C7E");
    private final int colorThird = Color.parseColor("#536D95");
    private final int colorInner = Color.parseColor("#6A89B8");

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size;
        if (width < height) {
            size = width;
        } else {
            size = height;
        }

        // onSizeChanged reads these bounds, so they must be set here, during measuring, before the
        // size change arrives.
        plotBounds.set(margin, margin, size - margin, size - margin);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float width = plotBounds.width();
        float height = plotBounds.height();
        center.set(plotBounds.left + width / 2f, plotBounds.top + height / 2f);
        if (width < height) {
            // The margin is taken off a second time here. For size 1000 and margin 60, the bounds
            // run from 60 to 940, the centre is (500, 500) and outerRadius is 440 - 60 = 380.
            outerRadius = width / 2f - margin;
        } else {
            outerRadius = height / 2f - margin;
        }
        // SatellitePlot scales the two middle rings and the inner disc from outerRadius.
        ring30Radius = SatellitePlot.scaleToRadius(outerRadius, 30);
        ring60Radius = SatellitePlot.scaleToRadius(outerRadius, 60);
        innerRadius = SatellitePlot.earthRadiusToPixels(outerRadius);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {

        canvas.save();
        // 72 steps of 5 degrees go once round the centre. Every ninth tick, one every 45 degrees,
        // starts margin/4 above the plot top, and the rest start at the top; all of them end
        // margin/2 below it.
        for (int i = 0; i < 360 / 5; i++) {
            if (i % 9 == 0) {
                canvas.drawLine(center.x, plotBounds.top - margin / 4f, center.x, plotBounds.top + margin / 2f, tickPaint);
            } else {
                canvas.drawLine(center.x, plotBounds.top, center.x, plotBounds.top + margin / 2f, tickPaint);
            }
            canvas.rotate(5, center.x, center.y);
        }
        // Restoring undoes the built-up rotation before the rings are drawn.
        canvas.restore();

        // Circles go largest first because each fill covers the one before it, which leaves
        // visible bands.
        ringPaint.setColor(colorOuter);
        canvas.drawCircle(center.x, center.y, outerRadius, ringPaint);
        ringPaint.setColor(colorSecond);
        canvas.drawCircle(center.x, center.y, ring30Radius, ringPaint);
        ringPaint.setColor(colorThird);
        canvas.drawCircle(center.x, center.y, ring60Radius, ringPaint);
        ringPaint.setColor(colorInner);
        canvas.drawCircle(center.x, center.y, innerRadius, ringPaint);
        // Children draw last, so they appear over the backdrop.
        super.dispatchDraw(canvas);
    }

    public PlotLayout(Context context) {
        this(context, null);
    }

    public PlotLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlotLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        margin = RadarUtils.dpToPx(context, 20);

        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStrokeWidth(0);
        ringPaint.setStyle(Paint.Style.FILL);

        tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tickPaint.setColor(Color.parseColor("#565E6C"));
        tickPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        tickPaint.setStrokeWidth(RadarUtils.dpToPx(context, 3));
    }
}

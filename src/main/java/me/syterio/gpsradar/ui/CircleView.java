/*
 * Draws one filled, anti-aliased circle centred in the view. onMeasure fixes the centre and
 * radius, onDraw paints them, and setCircleColor changes the fill and asks for a redraw.
 */
package me.syterio.gpsradar.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

public class CircleView extends View {

    private final Paint fillPaint;
    private PointF center = new PointF();
    private float radius;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStrokeWidth(0);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The radius is half the smaller side, so the circle always fits; a 100 by 60 size gives
        // centre (50, 30) and radius 30.
        center.set(width / 2f, height / 2f);
        if (width < height) {
            radius = width / 2f;
        } else {
            radius = height / 2f;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawCircle(center.x, center.y, radius, fillPaint);
    }

    public void setCircleColor(int circleColor) {
        fillPaint.setColor(circleColor);
        // The colour lives only in the paint, so invalidate is needed for the change to show on
        // screen.
        invalidate();
    }
}

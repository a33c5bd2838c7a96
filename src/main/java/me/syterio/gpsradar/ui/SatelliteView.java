/*
 * A ShapeDrawable that draws one satellite marker: its shape filled and outlined, an optional arc
 * and a text label. The whole marker is faded by the public alpha field, and the arc and label are
 * turned by angle. Only alpha and angle affect onDraw; x and y are plain state behind getters and
 * setters. update swaps the arc angles and the label paint after construction.
 */
package me.syterio.gpsradar.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;

/**
 * 自定义雷达卫星界面
 */
public class SatelliteView extends ShapeDrawable {

    private static final String TAG = "SatelliteView";

    public float x = 0;
    public float y = 0;
    public float alpha = 255;
    public float angle = 0;

    public boolean isValid;

    private float mLabelX;
    private float mLabelY;
    private String mLabel;
    private Paint mStrokePaint;//轮廓画笔
    private Paint mFillPaint;//填充画笔
    private Paint mArcPaint;//弧线画笔
    private Paint mLabelPaint;//画标签
    private float mStartAngle;
    private float mSweepAngle;
    private RectF mRectF;

    public SatelliteView(Shape shape, float labelX, float labelY, String label,
                         float startAngle, float sweepAngle,
                         Paint labelPaint, Paint fillPaint, Paint arcPaint, Paint strokePaint) {
        super(shape);
        mLabelX = labelX;
        mLabelY = labelY;
        mLabel = label;
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
        mLabelPaint = labelPaint;
        mFillPaint = fillPaint;
        // Without an arc paint the arc is drawn with the fill paint, so it also takes the fill's
        // faded alpha.
        if (arcPaint == null) {
            mArcPaint = mFillPaint;
        } else {
            mArcPaint = arcPaint;
        }
        mStrokePaint = strokePaint;

        // The arc's bounding square starts at the origin with sides twice labelX long, and keeps
        // this size after update.
        mRectF = new RectF(0, 0, mLabelX * 2, mLabelX * 2);
    }

    @Override
    protected void onDraw(Shape shape, Canvas canvas, Paint paint) {
        // A fully transparent marker draws nothing; any alpha of 255 or more takes the unfaded
        // branch below.
        if (alpha == 0) {
            return;
        }
        if (alpha < 255) {
            int fillAlpha = mFillPaint.getAlpha();
            // Example: fill alpha 200 at alpha 128 gives (128 + 1) * 200 >>> 8 = 100, while alpha
            // 255 gives 256 * 200 >>> 8 = 200, unchanged. The float alpha is truncated to an int
            // first.
            mFillPaint.setAlpha(modulateAlpha(fillAlpha, (int) alpha));
            int strokeAlpha = mStrokePaint.getAlpha();
            int modulatedAlpha = modulateAlpha(strokeAlpha, (int) alpha);
            mStrokePaint.setAlpha(modulatedAlpha);
            // The label takes the stroke's scaled alpha, and afterwards gets its own back.
            int labelAlpha = mLabelPaint.getAlpha();
            mLabelPaint.setAlpha(modulatedAlpha);
            // With an angle, the canvas is rotated around (labelX, labelX) for the arc and label
            // only, then restored before the stroke, so the shape itself never turns; the label is
            // drawn before the stroke instead of after it.
            if (angle != 0) {
                shape.draw(canvas, mFillPaint);
                canvas.save();
                canvas.rotate(angle, mLabelX, mLabelX);
                if (mSweepAngle != 0) {
                    canvas.drawArc(mRectF, mStartAngle, mSweepAngle, false, mArcPaint);
                }
                canvas.drawText(mLabel, mLabelX, mLabelY, mLabelPaint);
                canvas.restore();
                shape.draw(canvas, mStrokePaint);
            } else {
                shape.draw(canvas, mFillPaint);
                if (mSweepAngle != 0) {
                    canvas.drawArc(mRectF, mStartAngle, mSweepAngle, false, mArcPaint);
                }
                shape.draw(canvas, mStrokePaint);
                canvas.drawText(mLabel, mLabelX, mLabelY, mLabelPaint);
            }
            // Restoring the original alphas stops the fade from compounding; without it, each draw
            // would scale the already reduced values again.
            mFillPaint.setAlpha(fillAlpha);
            mStrokePaint.setAlpha(strokeAlpha);
            mLabelPaint.setAlpha(labelAlpha);
        } else {
            // Same drawing order as the faded branch, with the paints used at their own alpha.
            if (angle != 0) {
                shape.draw(canvas, mFillPaint);
                canvas.save();
                canvas.rotate(angle, mLabelX, mLabelX);
                if (mSweepAngle != 0) {
                    canvas.drawArc(mRectF, mStartAngle, mSweepAngle, false, mArcPaint);
                }
                canvas.drawText(mLabel, mLabelX, mLabelY, mLabelPaint);
                canvas.restore();
                shape.draw(canvas, mStrokePaint);
            } else {
                shape.draw(canvas, mFillPaint);
                if (mSweepAngle != 0) {
                    canvas.drawArc(mRectF, mStartAngle, mSweepAngle, false, mArcPaint);
                }
                shape.draw(canvas, mStrokePaint);
                canvas.drawText(mLabel, mLabelX, mLabelY, mLabelPaint);
            }
        }
    }

    /**
     * Changes only the arc angles and the label paint; it neither resizes the arc square nor
     * triggers a redraw.
     */
    public void update(float startAngle, float sweepAngle, Paint labelPaint) {
        mStartAngle = startAngle;
        mSweepAngle = sweepAngle;
        mLabelPaint = labelPaint;
    }

    /**
     * Scales an 8 bit value by an alpha value in the range 0-255.
     * The result lies in the range [0,value].
     */
    private static int modulateAlpha(int value, int alpha) {
        // alpha + (alpha >>> 7) maps 0-255 onto 0-256
        return (alpha + (alpha >>> 7)) * value >>> 8;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    //属性alpha
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }
}

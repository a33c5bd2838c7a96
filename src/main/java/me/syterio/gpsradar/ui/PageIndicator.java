/*
 * Draws a horizontal bar that follows a ViewPager: a grey background fills the view, and a
 * coloured block one page-slot wide slides along it. setViewPager registers this view as the
 * pager's listener. onPageScrolled stores the position and offset and invalidates, and onDraw
 * turns them into the block's place. Nothing is drawn until a pager is set.
 */
package me.syterio.gpsradar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import me.syterio.gpsradar.R;

/**
 * Page Indicator
 */
public class PageIndicator extends View implements ViewPager.OnPageChangeListener {

    public PageIndicator(Context context) {
        this(context, null);
    }

    public PageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.parseColor("#BBBBBB"));

        indicatorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        indicatorPaint.setStyle(Paint.Style.FILL);

        // The indicatorColor attribute is the indicator colour; defaultIndicatorColor is used when
        // it is absent.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PageIndicator, defStyle, 0);
        if (typedArray != null) {
            setIndicatorColor(typedArray.getColor(R.styleable.PageIndicator_indicatorColor, defaultIndicatorColor));
            typedArray.recycle();
        }
    }

    private ViewPager viewPager;
    /**
     * currentPage and pageOffset come straight from onPageScrolled; together they give the
     * fractional page the block sits on.
     */
    private int currentPage;
    private float pageOffset;

    private Paint backgroundPaint;
    private Paint indicatorPaint;
    /**
     * It is static, so it is already set when the constructor reads the colour attribute.
     */
    private static final int defaultIndicatorColor = Color.parseColor("#ED3B3B");

    private void setIndicatorColor(int indicatorColor) {
        indicatorPaint.setColor(indicatorColor);
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    /**
     * The selection and scroll-state callbacks are left empty; the scroll position alone drives
     * the drawing.
     */
    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewPager == null) {
            return;
        }
        final int pageCount = viewPager.getAdapter().getCount();
        // Skips drawing when the adapter is empty or now holds fewer pages than the stored
        // position.
        if (pageCount == 0 || currentPage >= pageCount) {
            return;
        }

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final float pageWidth = (getWidth() - paddingLeft - paddingRight) / (pageCount * 1f);
        // Example: width 300, no padding and 3 pages give a pageWidth of 100; page 1 with offset
        // 0.5 puts the block from 150 to 250.
        final float left = paddingLeft + (currentPage + pageOffset) * pageWidth;
        final float top = getPaddingTop();
        final float bottom = getHeight() - getPaddingBottom();
        // The background ignores padding and covers the whole view, while the block stays within
        // the padded area.
        canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        canvas.drawRect(left, top, left + pageWidth, bottom, indicatorPaint);
    }

    public void setViewPager(ViewPager viewPager) {
        // Setting the same pager again does nothing; a new pager first detaches this listener from
        // the old one, so the old pager's scrolls stop arriving.
        if (this.viewPager != viewPager) {
            if (this.viewPager != null) {
                this.viewPager.removeOnPageChangeListener(this);
            }
            this.viewPager = viewPager;
            this.viewPager.addOnPageChangeListener(this);
            invalidate();
        }
    }
}

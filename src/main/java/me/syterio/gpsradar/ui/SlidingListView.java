/*
 * A ListView whose measured height is stretched to a whole number of items once the screen height
 * and the item height are known.
 */
package me.syterio.gpsradar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import me.syterio.gpsradar.R;

/**
 * 高度跟SlidePanel的高度相逼近，又能整除item的高度，最后一个item显示不全也不要遮盖到SlidePanel当前屏幕可见部分
 * 让这个listview能整除完整的item
 */
public class SlidingListView extends ListView {

    private float screenHeight;
    private float itemHeight;
    private float panelHeight;

    public SlidingListView(Context context) {
        this(context, null);
    }

    public SlidingListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        panelHeight = context.getResources().getDimension(R.dimen.sliding_panel_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //全部展开
        float expectedHeight = screenHeight / 2f - panelHeight;
        // screenHeight is zero until the first onSizeChanged, so early measures leave the normal
        // height untouched.
        if (expectedHeight > 0) {
            if (itemHeight > 0) {
                // Rounds up by one item: a screen of 1920, a panel of 200 and items of 100 give
                // 760, then count 8 and a height of 800; an exact multiple still gains one item.
                int count = (int) (expectedHeight / itemHeight) + 1;
                expectedHeight = count * itemHeight;
            }
            setMeasuredDimension(getMeasuredWidth(), (int) expectedHeight);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This is read from the display metrics, so it is the full screen height, not this view's
        // height.
        screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
    }

    public void setItemHeight(float height) {
        itemHeight = height;
    }
}

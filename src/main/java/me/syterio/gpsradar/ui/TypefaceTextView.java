package me.syterio.gpsradar.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import me.syterio.gpsradar.R;
import me.syterio.gpsradar.RadarUtils;

public class TypefaceTextView extends TextView {
    public TypefaceTextView(Context context) {
        this(context, null);
    }

    public TypefaceTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypefaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The fontPath attribute is a font location loaded through RadarUtils. When attrs is null,
        // the attribute is missing or loading returns null, the default typeface stays. The string
        // is read before recycle.
        if (attrs != null) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TypefaceTextView);

            String fontLocation = typedArray.getString(R.styleable.TypefaceTextView_fontPath);
            typedArray.recycle();
            if (fontLocation != null) {
                Typeface font = RadarUtils.loadTypeface(context, fontLocation);
                if (font != null) {
                    setTypeface(font);
                }
            }
        }
    }
}

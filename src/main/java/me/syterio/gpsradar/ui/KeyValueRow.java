/*
 * Shows a key label and a value text taken from the item_panel layout. Each setter wraps its view
 * call in a catch that only prints the stack trace, so a missing view or a failed update never
 * reaches the caller.
 */
package me.syterio.gpsradar.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import me.syterio.gpsradar.R;

public class KeyValueRow extends LinearLayout {

    private TextView keyView;
    private TypefaceTextView valueView;

    public KeyValueRow(Context context) {
        super(context);
        View view = LayoutInflater.from(context).inflate(R.layout.item_panel, this);
        keyView = (TextView) view.findViewById(R.id.key);
        valueView = (TypefaceTextView) view.findViewById(R.id.value);
    }

    public String getValue() {
        // Returns null instead of failing when the value view was not found.
        return valueView != null ? valueView.getText().toString() : null;
    }

    public void setKey(String key) {
        try {
            keyView.setText(key);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setValue(String value) {
        try {
            // Null or empty input falls back to the "--" placeholder instead of clearing the text.
            if (!TextUtils.isEmpty(value)) {
                if (!value.equals(valueView.getText())) {
                    valueView.setText(value);
                }
            } else {
                showPlaceholder();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setTextSize(float textSize) {
        try {
            // The given size is read as dip units.
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showPlaceholder() {
        try {
            valueView.setText("--");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

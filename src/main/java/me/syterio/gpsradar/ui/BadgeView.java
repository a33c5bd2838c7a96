/*
 * Builds a small legend badge for one satellite system. The badge layout supplies a text view and
 * a CircleView, which are filled with the system's enum name and its SatellitePlot colour.
 */
package me.syterio.gpsradar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import me.syterio.gpsradar.R;
import me.syterio.gpsradar.data.SatelliteSystem;
import me.syterio.gpsradar.util.SatellitePlot;

public class BadgeView extends FrameLayout {
    private TextView label;
    private CircleView icon;

    public BadgeView(Context context, SatelliteSystem system) {
        super(context);

        // Inflating with this as root attaches the layout's views to the badge, so the lookups
        // below find them here.
        LayoutInflater.from(context).inflate(R.layout.badge, this);
        label = (TextView) findViewById(R.id.text);
        icon = (CircleView) findViewById(R.id.icon);

        label.setText(system.name());
        icon.setCircleColor(SatellitePlot.colorForSystem(system));
    }
}

package me.syterio.gpsradar.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import me.syterio.gpsradar.data.Satellite;

/**
 * Only a three-argument constructor is declared, so subclasses must pass attrs and defStyleAttr
 * through it.
 */
public abstract class SatelliteBaseView extends View {
    public SatelliteBaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSatellites(List<Satellite> list) {
        // no-op by default; subclasses may override
    }

    public void setOffset(float degrees) {
        // no-op by default; subclasses may override
    }
}

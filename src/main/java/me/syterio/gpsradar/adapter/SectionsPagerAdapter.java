package me.syterio.gpsradar.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.o;
import android.support.v4.app.q;

import me.syterio.gpsradar.map.PanelFragment;

/**
 * Pager adapter that returns a panel fragment for each page.
 */
public class SectionsPagerAdapter extends q {

    public SectionsPagerAdapter(o fm) {
        super(fm);
    }

    @Override
    public int b() {
        // Show 4 total pages.
        return 4;
    }

    /**
     * A new fragment is built on every call, and it depends on position alone.
     */
    @Override
    public Fragment a(int position) {
        return PanelFragment.newInstance(position);
    }

}

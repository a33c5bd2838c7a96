package me.syterio.gpsradar.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import me.syterio.gpsradar.map.PanelFragment;

/**
 * Pager adapter that returns a panel fragment for each page.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // Show 4 total pages.
        return 4;
    }

    /**
     * A new fragment is built on every call, and it depends on position alone.
     */
    @Override
    public Fragment getItem(int position) {
        return PanelFragment.newInstance(position);
    }

}

package me.syterio.gpsradar.activity;

import android.os.Bundle;
import android.support.v7.a.a_2;
import android.view.MenuItem;

import com.d.a.b_2;

import me.syterio.gpsradar.R;

public class UnitsActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_2 bar = getSupportBar();
        if (bar != null) {
            bar.a(true);
            bar.a(R.string.units_format);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        b_2.b(this);
    }

    /**
     * Keys must exist in pref_units; binding a missing one throws.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_units);
        bindPreferenceSummary(findPreference("speed_units"));
        bindPreferenceSummary(findPreference("length_units"));
        bindPreferenceSummary(findPreference("coordinate_format"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The home item acts like back. No close animation is set here, unlike the settings
            // screen.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the call in onResume.
        b_2.a(this);
    }
}

/*
 * Shows the unit preferences from one XML resource: speed units, length units and coordinate
 * format, each with a summary kept in step with its selected entry. The base class sets up the
 * compat action bar, whose up arrow acts like the back key, and resume and pause are reported to
 * the analytics agent.
 */
package me.syterio.gpsradar.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.umeng.analytics.MobclickAgent;

import me.syterio.gpsradar.R;

public class UnitsActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.units_format);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Inflated in onPostCreate, after the delegate's own post-create step, so the keys below
        // exist before their summaries are bound.
        addPreferencesFromResource(R.xml.pref_units);
        bindPreferenceSummary(findPreference("speed_units"));
        bindPreferenceSummary(findPreference("length_units"));
        bindPreferenceSummary(findPreference("coordinate_format"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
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
        MobclickAgent.onPause(this);
    }
}

/*
 * Builds the main settings screen. The base class sets up the compat action bar in onCreate.
 * onPostCreate then inflates a header and three titled preference categories and adjusts them to
 * the device: a missing orientation sensor locks the compass option on, and the map-service list
 * is rebuilt from the providers this device can use. Summaries are bound last, so they reflect the
 * adjusted entries. Resume and pause are reported to the analytics agent, and the up button shares
 * the back path and its close animation.
 */
package me.syterio.gpsradar.activity;

import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.umeng.analytics.MobclickAgent;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Set;

import me.syterio.gpsradar.R;
import me.syterio.gpsradar.RadarUtils;

public class SettingsActivity extends BasePreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The delegate can return no bar, so the up arrow and title are set only when a bar
        // exists.
        ActionBar bar = getSupportBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setTitle(R.string.menu_settings);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the call in onPause so the analytics agent sees when this screen starts and
        // stops.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.pref_header);

        // Each category is added to the screen before its XML is inflated, so the inflated
        // preferences follow their heading in order.
        PreferenceCategory category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_header_general);
        getPreferenceScreen().addPreference(category);
        addPreferencesFromResource(R.xml.pref_general);

        category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_header_advanced);
        getPreferenceScreen().addPreference(category);
        addPreferencesFromResource(R.xml.pref_advanced);

        category = new PreferenceCategory(this);
        category.setTitle(R.string.pref_header_about);
        getPreferenceScreen().addPreference(category);
        addPreferencesFromResource(R.xml.pref_about);


        // Without an orientation sensor the compass cannot work, so the option is forced checked
        // and disabled; the inner checks skip writes when the state already matches.
        if (!RadarUtils.hasOrientationSensor(this)) {
            Preference disableCompass = findPreference("disable_compass");
            if (disableCompass != null && disableCompass instanceof CheckBoxPreference) {
                CheckBoxPreference cb = (CheckBoxPreference) disableCompass;
                if (!cb.isChecked()) {
                    cb.setChecked(true);
                }
                if (cb.isEnabled()) {
                    cb.setEnabled(false);
                }
            }
        }

        int playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        // LinkedHashMap keeps insertion order, so entries and entry values line up index by index,
        // and index 0 is the first provider offered.
        LinkedHashMap<String, String> mapSource = new LinkedHashMap<String, String>();
        // Google Maps is offered only when Play services are available.
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            mapSource.put("1", getString(R.string.google_maps));
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            mapSource.put("2", getString(R.string.mapbox));
        }
        mapSource.put("3", getString(R.string.autonavi_maps));

        Preference mapService = findPreference("map_service");
        if (mapService != null && mapService instanceof ListPreference) {
            Set<String> keys;
            Collection<String> values;
            try {
                keys = mapSource.keySet();
                values = mapSource.values();
                ((ListPreference)mapService).setEntries(values.toArray(new String[values.size()]));
                ((ListPreference)mapService).setEntryValues(keys.toArray(new String[keys.size()]));
                // If the stored choice is no longer offered, fall back to the first entry. For
                // example, without Play services on a newer SDK the keys are "2" and "3", so a
                // stored "1" becomes "2".
                if (!keys.contains(((ListPreference)mapService).getValue())) {
                    ((ListPreference) mapService).setValueIndex(0);
                }
                // When only key "3" remains, as on an old SDK without Play services, there is
                // nothing to choose, so the list is disabled.
                if (mapSource.size() <= 1 && mapService.isEnabled()) {
                    mapService.setEnabled(false);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        Preference appVer = findPreference("version");
        appVer.setSummary("2.1");

        // Bound after the entries are replaced, so the initial map_service summary is looked up in
        // the new entry list; a value not found among a list's entries clears its summary.
        bindPreferenceSummary(findPreference("map_service"));
        bindPreferenceSummary(findPreference("language"));
        bindPreferenceSummary(findPreference("update_interval"));
        bindPreferenceSummary(findPreference("compass_sensitivity"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The up arrow enabled in onCreate goes through onBackPressed, so it closes with the
            // same animation as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Finishes the activity and replaces the default transition with the close animation pair.
        super.onBackPressed();
        this.finish();
        overridePendingTransition(R.anim.activity_close_enter, R.anim.activity_close_exit);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}

/*
 * Hosts the app's main screen: a navigation drawer that swaps the content fragment (a radar view
 * or one of several map views), a paged area, and a sliding console panel that lists incoming NMEA
 * sentences. On each resume it starts and binds the location service client and requests location
 * permission; on each pause it detaches the listeners and unbinds again. The status runnable given
 * to the client registers the data and connection listeners and reads the current data source. The
 * data listener feeds the console, and the connection callbacks rebuild the UI for the new source.
 * A preference listener applies the keep-screen-on, map-service and language settings, restarting
 * the activity when the language changes.
 */
package me.syterio.gpsradar.activity;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.syterio.gpsradar.PermissionUtils;
import me.syterio.gpsradar.R;
import me.syterio.gpsradar.SoundPlayer;
import me.syterio.gpsradar.adapter.ConsoleAdapter;
import me.syterio.gpsradar.adapter.SectionsPagerAdapter;
import me.syterio.gpsradar.data.DataSource;
import me.syterio.gpsradar.data.GpsData;
import me.syterio.gpsradar.map.AMapFragment;
import me.syterio.gpsradar.map.GoogleMapFragment;
import me.syterio.gpsradar.map.MapFragment;
import me.syterio.gpsradar.map.RadarFragment;
import me.syterio.gpsradar.service.LocalService;
import me.syterio.gpsradar.service.LocalServiceClient;
import me.syterio.gpsradar.ui.PageIndicator;
import me.syterio.gpsradar.ui.SlidingLayout;

/**
 * All state lives in fields shared by the lifecycle callbacks, the anonymous listeners and the
 * Handler runnables. Delayed work checks active before it touches the UI.
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Set true in onResume and false in onPause. The delayed permission request, the AGPS rebind
     * and the delayed fragment switch all check it, so work posted before a pause is skipped.
     */
    private boolean active = true;
    private boolean keepScreenOn;
    /**
     * Cached "map_service" preference: "1" picks GoogleMapFragment, "2" MapFragment, "3"
     * AMapFragment. Any other value makes showFragment choose one and store it. Null until the
     * preference listener first runs.
     */
    private String mapService;
    /**
     * "0" means no explicit language is stored; onCreate then leaves the system locale in place.
     */
    private String language;
    /**
     * Set once the fine-location permission is refused. It stops the delayed re-request on every
     * later resume of this instance.
     */
    private boolean permissionDenied = false;
    private Context context;
    private SharedPreferences prefs;

    private SoundPlayer soundPlayer;
    private LocalServiceClient localService;
    private ConsoleAdapter consoleAdapter;
    private SectionsPagerAdapter pagerAdapter;
    /**
     * Mirrors the service client's mode. resetAgps acts only in LOCAL mode, and the Bluetooth
     * drawer item chooses between connect and disconnect from it.
     */
    private DataSource locationSource = DataSource.LOCAL;
    /**
     * Backing list of ConsoleAdapter. It is changed only from code on the UI thread and is cleared
     * wholesale once it grows past 4000 lines.
     */
    private final LinkedList<String> consoleLines = new LinkedList<>();

    private TextView toolbarTitle;
    private ImageView toolbarIcon;
    private SlidingLayout slidingLayout;
    /**
     * Kept current by panelListener. dataListener posts nothing while this is COLLAPSED.
     */
    private SlidingLayout.PanelState panelState;
    private ViewPager viewPager;

    private ProgressDialog progressDialog;
    private NavigationView navigationView;
    /**
     * Last drawer item that actually replaced the content fragment. refreshUi and a map-service
     * change replay it to rebuild that page.
     */
    private MenuItem selectedMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The locale is switched before setContentView so the inflated layout and strings come
        // from the chosen language's resources. For example, a stored "zh" loads Chinese
        // resources, while "0" skips the switch.
        language = prefs.getString("language", "0");
        if (!language.equals("0")) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        }
        setContentView(R.layout.activity_main);

        MobclickAgent.setDebugMode(true);
        MobclickAgent.openActivityDurationTrack(false);

        soundPlayer = new SoundPlayer(this);
        // statusRunnable is a field initializer, so it is already non-null when the client is
        // built here.
        localService = new LocalServiceClient(this, statusRunnable);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbarIcon = (ImageView) toolbar.findViewById(R.id.toolbar_icon);
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        }
        // The action bar title is blanked because toolbarTitle shows the section name instead. The
        // Bluetooth icon stays hidden until the Bluetooth mode is seen.
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle("");
            toolbarIcon.setVisibility(View.GONE);
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            // The toggle ties the drawer to the toolbar's navigation button. syncState makes the
            // indicator match the drawer's current open or closed state.
            android.support.v7.app.ActionBarDrawerToggle toggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        viewPager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        if (viewPager != null) {
            viewPager.setAdapter(pagerAdapter);
            // A limit of page count minus one keeps every page alive, so swiping never rebuilds a
            // page. With 4 pages the limit is 3.
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
            viewPager.setCurrentItem(0);
        }

        PageIndicator indicator = (PageIndicator) findViewById(R.id.indicator);
        if (indicator != null) {
            indicator.setViewPager(viewPager);
        }

        slidingLayout = (SlidingLayout) findViewById(R.id.sliding_layout);
        if (slidingLayout != null) {
            slidingLayout.addPanelListener(panelListener);
            // Seeds panelState so dataListener has a state to test before the first state-change
            // callback arrives.
            panelState = slidingLayout.getPanelState();
        }
        ListView console = (ListView) findViewById(R.id.console);
        View header = View.inflate(this, R.layout.console_header, null);
        consoleLines.add(""); // Placeholder line, dropped once data arrives
        consoleAdapter = new ConsoleAdapter(this, consoleLines);
        if (console != null) {
            // The header is added before setAdapter. Stack-from-bottom with normal transcript mode
            // scrolls to new lines only when the list is already showing its last line.
            console.addHeaderView(header);
            console.setStackFromBottom(true);
            console.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
            console.setAdapter(consoleAdapter);
        }

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(navItemListener);
            Menu menu = navigationView.getMenu();
            // setCheckedItem only marks the item and does not fire the listener, so the listener
            // is called directly. Because active starts true, the first item's fragment is shown
            // about 450 ms later.
            if (menu != null && menu.size() > 0) {
                navigationView.setCheckedItem(menu.getItem(0).getItemId());
                navItemListener.onNavigationItemSelected(menu.getItem(0));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
        soundPlayer.loadSounds();
        requestLocationPermission();
        // The listener is registered before the manual call. It is then invoked with a null key,
        // which runs all three branches and applies every setting once.
        prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        prefsListener.onSharedPreferenceChanged(null, null);
        MobclickAgent.onResume(this);
    }

    private void requestLocationPermission() {
        // The service is started and bound before the permission check, whether or not location
        // access is granted yet.
        localService.startAndBind();
        if (!PermissionUtils.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            // After 500 ms the request runs only if the activity is still in front and the user
            // has not already refused. The prompt covers three permissions, but only the
            // fine-location result is acted on.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (active && !permissionDenied) {
                        String[] permissions = {android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_PHONE_STATE};
                        // Request code 100 must match the check in onRequestPermissionsResult.
                        PermissionUtils.requestPermissions(MainActivity.this, 100, permissions);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100) {
            // GPS permission
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equalsIgnoreCase(android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        if (localService != null) {
                            // Granting fine location starts GPS on the already bound client.
                            // Results for storage and phone state are ignored.
                            localService.startGps();
                        }
                    } else {
                        permissionDenied = true;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu holds the nmea_logger item that onOptionsItemSelected uses to toggle
        // the console panel.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Overridden so that every options-menu refresh also re-syncs the drawer's Bluetooth item,
     * which belongs to the NavigationView menu rather than the options menu.
     */
    @Override
    public void invalidateOptionsMenu() {
        super.invalidateOptionsMenu();
        if (navigationView != null) {
            Menu menu = navigationView.getMenu();
            if (menu != null && localService != null) {
                // Reading the mode here also updates locationSource, so the next tap on the
                // Bluetooth item takes the matching branch in showFragment.
                locationSource = localService.getMode();
                if (locationSource != null) {
                    // In BLUETOOTH mode the item offers disconnect with its icon. In any other
                    // mode it offers the device picker.
                    menu.findItem(R.id.nav_bluetooth_gps).setTitle(
                            locationSource == DataSource.BLUETOOTH ? getString(R.string.menu_disconnect_bluetooth) : getString(R.string.menu_bluetooth_gps));
                    menu.findItem(R.id.nav_bluetooth_gps).setIcon(
                            locationSource == DataSource.BLUETOOTH ? R.drawable.ic_nav_bluetooth_disconnect : R.drawable.ic_nav_bluetooth);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nmea_logger:
                if (slidingLayout != null) {
                    // Opens or closes the console panel. The panel listener then records the new
                    // state, which gates console updates.
                    slidingLayout.toggle();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // active is cleared first so delayed runnables posted earlier see the pause. Any
            // exception in this teardown is printed and swallowed instead of crashing the pause.
            active = false;
            soundPlayer.unloadSounds();
            if (localService != null) {
                // The listeners added by statusRunnable are detached before the client is unbound
                // and stopped. They are added again when statusRunnable next runs.
                localService.removeDataListener(dataListener);
                localService.removeConnectionListener(connectionListener);
                localService.unbindAndStop();
            }
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            MobclickAgent.onPause(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // A dialog still up would leak its window, and the reset's delayed dismiss would fail.
            dismissProgress();
            // Sounds were already unloaded in onPause. The player is released only here, at final
            // teardown.
            soundPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void closeDrawer() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            // Closes the drawer that opens from the start edge, matching the layout's gravity.
            drawer.closeDrawer(Gravity.START);
        }
    }

    private void resetAgps() {
        // The reset applies only to the phone's own GPS. In Bluetooth mode, confirming the dialog
        // does nothing.
        if (locationSource == DataSource.LOCAL) {
            showProgress("", getString(R.string.resetting_agps));
            if (localService != null) {
                // The service is detached and stopped first and stays stopped through the whole 5
                // s wait. refreshUi then empties the console and recreates the pages.
                localService.removeDataListener(dataListener);
                localService.removeConnectionListener(connectionListener);
                localService.unbindAndStop();
            }
            refreshUi();
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // These ask the "gps" provider to delete its assistance data and then to force
                // fresh XTRA and time injection. lm is null-checked because getSystemService may
                // return null.
                lm.sendExtraCommand("gps", "delete_aiding_data", null);
                lm.sendExtraCommand("gps", "force_xtra_injection", null);
                lm.sendExtraCommand("gps", "force_time_injection", null);
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // If the activity was paused during the wait, the service is not rebound here;
                    // onResume binds it again. The progress dialog is dismissed either way.
                    if (active && localService != null) {
                        // startAndBindAlways is used for the rebind here, while onResume uses
                        // startAndBind.
                        localService.startAndBindAlways();
                    }
                    dismissProgress();
                }
            }, 5000);
        }
    }

    private void refreshUi() {
        // Syncs the drawer's Bluetooth item to the current mode before the views are rebuilt.
        invalidateOptionsMenu();
        if (consoleAdapter != null) {
            // Clearing also drops the placeholder line, so the console starts empty for the new
            // source.
            consoleLines.clear();
            consoleAdapter.notifyDataSetChanged();
        }
        if (viewPager != null) {
            int currentItem = viewPager.getCurrentItem();
            // A fresh adapter makes the ViewPager recreate all its pages. The index is read first
            // and restored afterwards, so the user stays on the same page. For example, page 2
            // stays page 2.
            pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(pagerAdapter.getCount() - 1);
            viewPager.setCurrentItem(currentItem);
        }
        if (navItemListener != null && selectedMenuItem != null) {
            // Replaying the last content item replaces the main fragment with a new instance. This
            // goes through the drawer close and the 450 ms delay.
            navItemListener.onNavigationItemSelected(selectedMenuItem);
        }
    }

    private void showProgress(String title, String msg) {
        // Only one progress dialog exists at a time; a new message replaces the old dialog rather
        // than stacking on it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialog.show(this, title, msg, true);
    }

    private void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // Nulling the field makes repeated calls harmless. Both the reset runnable and the
            // connect callbacks may dismiss the same dialog.
            progressDialog = null;
        }
    }

    private boolean isPlayServicesAvailable() {
        // Only SUCCESS counts. Any other status, such as missing, disabled or needing an update,
        // falls back to a non-Google map.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    private void showFragment(MenuItem item) {
        if (item != null) {
            Fragment fragment = null;
            // The title is captured up front and shown in the toolbar only if this item produces a
            // fragment.
            String selectedTitle = item.getTitle().toString();
            switch (item.getItemId()) {
                case R.id.nav_radar:
                    fragment = new RadarFragment();
                    break;
                case R.id.nav_map:
                    try {
                        String value;
                        // A null mapService means the preference listener has not run yet. It is
                        // treated like "0", which takes the fallback below.
                        if (mapService == null) {
                            mapService = "0";
                        }
                        switch (mapService) {
                            case "1":
                                fragment = new GoogleMapFragment();
                                break;
                            case "2":
                                fragment = new MapFragment();
                                break;
                            case "3":
                                fragment = new AMapFragment();
                                break;
                        }
                        // Fallback for an unknown value: Google maps if Play Services is usable,
                        // AMap below API 15, otherwise MapFragment. For example, "0" on an API 21
                        // device without Play Services picks MapFragment and stores "2".
                        if (fragment == null) {
                            if (isPlayServicesAvailable()) {
                                fragment = new GoogleMapFragment();
                                value = "1";
                            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                fragment = new AMapFragment();
                                value = "3";
                            } else {
                                fragment = new MapFragment();
                                value = "2";
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("map_service", value);
                            // apply() exists from API 9 and writes asynchronously; older devices
                            // use the blocking commit().
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                editor.apply();
                            } else {
                                editor.commit();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.nav_bluetooth_gps:
                    try {
                        if (locationSource == DataSource.BLUETOOTH) {
                            disconnectBluetooth();
                        } else {
                            showBluetoothDevices();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The Bluetooth, reset and settings items only trigger an action and return
                    // early. That leaves selectedMenuItem and the toolbar title on the last
                    // content page.
                    return;
                case R.id.nav_reset_agps:
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(getString(R.string.menu_reset_agps));
                    builder.setMessage(getString(R.string.reset_agps_message));
                    builder.setPositiveButton(getString(R.string.reset), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            resetAgps();
                        }
                    });
                    builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.create().show();
                    // The reset itself runs only from the positive button; cancel just closes the
                    // dialog.
                    return;
                case R.id.nav_settings:
                    Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_open_exit);
                    return;
            }
            if (fragment != null) {
                selectedMenuItem = item;
                // commit() would throw once the activity's state is saved. The delayed caller
                // checks active, which onPause clears before that happens.
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.container, fragment);
                transaction.commit();
                if (toolbarTitle != null) {
                    toolbarTitle.setText(selectedTitle);
                }
            }
        }
    }

    private void showBluetoothDevices() {
        final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth != null) {
            // Only already-paired devices are offered. Ongoing discovery is cancelled because it
            // slows down connection attempts.
            Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();
            bluetooth.cancelDiscovery();
            if (pairedDevices != null && pairedDevices.size() != 0) {
                // The set is copied into a list so that index i in devices and in deviceNames
                // refers to the same device.
                final List<BluetoothDevice> devices = new ArrayList<>(pairedDevices);
                final String[] deviceNames = new String[devices.size()];
                for (int i = 0; i < devices.size(); i++) {
                    deviceNames[i] = devices.get(i).getName();
                }
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Drawable d = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.ic_bluetooth);
                // SRC_IN keeps the icon's shape and paints it with the given translucent white.
                d.setColorFilter(new PorterDuffColorFilter(0x80ffffff, PorterDuff.Mode.SRC_IN));
                builder.setIcon(d);
                builder.setTitle(getString(R.string.select_bluetooth));
                // Row 0 is pre-checked, so the connect button always has a checked position to
                // read.
                builder.setSingleChoiceItems(deviceNames, 0, null);
                builder.setPositiveButton(getString(R.string.connect), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            int position = ((android.support.v7.app.AlertDialog) dialog).getListView().getCheckedItemPosition();
                            BluetoothDevice device = devices.get(position);
                            // The device is connected only if its current name equals the name
                            // shown in the list. Any exception in this path, such as a null name,
                            // is printed and ignored.
                            if (device.getName().equals(deviceNames[position])) {
                                connectBluetooth(device);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();
            } else {
                // The same toast covers a null set and an empty set.
                Toast.makeText(this, R.string.no_bluetooth_devices, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.no_bluetooth_adapters, Toast.LENGTH_LONG).show();
        }
    }

    private void connectBluetooth(BluetoothDevice device) {
        try {
            if (localService != null && device != null) {
                // This progress dialog stays up until connectionListener gets onConnected or
                // onConnectFailed, which both dismiss it.
                showProgress("", String.format(getString(R.string.connecting_to), device.getName()));
                localService.connectBluetooth(device);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disconnectBluetooth() {
        try {
            if (localService != null) {
                // Only asks the client to stop. Resetting the UI and hiding the toolbar icon
                // happen in connectionListener.onDisconnected.
                localService.stopBluetooth();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final SlidingLayout.PanelListener panelListener = new SlidingLayout.PanelListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {

        }

        @Override
        public void onPanelStateChanged(View panel, SlidingLayout.PanelState previousState, SlidingLayout.PanelState newState) {
            // Only the state is tracked; slide offsets are ignored.
            panelState = newState;
        }
    };

    private final Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (localService != null) {
                    // Registers this activity's listeners each time the client runs this runnable.
                    // onPause removes them again.
                    localService.addDataListener(dataListener);
                    localService.addConnectionListener(connectionListener);
                    DataSource mode = localService.getMode();
                    if (mode != null) {
                        locationSource = mode;
                        switch (mode) {
                            // LOCAL leaves the toolbar icon as it is; only BLUETOOTH shows the
                            // Bluetooth icon.
                            case LOCAL:
                                break;
                            case BLUETOOTH:
                                if (toolbarIcon != null) {
                                    toolbarIcon.setImageResource(R.drawable.ic_toolbar_bluetooth);
                                    toolbarIcon.setVisibility(View.VISIBLE);
                                }
                                break;
                        }
                    }
                    // Called even when the mode is null, so the drawer item follows whatever the
                    // client now reports.
                    invalidateOptionsMenu();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final LocalService.DataListener dataListener = new LocalService.DataListener() {
        @Override
        public void onData(final GpsData data) {
            // The panel state is checked before posting, so no UI work is queued while the console
            // is collapsed. Sentences that arrive then are not kept.
            if (panelState != SlidingLayout.PanelState.COLLAPSED) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            LinkedList<String> nmea = data.getSentences();
                            if (nmea != null) {
                                // Past 4000 lines the whole list is dropped rather than trimmed.
                                // For example, at 4001 lines the console empties and then shows
                                // only this batch.
                                if (consoleLines.size() > 4000) {
                                    consoleLines.clear();
                                    consoleAdapter.notifyDataSetChanged();
                                }
                                // Removes an empty first line, normally the placeholder from
                                // onCreate, once real sentences arrive.
                                if (consoleLines.size() > 0 && TextUtils.isEmpty(consoleLines.getFirst())) {
                                    consoleLines.removeFirst();
                                    consoleAdapter.notifyDataSetChanged();
                                }
                                consoleLines.addAll(nmea);
                                consoleAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }
        }
    };

    private final LocalService.ConnectionListener connectionListener = new LocalService.ConnectionListener() {
        @Override
        public void onConnectFailed() {
            // Each callback posts its work to the UI thread before touching views, the dialog or
            // the console.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundPlayer.playSound(2);
                    // On failure the progress dialog is dismissed and a toast is shown, but the UI
                    // is not rebuilt.
                    dismissProgress();
                    Toast.makeText(context, R.string.bluetooth_connect_failed, Toast.LENGTH_LONG).show();
                }
            });
        }

        @Override
        public void onConnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundPlayer.playSound(0);
                    // A successful connection rebuilds the console, pages and content fragment for
                    // the Bluetooth source before the dialog closes.
                    refreshUi();
                    dismissProgress();
                    if (toolbarIcon != null) {
                        toolbarIcon.setImageResource(R.drawable.ic_toolbar_bluetooth);
                        toolbarIcon.setVisibility(View.VISIBLE);
                    }
                }
            });
        }

        @Override
        public void onDisconnected() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    soundPlayer.playSound(1);
                    // Rebuilds the UI for the local source and hides the Bluetooth toolbar icon.
                    // There is no dialog to dismiss here.
                    refreshUi();
                    if (toolbarIcon != null) {
                        toolbarIcon.setVisibility(View.GONE);
                    }
                }
            });
        }
    };

    private NavigationView.OnNavigationItemSelectedListener navItemListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(final MenuItem menuItem) {
            closeDrawer();
            // The drawer starts closing at once and the fragment is swapped 450 ms later. If the
            // activity is paused in between, the swap is dropped.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (active && menuItem != null) {
                        showFragment(menuItem);
                    }
                }
            }, 450);
            // Returning true lets NavigationView show the tapped item as selected.
            return true;
        }
    };

    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            try {
                if (prefs != null) {
                    // A null key, from onResume's manual call, runs every branch. A real key runs
                    // only its matching branch.
                    if (key == null || key.equals("keep_screen_on")) {
                        // Defaults to true, so the screen stays on until the user turns the
                        // setting off.
                        keepScreenOn = prefs.getBoolean("keep_screen_on", true);
                        if (keepScreenOn) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                            });
                        }
                    }
                    if (key == null || key.equals("map_service")) {
                        String value = prefs.getString("map_service", "0");
                        // When the service changes while the map page is showing, the map item is
                        // replayed. mapService is updated before the delayed showFragment runs, so
                        // the new value is used.
                        if (!value.equals(mapService)) {
                            if (navItemListener != null && selectedMenuItem != null && selectedMenuItem.getItemId() == R.id.nav_map) {
                                navItemListener.onNavigationItemSelected(selectedMenuItem);
                            }
                        }
                        mapService = value;
                    }
                    if (key == null || key.equals("language")) {
                        String value = prefs.getString("language", "0");
                        // First run with nothing stored: "zh" is chosen only for the exact default
                        // locale zh_CN, case-insensitively; zh_TW gives "en". Writing it back
                        // fires this listener again with key "language", but then the stored value
                        // equals language and there is no restart.
                        if (language.equals("0") && !prefs.contains("language")) {
                            if (Locale.getDefault().toString().equalsIgnoreCase("zh_CN")) {
                                language = "zh";
                            } else {
                                language = "en";
                            }
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("language", language);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                editor.apply();
                            } else {
                                editor.commit();
                            }
                            value = language;
                        } else {
                            // For example, the user switches from "en" to "zh" in settings while
                            // this activity is paused and unregistered. On resume, the null-key
                            // call sees "zh" differ from "en" and restarts the activity, so
                            // onCreate applies the new locale.
                            if (!value.equals(language)) {
                                Intent intent = getIntent();
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                finish();
                                // Transitions are suppressed after both finish and startActivity,
                                // so the restart shows no animation.
                                overridePendingTransition(0, 0);
                                startActivity(intent);
                                overridePendingTransition(0, 0);
                            }
                        }
                        language = value;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}

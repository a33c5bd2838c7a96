/*
 * Runs the whole app under Robolectric for a set time and saves a picture of its window. It reads
 * the NMEA file into epochs, starts phone playback before the activity launches so epoch 0 plays
 * at the first serve, then lets the app run a second before pairing and connecting the optional
 * receiver or opening the NMEA console, and finally runs for the requested seconds. Missing
 * properties fall back to samples/drive.nmea, 10 seconds, target/main.png, and no Bluetooth or
 * console.
 */
package me.syterio.gpsradar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import me.syterio.gpsradar.activity.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a phone would, with Robolectric as its host (see README):
 * mvn test -Dtest=Start -Dnmea=FILE -Dseconds=N -Dpng=FILE [-Dbluetooth=true] [-Dconsole=true]
 * The phone's GPS plays the NMEA file; with bluetooth=true a paired receiver streams it too and
 * the drawer's Bluetooth item connects to it. Writes a PNG of the window at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
    @Test
    public void start() throws Exception {
        List<List<String>> epochs = Host.epochs(System.getProperty("nmea", "samples/drive.nmea"));
        long seconds = Long.getLong("seconds", 10);
        Host host = new Host();
        host.playPhone(epochs);
        MainActivity activity = host.launch(MainActivity.class).get();
        // One second of running lets the launch finish and the first epochs arrive before any menu
        // or drawer is used.
        host.run(1000);
        if (Boolean.getBoolean("bluetooth")) {
            host.pairReceiver("GPS receiver", epochs);
            host.connectReceiver(activity);
        }
        if (Boolean.getBoolean("console")) {
            shadowOf(activity).clickMenuItem(R.id.nmea_logger);
        }
        host.run(seconds * 1000);

        View window = activity.getWindow().getDecorView();
        // The bitmap matches the decor view's laid-out size at the configured w360dp-h640dp-xhdpi
        // screen.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream(System.getProperty("png", "target/main.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Plays three short notification sounds through a SoundPool limited to five streams at once. The
 * constructor builds the pool and loadSounds loads three raw resources, keeping their sample ids.
 * playSound picks one of those ids by type code, while unloadSounds and release free the samples
 * and the pool. loadSounds must run before playSound, or the ids are still 0. Each operation
 * catches and prints its exceptions instead of passing them on.
 */
package me.syterio.gpsradar;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundPlayer {

    private SoundPool soundPool;
    private int bluetoothConnectedId;
    private int bluetoothDisconnectedId;
    private int bluetoothConnectFailedId;

    private Context context;

    public SoundPlayer(Context context) {
        this.context = context;
        // API 21 and later configure the pool through AudioAttributes; older versions use the
        // legacy constructor on the music stream.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(5)
                    .build();
        } else {
            soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
    }

    public void loadSounds() {
        try {
            // SoundPool loads asynchronously, so the ids are returned at once but a sample may not
            // be ready to play immediately afterwards.
            bluetoothConnectedId = soundPool.load(context, R.raw.bluetooth_connected, 1);
            bluetoothDisconnectedId = soundPool.load(context, R.raw.bluetooth_disconnected, 1);
            bluetoothConnectFailedId = soundPool.load(context, R.raw.bluetooth_connect_failed, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void unloadSounds() {
        try {
            soundPool.unload(bluetoothConnectedId);
            soundPool.unload(bluetoothDisconnectedId);
            soundPool.unload(bluetoothConnectFailedId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void release() {
        try {
            soundPool.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playSound(final int type) {
        // Each call starts a new thread, so the caller never waits on the pool.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A type code other than 0, 1 or 2 leaves -1 here.
                    int soundId = -1;
                    switch (type) {
                        case 0: /* Bluetooth Connected */
                            soundId = bluetoothConnectedId;
                            break;
                        case 1: /* Bluetooth Disconnected */
                            soundId = bluetoothDisconnectedId;
                            break;
                        case 2: /* Bluetooth Connect Failed */
                            soundId = bluetoothConnectFailedId;
                            break;
                    }
                    // Full volume on both channels, priority 0, no looping (0) and normal playback
                    // rate (1).
                    soundPool.play(soundId, 1, 1, 0, 0, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}

/*
 * Thin wrappers over ActivityCompat that check whether one permission is granted or request
 * several at once; the result of a request comes back through the activity's permission callback
 * with the given requestCode.
 */
package me.syterio.gpsradar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtils {

    public static boolean hasPermission(Context context, String permission) {
        return android.support.v4.app.ActivityCompat.checkSelfPermission(context, permission) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        android.support.v4.app.ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}

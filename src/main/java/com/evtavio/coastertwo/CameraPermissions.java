/*
 * Checks whether the activity holds the camera permission; ArBackgroundRenderer uses it to choose
 * between resuming and re-requesting.
 */
package com.evtavio.coastertwo;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

public class CameraPermissions {
    public static boolean hasCameraPermission(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED;
    }
}

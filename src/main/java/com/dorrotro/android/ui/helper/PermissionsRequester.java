package com.dorrotro.android.ui.helper;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Asks for the run-time permissions that a screen needs before it acts.
 */
public class PermissionsRequester {

    /**
     * True when the camera may be used; otherwise asks for it (the answer comes to the activity's
     * onRequestPermissionsResult with the request code) and returns false.
     */
    public static boolean requestCameraPermissionIfNeeded(Activity activity, int requestCode) {
        return requestIfNeeded(activity, Manifest.permission.CAMERA, requestCode);
    }

    /**
     * True when files may be written to shared storage; otherwise asks for it and returns false.
     */
    public static boolean requestFileWritePermissionIfNeeded(Activity activity, int requestCode) {
        return requestIfNeeded(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
    }

    private static boolean requestIfNeeded(Activity activity, String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}

package com.obravan.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.obravan.main.R;

/**
 * Runtime permission checks for location (request code 100), camera (101) and storage (102).
 * With checkOnly the check never prompts; otherwise a missing permission is requested and the
 * result arrives in the caller's onRequestPermissionsResult.
 */
public class PermissionsUtil {

    private static final int REQUEST_LOCATION = 100;
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_STORAGE = 102;

    // Fine and coarse are asked together; either one is enough for the location features.
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private static final String[] CAMERA_PERMISSIONS = {Manifest.permission.CAMERA};

    public static boolean doLocationAccessCheck(Activity activity, boolean checkOnly) {
        return doAccessCheck(activity, null, LOCATION_PERMISSIONS, REQUEST_LOCATION, checkOnly);
    }

    public static boolean doLocationAccessCheck(Fragment fragment, boolean checkOnly) {
        return doAccessCheck(null, fragment, LOCATION_PERMISSIONS, REQUEST_LOCATION, checkOnly);
    }

    public static boolean doCameraAccessCheck(Activity activity, boolean checkOnly) {
        return doAccessCheck(activity, null, CAMERA_PERMISSIONS, REQUEST_CAMERA, checkOnly);
    }

    public static boolean doCameraAccessCheck(Fragment fragment, boolean checkOnly) {
        return doAccessCheck(null, fragment, CAMERA_PERMISSIONS, REQUEST_CAMERA, checkOnly);
    }

    public static boolean doStorageAccessCheck(Activity activity, boolean checkOnly) {
        return doAccessCheck(activity, null, storagePermissions(), REQUEST_STORAGE, checkOnly);
    }

    public static boolean doStorageAccessCheck(Fragment fragment, boolean checkOnly) {
        return doAccessCheck(null, fragment, storagePermissions(), REQUEST_STORAGE, checkOnly);
    }

    /**
     * True when at least one of the requested permissions was granted (see LOCATION_PERMISSIONS).
     */
    public static boolean permissionsGranted(int[] grantResults) {
        if (grantResults != null) {
            for (int result : grantResults) {
                if (result == PackageManager.PERMISSION_GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void displayPermissionError(String message, Activity activity) {
        if (activity == null || activity.isFinishing() || message == null) {
            return;
        }

        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(activity.getString(R.string.BUTTON_DISMISS_ALERT), null)
                .show();
    }

    /**
     * Photo access needs the media permission from Android 13 on, the storage one before.
     */
    private static String[] storagePermissions() {
        return new String[]{Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * Exactly one of activity and fragment is given. Fragments request through their own
     * requestPermissions so that the fragment gets the result.
     */
    private static boolean doAccessCheck(Activity activity, Fragment fragment, String[] permissions,
                                         int requestCode, boolean checkOnly) {
        Context context = fragment != null ? fragment.getActivity() : activity;
        if (context == null) {
            return false;
        }

        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }

        if (!checkOnly) {
            if (fragment != null) {
                fragment.requestPermissions(permissions, requestCode);
            } else {
                ActivityCompat.requestPermissions(activity, permissions, requestCode);
            }
        }
        return false;
    }
}

/*
 * Checks runtime permissions, defaulting to the camera and microphone pair, and asks the activity
 * to request only those still missing. The answer arrives through the activity's permission result
 * callback under the given request code.
 */
package com.velnenor.photopro.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PermissionsUtil {
    /**
     * The permissions the camera cannot work without.
     */
    private static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * With no permission given, checks the mandatory ones.
     */
    public static boolean arePermissionsGranted(Context context, String... permissions) {
        // An empty varargs call, e.g. arePermissionsGranted(context), checks CAMERA and
        // RECORD_AUDIO.
        if (permissions.length == 0) {
            permissions = MANDATORY_PERMISSIONS;
        }
        for (String permission : permissions) {
            // Stops at the first permission that is not granted, so true requires every one to be
            // granted.
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Requests the mandatory permissions not granted yet; does nothing when all are granted.
     */
    public static void checkAndRequestSelfPermissions(Activity activity, int requestCode) {
        List<String> missing = new ArrayList<>();
        for (String permission : MANDATORY_PERMISSIONS) {
            if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (!missing.isEmpty()) {
            // Only the missing names are passed, so a permission already granted is not asked for
            // again.
            activity.requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }
}

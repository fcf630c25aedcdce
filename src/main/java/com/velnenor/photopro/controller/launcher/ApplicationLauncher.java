/*
 * Opens the system location settings from the given activity. If no activity on the device handles
 * that intent, the ActivityNotFoundException is logged and the caller carries on with nothing
 * opened.
 */
package com.velnenor.photopro.controller.launcher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.Settings;

import com.velnenor.photopro.util.CamLog;

public class ApplicationLauncher {

    /**
     * Opens the system location settings.
     */
    public static void launchLocationSourceSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (ActivityNotFoundException e) {
            CamLog.e("No location settings screen", e);
        }
    }
}

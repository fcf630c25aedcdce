/*
 * Cleans up stored per-mode, per-camera settings so that values no longer accepted are dropped and
 * fall back to defaults. Both entry points catch any exception, log it and return false, and
 * otherwise return true; the general migration does nothing. The camera migration scans every
 * stored entry and queues removals on one editor. It commits synchronously only when something was
 * queued.
 */
package com.velnenor.photopro.setting;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.Flash;
import com.velnenor.photopro.configuration.parameters.Resolution;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.util.CamLog;

import java.util.Map;

class CameraProSettingMigrator {
    static boolean migrate() {
        try {
            migrateInternal();
        } catch (Exception e) {
            CamLog.e("Failed to migration", e);
            return false;
        }
        return true;
    }

    static boolean migrate(CapturingMode mode, CameraInfo.CameraId cameraId) {
        try {
            migrateCameraSettings(mode, cameraId);
        } catch (Exception e) {
            CamLog.e("Failed to migration", e);
            return false;
        }
        return true;
    }

    private static void migrateInternal() throws Exception {
        // empty
    }

    private static void migrateCameraSettings(CapturingMode mode, CameraInfo.CameraId cameraId) throws Exception {
        SharedPreferences preferences = PhotoProApplication.getContext().getSharedPreferences(
                CameraProPreferences.getCameraSettingPreferencesName(mode, cameraId), Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = preferences.edit();
        boolean modified = false;

        Map<String, ?> settings = preferences.getAll();

        for (Map.Entry<String, ?> entry : settings.entrySet()) {
            if (CameraSettings.FLASH.getName().equals(entry.getKey())) {
                // The fallback string is not reached here because the key is known to exist; a
                // value stored under another type throws ClassCastException, which migrate() turns
                // into false.
                String value = preferences.getString(CameraSettings.FLASH.getName(), "NO_VALUE");
                // Only a stored LED_ON is removed; any other flash value is kept.
                if (!Flash.LED_ON.name().equals(value)) {
                    continue;
                }
                editor.remove(CameraSettings.FLASH.getName());
            } else if (CameraSettings.RESOLUTION.getName().equals(entry.getKey())) {
                boolean result = false;
                try {
                    // An unknown constant name makes valueOf throw IllegalArgumentException, which
                    // is handled the same way as an unsupported resolution.
                    result = Resolution.isSupportedValue(mode, cameraId,
                            Enum.valueOf(Resolution.class, (String) entry.getValue()));
                } catch (IllegalArgumentException e) {
                    // Not exist
                }
                if (result) {
                    continue;
                }
                // The aspect ratio is removed together with the rejected resolution, so both
                // return to their defaults.
                editor.remove(CameraSettings.RESOLUTION.getName());
                editor.remove(CameraSettings.ASPECT_RATIO.getName());
            } else {
                continue;
            }
            modified = true;
        }

        if (modified) {
            // commit() writes synchronously, so the cleaned values are on disk before migrate()
            // returns.
            editor.commit();
        }
    }
}

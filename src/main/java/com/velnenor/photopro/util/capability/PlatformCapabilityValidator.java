/*
 * Keeps a private preferences file holding a device-error flag, a recovery flag and a saved set of
 * camera ids, and compares current data against saved copies. Camera ids are written by
 * remainDeviceErrorDetection as "NAME:lensId" strings and parsed back by getCameraIdStringMap,
 * which compareCameraIdMapToBackup uses as the previous state. For other settings, createBackup
 * copies a whole preferences file into one named after its key plus "_bak",
 * comparePreferencesDataToBackup later reports whether the live file still matches that copy, and
 * removeBackup deletes it. Every method reopens the preferences through the application context
 * and holds no state of its own. Every write uses commit, so it is applied before the method
 * returns.
 */
package com.velnenor.photopro.util.capability;

import android.content.Context;
import android.content.SharedPreferences;

import com.velnenor.photopro.PhotoProApplication;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.util.CamLog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Validates device specific properties against previously stored data.
 */

class PlatformCapabilityValidator {
    /**
     * Holds the device error, camera id set and recovery keys; clearValidationPreferences deletes
     * the whole file, including the recovery flag.
     */
    private static final String FILE_NAME = "com.velnenor.photopro.device_error_check";
    private static final String KEY_DEVICE_ERROR = "device_error";
    private static final String KEY_CAMERA_ID_SET = "camera_id_set";
    private static final String KEY_RECOVERY = "recovery";

    /**
     * Joins an enum name and a lens id, for example "BACK:0"; an entry that splits into any other
     * number of parts is skipped when read back.
     */
    private static final String SEPARATOR = ":";
    /**
     * Appended to the caller's key to name the backup file, so a key "settings" is backed up as
     * "settings_bak".
     */
    private static final String BACKUP_SUFFIX = "_bak";

    /**
     * Remain Camera Id settings detected on device
     */
    static void remainDeviceErrorDetection(Map<CameraInfo.CameraId, CameraInfo> puntuallyCreatedCameraInfos) {
        SharedPreferences preferences = PhotoProApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only the map's keys are used, and the lens id is taken from each CameraId's own
        // getCameraInfo(); the map values are not read here.
        Set<String> set = new HashSet<>();

        Set<CameraInfo.CameraId> keys = puntuallyCreatedCameraInfos.keySet();
        for (CameraInfo.CameraId cameraId : keys) {
            // For example, TELE with lens id "3" is stored as "TELE:3".
            String value = cameraId.name() + SEPARATOR + cameraId.getCameraInfo().getLensCameraId();
            CamLog.d("Remain camera id: " + value);
            set.add(value);
        }
        // The flag and the id set go through one editor and one commit, so they are written
        // together.
        editor.putBoolean(KEY_DEVICE_ERROR, true);
        editor.putStringSet(KEY_CAMERA_ID_SET, set);
        editor.commit();
    }

    /**
     * Clear device error
     */
    static void clearDeviceError() {
        SharedPreferences preferences = PhotoProApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // Removes the error flag and id set but leaves the recovery flag as it is.
        editor.remove(KEY_DEVICE_ERROR);
        editor.remove(KEY_CAMERA_ID_SET);
        editor.commit();
    }

    /**
     * Clear stored preference file
     */
    static void clearValidationPreferences() {
        PhotoProApplication.getContext().deleteSharedPreferences(FILE_NAME);
    }

    /**
     * Check device error existence
     */
    static boolean hasDeviceError() {
        SharedPreferences preferences = PhotoProApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // Returns false when the flag was never written or has been cleared.
        return preferences.getBoolean(KEY_DEVICE_ERROR, false);
    }

    /**
     * Set current startup is recovery or not
     */
    static void setIsRecovery(boolean recovery) {
        SharedPreferences preferences = PhotoProApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putBoolean(KEY_RECOVERY, recovery);
        editor.commit();
    }

    /**
     * Check current startup is recovery or not
     */
    static boolean isRecovery() {
        SharedPreferences preferences = PhotoProApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);

        // Defaults to false when setIsRecovery has never been called or the file was deleted.
        return preferences.getBoolean(KEY_RECOVERY, false);
    }

    /**
     * Get Camera Id saved last time
     */
    static Map<CameraInfo.CameraId, String> getCameraIdStringMap() {
        SharedPreferences preferences = PhotoProApplication.getContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        Map<CameraInfo.CameraId, String> cameraIdStringMap = new HashMap<>();

        // This is null when no set has been stored, and the method then returns an empty map.
        Set<String> set = preferences.getStringSet(KEY_CAMERA_ID_SET, null);
        if (set != null) {
            Iterator it = set.iterator();
            while (it.hasNext()) {
                // "TELE:3" becomes TELE mapped to "3"; CameraId.valueOf throws
                // IllegalArgumentException if the stored name is no longer an enum constant.
                String[] keyValue = ((String) it.next()).split(SEPARATOR);
                if (keyValue.length == 2) {
                    cameraIdStringMap.put(CameraInfo.CameraId.valueOf(keyValue[0]), keyValue[1]);
                }
            }
        }

        return cameraIdStringMap;
    }

    /**
     * Create backup of specific data
     */
    static void createBackup(SharedPreferences sharedPreferences, String key) {
        SharedPreferences backup = PhotoProApplication.getContext().getSharedPreferences(key + BACKUP_SUFFIX,
                Context.MODE_PRIVATE);

        // copyPreferencesData clears the backup before writing, so keys removed from the source do
        // not survive in an older backup.
        copyPreferencesData(sharedPreferences, backup);
    }

    /**
     * Remove backup.
     */
    static void removeBackup(String key) {
        Context context = PhotoProApplication.getContext();

        context.deleteSharedPreferences(key + BACKUP_SUFFIX);
    }

    /**
     * Compare parameters settings on device to backup data
     *
     * @return True : no change on parameter settings
     *         False: parameter settings have been changed
     */
    static boolean comparePreferencesDataToBackup(SharedPreferences sharedPreferences, String key) {
        // Set by any mismatch and never reset, so the loops run to the end and log every
        // difference instead of stopping at the first.
        boolean diff = false;
        Context context = PhotoProApplication.getContext();

        // Get previous data to compare
        SharedPreferences previous = context.getSharedPreferences(key + BACKUP_SUFFIX,
                Context.MODE_PRIVATE);

        Map<String, ?> previousDataMap = previous.getAll();
        // An empty backup, whether never created or copied from an empty source, counts as
        // unchanged: the backup file is deleted and true is returned.
        if (previousDataMap.isEmpty()) {
            CamLog.w("Previous data has no backup for " + key);
            // Clear backup.
            context.deleteSharedPreferences(key + BACKUP_SUFFIX);
            diff = false;
        } else {
            Map<String, ?> currentDataMap = sharedPreferences.getAll();
            // Loop and compare
            Set<?> set1 = currentDataMap.entrySet();
            Iterator<?> iterator1 = set1.iterator();
            while (iterator1.hasNext()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator1.next();
                if (!previousDataMap.containsKey(entry.getKey())) {
                    CamLog.w("Previous data has no " + entry.getKey() + ", value: " + entry.getValue());
                    diff = true;
                } else {
                    Object previousValue = previousDataMap.get(entry.getKey());
                    // Null on both sides counts as no change; null on only one side counts as a
                    // change.
                    if (entry.getValue() == null && previousValue == null) {
                        CamLog.w("No different " + entry.getKey() + ": but both null value");
                    } else if (entry.getValue() == null && previousValue != null) {
                        CamLog.w("Different " + entry.getKey() + ": " + previousValue + " -> " + "null");
                        diff = true;
                    } else if (entry.getValue() != null && previousValue == null) {
                        CamLog.w("Different " + entry.getKey() + ": " + "null" + " -> " + entry.getValue());
                        diff = true;
                    } else if (!entry.getValue().equals(previousValue)) {
                        CamLog.w("Different " + entry.getKey() + ": " + previousValue + " -> " + entry.getValue());
                        diff = true;
                    }
                }
            }

            // Second pass catches keys present only in the backup, which the first pass cannot
            // see.
            Set<?> set2 = previousDataMap.entrySet();
            Iterator<?> iterator2 = set2.iterator();
            while (iterator2.hasNext()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator2.next();
                if (!currentDataMap.containsKey(entry.getKey())) {
                    CamLog.w("Current data has no " + entry.getKey() + ", value: " + entry.getValue());
                    diff = true;
                }
            }
        }

        // Inverted so that true means nothing changed.
        return !diff;
    }

    /**
     * Compare Camera Id on device to backup data
     *
     * @return True : no change on camera ids
     *         False: camera ids have been changed
     */
    static boolean compareCameraIdMapToBackup(Map<CameraInfo.CameraId, CameraInfo> puntuallyCreatedCameraInfos) {
        // For example, saved {BACK:"0", FRONT:"1"} against current BACK lens 0 and FRONT lens 2
        // flags FRONT and returns false; two empty maps return true.
        boolean diff = false;

        Map<CameraInfo.CameraId, String> previousDataMap = getCameraIdStringMap();
        Set<CameraInfo.CameraId> previousKeys = previousDataMap.keySet();
        Set<CameraInfo.CameraId> currentKeys = puntuallyCreatedCameraInfos.keySet();
        // Loop and compare
        Iterator<CameraInfo.CameraId> iterator1 = previousKeys.iterator();
        // Catches camera ids that were saved before but are missing now.
        while (iterator1.hasNext()) {
            CameraInfo.CameraId key = iterator1.next();
            if (!currentKeys.contains(key)) {
                CamLog.w("Current data has no Camera Id "
                        + key + ", value: " + previousDataMap.get(key));
                diff = true;
            }
        }

        Iterator<CameraInfo.CameraId> iterator2 = currentKeys.iterator();
        while (iterator2.hasNext()) {
            CameraInfo.CameraId key = iterator2.next();
            if (!previousKeys.contains(key)) {
                CamLog.w("Previous data has no Camera Id "
                        + key + ", value: " + puntuallyCreatedCameraInfos.get(key));
                diff = true;
            } else {
                // The lens id is turned into text so it can be compared with the stored string
                // from getCameraIdStringMap.
                String currentLensId = String.valueOf(puntuallyCreatedCameraInfos.get(key).getLensCameraId());
                if (!currentLensId.equals(previousDataMap.get(key))) {
                    CamLog.w("Different Camera Id " + key + ": "
                            + previousDataMap.get(key) + " -> " + currentLensId);
                    diff = true;
                }
            }
        }

        return !diff;
    }

    private static void copyPreferencesData(SharedPreferences from, SharedPreferences to) {
        Map<String, ?> map = from.getAll();
        SharedPreferences.Editor toEditor = to.edit();

        // An Android editor applies clear() before any puts at commit time, so the copied entries
        // are kept and older entries are dropped.
        toEditor.clear();

        Set<?> set = map.entrySet();
        Iterator<?> iterator = set.iterator();
        while(iterator.hasNext())
        {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>) iterator.next();
            // The editor's put methods return the same editor, so reassigning toEditor keeps a
            // single editor for the final commit.
            toEditor = putObject(toEditor, (String) entry.getKey(), entry.getValue());

        }

        toEditor.commit();
    }

    /**
     * Picks the put method that matches the runtime type of the value; a value of any other type,
     * including null, is left out and the editor is returned unchanged.
     */
    private static SharedPreferences.Editor putObject(SharedPreferences.Editor editor, String key, Object data) {
        if (data instanceof Boolean) {
            return editor.putBoolean(key, (boolean) data);
        } else if (data instanceof Float) {
            return editor.putFloat(key, (float) data);
        } else if (data instanceof Integer) {
            return editor.putInt(key, (int) data);
        } else if (data instanceof Long) {
            return editor.putLong(key, (long) data);
        } else if (data instanceof String) {
            return editor.putString(key, (String) data);
        } else if (data instanceof Set) {
            // getAll returns sets only as string sets, so this unchecked cast matches what
            // copyPreferencesData passes in.
            return editor.putStringSet(key, (Set<String>) data);
        } else {
            return editor;
        }
    }

}

/*
 * Boolean user setting for the camera OBJECT_TRACKING key. getOptions offers both values only when
 * PlatformCapability reports object tracking for the camera, and otherwise only OFF. getDefault
 * derives ON or OFF from the default TouchIntention for the same mode and camera, so this setting
 * starts in step with that one.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

/**
 * Object tracking on touch. Follows TouchIntention.OBJECT_TRACKING.
 */
public enum ObjectTracking implements UserSettingBooleanValue {

    ON(-1, R.string.photopro_strings_settings_on_txt),

    OFF(-1, R.string.photopro_strings_settings_off_txt);

    public static final String TAG = "ObjectTracking";

    private final int mIconId;
    private final int mTextId;

    ObjectTracking(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.OBJECT_TRACKING;
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public String getValue() {
        // The stored value is the constant name, "ON" or "OFF".
        return toString();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public boolean getBooleanValue() {
        return this == ON;
    }

    public static ObjectTracking[] getOptions(CameraInfo.CameraId cameraId) {
        if (PlatformCapability.isObjectTrackingSupported(cameraId)) {
            // Declaration order gives ON before OFF in the offered list.
            return ObjectTracking.values();
        }
        return new ObjectTracking[] {OFF};
    }

    /**
     * ON only when the default touch intention is object tracking.
     */
    public static ObjectTracking getDefault(CapturingMode mode, CameraInfo.CameraId cameraId) {
        // Any default touch intention other than OBJECT_TRACKING yields OFF; the capability check
        // in getOptions plays no part here.
        return TouchIntention.getDefaultValue(mode, cameraId) == TouchIntention.OBJECT_TRACKING
                ? ON : OFF;
    }
}

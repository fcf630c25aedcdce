/*
 * Choices for what the volume keys do while the camera runs. They are stored by constant name
 * under a common, not camera-specific, settings key, with ZOOM as the fixed default. No capability
 * filter lives in this enum.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Function of the volume keys while the camera is running.
 */
public enum VolumeKey implements UserSettingValue {

    ZOOM(-1, R.string.photopro_strings_volumekey_zoom_txt),

    VOLUME(-1, R.string.photopro_strings_volumekey_volume_txt),

    /**
     * Shown with the shutter text.
     */
    HW_CAMERA_KEY(-1, R.string.photopro_strings_volumekey_shutter_txt);

    public static final String TAG = "VolumeKey";

    private final int mIconId;
    private final int mTextId;

    VolumeKey(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        // CommonSettings rather than CameraSettings, unlike the other parameters here.
        return CommonSettings.VOLUME_KEY;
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
        return toString();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    public static VolumeKey getDefault() {
        return ZOOM;
    }
}

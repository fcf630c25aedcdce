/*
 * Display flash setting values under CameraSettings.DISPLAY_FLASH; DISPLAY_OFF is the only
 * constant and the default. Options depend on the capturing mode alone: front modes get every
 * constant, other modes get none. The title text id is exposed separately for the settings entry.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Lighting the display as a flash for the front camera. Only DISPLAY_OFF exists.
 */
public enum DisplayFlash implements UserSettingValue {

    DISPLAY_OFF(-1, R.string.photopro_strings_settings_off_txt);

    public static final String TAG = "DisplayFlash";

    private final int mIconId;
    private final int mTextId;

    DisplayFlash(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.DISPLAY_FLASH;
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

    /**
     * Offered in front layouts only.
     */
    public static DisplayFlash[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        // cameraId is not consulted; an empty array means the setting is not offered in that mode.
        if (mode.isFront()) {
            return DisplayFlash.values();
        }
        // A new empty array on each call.
        return new DisplayFlash[0];
    }

    public static DisplayFlash getDefaultValue() {
        return DISPLAY_OFF;
    }

    public static int getParameterKeyTitleTextId() {
        return R.string.photopro_strings_display_flash_txt;
    }
}

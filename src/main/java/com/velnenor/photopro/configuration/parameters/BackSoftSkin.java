/*
 * Models the back camera soft skin effect as an on/off setting, where each constant carries a
 * strength fraction that getLevel scales to a caller-supplied maximum. getOptions offers the
 * choice only for non-video, non-front modes on cameras that support soft skin.
 */
package com.velnenor.photopro.configuration.parameters;

import android.content.Context;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

public enum BackSoftSkin implements
        UserSettingBooleanValue {
    ON(
            -1,
            R.string.photopro_strings_settings_on_txt,
            0.5f
    ),
    OFF(
            -1,
            R.string.photopro_strings_settings_off_txt,
            0f
    );

    BackSoftSkin(int iconId, int textId, float value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    public static final String TAG = "BackSoftSkin";
    private final int mIconId;
    private final int mTextId;
    private final float mValue;

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.BACK_SOFT_SKIN;
    }

    @Override
    public String getName() {
        return getClass().getName();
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
        // Returns the constant name, such as "ON", not the strength fraction.
        return toString();
    }

    @Override
    public boolean getBooleanValue() {
        return this == ON;
    }


    public static BackSoftSkin[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        if (mode.isVideo() || mode.isFront()) {
            return new BackSoftSkin[0];
        }

        if (PlatformCapability.isSoftSkinSupported(cameraId)) {
            return new BackSoftSkin[] {
                    ON,
                    OFF
            };
        }

        return new BackSoftSkin[0];
    }

    public int getLevel(int max) {
        // Multiplies the fraction by max and truncates toward zero: ON with max 7 gives 3.5, so 3;
        // OFF always gives 0.
        return (int)(max * mValue);
    }

    public static BackSoftSkin getDefaultValue(Context context) {
        // The resource string must match a constant name exactly, or valueOf throws
        // IllegalArgumentException.
        String defaultStr = context.getResources().getString(R.string.default_backcamera_softskin_setting);
        return valueOf(defaultStr);
    }

    public static BackSoftSkin getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId) {
        // Returns OFF regardless of mode and camera.
        return OFF;
    }
}

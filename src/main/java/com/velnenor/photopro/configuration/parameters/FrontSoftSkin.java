/*
 * Models the soft-skin setting for front-camera photos as an on/off choice stored under
 * FRONT_SOFT_SKIN, with ON carrying a strength factor of 0.5 and OFF a factor of 0.0. getOptions
 * offers both values only for a non-video front mode on a camera that supports soft skin, and
 * otherwise returns none. getLevel scales the factor into a range the caller gives. One
 * getDefaultValue overload reads the default from a string resource, and the other derives it from
 * the mode and camera.
 */
package com.velnenor.photopro.configuration.parameters;

import android.content.Context;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

public enum FrontSoftSkin implements UserSettingBooleanValue {
    ON(-1, R.string.photopro_strings_settings_on_txt, 0.5f),
    OFF(-1, R.string.photopro_strings_settings_off_txt, 0.0f);

    public static final String TAG = "FrontSoftSkin";

    private final int mIconId;
    private final int mTextId;
    /**
     * Strength as a fraction of the maximum level, read by getLevel.
     */
    private final float mValue;

    private FrontSoftSkin(int iconId, int textId, float value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.FRONT_SOFT_SKIN;
    }

    @Override
    public String getName() {
        return this.getClass().getName();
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
    public boolean getBooleanValue() {
        return this == ON;
    }

    public static FrontSoftSkin[] getOptions(CapturingMode cm, CameraInfo.CameraId cameraId) {
        // Video or rear-facing modes get an empty array, meaning no selectable values.
        if (!cm.isVideo() && cm.isFront()) {
            if (PlatformCapability.isSoftSkinSupported(cameraId)) {
                return new FrontSoftSkin[] { ON, OFF };
            } else {
                return new FrontSoftSkin[0];
            }
        } else {
            return new FrontSoftSkin[0];
        }
    }

    public int getLevel(int max) {
        // Truncates toward zero: with max 5, ON gives (int) 2.5 = 2 and OFF gives 0.
        return (int) (this.mValue * max);
    }

    public static FrontSoftSkin getDefaultValue(Context context) {
        // valueOf needs the resource text to match a constant name exactly, "ON" or "OFF"; any
        // other text makes it throw IllegalArgumentException.
        return FrontSoftSkin.valueOf(context.getResources().getString(
                R.string.default_frontcamera_softskin_setting));
    }

    public static FrontSoftSkin getDefaultValue(CapturingMode cm, CameraInfo.CameraId cameraId) {
        // Uses the same conditions as getOptions, so ON is the default exactly when it is offered.
        if (cm.isVideo() || !cm.isFront()) {
            return OFF;
        }
        if (PlatformCapability.isSoftSkinSupported(cameraId)) {
            return ON;
        }
        return OFF;
    }
}

/*
 * Defines the flash choices for the camera FLASH setting, each pairing an icon, a label and a
 * platform flash mode string. getOptions picks a list by whether the capturing mode is video.
 * isSupportedValue accepts only OFF when PlatformCapability reports no flash unit, and otherwise
 * checks membership in that list. Several constants share one mode string, so the string from
 * getValue cannot tell them apart.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.Arrays;

/**
 * Flash mode. The value is the platform flash mode string; LED_* and PHOTO_LIGHT_ON_AS_FLASH
 * drive the LED as a continuous light.
 */
public enum Flash implements UserSettingValue {

    OFF(R.drawable.photopro_flash_off_icn, R.string.photopro_strings_settings_off_txt, "off"),

    /**
     * Sends the same "off" string as OFF but is the off choice offered in video layouts; on a
     * camera without a flash unit isSupportedValue accepts OFF and rejects LED_OFF.
     */
    LED_OFF(R.drawable.photopro_flash_off_icn, R.string.photopro_strings_settings_off_txt, "off"),

    AUTO(R.drawable.photopro_flash_auto_icn, R.string.photopro_strings_settings_auto_dnt_txt,
            "auto"),

    RED_EYE(R.drawable.photopro_flash_red_eye_icn, R.string.photopro_strings_flash_red_eye_txt,
            "red-eye"),

    ON(R.drawable.photopro_flash_on_icn, R.string.photopro_strings_flash_fill_txt, "on"),

    /**
     * LED_ON and PHOTO_LIGHT_ON_AS_FLASH both send "torch" and differ only as enum constants.
     */
    LED_ON(R.drawable.photopro_flash_led_on_icn, R.string.photopro_strings_flash_flashlight_txt,
            "torch"),

    PHOTO_LIGHT_ON_AS_FLASH(R.drawable.photopro_flash_led_on_icn,
            R.string.photopro_strings_flash_flashlight_txt, "torch");

    public static final String TAG = "Flash";

    private final int mIconId;
    private final int mTextId;
    /**
     * The platform mode string returned by getValue, not the constant name.
     */
    private final String mValue;

    Flash(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.FLASH;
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
        return mValue;
    }

    @Override
    public String getName() {
        // Returns the enum class name, so every constant reports the same name.
        return getClass().getName();
    }

    /**
     * Photo layouts offer the flash modes and the flashlight, video layouts the LED on and off.
     */
    public static Flash[] getOptions(CapturingMode mode) {
        if (mode.isVideo()) {
            return new Flash[] {LED_ON, LED_OFF};
        }
        return new Flash[] {AUTO, ON, RED_EYE, LED_ON, OFF};
    }

    /**
     * @return whether the camera has a flash unit
     */
    public static boolean isSupported(CameraInfo.CameraId cameraId) {
        return PlatformCapability.isFlashSupported(cameraId);
    }

    /**
     * Without a flash unit only OFF is supported.
     */
    public static boolean isSupportedValue(CapturingMode mode, CameraInfo.CameraId cameraId,
            Flash value) {
        // The flash unit check comes first, so without a flash unit even LED_ON in a video layout
        // is rejected.
        if (!isSupported(cameraId)) {
            return value == OFF;
        }
        // Membership follows the layout list, for example RED_EYE in a video mode gives false
        // because the video list holds only LED_ON and LED_OFF.
        return Arrays.asList(getOptions(mode)).contains(value);
    }

    public static Flash getDefaultValue() {
        return OFF;
    }
}

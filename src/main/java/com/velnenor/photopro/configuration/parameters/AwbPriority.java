/*
 * Lists the auto white balance priority choices for the AWB_PRIORITY setting, each carrying a
 * display text id and a string value. getOptions narrows them to what a camera reports, and
 * isSupportedValue checks one choice against that narrowed list.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerate all AWB Priority settings.
 */
public enum AwbPriority implements UserSettingValue {
    // @formatter:off
    STANDARD(
            R.string.photopro_strings_awb_priority_standard_txt,
            "standard"),

    AMBIENCE(
            R.string.photopro_strings_awb_priority_ambience_txt,
            "ambience"),

    WHITE(
            R.string.photopro_strings_awb_priority_white_txt,
            "white");
    // @formatter:on

    private final int mTextId;
    private final String mValue;

    AwbPriority(int textId, String value) {
        mTextId = textId;
        mValue = value;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.AWB_PRIORITY;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public int getTextId() {
        return mTextId;
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public String getValue() {
        return mValue;
    }

    /**
     * Returns an empty array when the platform reports no AWB priority support or an empty value
     * list; otherwise keeps each constant whose value string appears among the camera's reported
     * values.
     */
    public static AwbPriority[] getOptions(CameraInfo.CameraId cameraId) {
        if (!PlatformCapability.isAwbPrioritySupported(cameraId)) {
            return new AwbPriority[0];
        }

        final List<AwbPriority> options = new ArrayList<>();
        final List<String> supportedValues =
                PlatformCapability.getCameraCapability(cameraId).AWB_PRIORITY.get();
        if (!supportedValues.isEmpty()) {
            // Looping over the constants keeps declaration order and adds each at most once, so
            // reported values white, standard, white give STANDARD, WHITE; unknown strings are
            // skipped.
            for (AwbPriority awbPriority : AwbPriority.values()) {
                for (String supportedValue : supportedValues) {
                    if (awbPriority.getValue().equals(supportedValue)) {
                        options.add(awbPriority);
                        break;
                    }
                }
            }
        }

        return options.toArray(new AwbPriority[0]);
    }

    /**
     * Rebuilds the option list on every call and compares by identity, so a null testValue returns
     * false.
     */
    public static boolean isSupportedValue(CameraInfo.CameraId cameraId, AwbPriority testValue) {
        for (AwbPriority supportedValue : AwbPriority.getOptions(cameraId)) {
            if (testValue == supportedValue) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Defines the on/off burst feedback setting for the BURST_FEEDBACK key, with ON as the default and
 * both constants always offered as options, independent of camera or mode.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Enumerate all burst feedback settings.
 */
public enum BurstFeedback implements UserSettingBooleanValue {
    ON(
            -1,
            R.string.photopro_strings_settings_on_txt),
    OFF(
            -1,
            R.string.photopro_strings_settings_off_txt);

    private final int mIconId;
    private final int mTextId;

    BurstFeedback(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    /** The parameter text id. */
    private static final int sParameterTextId =
            R.string.photopro_strings_continuous_shooting_feedback_txt;

    public static BurstFeedback getDefaultValue() {
        // A fixed default, not read from resources or camera capability.
        return ON;
    }

    public static BurstFeedback[] getOptions() {
        // Both constants, ON then OFF, with no capability check.
        return BurstFeedback.values();
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.BURST_FEEDBACK;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public String getValue() {
        // The stored value is the constant name, "ON" or "OFF".
        return toString();
    }

    @Override
    public boolean getBooleanValue() {
        // Only ON reads as true.
        return this == ON;
    }

    @Override
    public int getIconId() {
        return mIconId;
    }

    @Override
    public int getTextId() {
        return mTextId;
    }


}

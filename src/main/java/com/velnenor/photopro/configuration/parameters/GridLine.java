/*
 * Boolean user setting for the common GRID_LINE key: getBooleanValue maps ON to true and OFF to
 * false, and OFF is the default.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Grid line setting.
 */
public enum GridLine implements UserSettingBooleanValue {

    /**
     * Both constants carry -1 as icon id and differ only by label.
     */
    ON(-1, R.string.photopro_strings_settings_on_txt),

    OFF(-1, R.string.photopro_strings_settings_off_txt);

    public static final String TAG = "GridLine";

    private final int mIconId;
    private final int mTextId;

    GridLine(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.GRID_LINE;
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
        // The stored value is the constant name, "ON" or "OFF", so renaming a constant changes
        // what is stored.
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

    public static GridLine getDefaultValue() {
        return OFF;
    }
}

package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Menu-only entry that resets all settings. Its values are never stored.
 */
public enum ResetSettings implements UserSettingValue {

    /**
     * Pseudo-value without icon or text.
     */
    DUMMY_ON(-1, -1),

    /**
     * Pseudo-value without icon or text.
     */
    DUMMY_OFF(-1, -1);

    public static final String TAG = "ResetSettings";

    private final int mIconId;
    private final int mTextId;

    ResetSettings(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.RESET_SETTINGS;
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
}

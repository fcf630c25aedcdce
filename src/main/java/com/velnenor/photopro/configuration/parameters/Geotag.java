/*
 * Holds the two choices of an on/off user setting: each pairs a text resource with a boolean and
 * has no icon (-1), and both map to CommonSettings.GEOTAG.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

public enum Geotag implements UserSettingBooleanValue {

    /**
     * On
     */
    ON(-1, R.string.photopro_strings_settings_on_txt, true),

    /**
     * Off
     */
    OFF(-1, R.string.photopro_strings_settings_off_txt, false),

    ;

    /** Tag for this class */
    public static final String TAG = "Geotag";

    private final int mIconId;
    private final int mTextId;
    private final boolean mBooleanValue;

    private Geotag(int iconId, int textId, boolean booleanValue) {
        mIconId = iconId;
        mTextId = textId;
        mBooleanValue = booleanValue;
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
    public boolean getBooleanValue() {
        return mBooleanValue;
    }

    @Override
    public String getName() {
        // Fully qualified enum class name, identical for both constants.
        return getClass().getName();
    }

    @Override
    public String getValue() {
        // Constant name, so ON yields "ON"; renaming a constant changes this string.
        return this.toString();
    }

    /**
     * Get options
     * @return option array
     */
    public static Geotag[] getOptions() {
        // Builds a fresh array on each call, with ON first.
        return new Geotag[]{
                ON,
                OFF,
        };
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.GEOTAG;
    }
}

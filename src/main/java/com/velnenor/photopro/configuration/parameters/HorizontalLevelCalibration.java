/*
 * Supplies two placeholder choices, both with -1 for icon and text id, for the setting stored
 * under CommonSettings.HORIZONTAL_LEVEL_METER; the value is the constant name and DUMMY_OFF is the
 * default.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

public enum HorizontalLevelCalibration implements UserSettingValue {
    /** DUMMY ON */
    DUMMY_ON(-1,-1),
    /** DUMMY OFF */
    DUMMY_OFF(-1,-1),
    ;

    private final int mTextId;
    private final int mIconId;

    /**
     * Arguments come icon first, then text, the reverse of the field declaration order.
     */
    private HorizontalLevelCalibration(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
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
        return this.toString();
    }

    /**
     * Get options
     * @return option array
     */
    public static HorizontalLevelCalibration[] getOptions() {
        // values() returns a new array in declaration order, so DUMMY_ON is listed first.
        return HorizontalLevelCalibration.values();
    }

    /**
     * Get default value
     * @return default value
     */
    public static HorizontalLevelCalibration getDefaultValue() {
        return DUMMY_OFF;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.HORIZONTAL_LEVEL_METER;
    }
}

/*
 * Provides an on/off choice for QR code detection, offering both constants every time, with ON as
 * the default. getSettingKey returns null, so no settings key is attached to this value.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.SettingKey;

public enum QrCodeDetection implements UserSettingBooleanValue {
    /**
     * Both constants use -1 as the icon id and have text only.
     */
    ON(-1, R.string.photopro_strings_settings_on_txt),
    OFF(-1, R.string.photopro_strings_settings_off_txt);

    private final int mIconId;
    private final int mTextId;

    QrCodeDetection(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        // Any caller that looks up storage by this key must handle null.
        return null;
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

    @Override
    public boolean getBooleanValue() {
        // ON maps to true and OFF to false.
        return (this == ON) ? true : false;
    }

    public static QrCodeDetection[] getOptions() {
        // values() returns a new array on each call, so a caller changing the result does not
        // affect later calls.
        return QrCodeDetection.values();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Returns default value.
     *
     * @return default value
     */
    public static QrCodeDetection getDefaultValue() {
        return ON;
    }
}

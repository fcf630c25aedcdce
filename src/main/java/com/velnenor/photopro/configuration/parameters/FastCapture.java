/*
 * Quick launch setting values under CommonSettings.QUICK_LAUNCH. Each constant carries, besides
 * icon and text ids, the string given out by getSecureValue. The only constant, LAUNCH_ONLY, has
 * -1 for both ids and is what getDefault returns.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Quick launch. Mirrored to Settings.Secure through getSecureValue().
 */
public enum FastCapture implements UserSettingValue {

    /**
     * Launch the camera only; the system gesture stays enabled, so its "disabled" flag is "0".
     */
    LAUNCH_ONLY(-1, -1, "0");

    public static final String TAG = "FastCapture";

    private final int mIconId;
    private final int mTextId;
    private final String mSecureValue;

    FastCapture(int iconId, int textId, String secureValue) {
        mIconId = iconId;
        mTextId = textId;
        mSecureValue = secureValue;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.QUICK_LAUNCH;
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

    /**
     * Returns the stored string, "0" for LAUNCH_ONLY, not the constant name that getValue returns.
     */
    public String getSecureValue() {
        return mSecureValue;
    }

    public static FastCapture getDefault() {
        return LAUNCH_ONLY;
    }
}

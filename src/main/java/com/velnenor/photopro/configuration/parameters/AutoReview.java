/*
 * Setting values for auto review under CommonSettings.AUTO_REVIEW; the single constant has no icon
 * or text resource (-1) and is the default whatever the argument.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Auto review of the captured picture. Only front-camera review exists.
 */
public enum AutoReview implements UserSettingValue {

    FRONT_ONLY(-1, -1);

    public static final String TAG = "AutoReview";

    private final int mIconId;
    private final int mTextId;

    AutoReview(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.AUTO_REVIEW;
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
     * FRONT_ONLY is the only value, whatever is asked.
     */
    public static AutoReview getDefaultValue(boolean isOneShot) {
        // isOneShot is not read, so one-shot and normal launches get the same value.
        return FRONT_ONLY;
    }
}

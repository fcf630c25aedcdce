/*
 * A setting with the single value OFF and neither icon nor text resource. It is stored under the
 * video smile capture key by its name, and the enum has no options or default method of its own.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Smile capture while recording. Only OFF exists.
 */
public enum VideoSmileCapture implements UserSettingValue {

    /**
     * -1 for both the icon and the text: nothing to show.
     */
    OFF(-1, -1);

    public static final String TAG = "VideoSmileCapture";

    private final int mIconId;
    private final int mTextId;

    VideoSmileCapture(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.VIDEO_SMILE_CAPTURE;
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

/*
 * Two-value HDR video switch that maps to a boolean for the camera layer, with HDR_OFF as the
 * fixed default. getOptions offers both values only in video layouts other than slow motion, on
 * cameras that report video HDR, and returns an empty array otherwise.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

/**
 * HDR video recording.
 */
public enum VideoHdr implements UserSettingBooleanValue {

    HDR_ON(-1, R.string.photopro_strings_settings_on_txt),

    HDR_OFF(-1, R.string.photopro_strings_settings_off_txt);

    public static final String TAG = "VideoHdr";

    private final int mIconId;
    private final int mTextId;

    VideoHdr(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.VIDEO_HDR;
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

    @Override
    public boolean getBooleanValue() {
        // Only HDR_ON reads as true.
        return this == HDR_ON;
    }

    public static VideoHdr getDefault() {
        return HDR_OFF;
    }

    /**
     * Both values in video layouts of a camera with video HDR (slow motion excepted), none
     * otherwise.
     */
    public static VideoHdr[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        // All three checks must pass. A video layout whose layout mode is SLOW_MOTION gets no
        // options, even on a camera with HDR.
        if (mode.isVideo() && mode.getLayoutMode() != CapturingMode.SLOW_MOTION
                && PlatformCapability.isVideoHdrSupported(cameraId)) {
            return VideoHdr.values();
        }
        return new VideoHdr[0];
    }
}

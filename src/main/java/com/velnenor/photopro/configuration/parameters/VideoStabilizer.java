/*
 * On/off stabilization checked against the camera's video configuration table through
 * VideoSize.hasConfiguration with function bit masks. getOptions asks whether any size can be
 * stabilized at all. isVideoStabilizerSupported checks one chosen size and adds the HDR bit when
 * HDR is on, so the two can answer differently for a given size.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.VideoConfigurationMap;

/**
 * Video stabilization while recording.
 */
public enum VideoStabilizer implements UserSettingBooleanValue {

    ON(-1, R.string.photopro_strings_settings_on_txt),

    OFF(-1, R.string.photopro_strings_settings_off_txt);

    public static final String TAG = "VideoStabilizer";

    private final int mIconId;
    private final int mTextId;

    VideoStabilizer(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.VIDEO_STABILIZER;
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
        return this == ON;
    }

    /**
     * Both values in video layouts when some video size of the camera can be stabilized, none
     * otherwise.
     */
    public static VideoStabilizer[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        if (mode.isVideo()) {
            // Tries every enum size, MMS included, whatever VideoSize.getOptions would offer, and
            // stops at the first one with a configuration carrying the stabilization bit.
            for (VideoSize size : VideoSize.values()) {
                if (VideoSize.hasConfiguration(cameraId, size,
                        VideoConfigurationMap.STEADY_SHOT_MASK)) {
                    return VideoStabilizer.values();
                }
            }
        }
        return new VideoStabilizer[0];
    }

    /**
     * Whether the camera stabilizes this size at its frame rate, together with video HDR when
     * videoHdr is HDR_ON.
     */
    public static boolean isVideoStabilizerSupported(CameraInfo.CameraId cameraId,
            VideoSize videoSize, VideoHdr videoHdr) {
        // No chosen size means no stabilization.
        if (videoSize == null) {
            return false;
        }
        int mask = VideoConfigurationMap.STEADY_SHOT_MASK;
        // Both bits must sit on the same configuration entry. For example, a 1920x1080 entry with
        // only the stabilization bit gives false when HDR is on.
        if (videoHdr == VideoHdr.HDR_ON) {
            mask |= VideoConfigurationMap.VIDEO_HDR_MASK;
        }
        return VideoSize.hasConfiguration(cameraId, videoSize, mask);
    }

    /**
     * String resource for the setting's title, kept apart from the per-value texts.
     */
    public static int getParameterKeyTitleText() {
        return R.string.photopro_strings_video_stabilizer_txt;
    }
}

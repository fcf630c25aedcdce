/*
 * Codec choices for video recording. The stored value is the MediaFormat MIME type (AVC for H264,
 * HEVC for H265) rather than the constant name. getOptions offers them by capturing mode alone.
 */
package com.velnenor.photopro.configuration.parameters;

import android.media.MediaFormat;

import com.velnenor.photopro.R;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Video codec. The value is the MIME type of the encoder.
 */
public enum VideoCodec implements UserSettingValue {

    H264(-1, R.string.photopro_strings_video_codec_h264_txt, MediaFormat.MIMETYPE_VIDEO_AVC),

    H265(-1, R.string.photopro_strings_video_codec_h265_txt, MediaFormat.MIMETYPE_VIDEO_HEVC);

    public static final String TAG = "VideoCodec";

    private final int mIconId;
    private final int mTextId;
    private final String mValue;

    VideoCodec(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.VIDEO_CODEC;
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
        // The MIME type string, not the constant name, so a lookup by value must compare against
        // these strings.
        return mValue;
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    /**
     * Both codecs in video layouts, none otherwise.
     */
    public static VideoCodec[] getOptions(CapturingMode mode) {
        if (mode.isVideo()) {
            // values() returns a new array on each call, so a caller changing it does not affect
            // later calls.
            return VideoCodec.values();
        }
        return new VideoCodec[0];
    }
}

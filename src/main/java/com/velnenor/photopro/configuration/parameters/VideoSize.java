package com.velnenor.photopro.configuration.parameters;

import android.graphics.Rect;

import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.Configurations;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.storage.Storage;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.util.capability.VideoConfigurationMap;

import java.util.ArrayList;
import java.util.List;

/**
 * Video recording size. The two 4K values differ by the codec they go with.
 */
public enum VideoSize implements UserSettingValue {

    FOUR_K_UHD_H264(-1, R.string.photopro_strings_video_size_4k_txt, 3840, 2160, 30),

    FOUR_K_UHD_H265(-1, R.string.photopro_strings_video_size_4k_txt, 3840, 2160, 30),

    FULL_HD_60FPS(-1, R.string.photopro_strings_video_size_full_hd_60fps_txt, 1920, 1080, 60),

    FULL_HD(-1, R.string.photopro_strings_video_size_full_hd_txt, 1920, 1080, 30),

    SQUARE_FULL_HD(-1, R.string.photopro_strings_video_size_square_full_hd_txt, 1080, 1080, 30),

    HD(-1, R.string.photopro_strings_video_size_hd_txt, 1280, 720, 30),

    VGA(-1, R.string.photopro_strings_video_size_vga_txt, 640, 480, 30),

    /**
     * Small size for messaging, offered only when a low quality video is requested.
     */
    MMS(-1, R.string.photopro_strings_video_size_mms_txt, 176, 144, 30);

    public static final String TAG = "VideoSize";

    private final int mIconId;
    private final int mTextId;
    private final int mWidth;
    private final int mHeight;
    private final int mFps;

    VideoSize(int iconId, int textId, int width, int height, int fps) {
        mIconId = iconId;
        mTextId = textId;
        mWidth = width;
        mHeight = height;
        mFps = fps;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.VIDEO_SIZE;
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

    public Rect getVideoRect() {
        return new Rect(0, 0, mWidth, mHeight);
    }

    public int getFrameRate() {
        return mFps;
    }

    public boolean is4KVideo() {
        return this == FOUR_K_UHD_H264 || this == FOUR_K_UHD_H265;
    }

    /**
     * Sizes the camera records at their frame rate, in video layouts. A low quality request offers
     * MMS only; otherwise MMS is left out.
     */
    public static VideoSize[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId,
            Configurations config) {
        List<VideoSize> options = new ArrayList<>();
        if (!mode.isVideo()) {
            return new VideoSize[0];
        }
        boolean isQualityLow = config != null && config.isQualityLow();
        for (VideoSize size : values()) {
            if ((size == MMS) != isQualityLow) {
                continue;
            }
            if (hasConfiguration(cameraId, size, 0)) {
                options.add(size);
            }
        }
        return options.toArray(new VideoSize[0]);
    }

    /**
     * MMS for a low quality request, otherwise FULL_HD if offered, otherwise the first option,
     * otherwise FULL_HD.
     */
    public static VideoSize getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId,
            Configurations config, Storage storage, Storage.StorageType type) {
        if (config != null && config.isQualityLow()) {
            return MMS;
        }
        VideoSize[] options = getOptions(mode, cameraId, config);
        for (VideoSize option : options) {
            if (option == FULL_HD) {
                return option;
            }
        }
        return options.length > 0 ? options[0] : FULL_HD;
    }

    /**
     * Whether the camera lists a configuration of this size at its own frame rate with all the
     * given VideoConfigurationMap function bits.
     */
    static boolean hasConfiguration(CameraInfo.CameraId cameraId, VideoSize size,
            int functionMask) {
        return hasConfiguration(cameraId, size, size.mFps, functionMask);
    }

    /**
     * Whether the camera lists a configuration of this size reaching fps with all the given
     * VideoConfigurationMap function bits.
     */
    static boolean hasConfiguration(CameraInfo.CameraId cameraId, VideoSize size, int fps,
            int functionMask) {
        List<VideoConfigurationMap> configurations =
                PlatformCapability.getCameraCapability(cameraId).VIDEO_CONFIGURATION_MAP.get();
        if (configurations == null) {
            return false;
        }
        for (VideoConfigurationMap configuration : configurations) {
            if (configuration.width == size.mWidth && configuration.height == size.mHeight
                    && configuration.fpsMax >= fps
                    && (configuration.functions & functionMask) == functionMask) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Enumerates picture aspect ratios as setting values and derives which ones a camera offers. Each
 * resolution from Resolution.getOptions is matched to a ratio by comparing width/height within a
 * small tolerance. A ratio is offered if at least one resolution matches it, and options keep
 * declaration order. The default and the support check are both built on that options list.
 */
package com.velnenor.photopro.configuration.parameters;

import androidx.annotation.Nullable;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picture aspect ratio. Each ratio is offered when the camera has a Resolution of that ratio.
 */
public enum AspectRatio implements UserSettingValue {

    FOUR_TO_THREE(R.drawable.photopro_aspect_ratio_4x3_icn,
            R.string.photopro_strings_aspect_ratio_4x3_txt, 4, 3),

    SIXTEEN_TO_NINE(R.drawable.photopro_aspect_ratio_16x9_icn,
            R.string.photopro_strings_aspect_ratio_16x9_txt, 16, 9),

    ONE_TO_ONE(R.drawable.photopro_aspect_ratio_1x1_icn,
            R.string.photopro_strings_aspect_ratio_1x1_txt, 1, 1),

    THREE_TO_TWO(R.drawable.photopro_aspect_ratio_3x2_icn,
            R.string.photopro_strings_aspect_ratio_3x2_txt, 3, 2);

    public static final String TAG = "AspectRatio";

    /** Largest difference of width / height still taken as the same ratio. */
    private static final float TOLERANCE = 0.01f;

    private final int mIconId;
    private final int mTextId;
    private final int mWidth;
    private final int mHeight;

    AspectRatio(int iconId, int textId, int width, int height) {
        mIconId = iconId;
        mTextId = textId;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.ASPECT_RATIO;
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
        // Every constant returns the enum class name here, while getValue gives the constant's own
        // name.
        return getClass().getName();
    }

    /**
     * @return the ratio of a width and height, or null when none matches
     */
    @Nullable
    public static AspectRatio getAspectRatio(int width, int height) {
        // A zero or negative height would divide by zero or give a meaningless ratio, so it
        // matches nothing.
        if (height <= 0) {
            return null;
        }
        float ratio = (float) width / height;
        for (AspectRatio aspectRatio : values()) {
            // The first match in declaration order wins. For example, 4000x3000 gives 1.3333,
            // within 0.01 of 4/3, and 1920x1080 gives 1.7778, matching 16/9.
            if (Math.abs(ratio - (float) aspectRatio.mWidth / aspectRatio.mHeight) < TOLERANCE) {
                return aspectRatio;
            }
        }
        return null;
    }

    /**
     * The ratios of the offered resolutions, in declaration order.
     */
    public static AspectRatio[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        List<AspectRatio> ratios = new ArrayList<>();
        for (Resolution resolution : Resolution.getOptions(mode, cameraId)) {
            // A resolution that matches no ratio adds null, which equals no constant below, so it
            // is ignored; duplicates do no harm because only contains is used.
            ratios.add(getAspectRatio(resolution.getPictureRect().width(),
                    resolution.getPictureRect().height()));
        }
        List<AspectRatio> options = new ArrayList<>();
        // Walking values() rather than ratios yields declaration order without duplicates.
        for (AspectRatio aspectRatio : values()) {
            if (ratios.contains(aspectRatio)) {
                options.add(aspectRatio);
            }
        }
        return options.toArray(new AspectRatio[0]);
    }

    /**
     * FOUR_TO_THREE if offered, otherwise the first option, otherwise FOUR_TO_THREE.
     */
    public static AspectRatio getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId) {
        AspectRatio[] options = getOptions(mode, cameraId);
        // With no options FOUR_TO_THREE is still returned, so the default can be a value
        // isSupportedValue rejects.
        if (options.length == 0 || Arrays.asList(options).contains(FOUR_TO_THREE)) {
            return FOUR_TO_THREE;
        }
        return options[0];
    }

    public static boolean isSupportedValue(CapturingMode mode, CameraInfo.CameraId cameraId,
            AspectRatio value) {
        return Arrays.asList(getOptions(mode, cameraId)).contains(value);
    }
}

/*
 * Lists still picture sizes for the camera RESOLUTION setting, each with a long label, a short
 * size label and a pixel width and height. getOptions keeps the constants whose exact width and
 * height appear in the camera's PICTURE_SIZE list, in declaration order. getValueFromAspectRatio
 * takes the first of those that AspectRatio classifies as the wanted ratio, and getDefaultValue
 * asks for FOUR_TO_THREE. Because the first match wins, declaration order decides which size
 * stands for each ratio.
 */
package com.velnenor.photopro.configuration.parameters;

import android.graphics.Rect;

import androidx.annotation.StringRes;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Still picture size. A resolution is offered when the camera lists its size; for each aspect
 * ratio the first offered resolution in declaration order is used.
 */
public enum Resolution implements UserSettingValue {

    /**
     * Declared before TWELVE_MP, so when the camera lists both 4000x3000 and 4032x3024 and
     * AspectRatio places both at FOUR_TO_THREE, 4000x3000 becomes the 4:3 choice.
     */
    TWELVE_MP_MILVUS(-1, R.string.photopro_strings_resolution_12mp_4x3_txt,
            R.string.photopro_strings_resolution_12mp_txt, 4000, 3000),

    TWELVE_MP(-1, R.string.photopro_strings_resolution_12mp_4x3_txt,
            R.string.photopro_strings_resolution_12mp_txt, 4032, 3024),

    WIDE_TWELVE_MP(-1, R.string.photopro_strings_resolution_12mp_16x9_txt,
            R.string.photopro_strings_resolution_12mp_txt, 4608, 2592),

    WIDE_TEN_MP(-1, R.string.photopro_strings_resolution_10mp_16x9_txt,
            R.string.photopro_strings_resolution_10mp_txt, 4224, 2376),

    FILM_TEN_MP(-1, R.string.photopro_strings_resolution_10mp_3x2_txt,
            R.string.photopro_strings_resolution_10mp_txt, 3888, 2592),

    /**
     * A 3456x3456 square size.
     */
    SQUARE_TWELVE_MP(-1, R.string.photopro_strings_resolution_12mp_1x1_txt,
            R.string.photopro_strings_resolution_12mp_txt, 3456, 3456);

    public static final String TAG = "Resolution";

    private final int mIconId;
    private final int mTextId;
    private final int mSizeId;
    private final int mWidth;
    private final int mHeight;

    Resolution(int iconId, int textId, int sizeId, int width, int height) {
        mIconId = iconId;
        mTextId = textId;
        mSizeId = sizeId;
        mWidth = width;
        mHeight = height;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.RESOLUTION;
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
     * @return the short size text, such as "12MP"
     */
    @StringRes
    public int getSizeId() {
        return mSizeId;
    }

    public Rect getPictureRect() {
        // A new Rect at origin 0,0 on each call, so its width() and height() give the picture
        // size.
        return new Rect(0, 0, mWidth, mHeight);
    }

    /**
     * The resolutions whose size the camera lists, in declaration order.
     */
    public static Resolution[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        List<Resolution> options = new ArrayList<>();
        // A null size list leaves the options empty rather than failing.
        List<Rect> sizes = PlatformCapability.getCameraCapability(cameraId).PICTURE_SIZE.get();
        if (sizes != null) {
            for (Resolution resolution : values()) {
                for (Rect size : sizes) {
                    // Only an exact pixel match counts, so a listed 4000x2999 matches no constant.
                    if (size.width() == resolution.mWidth && size.height() == resolution.mHeight) {
                        options.add(resolution);
                        // Leaving the inner loop here adds each constant at most once, even when
                        // the camera lists the same size twice.
                        break;
                    }
                }
            }
        }
        // Yields an empty array when no listed size matches.
        return options.toArray(new Resolution[0]);
    }

    public static Resolution getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId) {
        return getValueFromAspectRatio(mode, cameraId, AspectRatio.FOUR_TO_THREE);
    }

    public static boolean isSupportedValue(CapturingMode mode, CameraInfo.CameraId cameraId,
            Resolution value) {
        return Arrays.asList(getOptions(mode, cameraId)).contains(value);
    }

    /**
     * The first offered resolution of the ratio; otherwise the first offered one; otherwise
     * TWELVE_MP_MILVUS. Never null.
     */
    public static Resolution getValueFromAspectRatio(CapturingMode mode,
            CameraInfo.CameraId cameraId, AspectRatio aspectRatio) {
        Resolution[] options = getOptions(mode, cameraId);
        for (Resolution resolution : options) {
            // The scan follows the option order, for example with only 4608x2592 and 3456x3456
            // listed, asking for the square ratio passes over WIDE_TWELVE_MP and returns
            // SQUARE_TWELVE_MP if AspectRatio classifies it so.
            if (AspectRatio.getAspectRatio(resolution.mWidth, resolution.mHeight) == aspectRatio) {
                return resolution;
            }
        }
        // With no offered sizes TWELVE_MP_MILVUS is returned anyway, which keeps the result
        // non-null.
        return options.length > 0 ? options[0] : TWELVE_MP_MILVUS;
    }
}

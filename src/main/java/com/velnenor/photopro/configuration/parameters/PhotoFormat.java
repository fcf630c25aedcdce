/*
 * Describes the photo file formats offered to the user and which of them the camera allows.
 * getOptions adds RAW and RAW_JPEG ahead of JPEG only when the platform reports raw capture for
 * the camera, so JPEG is always present and always last. Each constant's stored value is its enum
 * name, and the default is JPEG whatever the mode or camera.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

public enum PhotoFormat implements UserSettingValue {
    JPEG(R.drawable.photopro_file_format_jpeg, R.string.photopro_strings_file_format_jpeg_txt),
    RAW(R.drawable.photopro_file_format_raw, R.string.photopro_strings_file_format_raw_txt),
    RAW_JPEG(R.drawable.photopro_file_format_raw_plus_jpeg, R.string.photopro_strings_file_format_raw_and_jpeg_txt);

    /**
     * Label resource for the format setting as a whole, distinct from each constant's own text id.
     */
    private static final int sParameterTextId = R.string.photopro_strings_file_format_txt;

    private int mIconId;
    private int mTextId;

    PhotoFormat(int icon, int text) {
        mIconId = icon;
        mTextId = text;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.PHOTO_FORMAT;
    }

    /**
     * mode is not consulted; only raw capability changes the result. A raw-capable camera gives
     * [RAW, RAW_JPEG, JPEG], and any other camera gives [JPEG].
     */
    public static PhotoFormat[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        List<PhotoFormat> options = new ArrayList<PhotoFormat>();
        if (PlatformCapability.isRawCaptureSupported(cameraId)) {
            options.add(RAW);
            options.add(RAW_JPEG);
        }
        options.add(JPEG);
        return options.toArray(new PhotoFormat[0]);
    }

    /**
     * Returns default value.
     *
     * @return default photo format
     */
    public static PhotoFormat getDefaultValue() {
        return JPEG;
    }

    @Override
    public String getName() {
        return getClass().getName();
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
        // No constant overrides toString, so the values are "JPEG", "RAW" and "RAW_JPEG". Renaming
        // a constant changes the value that is stored.
        return this.toString();
    }
}

/*
 * A two-state boolean setting for lens distortion correction, stored under the
 * DISTORTION_CORRECTION key. Which states are offered depends on the camera id and on what
 * PlatformCapability reports. getDefaultValue builds on getOptions, so the default is ON exactly
 * when ON is offered, and OFF otherwise.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The distortion correction setting
 */
public enum DistortionCorrection implements UserSettingBooleanValue {
    /**
     * Both constants carry -1 as icon id, so getIconId returns -1 for either one; the lower-case
     * strings are what getValue returns, not the enum names.
     */
    OFF(-1, R.string.photopro_strings_lens_correction_off_txt, "off"),
    ON(-1, R.string.photopro_strings_lens_correction_on_txt, "on");

    private final int mIconId;
    private final int mTextId;
    private final String mValue;

    private DistortionCorrection(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.DISTORTION_CORRECTION;
    }

    @Override
    public String getName() {
        return this.getClass().getName();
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
        return mValue;
    }

    @Override
    public boolean getBooleanValue() {
        // Only ON maps to true.
        return this == ON;
    }

    /**
     * @param cameraId the camera id, that is of interest
     * @return an array of supported options for the camera id
     */
    public static DistortionCorrection[] getOptions(CameraInfo.CameraId cameraId) {
        List<DistortionCorrection> optionList =
                new ArrayList<>();

        // OFF is added unconditionally and first, so the returned array is never empty.
        optionList.add(DistortionCorrection.OFF);

        // Both tests must pass: a camera other than ULTRA_WIDE never gets ON, even if the platform
        // reports support for it.
        if (cameraId == CameraInfo.CameraId.ULTRA_WIDE
                && PlatformCapability.isDistortionCorrectionSupported(cameraId)) {
            optionList.add(DistortionCorrection.ON);
        }

        return optionList.toArray(
                new DistortionCorrection[] { });
    }

    /**
     * @param cameraId the camera id, that is of interest
     * @return the default value for the camera id
     */
    public static DistortionCorrection getDefaultValue(CameraInfo.CameraId cameraId) {
        // Example: ULTRA_WIDE with platform support gives options [OFF, ON], so ON is returned;
        // ULTRA_WIDE without support, or any other camera, gives [OFF] and falls through to OFF.
        if (cameraId == CameraInfo.CameraId.ULTRA_WIDE
                && Arrays.asList(getOptions(cameraId)).contains(DistortionCorrection.ON)) {
            return DistortionCorrection.ON;
        }
        return DistortionCorrection.OFF;
    }
}

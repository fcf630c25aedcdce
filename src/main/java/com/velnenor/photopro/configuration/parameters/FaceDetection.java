/*
 * Models the face-and-eye detection setting as an on/off choice stored under the FACE_DETECTION
 * key. getOptions builds the selectable list from camera capabilities, and isSupportedValue checks
 * whether a value is in that list. getDefaultValue relies on isSupportedValue, so the default
 * turns detection on only when detection is offered. The chosen constant reports its icon, its
 * label and its stored string through the UserSettingBooleanValue methods.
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

public enum FaceDetection implements UserSettingBooleanValue {
    FACE_AND_EYE_DETECTION(R.drawable.photopro_face_eye_on,
            R.string.photopro_strings_settings_on_txt, "face_and_eye_detection"),
    OFF(R.drawable.photopro_face_eye_off, R.string.photopro_strings_settings_off_txt, "off");

    public static final String TAG = "FaceDetection";

    private final int mIconId;
    private final int mTextId;
    private final String mValue;

    private FaceDetection(int iconId, int textId, String value) {
        mIconId = iconId;
        mTextId = textId;
        mValue = value;
    }

    @Override
    public boolean getBooleanValue() {
        // True only for FACE_AND_EYE_DETECTION; OFF maps to false.
        return this == FACE_AND_EYE_DETECTION;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.FACE_DETECTION;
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

    /**
     * The capturing mode is not consulted, so the options depend only on the camera. OFF is always
     * present and always last, so the result has one or two entries.
     */
    public static FaceDetection[] getOptions(CapturingMode capturingMode, CameraInfo.CameraId cameraId) {
        List<FaceDetection> result = new ArrayList<FaceDetection>();
        // Both focus and eye detection must be supported; if either is missing, only OFF is
        // offered.
        if (PlatformCapability.isFocusSupported(cameraId)
                && PlatformCapability.isEyeDetectionSupported(cameraId)) {
            result.add(FACE_AND_EYE_DETECTION);
        }
        result.add(OFF);
        return result.toArray(new FaceDetection[0]);
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    public static FaceDetection getDefaultValue(CapturingMode cm, CameraInfo.CameraId cameraId) {
        // Switches on the layout mode rather than on cm itself, so modes that share a layout get
        // the same default.
        switch (cm.getLayoutMode()) {
            case I_AUTO:
            case MANUAL_P:
            case MANUAL_S:
            case MANUAL_M:
                // For example, a camera without eye detection yields the options [OFF], so this
                // returns OFF even in I_AUTO.
                if (isSupportedValue(cm, cameraId, FACE_AND_EYE_DETECTION)) {
                    return FACE_AND_EYE_DETECTION;
                } else {
                    return OFF;
                }
            default:
                return OFF;
        }
    }

    public static boolean isSupportedValue(CapturingMode capturingMode, CameraInfo.CameraId cameraId,
            FaceDetection value) {
        // Rebuilds the option list on every call and tests membership with enum equality.
        return Arrays.asList(getOptions(capturingMode, cameraId)).contains(value);
    }

}

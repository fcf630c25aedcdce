/*
 * Values for what a viewfinder touch adjusts. Each value has a text resource but no icon (-1), and
 * its stored value is the constant's name. getOptions builds the offered list from the camera's
 * focus, touch AE and object tracking capabilities. getDefaultValue reads that same list, so the
 * default follows the same checks.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

import java.util.ArrayList;
import java.util.List;

/**
 * What a touch on the viewfinder adjusts.
 */
public enum TouchIntention implements UserSettingValue {

    FOCUS_AND_EXPOSURE(-1, R.string.photopro_strings_touch_to_adjust_focus_and_exposure_txt),

    FOCUS_ONLY(-1, R.string.photopro_strings_touch_to_adjust_focus_only_txt),

    OBJECT_TRACKING(-1, R.string.photopro_strings_touch_to_adjust_object_tracking_txt);

    public static final String TAG = "TouchIntention";

    /**
     * -1 for every value here, meaning no icon.
     */
    private final int mIconId;
    private final int mTextId;

    TouchIntention(int iconId, int textId) {
        mIconId = iconId;
        mTextId = textId;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.TOUCH_INTENTION;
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
        // toString is not overridden, so this is the constant name, e.g. "FOCUS_ONLY".
        return toString();
    }

    @Override
    public String getName() {
        // The fully qualified enum class name, which is the same for every value.
        return getClass().getName();
    }

    /**
     * Focus values need a focusable lens, touch exposure needs touch AE, and tracking needs object
     * tracking support.
     */
    public static TouchIntention[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        List<TouchIntention> options = new ArrayList<>();
        // Without a focusable lens the list stays empty, and the mode argument is never read. For
        // example, focus and touch AE without tracking give [FOCUS_AND_EXPOSURE, FOCUS_ONLY].
        if (PlatformCapability.isFocusSupported(cameraId)) {
            if (PlatformCapability.isTouchAeSupported(cameraId)) {
                options.add(FOCUS_AND_EXPOSURE);
            }
            options.add(FOCUS_ONLY);
            if (PlatformCapability.isObjectTrackingSupported(cameraId)) {
                options.add(OBJECT_TRACKING);
            }
        }
        return options.toArray(new TouchIntention[0]);
    }

    /**
     * FOCUS_AND_EXPOSURE if offered, otherwise the first option, otherwise FOCUS_AND_EXPOSURE.
     */
    public static TouchIntention getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId) {
        TouchIntention[] options = getOptions(mode, cameraId);
        for (TouchIntention option : options) {
            if (option == FOCUS_AND_EXPOSURE) {
                return option;
            }
        }
        // Reached only when FOCUS_AND_EXPOSURE is not offered. A focus camera without touch AE
        // gets FOCUS_ONLY. An empty list falls back to FOCUS_AND_EXPOSURE, which is then not among
        // the options.
        return options.length > 0 ? options[0] : FOCUS_AND_EXPOSURE;
    }
}

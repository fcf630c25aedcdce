/*
 * Choices for the camera SHUTTER_TRIGGER setting, each tying a label to a SmileCapture threshold
 * and a gesture-shutter flag. getOptions offers all three values only when PlatformCapability
 * reports smile detection for the camera, and otherwise only OFF. The default is OFF whatever the
 * mode.
 */
package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.capability.PlatformCapability;

/**
 * What besides the shutter key releases the shutter. Each value carries its smile threshold.
 */
public enum ShutterTrigger implements UserSettingValue {

    /**
     * Each constant passes false as its gesture flag, so isGestureShutterOn is false for every
     * value.
     */
    OFF(-1, R.string.photopro_strings_settings_off_txt, SmileCapture.OFF, false),
    SLIGHT_SMILE(-1, R.string.photopro_strings_shutter_trigger_slight_smile_txt,
            SmileCapture.SLIGHT_SMILE, false),
    BIG_SMILE(-1, R.string.photopro_strings_shutter_trigger_big_smile_txt,
            SmileCapture.BIG_SMILE, false);

    public static final String TAG = "ShutterTrigger";

    private final int mIconId;
    private final int mTextId;
    /**
     * The SmileCapture level read through getSmileCapture; OFF maps to SmileCapture.OFF.
     */
    private final SmileCapture mSmileCapture;
    private final boolean mIsGestureShutterOn;

    ShutterTrigger(int iconId, int textId, SmileCapture smileCapture, boolean gestureShutter) {
        mIconId = iconId;
        mTextId = textId;
        mSmileCapture = smileCapture;
        mIsGestureShutterOn = gestureShutter;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.SHUTTER_TRIGGER;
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
        // The stored value is the constant name, such as "BIG_SMILE".
        return toString();
    }

    @Override
    public String getName() {
        return getClass().getName();
    }

    public SmileCapture getSmileCapture() {
        return mSmileCapture;
    }

    public boolean isGestureShutterOn() {
        return mIsGestureShutterOn;
    }

    /**
     * The smile levels where the camera scores smiles.
     */
    public static ShutterTrigger[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        // Declaration order gives OFF, SLIGHT_SMILE, BIG_SMILE; the mode argument is not
        // consulted.
        return PlatformCapability.isSmileDetectionAvailable(cameraId) ? ShutterTrigger.values()
                : new ShutterTrigger[] {OFF};
    }

    public static ShutterTrigger getDefaultValue(CapturingMode mode) {
        // The mode argument has no effect on the result.
        return OFF;
    }
}

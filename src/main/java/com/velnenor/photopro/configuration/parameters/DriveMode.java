package com.velnenor.photopro.configuration.parameters;

import android.util.Range;

import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SelfTimerInterface;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.sound.SoundPlayer;
import com.velnenor.photopro.util.capability.PlatformCapability;
import com.velnenor.photopro.view.setting.settingitem.CameraSettingResource;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The drive mode setting
 */
public enum DriveMode implements UserSettingValue, SelfTimerInterface {
    /**
     * The argument is the self-timer delay in milliseconds. A value of 0 marks a mode that is not
     * a self-timer, because isSelftimerMode() tests for a value above 0.
     */
    TAKE_PHOTO(0),
    BURST_SHOT_HIGH(0),
    BURST_SHOT_LOW(0),
    BURST_SHOT_DEFAULT(0),
    SELF_TIMER_10SEC(10000),
    SELF_TIMER_3SEC(3000);

    /**
     * Used when a camera reports no burst range, and for every mode other than BURST_SHOT_HIGH and
     * BURST_SHOT_LOW.
     */
    private static final int DEFAULT_BURST_FPS = 10;
    public static final String TAG = DriveMode.class.getSimpleName();

    private int mSelftimerDelaysMs = 0;

    /**
     * Constructor
     *
     * @param selftimerDelayPeriodMs the self timer delay time in millisecond
     */
    private DriveMode(int selftimerDelayPeriodMs) {
        mSelftimerDelaysMs = selftimerDelayPeriodMs;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.DRIVE_MODE;
    }

    @Override
    public int getIconId() {
        return CameraSettingResource.getDriveModeIconResId(this);
    }

    @Override
    public int getTextId() {
        return CameraSettingResource.getDriveModeTextResId(this);
    }

    @Override
    public String getValue() {
        return toString();
    }

    /**
     * @return all supported options for the drive mode
     */
    public static DriveMode[] getOptions() {
        // Exactly one of two burst choices appears: either the HIGH/LOW pair or
        // BURST_SHOT_DEFAULT, never both.
        ArrayList<DriveMode> options = new ArrayList<>();
        options.add(DriveMode.TAKE_PHOTO);

        boolean burstFpsIsSupported = false;
        // Scans every available camera rather than the current one, so HIGH/LOW can be offered on
        // a camera that has no burst range itself.
        for (CameraInfo.CameraId id : PlatformCapability.getAvailableCameraIdsMap().keySet()) {
            // One camera with a burst fps range is enough
            if (!burstFpsIsSupported && isBurstFpsSupportedForCameraId(id)) {
                burstFpsIsSupported = true;
            }
        }
        if (burstFpsIsSupported) {
            options.add(DriveMode.BURST_SHOT_HIGH);
            options.add(DriveMode.BURST_SHOT_LOW);
        } else {
            options.add(DriveMode.BURST_SHOT_DEFAULT);
        }

        options.add(DriveMode.SELF_TIMER_10SEC);
        options.add(DriveMode.SELF_TIMER_3SEC);

        return options.toArray(new DriveMode[] { });
    }

    private static boolean isBurstFpsSupportedForCameraId(CameraInfo.CameraId cameraId) {
        Range<Integer> range = PlatformCapability.getSupportedBurstFps(cameraId);

        // A null range, or one whose bounds are equal such as [15, 15], counts as unsupported.
        return (range != null) && (range.getUpper() > range.getLower());
    }

    /**
     * @return the default value for the drive mode
     */
    public static DriveMode getDefaultValue() {
        return TAKE_PHOTO;
    }

    /**
     * Check if a value is supported
     *
     * @param cameraId the camera id
     * @param value the value of interest
     * @return whether value is supported on the camera id
     */
    public static boolean isSupportedValue(CameraInfo.CameraId cameraId, DriveMode value) {
        // The option list is device-wide. Only BURST_SHOT_HIGH is then checked against this
        // camera's own range; any other offered value counts as supported.
        if (!Arrays.asList(getOptions()).contains(value)) {
            return false;
        }

        if (value == DriveMode.BURST_SHOT_HIGH) {
            return isBurstFpsSupportedForCameraId(cameraId);
        }
        return true;
    }

    /**
     * Get the burst fps for drive mode and camera id
     *
     * @param mode the drive mode
     * @param cameraId the camera id
     * @return burst fps
     */
    public static int getBurstFps(DriveMode mode, CameraInfo.CameraId cameraId) {
        // With a range of [5, 20], HIGH gives 20 fps and LOW gives 5 fps. Without a range, every
        // mode gives 10.
        Range<Integer> range = PlatformCapability.getSupportedBurstFps(cameraId);
        if (range != null) {
            switch (mode) {
                case BURST_SHOT_HIGH:
                    return range.getUpper();
                case BURST_SHOT_LOW:
                    return range.getLower();
                default:
                    return DEFAULT_BURST_FPS;
            }
        } else {
            return DEFAULT_BURST_FPS;
        }
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    public boolean isSelftimerMode() {
        return mSelftimerDelaysMs > 0;
    }

    /**
     * @return whether the mode is a burst class
     */
    public boolean isBurstMode() {
        return this == DriveMode.BURST_SHOT_HIGH
            || this == DriveMode.BURST_SHOT_LOW
            || this == DriveMode.BURST_SHOT_DEFAULT;
    }

    @Override
    public int getDurationInMillisecond() {
        // Returns 0 for modes that are not self-timers.
        return mSelftimerDelaysMs;
    }

    /**
     * @return the compatible sound for the drive mode
     */
    @Override
    public SoundPlayer.Type getSoundType() {
        return CameraSettingResource.getDriveModeSelftimerSound(this);
    }

    @Override
    public int getCountDownIconId() {
        return -1;
    }

    /**
     * Adjusts the drive mode value to the supported value if not supported
     *
     * @param cameraId the camera id
     * @param value the value of interest
     * @return the adjusted value for the camera id
     */
    public static DriveMode adjustToSupportedValue(CameraInfo.CameraId cameraId, DriveMode value) {
        // The fallback chain is value, then BURST_SHOT_LOW in place of HIGH, then TAKE_PHOTO. For
        // example, if another camera supplies a burst range but this one has none, HIGH falls back
        // to LOW, because LOW passes the device-wide check alone.
        if (isSupportedValue(cameraId, value)) {
            return value;
        }

        if (value == DriveMode.BURST_SHOT_HIGH
                && isSupportedValue(cameraId, DriveMode.BURST_SHOT_LOW)) {
            return DriveMode.BURST_SHOT_LOW;
        }

        return getDefaultValue();
    }
}

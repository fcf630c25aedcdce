/*
 * Choices for the camera SLOW_MOTION setting, each pairing a label and an optional description
 * with the VideoSize it records. getOptions offers STANDARD_SLOW_MOTION only in the SLOW_MOTION
 * layout, and only when VideoSize.hasConfiguration confirms that the camera records HD at 120 fps.
 * Otherwise it returns an empty array, and getDefaultValue turns that into OFF.
 */
package com.velnenor.photopro.configuration.parameters;

import android.content.Context;

import com.velnenor.photopro.R;
import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * Slow motion recording. STANDARD_SLOW_MOTION records HD at 120 fps.
 */
public enum SlowMotion implements UserSettingValue {

    /**
     * OFF has -1 as description id and a null size, so getDescriptionText gives "" and
     * getVideoSize null.
     */
    OFF(-1, R.string.photopro_strings_settings_off_txt, -1, null),

    STANDARD_SLOW_MOTION(-1, R.string.photopro_strings_slow_motion_standard_txt,
            R.string.photopro_strings_slow_motion_standard_description_txt, VideoSize.HD);

    public static final String TAG = "SlowMotion";

    /** Frame rate the slow motion size has to reach. */
    private static final int SLOW_MOTION_FPS = 120;

    private final int mIconId;
    private final int mTextId;
    private final int mDescriptionTextId;
    private final VideoSize mVideoSize;

    SlowMotion(int iconId, int textId, int descriptionTextId, VideoSize videoSize) {
        mIconId = iconId;
        mTextId = textId;
        mDescriptionTextId = descriptionTextId;
        mVideoSize = videoSize;
    }

    @Override
    public SettingKey.Key getSettingKey() {
        return CameraSettings.SLOW_MOTION;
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
     * @return the recording size, null for OFF
     */
    public VideoSize getVideoSize() {
        return mVideoSize;
    }

    /**
     * @return the description, empty when there is none
     */
    public String getDescriptionText(Context context) {
        // Checking -1 first keeps getString from being called with a missing resource id.
        return mDescriptionTextId == -1 ? "" : context.getString(mDescriptionTextId);
    }

    /**
     * STANDARD_SLOW_MOTION in the slow motion layout when the camera records its size at 120 fps;
     * nothing otherwise.
     */
    public static SlowMotion[] getOptions(CapturingMode mode, CameraInfo.CameraId cameraId) {
        // Compares the layout mode, so any mode sharing the SLOW_MOTION layout qualifies, and the
        // size passed is the one STANDARD_SLOW_MOTION records.
        if (mode.getLayoutMode() == CapturingMode.SLOW_MOTION && VideoSize.hasConfiguration(
                cameraId, STANDARD_SLOW_MOTION.mVideoSize, SLOW_MOTION_FPS, 0)) {
            return new SlowMotion[] {STANDARD_SLOW_MOTION};
        }
        // OFF is never among the options; it appears only as the fallback in getDefaultValue.
        return new SlowMotion[0];
    }

    public static SlowMotion getDefaultValue(CapturingMode mode, CameraInfo.CameraId cameraId) {
        SlowMotion[] options = getOptions(mode, cameraId);
        // Offered STANDARD_SLOW_MOTION becomes the default; otherwise OFF.
        return options.length > 0 ? options[0] : OFF;
    }
}

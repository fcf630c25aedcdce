package com.velnenor.photopro.configuration.parameters;

import com.velnenor.photopro.device.CameraInfo;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.util.CamLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The Capturing Mode setting parameter
 */
public enum CapturingMode implements UserSettingValue {
    /**
     * getValue() returns the constant name, so renaming a constant changes the stored value, and
     * convertFrom() will no longer match values already saved under the old name.
     */
    UNKNOWN, I_AUTO, MANUAL_P, MANUAL_S, MANUAL_M, I_AUTO_FRONT, VIDEO, VIDEO_FRONT, SLOW_MOTION,
    ONE_SHOT_PHOTO, ONE_SHOT_PHOTO_FRONT, ONE_SHOT_VIDEO, ONE_SHOT_VIDEO_FRONT, MR;

    @Override
    public SettingKey.Key getSettingKey() {
        return CommonSettings.CAPTURING_MODE;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public String getName() {
        return this.getClass().getName();
    }

    /**
     * @return an ordered list of valid choices
     */
    public static List<CapturingMode> getValidOptions() {
        // Builds a new list on every call. Front, video, slow motion and one-shot modes are never
        // offered, and the insertion order is the display order.
        ArrayList<CapturingMode> options = new ArrayList<>();
        options.add(I_AUTO);
        options.add(MANUAL_P);
        options.add(MANUAL_S);
        options.add(MANUAL_M);
        options.add(MR);
        return options;
    }

    @Override
    public int getIconId() {
        return -1;
    }

    @Override
    public int getTextId() {
        return -1;
    }

    /**
     * @return the default value
     */
    public static CapturingMode getDefaultValue() {
        return MANUAL_P;
    }

    /**
     * @return whether capturing mode is front facing
     */
    public boolean isFront() {
        // Uses the layout mode, so MR reports front-facing according to the mode stored in
        // LAYOUT_MODE.
        CapturingMode mode = getLayoutMode();
        return mode == I_AUTO_FRONT
                || mode == VIDEO_FRONT
                || mode == ONE_SHOT_PHOTO_FRONT
                || mode == ONE_SHOT_VIDEO_FRONT;
    }

    /**
     * @return the camera id associated with the capturing mode, always null here
     */
    public CameraInfo.CameraId getCameraId() {
        return null;
    }

    /**
     * @return whether capturing mode is manual
     */
    public boolean isManual() {
        CapturingMode mode = getLayoutMode();
        return mode == MANUAL_P || mode == MANUAL_S || mode == MANUAL_M;
    }

    /**
     * @return whether capturing mode is memory recall
     */
    public boolean isMemoryRecall() {
        // Compares this constant directly rather than its layout mode.
        return this == MR;
    }

    /**
     * @return whether capturing mode is for video recording
     */
    public boolean isVideo() {
        CapturingMode mode = getLayoutMode();
        return mode == VIDEO
                || mode == VIDEO_FRONT
                || mode == ONE_SHOT_VIDEO
                || mode == ONE_SHOT_VIDEO_FRONT
                || mode == SLOW_MOTION;
    }

    /**
     * @return whether capturing mode is one shot
     */
    public boolean isOneShot() {
        CapturingMode mode = getLayoutMode();
        return mode == ONE_SHOT_PHOTO
                || mode == ONE_SHOT_PHOTO_FRONT
                || mode == ONE_SHOT_VIDEO
                || mode == ONE_SHOT_VIDEO_FRONT;
    }

    /**
     * @return the layout mode. In other words: the real camera mode that select the layout.
     */
    public CapturingMode getLayoutMode() {
        // Only MR resolves through the settings singleton, and it reads LAYOUT_MODE on every call.
        // The isFront, isManual, isVideo and isOneShot checks all depend on this.
        return isMemoryRecall()
                ? CameraProSetting.getInstance().get(CommonSettings.LAYOUT_MODE) : this;
    }

    /**
     * @return the physical camera associated with the capturing mode
     */
    public int getPhysicalCamera() {
        return 0;
    }

    /**
     * Try convert a value to CapturingMode
     *
     * @param value the value to convert
     * @param defValue the value used as default, if convert failed
     * @return value converted
     */
    public static CapturingMode convertFrom(String value, CapturingMode defValue) {
        // An unknown name logs a warning and returns defValue. Matching is exact and
        // case-sensitive. A null value makes valueOf throw NullPointerException, which is not
        // caught here.
        CapturingMode modeValue = defValue;
        try {
            modeValue = CapturingMode.valueOf(value);
        } catch (IllegalArgumentException e) {
            CamLog.w("Mode[" + value + "] is not supported.");
        }
        return modeValue;
    }
}

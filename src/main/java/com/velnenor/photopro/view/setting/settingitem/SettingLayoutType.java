/*
 * Chooses the kind of settings-row layout used for a setting key by testing the key against fixed
 * groups of keys.
 */
package com.velnenor.photopro.view.setting.settingitem;

import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;

/**
 * NONE is the fallback for keys that belong to no group.
 */
public enum SettingLayoutType {
    NONE, SWITCH, SWITCH_DETAIL, VALUES, VALUES_DETAIL, MULTI_SWITCH_DETAIL, MEMORY_RECALL;

    /**
     * Groups are tested top to bottom and the first match wins. For example, FLASH gives VALUES,
     * and MULTI_FRAME_NR_MODE is the only key that gives SWITCH_DETAIL.
     */
    public static SettingLayoutType get(SettingKey.Key key) {
        if (CameraSettings.BACK_SOFT_SKIN.equals(key) ||
                CommonSettings.GRID_LINE.equals(key) ||
                CameraSettings.BURST_FEEDBACK.equals(key) ||
                CameraSettings.FACE_DETECTION.equals(key)) {
            return SettingLayoutType.SWITCH;
        } else if (CameraSettings.MULTI_FRAME_NR_MODE.equals(key)) {
            return SettingLayoutType.SWITCH_DETAIL;
        } else if (CameraSettings.ASPECT_RATIO.equals(key) ||
                CameraSettings.DRIVE_MODE.equals(key) ||
                CameraSettings.METERING.equals(key) ||
                CameraSettings.FLASH.equals(key) ||
                CameraSettings.FOCUS_MODE.equals(key) ||
                CameraSettings.FOCUS_AREA.equals(key) ||
                CameraSettings.FOCUS_FRAME_COLOR.equals(key) ||
                CameraSettings.FAULT_DETECTION.equals(key) ||
                CameraSettings.BOKEH.equals(key) ||
                CommonSettings.VOLUME_KEY.equals(key) ||
                CameraSettings.TOUCH_CAPTURE.equals(key) ||
                CameraSettings.SHUTTER_TRIGGER.equals(key) ||
                CommonSettings.SAVE_DESTINATION.equals(key) ||
                CommonSettings.GEOTAG.equals(key) ||
                CommonSettings.SHUTTER_SOUND.equals(key)) {
            return SettingLayoutType.VALUES;
        } else if (CameraSettings.TOUCH_INTENTION.equals(key) ||
                CameraSettings.HDR.equals(key) ||
                CameraSettings.DISTORTION_CORRECTION.equals(key) ||
                CameraSettings.PHOTO_FORMAT.equals(key) ||
                CameraSettings.AWB_PRIORITY.equals(key)) {
            return SettingLayoutType.VALUES_DETAIL;
        } else if (CommonSettings.MEMORY_RECALL.equals(key)) {
            return SettingLayoutType.MEMORY_RECALL;
        } else {
            // Keys that have a title in CameraSettingResource but no group here, such as EV or
            // ISO, also end up as NONE.
            return SettingLayoutType.NONE;
        }
    }
}

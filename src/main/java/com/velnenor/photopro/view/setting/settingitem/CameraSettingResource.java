/*
 * Maps setting keys, capturing modes, drive modes and aspect ratios to Android string and drawable
 * resource ids, dialog ids and sound types for the camera settings views. Every method is static.
 * getMrModeIconResId reads the current layout mode from the CameraProSetting singleton, and
 * getRestrictMessageDialogId reads values from the setting it is passed; the other methods depend
 * only on their arguments. A lookup with no match returns -1, except the sound lookup, which
 * returns null, and the dialog lookup, which returns DLG_INVALID. Callers must check for these
 * sentinels before using a result as a resource.
 */
package com.velnenor.photopro.view.setting.settingitem;

import com.velnenor.photopro.R;
import com.velnenor.photopro.configuration.parameters.AspectRatio;
import com.velnenor.photopro.configuration.parameters.CapturingMode;
import com.velnenor.photopro.configuration.parameters.DisplayFlash;
import com.velnenor.photopro.configuration.parameters.DriveMode;
import com.velnenor.photopro.configuration.parameters.UserSettingValue;
import com.velnenor.photopro.configuration.parameters.VideoCodec;
import com.velnenor.photopro.configuration.parameters.VideoHdr;
import com.velnenor.photopro.configuration.parameters.VideoStabilizer;
import com.velnenor.photopro.setting.CameraProSetting;
import com.velnenor.photopro.setting.CameraSettings;
import com.velnenor.photopro.setting.CommonSettings;
import com.velnenor.photopro.setting.SettingKey;
import com.velnenor.photopro.sound.SoundPlayer;
import com.velnenor.photopro.view.messagedialog.DialogId;

/**
 * This is a convenient class to provide utilities about the resources related to camera settings.
 */
public class CameraSettingResource {

    /**
     * Picks the restriction message dialog for a change to the setting named by trigger. Video HDR
     * being on takes priority over every other reason in the stabilizer, codec, object tracking
     * and size branches. Example: trigger VIDEO_SIZE with HDR off and a slow-motion layout gives
     * RESTRICT_SLOW_VIDEO_RESOLUTION, and the same trigger in any other layout gives the
     * steadyshot resolution dialog.
     */
    public static DialogId getRestrictMessageDialogId(SettingKey.Key trigger, CameraProSetting setting) {
        // DLG_INVALID is the result whenever no branch below assigns an id, for example for a
        // trigger not listed here.
        DialogId id = DialogId.DLG_INVALID;
        VideoHdr videoHdr = setting.get(CameraSettings.VIDEO_HDR);
        // Only the OBJECT_TRACKING and VIDEO_SIZE branches use mode. If the setting returned null
        // for it, those branches would throw NullPointerException when they call methods on it.
        CapturingMode mode = setting.get(CommonSettings.CAPTURING_MODE);
        if (CameraSettings.VIDEO_STABILIZER.equals(trigger) || CameraSettings.VIDEO_CODEC.equals(trigger)) {
            if (videoHdr == VideoHdr.HDR_ON) {
                id = DialogId.VIDEO_HDR_RESTRICTION;
            } else {
                id = DialogId.RESTRICT_STEADYSHOT_VIDEO_RESOLUTION;
            }
        } else if (CameraSettings.OBJECT_TRACKING.equals(trigger)) {
            // With HDR off and a non-video capturing mode, this branch assigns nothing, so the
            // result stays DLG_INVALID.
            if (videoHdr == VideoHdr.HDR_ON) {
                id = DialogId.VIDEO_HDR_RESTRICTION;
            } else if (mode.isVideo()) {
                id = DialogId.RESTRICT_STEADYSHOT_VIDEO_RESOLUTION;
            }
        } else if (CameraSettings.VIDEO_SIZE.equals(trigger)) {
            if (videoHdr == VideoHdr.HDR_ON) {
                id = DialogId.VIDEO_HDR_RESTRICTION;
            } else if (mode.getLayoutMode() == CapturingMode.SLOW_MOTION) {
                id = DialogId.RESTRICT_SLOW_VIDEO_RESOLUTION;
            } else {
                id = DialogId.RESTRICT_STEADYSHOT_VIDEO_RESOLUTION;
            }
        } else if (CameraSettings.VIDEO_HDR.equals(trigger)) {
            // A change to HDR itself always maps to the steadyshot resolution dialog, whatever
            // HDR's current value is.
            id = DialogId.RESTRICT_STEADYSHOT_VIDEO_RESOLUTION;
        }
        return id;
    }

    /**
     * Returns the title string id for a settings key. Keys are tested top to bottom and the first
     * match wins. DISPLAY_FLASH and VIDEO_STABILIZER take their title from their parameter enums
     * rather than naming a string here. Keys with no branch, such as VIDEO_HDR, VIDEO_CODEC or
     * TOUCH_CAPTURE, fall through to -1.
     */
    public static int getTitleTextId(SettingKey.Key key) {

        if (CommonSettings.CAPTURING_MODE.equals(key)) {
            return R.string.photopro_strings_shooting_mode_txt;
        } else if (CameraSettings.FLASH.equals(key)) {
            return R.string.photopro_strings_flash_txt;
        } else if (CameraSettings.DISPLAY_FLASH.equals(key)) {
            return DisplayFlash.getParameterKeyTitleTextId();
        } else if (CameraSettings.VIDEO_STABILIZER.equals(key)) {
            return VideoStabilizer.getParameterKeyTitleText();
        } else if (CameraSettings.ASPECT_RATIO.equals(key)) {
            return R.string.photopro_strings_aspect_ratio_txt;
        } else if (CameraSettings.DRIVE_MODE.equals(key)) {
            return R.string.photopro_strings_drive_mode_txt;
        } else if (CameraSettings.FOCUS_MODE.equals(key)) {
            return R.string.photopro_strings_focus_mode_txt;
        } else if (CameraSettings.TOUCH_INTENTION.equals(key)) {
            return R.string.photopro_strings_touch_to_adjust_txt;
        } else if (CameraSettings.METERING.equals(key)) {
            return R.string.photopro_strings_metering_txt;
        } else if (CameraSettings.FLASH.equals(key)) {
            return R.string.photopro_strings_flash_txt;
        } else if (CameraSettings.WHITE_BALANCE.equals(key)) {
            return R.string.photopro_strings_whitebalance_txt;
        } else if (CameraSettings.HDR.equals(key)) {
            return R.string.photopro_strings_dro_hdr_txt;
        } else if (CameraSettings.BACK_SOFT_SKIN.equals(key)) {
            return R.string.photopro_strings_soft_skin_effect_txt;
        } else if (CameraSettings.BURST_FEEDBACK.equals(key)) {
            return R.string.photopro_strings_continuous_shooting_feedback_txt;
        } else if (CommonSettings.GRID_LINE.equals(key)) {
            return R.string.photopro_strings_gridline_txt;
        } else if (CommonSettings.HORIZONTAL_LEVEL_METER.equals(key)) {
            return R.string.photopro_strings_level_meter_calibration_txt;
        } else if (CommonSettings.VOLUME_KEY.equals(key)) {
            return R.string.photopro_strings_volumekey_txt;
        } else if (CommonSettings.SHUTTER_SOUND.equals(key)) {
            return R.string.photopro_strings_audio_signals_txt;
        } else if (CommonSettings.SAVE_DESTINATION.equals(key)) {
            return R.string.photopro_strings_save_destination_txt;
        } else if (CommonSettings.GEOTAG.equals(key)) {
            return R.string.photopro_strings_geotagging_txt;
        } else if (CommonSettings.TUTORIAL.equals(key)) {
            return R.string.photopro_strings_tutorial_txt;
        } else if (CommonSettings.SOFTWARE_LICENSE.equals(key)) {
            return R.string.photopro_strings_sw_license_txt;
        } else if (CommonSettings.PRIVACY_POLICY.equals(key)) {
            return R.string.photopro_strings_privacy_policy_txt;
        } else if (CommonSettings.RESET_SETTINGS.equals(key)) {
            return R.string.photopro_strings_reset_settings_txt;
        } else if (CameraSettings.FACE_DETECTION.equals(key)) {
            return R.string.photopro_strings_face_eye_af_settings_txt;
        } else if (CameraSettings.DISTORTION_CORRECTION.equals(key)) {
            return R.string.photopro_strings_lens_correction_txt;
        } else if (CameraSettings.FOCUS_AREA.equals(key)) {
            return R.string.photopro_strings_focus_area_txt;
        } else if (CameraSettings.FOCUS_FRAME_COLOR.equals(key)) {
            return R.string.photopro_strings_focus_frame_color_txt;
        } else if (CameraSettings.EV.equals(key)) {
            return R.string.photopro_strings_exposure_value_txt;
        } else if (CameraSettings.ISO.equals(key)) {
            return R.string.photopro_strings_iso_txt;
        } else if (CameraSettings.PHOTO_FORMAT.equals(key)) {
            return R.string.photopro_strings_file_format_txt;
        } else if (CommonSettings.MEMORY_RECALL.equals(key)) {
            return R.string.photopro_strings_memory_recall_save_to_mr_txt;
        } else if (CameraSettings.SHUTTER_SPEED.equals(key)) {
            return R.string.photopro_strings_shutter_speed_fullname_txt;
        } else if (CameraSettings.FAULT_DETECTION.equals(key)) {
            return R.string.photopro_strings_fault_detection_txt;
        } else if (CameraSettings.AWB_PRIORITY.equals(key)) {
            return R.string.photopro_strings_awb_priority_txt;
        } else if (CameraSettings.BOKEH.equals(key)) {
            return R.string.photopro_strings_bokeh_txt;
        } else if (CameraSettings.SHUTTER_TRIGGER.equals(key)) {
            return R.string.photopro_strings_shutter_trigger_txt;
        } else {
            // -1 is not a valid resource id, so callers must treat it as "no title" rather than
            // pass it to a resource lookup.
            return -1;
        }
    }

    /**
     * Full-name title for a capturing mode. Only auto, P, S, M and MR have one; other modes, such
     * as SLOW_MOTION, return -1. A null mode throws NullPointerException at the enum switch.
     */
    public static int getModeTitleResId(CapturingMode captureMode) {
        switch (captureMode) {
            case I_AUTO:
                return R.string.photopro_strings_mode_auto_fullname_txt;
            case MANUAL_P:
                return R.string.photopro_strings_mode_p_fullname_txt;
            case MANUAL_S:
                return R.string.photopro_strings_mode_s_fullname_txt;
            case MANUAL_M:
                return R.string.photopro_strings_mode_m_fullname_txt;
            case MR:
                return R.string.photopro_strings_mode_mr_fullname_txt;
            default:
                return -1;
        }
    }

    /**
     * Icon counterpart of getModeTitleResId, covering the same five modes with the same -1
     * fallback and the same failure on null.
     */
    public static int getModeIconResId(CapturingMode captureMode) {
        switch (captureMode) {
            case I_AUTO:
                return R.drawable.photopro_shooting_mode_auto_icn;
            case MANUAL_P:
                return R.drawable.photopro_shooting_mode_p_icn;
            case MANUAL_S:
                return R.drawable.photopro_shooting_mode_s_icn;
            case MANUAL_M:
                return R.drawable.photopro_shooting_mode_m_icn;
            case MR:
                return R.drawable.photopro_shooting_mode_mr_icn;
            default:
                return -1;
        }
    }

    /**
     * Takes no parameter. It reads the current layout mode from the CameraProSetting singleton and
     * returns the MR icon variant for that base mode. Example: a layout mode of MANUAL_S gives the
     * MR S icon, while MR or any other mode gives -1.
     */
    public static int getMrModeIconResId() {
        CameraProSetting setting = CameraProSetting.getInstance();
        CapturingMode mode = setting.get(CommonSettings.LAYOUT_MODE);

        switch (mode) {
            case I_AUTO:
                return R.drawable.photopro_shooting_mode_mr_auto_icn;
            case MANUAL_P:
                return R.drawable.photopro_shooting_mode_mr_p_icn;
            case MANUAL_S:
                return R.drawable.photopro_shooting_mode_mr_s_icn;
            case MANUAL_M:
                return R.drawable.photopro_shooting_mode_mr_m_icn;
            default:
                return -1;
        }
    }

    /**
     * One icon per drive mode, covering single shot, the three burst speeds and both self-timers.
     * Any other mode returns -1.
     */
    public static int getDriveModeIconResId(DriveMode mode) {
        switch (mode) {
            case TAKE_PHOTO:
                return R.drawable.photopro_drivemode_single;
            case BURST_SHOT_HIGH:
                return R.drawable.photopro_drivemode_burst_hi;
            case BURST_SHOT_LOW:
                return R.drawable.photopro_drivemode_burst_lo;
            case BURST_SHOT_DEFAULT:
                return R.drawable.photopro_drivemode_burst;
            case SELF_TIMER_3SEC:
                return R.drawable.photopro_drivemode_selftimer_3;
            case SELF_TIMER_10SEC:
                return R.drawable.photopro_drivemode_selftimer_10;
            default:
                return -1;
        }
    }

    /**
     * Only the two self-timer modes have a countdown icon; every other drive mode returns -1.
     */
    public static int getSelftimerCountingDownIconResId(DriveMode mode) {
        switch (mode) {
            case SELF_TIMER_3SEC:
                return R.drawable.photopro_drivemode_selftimer_3_in_progress_icn;
            case SELF_TIMER_10SEC:
                return R.drawable.photopro_drivemode_selftimer_10_in_progress_icn;
            default:
                return -1;
        }
    }

    /**
     * Text ids for the same six drive modes that getDriveModeIconResId covers, so the icon and
     * label for a mode come from matching cases.
     */
    public static int getDriveModeTextResId(DriveMode mode) {
        switch (mode) {
            case TAKE_PHOTO:
                return R.string.photopro_strings_drive_single_txt;
            case BURST_SHOT_HIGH:
                return R.string.photopro_strings_drive_continuous_hi_txt;
            case BURST_SHOT_LOW:
                return R.string.photopro_strings_drive_continuous_lo_txt;
            case BURST_SHOT_DEFAULT:
                return R.string.photopro_strings_drive_continuous_txt;
            case SELF_TIMER_3SEC:
                return R.string.photopro_strings_drive_selftimer_3_txt;
            case SELF_TIMER_10SEC:
                return R.string.photopro_strings_drive_selftimer_10_txt;
            default:
                return -1;
        }
    }

    /**
     * Returns null, not -1, for any mode other than the two self-timers, so callers must check for
     * null before using the result.
     */
    public static SoundPlayer.Type getDriveModeSelftimerSound(DriveMode mode) {
        switch (mode) {
            case SELF_TIMER_3SEC:
                return SoundPlayer.Type.SELF_TIMER_3SEC;
            case SELF_TIMER_10SEC:
                return SoundPlayer.Type.SELF_TIMER_1SEC;
            default:
                return null;
        }
    }

    /**
     * Description text shown for a setting. Only five keys have one, and every other key returns
     * -1.
     */
    static int getDescriptionResId(SettingKey.Key key) {
        if (CameraSettings.DISTORTION_CORRECTION.equals(key)) {
            return R.string.photopro_strings_lens_correction_description_txt;
        } else if (CameraSettings.HDR.equals(key)) {
            return R.string.photopro_strings_dro_hdr_description_txt;
        } else if (CameraSettings.TOUCH_INTENTION.equals(key)) {
            return R.string.photopro_strings_touch_to_adjust_description_txt;
        } else if (CameraSettings.PHOTO_FORMAT.equals(key)) {
            return R.string.photopro_strings_file_format_description_txt;
        } else if (CameraSettings.FACE_DETECTION.equals(key)) {
            return R.string.photopro_strings_face_eye_af_settings_txt;
        }
        return -1;
    }

    /**
     * Returns -1 for every key and value.
     */
    static int getSubDescriptionResId(SettingKey.Key key, UserSettingValue value) {
        if (CameraSettings.VIDEO_CODEC.equals(key) && value instanceof VideoCodec) {
            // No video codec has a sub description
            ((VideoCodec) value).ordinal();
        }
        return -1;
    }

    /**
     * Only FAULT_DETECTION has an image; every other key gets -1.
     */
    static int getImageResId(SettingKey.Key key) {
        if (CameraSettings.FAULT_DETECTION.equals(key)) {
            return R.drawable.cam_failure_detection_wizard_icn;
        }
        return -1;
    }

    /**
     * Returns -1 for any mode and key, so no setting gets an information id from this method.
     */
    static int getInformationResId(CapturingMode mode, SettingKey.Key key) {
        return -1;
    }

    /**
     * Returns false for every id, so no information id is treated as exclusive.
     */
    static boolean isExclusiveInformationId(int informationId) {
        return false;
    }

    /**
     * Text id for each of the four aspect ratios. Other values return -1, and a null value throws
     * NullPointerException at the enum switch.
     */
    public static int getAspectRatioTextId(AspectRatio value) {
        switch (value) {
            case FOUR_TO_THREE:
                return R.string.photopro_strings_aspect_ratio_4x3_txt;
            case SIXTEEN_TO_NINE:
                return R.string.photopro_strings_aspect_ratio_16x9_txt;
            case ONE_TO_ONE:
                return R.string.photopro_strings_aspect_ratio_1x1_txt;
            case THREE_TO_TWO:
                return R.string.photopro_strings_aspect_ratio_3x2_txt;
            default:
                return -1;
        }
    }
}

/*
 * Converts the app's setting keys, taken from both camera and common settings, into one flat set
 * of key names used when settings are reported. The companion valueOf is the only way in. Keys are
 * compared by equality, and any key not listed is rejected with an exception instead of being
 * given a default.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.setting.CameraSettings
import com.velnenor.photopro.setting.CommonSettings
import com.velnenor.photopro.setting.SettingKey

enum class IddSettingKey {
    /**
     * LOCK is declared, but no key in valueOf maps to it, so this conversion never produces it.
     */
    AEL, AF_ON, ASPECT_RATIO, AUDIO_SIGNALS, DESTINATION_TO_SAVE, DISP, DRIVE_MODE, EV, FACE_DETECTION_EYE_AF, FLASH,
    FOCUS_AREA, FOCUS_MODE, FOCUS_FRAME_COLOR, GEO_TAG, BURST_FEEDBACK, GRID_LINE, HDR_DRO, HORIZONTAL_LEVEL_METER, LENS,
    LENS_CORRECTION, LOCK, ISO, METERING, CAPTURING_MODE, SHUTTER_SPEED, SOFT_SKIN, RESET, TOUCH_TO_ADJUST, TUTORIAL,
    VOLUME_KEY, WHITE_BALANCE, ZOOM, FILE_FORMAT, FAULT_DETECTION, AWB_PRIORITY, BOKEH,
    SHUTTER_TRIGGER;

    companion object {
        /**
         * Several names differ from their source key, so a search by name will miss them. For
         * example, CAMERA_ID becomes LENS, HDR becomes HDR_DRO, RESET_SETTINGS becomes RESET and
         * ZOOM_RATIO becomes ZOOM. Callers must pass only the keys listed here or catch
         * IllegalArgumentException.
         */
        fun valueOf(value: SettingKey.Key<out Any>): IddSettingKey {
            return when (value) {
                CameraSettings.AUTO_EXPOSURE_LOCK -> AEL
                CameraSettings.AUTO_FOCUS_LOCK -> AF_ON
                CameraSettings.ASPECT_RATIO -> ASPECT_RATIO
                CommonSettings.SHUTTER_SOUND -> AUDIO_SIGNALS
                CommonSettings.SAVE_DESTINATION -> DESTINATION_TO_SAVE
                CameraSettings.DISPLAY_MODE -> DISP
                CameraSettings.DRIVE_MODE -> DRIVE_MODE
                CameraSettings.EV -> EV
                CameraSettings.FACE_DETECTION -> FACE_DETECTION_EYE_AF
                CameraSettings.FLASH -> FLASH
                CameraSettings.FOCUS_AREA -> FOCUS_AREA
                CameraSettings.FOCUS_MODE -> FOCUS_MODE
                CameraSettings.FOCUS_FRAME_COLOR -> FOCUS_FRAME_COLOR
                CommonSettings.GEOTAG -> GEO_TAG
                CameraSettings.BURST_FEEDBACK -> BURST_FEEDBACK
                CommonSettings.GRID_LINE -> GRID_LINE
                CameraSettings.HDR -> HDR_DRO
                CommonSettings.HORIZONTAL_LEVEL_METER -> HORIZONTAL_LEVEL_METER
                CommonSettings.CAMERA_ID -> LENS
                CameraSettings.DISTORTION_CORRECTION -> LENS_CORRECTION
                CameraSettings.ISO -> ISO
                CameraSettings.METERING -> METERING
                CommonSettings.CAPTURING_MODE -> CAPTURING_MODE
                CameraSettings.SHUTTER_SPEED -> SHUTTER_SPEED
                CameraSettings.BACK_SOFT_SKIN -> SOFT_SKIN
                CommonSettings.RESET_SETTINGS -> RESET
                CameraSettings.TOUCH_INTENTION -> TOUCH_TO_ADJUST
                CommonSettings.TUTORIAL -> TUTORIAL
                CommonSettings.VOLUME_KEY -> VOLUME_KEY
                CameraSettings.WHITE_BALANCE -> WHITE_BALANCE
                CameraSettings.ZOOM_RATIO -> ZOOM
                CameraSettings.PHOTO_FORMAT -> FILE_FORMAT
                CameraSettings.FAULT_DETECTION -> FAULT_DETECTION
                CameraSettings.AWB_PRIORITY -> AWB_PRIORITY
                CameraSettings.BOKEH -> BOKEH
                // A new setting key needs a branch above this line, because the else below throws
                // with no message and names neither the key nor its value.
                CameraSettings.SHUTTER_TRIGGER -> SHUTTER_TRIGGER
                else -> throw IllegalArgumentException()
            }
        }
    }
}

/*
 * Decides how each camera setting key and each candidate value should appear in the UI: enabled,
 * disabled, disabled with a message, or invisible. It also picks the restriction dialog that
 * explains a block. Key checks start from how many options a setting offers, then apply one
 * override that depends on other settings. One overload reads the live settings; the other reads a
 * holder's stored camera and mode plus a target layout mode. Value checks dispatch by runtime type
 * to private check overloads, several of which defer to the getDialog helpers so that a blocked
 * value comes back as DISABLED_WITH_MESSAGE. The class reads the shared CameraProSetting and keeps
 * no other state.
 */
package com.velnenor.photopro.setting

import com.velnenor.photopro.configuration.parameters.AspectRatio
import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.configuration.parameters.DestinationToSave
import com.velnenor.photopro.configuration.parameters.DriveMode
import com.velnenor.photopro.configuration.parameters.Flash
import com.velnenor.photopro.configuration.parameters.FocusMode
import com.velnenor.photopro.configuration.parameters.Hdr
import com.velnenor.photopro.configuration.parameters.Iso
import com.velnenor.photopro.configuration.parameters.PhotoFormat
import com.velnenor.photopro.configuration.parameters.ShutterSpeed
import com.velnenor.photopro.configuration.parameters.SlowMotion
import com.velnenor.photopro.configuration.parameters.UserSettingValue
import com.velnenor.photopro.configuration.parameters.VideoCodec
import com.velnenor.photopro.configuration.parameters.VideoHdr
import com.velnenor.photopro.configuration.parameters.VideoSize
import com.velnenor.photopro.configuration.parameters.VideoStabilizer
import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.storage.Storage
import com.velnenor.photopro.util.capability.PlatformCapability
import com.velnenor.photopro.view.messagedialog.DialogId

/**
 * Check whether a specific setting is enable to be operated.
 */

class SettingAppearanceChecker(
    private val setting: CameraProSetting
) {
    /**
     * Check whether target key in argument is enable to be changed according to current layout mode.
     */
    fun checkKey(key: SettingKey.Key<Any>): SettingAppearance {
        // CommonSettings keys return ENABLED before options are counted, so none of the overrides
        // below ever apply to them.
        if (key is CommonSettings) {
            return SettingAppearance.ENABLED
        }

        // The baseline comes from the option count. No options hides the row. A single option
        // shows it but locks it, since there is nothing to choose. Two or more enable it. For
        // example, a key whose options are [A] yields DISABLED unless a branch below replaces it.
        var appearance: SettingAppearance = when (setting.getOptions(key).size) {
            0 -> SettingAppearance.INVISIBLE
            1 -> SettingAppearance.DISABLED
            else -> SettingAppearance.ENABLED
        }

        // Each branch matches one key, so at most one override runs per call and it can only
        // replace the baseline.
        if (key == CameraSettings.VIDEO_SIZE) {
            if (setting.get(CommonSettings.CAPTURING_MODE).layoutMode == CapturingMode.SLOW_MOTION) {
                // Standard slow motion hides video size entirely, but only while the capturing
                // mode's layout mode is SLOW_MOTION; any other layout keeps the baseline.
                if (setting.get(CameraSettings.SLOW_MOTION) == SlowMotion.STANDARD_SLOW_MOTION) {
                    appearance = SettingAppearance.INVISIBLE
                }
            }
        } else if (key == CameraSettings.VIDEO_CODEC) {
            // Video HDR hides the codec row even when several codecs are offered.
            if (setting.get(CameraSettings.VIDEO_HDR) == VideoHdr.HDR_ON) {
                appearance = SettingAppearance.INVISIBLE
            }
        } else if (key == CameraSettings.BACK_SOFT_SKIN) {
            // Front-facing capturing modes hide this setting whatever its option count.
            if (setting.get(CommonSettings.CAPTURING_MODE).isFront) {
                appearance = SettingAppearance.INVISIBLE
            }
        } else if (key == CameraSettings.SHUTTER_TRIGGER) {
            // Its triggers are smiles: hidden where the camera scores none.
            if (!PlatformCapability.isSmileDetectionAvailable(setting.currentCameraId)) {
                appearance = SettingAppearance.INVISIBLE
            }
        } else if (key == CameraSettings.FLASH) {
            // Flash keeps INVISIBLE when there are no options. Otherwise any restriction dialog
            // downgrades it to DISABLED_WITH_MESSAGE, the same dialog getKeyRestrictionDialogId
            // returns for this key.
            if (appearance != SettingAppearance.INVISIBLE) {
                if (getKeyDialogForFlash() != DialogId.DLG_INVALID) {
                    appearance = SettingAppearance.DISABLED_WITH_MESSAGE
                }
            }
        } else if (key == CameraSettings.EV) {
            // In memory recall, the EV rule is judged against the LAYOUT_MODE setting instead of
            // the capturing mode itself.
            val mode = if (setting.get(CommonSettings.CAPTURING_MODE).isMemoryRecall) {
                setting.get(CommonSettings.LAYOUT_MODE)
            } else {
                setting.get(CommonSettings.CAPTURING_MODE)
            }
            // EV is locked in I_AUTO and in MANUAL_M once ISO is fixed. MANUAL_M with ISO_AUTO
            // keeps the baseline.
            if (mode == CapturingMode.I_AUTO ||
                (mode == CapturingMode.MANUAL_M && setting.get(CameraSettings.ISO) != Iso.ISO_AUTO)) {
                appearance = SettingAppearance.DISABLED
            }
        } else if (key == CameraSettings.ASPECT_RATIO) {
            // Same pattern as flash: the message state applies only when the row is visible and
            // RAW format triggers the aspect ratio dialog.
            if (appearance != SettingAppearance.INVISIBLE) {
                if (getKeyDialogForAspectRatio() != DialogId.DLG_INVALID) {
                    appearance = SettingAppearance.DISABLED_WITH_MESSAGE
                }
            }
        } else if (key == CameraSettings.PHOTO_FORMAT) {
            // The RAW capability check comes first and gives a plain DISABLED; only then does
            // burst drive mode give DISABLED_WITH_MESSAGE, matching getKeyDialogForPhotoFormat.
            // Unlike flash, either result replaces an INVISIBLE baseline.
            if (!PlatformCapability.isRawCaptureSupported(setting.currentCameraId)) {
                appearance = SettingAppearance.DISABLED
            } else if (setting.get(CameraSettings.DRIVE_MODE).isBurstMode) {
                appearance = SettingAppearance.DISABLED_WITH_MESSAGE
            }
        }

        return appearance
    }

    /**
     * It check whether target key in argument is enable to be changed according to target layout mode
     */
    fun checkKey(
        key: SettingKey.Key<Any>,
        holder: CameraSettingsHolder,
        layoutMode: CapturingMode
    ): SettingAppearance {
        // Mirrors the rules of the other overload, but reads values for the holder's capturing
        // mode and camera and uses layoutMode in place of the current layout. It adds
        // DISTORTION_CORRECTION, has no ASPECT_RATIO branch, and does no memory-recall
        // substitution for EV.
        if (key is CommonSettings) {
            return SettingAppearance.ENABLED
        }

        // Options are counted for the holder's mode and camera, not the currently active ones.
        var appearance: SettingAppearance = when (setting.getOptions(
            holder.capturingMode,
            holder.cameraId,
            key
        ).size) {
            0 -> SettingAppearance.INVISIBLE
            1 -> SettingAppearance.DISABLED
            else -> SettingAppearance.ENABLED
        }

        if (key == CameraSettings.VIDEO_SIZE) {
            if (layoutMode == CapturingMode.SLOW_MOTION) {
                val slowMotion = setting.get(
                    holder.capturingMode,
                    holder.cameraId,
                    CameraSettings.SLOW_MOTION
                )
                if (slowMotion == SlowMotion.STANDARD_SLOW_MOTION) {
                    appearance = SettingAppearance.INVISIBLE
                }
            }
        } else if (key == CameraSettings.VIDEO_CODEC) {
            if (setting.get(holder.capturingMode, holder.cameraId, CameraSettings.VIDEO_HDR) == VideoHdr.HDR_ON) {
                appearance = SettingAppearance.INVISIBLE
            }
        } else if (key == CameraSettings.BACK_SOFT_SKIN) {
            if (holder.capturingMode.isFront) {
                appearance = SettingAppearance.INVISIBLE
            }
        } else if (key == CameraSettings.SHUTTER_TRIGGER) {
            if (!PlatformCapability.isSmileDetectionAvailable(holder.cameraId)) {
                appearance = SettingAppearance.INVISIBLE
            }
        } else if (key == CameraSettings.DISTORTION_CORRECTION) {
            when (holder.cameraId) {
                // WIDE and TELE force DISABLED and every other camera forces ENABLED, so this
                // replaces the baseline even when no options exist.
                CameraInfo.CameraId.WIDE, CameraInfo.CameraId.TELE -> appearance = SettingAppearance.DISABLED
                else -> appearance = SettingAppearance.ENABLED
            }
        } else if (key == CameraSettings.FLASH) {
            if (appearance != SettingAppearance.INVISIBLE) {
                val cameraId = holder.cameraId
                // The holder's values are passed explicitly so that getKeyDialogForFlash does not
                // fall back to its defaults, which read the live setting.
                val shutterSpeed = setting.get(
                    holder.capturingMode,
                    holder.cameraId,
                    CameraSettings.SHUTTER_SPEED
                )
                val driveMode = setting.get(
                    holder.capturingMode,
                    holder.cameraId,
                    CameraSettings.DRIVE_MODE
                )
                if (getKeyDialogForFlash(cameraId, shutterSpeed, driveMode) != DialogId.DLG_INVALID) {
                    appearance = SettingAppearance.DISABLED_WITH_MESSAGE
                }
            }
        } else if (key == CameraSettings.EV) {
            // layoutMode is compared directly here, while ISO is read from the holder's stored
            // settings.
            if (layoutMode == CapturingMode.I_AUTO ||
                (layoutMode == CapturingMode.MANUAL_M && setting.get(
                    holder.capturingMode,
                    holder.cameraId,
                    CameraSettings.ISO
                ) != Iso.ISO_AUTO)
            ) {
                appearance = SettingAppearance.DISABLED
            }
        } else if (key == CameraSettings.PHOTO_FORMAT) {
            if (!PlatformCapability.isRawCaptureSupported(holder.cameraId)) {
                appearance = SettingAppearance.DISABLED
            } else if (setting.get(holder.capturingMode, holder.cameraId, CameraSettings.DRIVE_MODE).isBurstMode) {
                appearance = SettingAppearance.DISABLED_WITH_MESSAGE
            }
        }

        return appearance
    }

    /**
     * It check whether target value is enable to be set.
     */
    fun checkValue(value: UserSettingValue, vararg params: Any): SettingAppearance {
        // Types without a branch are always ENABLED. params is consulted only for
        // DestinationToSave.
        return when (value) {
            is VideoSize -> check(value)
            is VideoCodec -> check(value)
            is VideoStabilizer -> check(value)
            is DriveMode -> check(value)
            is Flash -> check(value)
            is FocusMode -> check(value)
            is Hdr -> check(value)
            is PhotoFormat -> check(value)
            is AspectRatio -> check(value)
            is DestinationToSave ->
                if (params.isEmpty() || params[0] !is Storage) {
                    // A missing or non-Storage first argument yields DISABLED; the cast below runs
                    // only after the is-check passes.
                    SettingAppearance.DISABLED
                } else {
                    check(value, setting, params[0] as Storage)
                }
            else -> SettingAppearance.ENABLED
        }
    }

    private fun check(targetValue: VideoSize): SettingAppearance {
        // Each 4K size is tied to one codec and hidden when the other codec is selected. For
        // example, with codec H265, FOUR_K_UHD_H264 is INVISIBLE and FOUR_K_UHD_H265 is ENABLED.
        // All other sizes are ENABLED.
        if (targetValue == VideoSize.FOUR_K_UHD_H264 && setting.get(CameraSettings.VIDEO_CODEC) == VideoCodec.H265) {
            return SettingAppearance.INVISIBLE
        }
        if (targetValue == VideoSize.FOUR_K_UHD_H265 && setting.get(CameraSettings.VIDEO_CODEC) == VideoCodec.H264) {
            return SettingAppearance.INVISIBLE
        }
        return SettingAppearance.ENABLED
    }

    private fun check(targetValue: VideoCodec): SettingAppearance {
        // in case targetValue is H265, VideoSize need to be checked
        if (targetValue == VideoCodec.H265) {
            val videoSize = setting.get(CameraSettings.VIDEO_SIZE)
            if (videoSize.is4KVideo && setting.get(CameraSettings.VIDEO_HDR) != VideoHdr.HDR_ON) {
                return SettingAppearance.ENABLED
            }
        }
        return checkKey(targetValue.settingKey)
    }

    private fun check(targetValue: VideoStabilizer): SettingAppearance {
        // OFF is always offered. Other stabilizer values depend on the current camera, video size
        // and video HDR.
        return if (targetValue == VideoStabilizer.OFF || VideoStabilizer.isVideoStabilizerSupported(
                setting.currentCameraId, setting.get(CameraSettings.VIDEO_SIZE),
                setting.get(CameraSettings.VIDEO_HDR)
            )
        ) {
            SettingAppearance.ENABLED
        } else {
            SettingAppearance.DISABLED
        }
    }

    private fun check(targetValue: Hdr): SettingAppearance {
        // The dialog check runs first, so HDR_ON during burst gives DISABLED_WITH_MESSAGE. Without
        // burst, HDR_ON with a non-JPEG format is silently DISABLED.
        return when {
            getDialog(targetValue) != DialogId.DLG_INVALID -> SettingAppearance.DISABLED_WITH_MESSAGE
            targetValue == Hdr.HDR_ON && setting.get(CameraSettings.PHOTO_FORMAT) != PhotoFormat.JPEG -> SettingAppearance.DISABLED
            else -> SettingAppearance.ENABLED
        }
    }

    /**
     * The setting parameter shadows the field of the same name; checkValue passes the field.
     */
    private fun check(
        targetValue: DestinationToSave,
        setting: CameraProSetting,
        storage: Storage
    ): SettingAppearance {
        val save = setting.get(CommonSettings.SAVE_DESTINATION)
        val currentState = storage.getCurrentState(targetValue.type)
        val writable = currentState.isWritable
        if (!writable) {
            // An unwritable destination stays ENABLED when it is the currently selected type and
            // the other type is not available, so the only place left is not greyed out. For
            // example, INTERNAL is unwritable and selected with no EXTERNAL_CARD present: ENABLED.
            // With a card present: DISABLED.
            if (targetValue.type == Storage.StorageType.INTERNAL &&
                save.type == Storage.StorageType.INTERNAL &&
                !storage.getAvailableStorage().contains(Storage.StorageType.EXTERNAL_CARD)
            ) {
                return SettingAppearance.ENABLED
            }
            if (targetValue.type == Storage.StorageType.EXTERNAL_CARD &&
                save.type == Storage.StorageType.EXTERNAL_CARD &&
                !storage.getAvailableStorage().contains(Storage.StorageType.INTERNAL)
            ) {
                return SettingAppearance.ENABLED
            }
        }
        // Only unwritable destinations that miss both exceptions above end up DISABLED.
        return if (writable) SettingAppearance.ENABLED else SettingAppearance.DISABLED
    }

    private fun check(targetValue: DriveMode): SettingAppearance {
        return when {
            // As with HDR, a pending dialog takes precedence. Otherwise burst with any non-JPEG
            // format is DISABLED without a message.
            getDialog(targetValue) != DialogId.DLG_INVALID -> SettingAppearance.DISABLED_WITH_MESSAGE
            targetValue.isBurstMode && setting.get(CameraSettings.PHOTO_FORMAT) != PhotoFormat.JPEG -> SettingAppearance.DISABLED
            else -> SettingAppearance.ENABLED
        }
    }

    private fun check(targetValue: Flash): SettingAppearance {
        // Support is judged against the current capturing mode and camera, not against the holder
        // used by the second checkKey.
        return if (Flash.isSupportedValue(
                setting.get(CommonSettings.CAPTURING_MODE),
                setting.currentCameraId,
                targetValue
            )
        ) {
            SettingAppearance.ENABLED
        } else {
            SettingAppearance.DISABLED
        }
    }

    private fun check(targetValue: FocusMode): SettingAppearance {
        return if (FocusMode.isSupportedValue(
                setting.get(CommonSettings.CAPTURING_MODE),
                setting.currentCameraId,
                targetValue
            )
        ) {
            SettingAppearance.ENABLED
        } else {
            SettingAppearance.DISABLED
        }
    }

    private fun check(targetValue: PhotoFormat): SettingAppearance {
        return when {
            // RAW is blocked silently by burst or HDR_ON. A ratio other than FOUR_TO_THREE then
            // gives DISABLED_WITH_MESSAGE, matching getDialog for PhotoFormat. RAW_JPEG has no
            // aspect ratio restriction, and every other format is ENABLED.
            targetValue == PhotoFormat.RAW -> when {
                setting.get(CameraSettings.DRIVE_MODE).isBurstMode -> SettingAppearance.DISABLED
                setting.get(CameraSettings.HDR) == Hdr.HDR_ON -> SettingAppearance.DISABLED
                setting.get(CameraSettings.ASPECT_RATIO) != AspectRatio.FOUR_TO_THREE -> SettingAppearance.DISABLED_WITH_MESSAGE
                else -> SettingAppearance.ENABLED
            }
            targetValue == PhotoFormat.RAW_JPEG -> when {
                setting.get(CameraSettings.DRIVE_MODE).isBurstMode -> SettingAppearance.DISABLED
                setting.get(CameraSettings.HDR) == Hdr.HDR_ON -> SettingAppearance.DISABLED
                else -> SettingAppearance.ENABLED
            }
            else -> SettingAppearance.ENABLED
        }
    }

    private fun check(targetValue: AspectRatio): SettingAppearance {
        // DISABLED_WITH_MESSAGE is returned exactly when getDialog for AspectRatio returns a
        // dialog.
        return if (getDialog(targetValue) != DialogId.DLG_INVALID) {
            SettingAppearance.DISABLED_WITH_MESSAGE
        } else {
            SettingAppearance.ENABLED
        }
    }

    /**
     * Get restriction dialog ID when this key is operated.
     */
    fun getKeyRestrictionDialogId(key: SettingKey.Key<*>): DialogId {
        // Only FLASH, ASPECT_RATIO and PHOTO_FORMAT have key-level dialogs. DLG_INVALID is the
        // no-dialog result that callers compare against.
        return when (key) {
            CameraSettings.FLASH -> getKeyDialogForFlash()
            CameraSettings.ASPECT_RATIO -> getKeyDialogForAspectRatio()
            CameraSettings.PHOTO_FORMAT -> getKeyDialogForPhotoFormat()
            else -> DialogId.DLG_INVALID
        }
    }

    /**
     * The defaults read the live setting, so a call with no arguments checks the current state.
     * The first failing condition wins: lens, then long exposure, then burst. For example, a long
     * exposure with burst returns FLASH_UNABLE_FOR_LONG_EXPOSURE.
     */
    private fun getKeyDialogForFlash(
        cameraId: CameraInfo.CameraId = setting.currentCameraId,
        shutterSpeed: ShutterSpeed = setting.get(CameraSettings.SHUTTER_SPEED),
        driveMode: DriveMode = setting.get(CameraSettings.DRIVE_MODE)
    ): DialogId {
        if (!Flash.isSupported(cameraId)) {
            return DialogId.FLASH_UNABLE_FOR_CURRENT_LENS
        }
        if (shutterSpeed.isLongExposure) {
            return DialogId.FLASH_UNABLE_FOR_LONG_EXPOSURE
        }
        if (driveMode.isBurstMode) {
            return DialogId.FLASH_UNABLE_FOR_CONTINUOUS_SHOOTING
        }
        return DialogId.DLG_INVALID
    }

    private fun getKeyDialogForAspectRatio(): DialogId {
        // Only plain RAW restricts the aspect ratio key; RAW_JPEG does not.
        if (setting.get(CameraSettings.PHOTO_FORMAT) == PhotoFormat.RAW) {
            return DialogId.RESTRICT_PHOTOFORMAT_PHOTO_RESOLUTION
        }
        return DialogId.DLG_INVALID
    }

    private fun getKeyDialogForPhotoFormat(): DialogId {
        // checkKey uses this same burst condition for PHOTO_FORMAT, but only after the RAW
        // capability check has passed.
        if (setting.get(CameraSettings.DRIVE_MODE).isBurstMode) {
            return DialogId.PHOTOFORMAT_UNABLE_FOR_CONTINUOUS_SHOOTING
        }
        return DialogId.DLG_INVALID
    }

    /**
     * Get restriction dialog ID when change the setting to this value.
     */
    fun getValueRestrictionDialogId(value: UserSettingValue): DialogId {
        // Only these four value types can carry a dialog; every other value gets DLG_INVALID.
        return when (value) {
            is Hdr -> getDialog(value)
            is DriveMode -> getDialog(value)
            is AspectRatio -> getDialog(value)
            is PhotoFormat -> getDialog(value)
            else -> DialogId.DLG_INVALID
        }
    }

    private fun getDialog(targetValue: Hdr): DialogId {
        // Only HDR_ON can be restricted, and only while the drive mode is a burst mode.
        if (targetValue == Hdr.HDR_ON) {
            if (setting.get(CameraSettings.DRIVE_MODE).isBurstMode) {
                return DialogId.HDR_UNABLE_FOR_CONTINUOUS_SHOOTING
            }
        }
        return DialogId.DLG_INVALID
    }

    private fun getDialog(targetValue: DriveMode): DialogId {
        // The lens check runs first, so a burst value the camera does not support reports the lens
        // dialog even when the format is also RAW.
        if (targetValue.isBurstMode && DriveMode.isSupportedValue(
                setting.currentCameraId,
                targetValue
            ).not()
        ) {
            return DialogId.BURST_HIGH_UNNABLE_FOR_CURRENT_LENS
        }
        // Burst is refused while either RAW-based format is selected; JPEG passes.
        if (targetValue.isBurstMode &&
            (setting.get(CameraSettings.PHOTO_FORMAT) == PhotoFormat.RAW ||
                    setting.get(CameraSettings.PHOTO_FORMAT) == PhotoFormat.RAW_JPEG)
        ) {
            return DialogId.CONTINUOUS_SHOOTING_UNNABLE_FOR_CURRENT_PHOTOFORMAT
        }
        return DialogId.DLG_INVALID
    }

    private fun getDialog(targetValue: AspectRatio): DialogId {
        // With RAW selected, only FOUR_TO_THREE passes. With any other format, every ratio passes.
        if (setting.get(CameraSettings.PHOTO_FORMAT) == PhotoFormat.RAW &&
            targetValue != AspectRatio.FOUR_TO_THREE
        ) {
            return DialogId.RESTRICT_PHOTOFORMAT_PHOTO_RESOLUTION
        }
        return DialogId.DLG_INVALID
    }

    private fun getDialog(targetValue: PhotoFormat): DialogId {
        // This mirrors the aspect ratio rule from the other side: RAW is refused unless the ratio
        // is FOUR_TO_THREE, and RAW_JPEG always passes.
        if (setting.get(CameraSettings.ASPECT_RATIO) != AspectRatio.FOUR_TO_THREE &&
            targetValue == PhotoFormat.RAW
        ) {
            return DialogId.PHOTOFORMAT_UNABLE_FOR_CURRENT_ASPECT_RATIO
        }
        return DialogId.DLG_INVALID
    }
}

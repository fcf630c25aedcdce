/*
 * Keeps a CameraProSetting consistent when the app resumes, the camera changes or the capturing
 * mode changes. Each handler reads values stored under the previous mode and camera id through the
 * three-key accessor and compares them with the values for the current mode and id. It then writes
 * the results through the single-key accessor. The camera and mode handlers return the setting key
 * names they report as changed.
 */
package com.velnenor.photopro.setting

import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.configuration.parameters.DisplayMode
import com.velnenor.photopro.configuration.parameters.Flash
import com.velnenor.photopro.configuration.parameters.FocusDistance
import com.velnenor.photopro.configuration.parameters.FocusMode
import com.velnenor.photopro.configuration.parameters.Hdr
import com.velnenor.photopro.configuration.parameters.PhotoFormat
import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.util.capability.PlatformCapability

/**
 * This class has a task of resolving setting value combination conflict.
 */
object CameraProSettingResolver {

    /**
     * Names that onModeChanged reports as changed on every mode switch; nothing in this object
     * writes these two settings itself.
     */
    private val resetOnModeChangeSettingKeys: List<String> = listOf(
        CameraSettings.AUTO_EXPOSURE_LOCK.name,
        CameraSettings.ZOOM_RATIO.name
    )

    /**
     * On resume, a flash value of LED_ON falls back to the flash default; any other flash value is
     * left as it is.
     */
    @JvmStatic
    fun onResume(setting: CameraProSetting) {
        if (setting[CameraSettings.FLASH] === Flash.LED_ON) {
            setting[CameraSettings.FLASH] = Flash.getDefaultValue()
        }
    }

    /**
     * Resolve setting conflict triggered by the camera id change.
     *
     * @return Key list of the camera settings which have been changed to default.
     */
    @JvmStatic
    fun onCameraChanged(
        setting: CameraProSetting,
        previousMode: CapturingMode,
        previousId: CameraInfo.CameraId
    ): List<String> {
        val changedSettingKeys = ArrayList<String>()
        val currentMode = setting[CommonSettings.CAPTURING_MODE]
        val currentId = setting.currentCameraId
        // Runs before the two resets so that carried-over values are in place first; the keys it
        // writes are not added to the returned list.
        overwriteValueDifferentSettings(setting, previousMode, currentMode, previousId, currentId)
        // Focus distance is reset on every camera change whenever the current mode and id hold a
        // non-default distance.
        if (resetFocusDistance(setting, currentMode, currentId)) {
            changedSettingKeys.add(CameraSettings.FOCUS_DISTANCE.name)
        }
        if (resetPhotoFormat(setting, currentMode, currentId)) {
            changedSettingKeys.add(CameraSettings.PHOTO_FORMAT.name)
        }
        return changedSettingKeys
    }

    /**
     * Adjust current settings value in consideration of previous settings.
     */
    private fun overwriteValueDifferentSettings(
        setting: CameraProSetting,
        previousMode: CapturingMode,
        currentMode: CapturingMode,
        previousId: CameraInfo.CameraId,
        currentId: CameraInfo.CameraId
    ) {
        // Walks every camera setting key; shouldTakeOver decides, per key, whether the previous
        // value follows across this mode and id change.
        for (key in CameraSettings.getAllKeySet()) {
            if (CameraProSetting.shouldTakeOver(
                    previousMode,
                    currentMode,
                    previousId,
                    currentId,
                    key
                )
            ) {
                val previousValue = setting[previousMode, previousId, key]
                val currentValue = setting[currentMode, currentId, key]
                // Compares by equals and writes only on a difference, so equal values cause no
                // write.
                if (previousValue != currentValue) {
                    setting[key] = previousValue
                }
            }
        }
    }

    /**
     * Change the focus distance to the default value in case it differs from the default.
     *
     * @return true if changed, otherwise false.
     */
    private fun resetFocusDistance(
        setting: CameraProSetting,
        currentMode: CapturingMode,
        currentId: CameraInfo.CameraId
    ): Boolean {
        val settingValue = FocusDistance.getDefaultDistance()
        // A distance stored for the current mode and id that differs from getDefaultDistance() is
        // replaced, and true is returned; an equal value returns false with no write.
        if (setting[currentMode, currentId, CameraSettings.FOCUS_DISTANCE] != settingValue) {
            setting[CameraSettings.FOCUS_DISTANCE] = settingValue
        } else {
            return false
        }
        return true
    }

    /**
     * Change the photo format to JPEG in case an opened camera doesn't support RAW image.
     *
     * @return true if changed, otherwise false.
     */
    private fun resetPhotoFormat(
        setting: CameraProSetting,
        currentMode: CapturingMode,
        currentId: CameraInfo.CameraId
    ): Boolean {
        var isChanged = false
        // Acts only when the capability check yields exactly false; it then writes JPEG and
        // reports a change even if JPEG was already selected.
        if (PlatformCapability.isRawCaptureSupported(currentId) === false) {
            setting[CameraSettings.PHOTO_FORMAT] = PhotoFormat.JPEG
            isChanged = true
        }
        return isChanged
    }

    @JvmStatic
    fun onModeChanged(
        setting: CameraProSetting,
        previousMode: CapturingMode,
        previousId: CameraInfo.CameraId
    ): List<String> {
        val changedSettingKeys = ArrayList<String>()
        val currentMode = setting[CommonSettings.CAPTURING_MODE]
        val currentId = setting.currentCameraId
        // Focus mode is handled before focus distance, and HDR after flash; overwriteHdrIfNeeded
        // reads the photo format as it stands when it runs.
        overwriteFocusMode(setting, previousMode, previousId, currentMode, currentId)
        overwriteFocusDistance(setting, previousMode, previousId, currentMode, currentId)
        overwriteFlashIfNeeded(setting, previousMode, previousId, currentMode, currentId)
        overwriteHdrIfNeeded(setting, currentMode, currentId)
        // Display mode always takes the value stored for the previous mode and id.
        overwriteDisplayMode(setting, previousMode, previousId)
        // Both keys are reported on every mode change, whether or not their values differ.
        changedSettingKeys.addAll(resetOnModeChangeSettingKeys)
        return changedSettingKeys
    }

    @JvmStatic
    fun isResetFocusDistance(
        setting: CameraProSetting,
        previousMode: CapturingMode,
        previousId: CameraInfo.CameraId
    ): Boolean {
        // The current mode is fixed to MR here rather than read from the setting, so the check
        // compares the previous mode and id with MR on the current camera.
        val currentMode = CapturingMode.MR
        val currentId = setting.currentCameraId
        // True when the focus mode differs between those two, or when the camera id is not the
        // same instance; for example, the same focus mode with a new camera id still yields true.
        return setting[previousMode, previousId, CameraSettings.FOCUS_MODE] !=
            setting[currentMode, currentId, CameraSettings.FOCUS_MODE] || previousId !== currentId
    }

    private fun overwriteFocusMode(
        setting: CameraProSetting,
        previousMode: CapturingMode,
        previousId: CameraInfo.CameraId,
        currentMode: CapturingMode,
        currentId: CameraInfo.CameraId
    ) {
        val previousFocusMode =
            setting[previousMode, previousId, CameraSettings.FOCUS_MODE] as FocusMode
        val currentFocusMode =
            setting[currentMode, currentId, CameraSettings.FOCUS_MODE] as FocusMode
        // The condition reduces to this: the previous focus mode is not AF and the current one is
        // AF. Only then is the current mode's focus mode written through the single-key accessor.
        if (!(previousFocusMode.isAf || currentFocusMode.isAf.not())) {
            setting[CameraSettings.FOCUS_MODE] = currentFocusMode
        }
    }

    private fun overwriteFocusDistance(
        setting: CameraProSetting,
        previousMode: CapturingMode,
        previousId: CameraInfo.CameraId,
        currentMode: CapturingMode,
        currentId: CameraInfo.CameraId
    ) {
        val previousFocusMode =
            setting[previousMode, previousId, CameraSettings.FOCUS_MODE] as FocusMode
        val currentFocusMode =
            setting[currentMode, currentId, CameraSettings.FOCUS_MODE] as FocusMode
        val focusDistance: Float? =
            setting[previousMode, previousId, CameraSettings.FOCUS_DISTANCE] as Float
        // The previous focus distance carries over only when both the focus mode and the camera id
        // are the identical instances; otherwise the key's declared default is written.
        if (previousFocusMode === currentFocusMode && previousId === currentId) {
            setting[CameraSettings.FOCUS_DISTANCE] = focusDistance
        } else {
            setting[CameraSettings.FOCUS_DISTANCE] =
                CameraSettings.FOCUS_DISTANCE.default as Float?
        }
    }

    private fun overwriteFlashIfNeeded(
        setting: CameraProSetting,
        previousMode: CapturingMode,
        previousId: CameraInfo.CameraId,
        currentMode: CapturingMode,
        currentId: CameraInfo.CameraId
    ) {
        // Mode changes into or out of MR leave the flash untouched.
        if (currentMode === CapturingMode.MR || previousMode === CapturingMode.MR) {
            return
        }
        val previousFlashValue = setting[previousMode, previousId, CameraSettings.FLASH] as Flash
        val currentFlashValue = setting[currentMode, currentId, CameraSettings.FLASH] as Flash
        // When exactly one side is OFF, OFF is written. Previous LED_ON with current OFF writes
        // OFF, and previous OFF with current LED_ON also writes the previous OFF. When both are
        // OFF or both are non-OFF, nothing is written.
        if (previousFlashValue !== Flash.OFF && currentFlashValue === Flash.OFF) {
            setting[CameraSettings.FLASH] = currentFlashValue
        } else if (previousFlashValue === Flash.OFF && currentFlashValue !== Flash.OFF) {
            setting[CameraSettings.FLASH] = previousFlashValue
        }
    }

    private fun overwriteHdrIfNeeded(
        setting: CameraProSetting,
        currentMode: CapturingMode,
        currentId: CameraInfo.CameraId
    ) {
        // HDR is read for the current mode and id, while the photo format comes from the
        // single-key accessor.
        val hdr = setting[currentMode, currentId, CameraSettings.HDR] as Hdr
        // RAW output in either form turns HDR_ON into DRO_HDR_OFF and AUTO into DRO_ON; other HDR
        // values, and non-RAW formats, are left alone.
        if (hdr === Hdr.HDR_ON &&
            (
                setting[CameraSettings.PHOTO_FORMAT] === PhotoFormat.RAW ||
                    setting[CameraSettings.PHOTO_FORMAT] as PhotoFormat === PhotoFormat.RAW_JPEG
                )
        ) {
            setting[CameraSettings.HDR] = Hdr.DRO_HDR_OFF
        } else if (hdr === Hdr.AUTO &&
            (
                setting[CameraSettings.PHOTO_FORMAT] === PhotoFormat.RAW ||
                    setting[CameraSettings.PHOTO_FORMAT] === PhotoFormat.RAW_JPEG
                )
        ) {
            setting[CameraSettings.HDR] = Hdr.DRO_ON
        }
    }

    private fun overwriteDisplayMode(
        setting: CameraProSetting,
        previousMode: CapturingMode,
        previousId: CameraInfo.CameraId
    ) {
        val displayMode = setting[previousMode, previousId, CameraSettings.DISPLAY_MODE] as
            DisplayMode
        setting[CameraSettings.DISPLAY_MODE] = displayMode
    }
}

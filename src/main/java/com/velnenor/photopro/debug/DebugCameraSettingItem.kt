/*
 * Describes one row of the debug settings list, where type holds one of the companion constants
 * and decides which nullable field the adapter reads. GROUP rows use only categoryResId.
 */
package com.velnenor.photopro.debug

import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.configuration.parameters.DisplayMode
import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.view.setting.settingitem.CameraSettingItem

data class DebugCameraSettingItem(val type: Int,
                                  val categoryResId: Int,
                                  val item: CameraSettingItem? = null,
                                  val capturingMode: CapturingMode? = null,
                                  val cameraId: CameraInfo.CameraId? = null,
                                  val displayMode: DisplayMode? = null) {

    /**
     * Row kinds matched against type; the adapter draws GROUP rows with the header layout and
     * every other kind with the setting layout.
     */
    companion object {
        const val GROUP = 0
        const val SETTING_ITEM = 1
        const val CAPTURING_MODE = 2
        const val CAMERA_ID = 3
        const val DISPLAY_MODE = 4
    }
}

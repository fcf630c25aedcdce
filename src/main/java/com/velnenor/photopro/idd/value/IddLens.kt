/*
 * Renders a camera id as a lens label: WIDE, TELE and ULTRA_WIDE each map to a fixed string, and
 * any other id gives "UNKNOWN".
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.device.CameraInfo

class IddLens(val value: CameraInfo.CameraId): IddSettingValue {

    override fun toString(): String {
        return when (value) {
            CameraInfo.CameraId.WIDE -> "24MM_F17"
            CameraInfo.CameraId.TELE -> "70MM_F24"
            CameraInfo.CameraId.ULTRA_WIDE -> "16MM_F22"
            else -> "UNKNOWN"
        }
    }
}

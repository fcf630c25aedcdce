package com.velnenor.photopro.idd.value

import com.velnenor.photopro.device.CameraDeviceHandler

enum class IddErrorType {
    FAILED_TO_OPEN,
    OTHER,
    ERROR_CAMERA_DEVICE,
    ERROR_CAMERA_DISABLED,
    ERROR_CAMERA_IN_USE,
    ERROR_CAMERA_SERVICE,
    ERROR_MAX_CAMERAS_IN_USE,
    ERROR_ON_CAMERA_DISCONNECTION,
    ERROR_ON_CAPTURE_FAILED,
    ERROR_ON_CONFIGURE_FAILED,
    ;

    companion object {
        /**
         * Because this when is an expression, it must cover every ErrorReason, and a new reason
         * will not compile until it is mapped here. This mapping never produces FAILED_TO_OPEN
         * or the ERROR_ON_* values.
         */
        @JvmStatic
        fun valueOf(value: CameraDeviceHandler.ErrorReason): IddErrorType = when(value) {
            CameraDeviceHandler.ErrorReason.ERROR_CAMERA_DEVICES -> ERROR_CAMERA_DEVICE
            CameraDeviceHandler.ErrorReason.ERROR_CAMERA_DISABLED -> ERROR_CAMERA_DISABLED
            CameraDeviceHandler.ErrorReason.ERROR_CAMERA_IN_USE -> ERROR_CAMERA_IN_USE
            CameraDeviceHandler.ErrorReason.ERROR_CAMERA_SERVICE -> ERROR_CAMERA_SERVICE
            CameraDeviceHandler.ErrorReason.ERROR_MAX_CAMERAS_IN_USE -> ERROR_MAX_CAMERAS_IN_USE
            CameraDeviceHandler.ErrorReason.ERROR_UNKNOWN -> OTHER
        }
    }
}

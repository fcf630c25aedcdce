/*
 * Records a camera-not-available error as an IDD event and turns it into a PhotoPro probe message.
 * Callers create it, with launcher and mode read from IddContext at construction time, then chain
 * action, reason and camera to fill the fields. After that they call getProbeEvent for the probe
 * message or getProbeDump for a text log. The private mappers convert the app's enums to the
 * probe's enums and fall back to OTHER or UNKNOWN.
 */
package com.velnenor.photopro.idd.event

import com.sonyericsson.idd.probe.android.camera.PhotoPro
import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.idd.value.IddErrorReason
import com.velnenor.photopro.idd.value.IddErrorType
import com.velnenor.photopro.idd.value.IddLauncher
import com.velnenor.photopro.idd.value.IddMode

import java.util.EnumSet

/**
 * Fields are mutable so the chaining setters can change them after construction, and
 * isCameraAvailable stays false until camera() is called.
 */
data class IddErrorEvent(
    override val type: String = "CAMERA_NOT_AVAILABLE",
    override var launchedBy: IddLauncher = IddContext.launchedBy,
    override var mode: IddMode = IddContext.mode,
    var action: IddErrorType = IddErrorType.OTHER,
    var reason: IddErrorReason = IddErrorReason.UNKNOWN,
    var isCameraAvailable: Boolean = false
) : IddBaseEvent {
    companion object {
        /**
         * Only these lens ids count as available, and any other CameraInfo.CameraId makes
         * isCameraAvailable false.
         */
        private val AVAILABLE_CAMERA_ID = EnumSet.of(
            CameraInfo.CameraId.TELE,
            CameraInfo.CameraId.WIDE,
            CameraInfo.CameraId.ULTRA_WIDE
        )
    }

    /**
     * Each setter returns this through apply, so calls chain, as in
     * IddErrorEvent().action(...).reason(...).camera(...).
     */
    fun action(value: IddErrorType) = apply { action = value }

    fun reason(value: IddErrorReason) = apply { this.reason = value }

    /**
     * camera(CameraId.WIDE) sets true, while a later call with an id outside the set resets it to
     * false.
     */
    fun camera(value: CameraInfo.CameraId) = apply { isCameraAvailable = AVAILABLE_CAMERA_ID.contains(value) }

    // Falls back to an empty event when building fails.
    override fun getProbeEvent(): PhotoPro.PhotoProCameraNotAvailable =
        try {
            // Each enum field goes through a private mapper before being set, and launchedBy and
            // mode go through getProbeLaunchBy and getProbeMode.
            PhotoPro.PhotoProCameraNotAvailable.newBuilder()
                .setLaunchedBy(getProbeLaunchBy())
                .setMode(getProbeMode())
                .setAction(getProbeAction(action))
                .setReason(getProbeReason(reason))
                .setIsCameraAvailable(isCameraAvailable)
                .build()
        } catch (e: Exception) {
            // The fallback message holds none of this event's fields.
            PhotoPro.PhotoProCameraNotAvailable.newBuilder().build()
        }

    /**
     * Prints each field on its own line between start and end markers, and it includes type, which
     * the probe message does not carry.
     */
    override fun getProbeDump(): String =
        "\nIDD: start" +
            "\nIDD: type: $type" +
            "\nIDD: launchedBy: $launchedBy" +
            "\nIDD: mode: $mode" +
            "\nIDD: action: $action" +
            "\nIDD: reason: $reason" +
            "\nIDD: isCameraAvailable: $isCameraAvailable" +
            "\nIDD: end"

    /**
     * The parameter is nullable, and both null and any unlisted value map to OTHER. A new
     * IddErrorType needs its own branch here, or it is reported as OTHER.
     */
    private fun getProbeAction(action: IddErrorType?): PhotoPro.PhotoProCameraNotAvailable.ErrorType =
        action?.run {
            when (this) {
                IddErrorType.FAILED_TO_OPEN -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.FAILED_TO_OPEN
                IddErrorType.ERROR_CAMERA_DEVICE -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.ERROR_CAMERA_DEVICE
                IddErrorType.ERROR_CAMERA_DISABLED -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.ERROR_CAMERA_DISABLED
                IddErrorType.ERROR_CAMERA_IN_USE -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.ERROR_CAMERA_IN_USE
                IddErrorType.ERROR_CAMERA_SERVICE -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.ERROR_CAMERA_SERVICE
                IddErrorType.ERROR_MAX_CAMERAS_IN_USE -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.ERROR_MAX_CAMERAS_IN_USE
                IddErrorType.ERROR_ON_CAMERA_DISCONNECTION -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.ERROR_ON_CAMERA_DISCONNECTION
                IddErrorType.ERROR_ON_CAPTURE_FAILED -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.ERROR_ON_CAPTURE_FAILED
                IddErrorType.ERROR_ON_CONFIGURE_FAILED -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.ERROR_ON_CONFIGURE_FAILED
                else -> PhotoPro.PhotoProCameraNotAvailable.ErrorType.OTHER
            }
        } ?: PhotoPro.PhotoProCameraNotAvailable.ErrorType.OTHER

    /**
     * Four reasons map one to one, and anything else, including null, becomes UNKNOWN.
     */
    private fun getProbeReason(reason: IddErrorReason?): PhotoPro.PhotoProCameraNotAvailable.ErrorReason =
        reason?.run {
            when (this) {
                IddErrorReason.LAUNCH_RESUME_TIMEOUT -> PhotoPro.PhotoProCameraNotAvailable.ErrorReason.LAUNCH_RESUME_TIMEOUT
                IddErrorReason.SWITCH_RESUME_TIMEOUT -> PhotoPro.PhotoProCameraNotAvailable.ErrorReason.SWITCH_RESUME_TIMEOUT
                IddErrorReason.RECORDING_ERROR -> PhotoPro.PhotoProCameraNotAvailable.ErrorReason.RECORDING_ERROR
                IddErrorReason.DEVICE_ERROR -> PhotoPro.PhotoProCameraNotAvailable.ErrorReason.DEVICE_ERROR
                else -> PhotoPro.PhotoProCameraNotAvailable.ErrorReason.UNKNOWN
            }
        } ?: PhotoPro.PhotoProCameraNotAvailable.ErrorReason.UNKNOWN
}

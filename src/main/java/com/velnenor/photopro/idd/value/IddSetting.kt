/*
 * Holds one snapshot of camera settings, with each setting wrapped in its own Idd value type. The
 * primary constructor can build a partial snapshot in which unset fields stay null. The secondary
 * constructor builds a complete snapshot from a CameraSettingsHolder. All properties are var, so a
 * snapshot can be changed after it is built.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.setting.CameraSettingsHolder

/**
 * All 32 properties default to null, so callers can name only the settings they need. As a data
 * class, its equals, hashCode and copy cover every one of them.
 */
data class IddSetting(
        var ael: IddAel? = null,
        var afOn: IddAfOn? = null,
        var aspectRatio: IddAspectRatio? = null,
        var audioSignals: IddAudioSignals? = null,
        var destinationToSave: IddDestinationToSave? = null,
        var disp: IddDisp? = null,
        var driveMode: IddDriveMode? = null,
        var ev: IddEv? = null,
        var faceDetectionEyeAf: IddFaceDetectionEyeAf? = null,
        var flash: IddFlash? = null,
        var focusArea: IddFocusArea? = null,
        var focusMode: IddFocusMode? = null,
        var geoTag: IddGeoTag? = null,
        var burstFeedback: IddBurstFeedback? = null,
        var gridLine: IddGridLine? = null,
        var hdrDro: IddHdrDro? = null,
        var lens: IddLens? = null,
        var lensCorrection: IddLensCorrection? = null,
        var lock: IddLock? = null,
        var iso: IddIso? = null,
        var metering: IddMetering? = null,
        var shutterSpeed: IddShutterSpeed? = null,
        var softSkin: IddSoftSkin? = null,
        var touchToAdjust: IddTouchToAdjust? = null,
        var volumeKey: IddVolumeKey? = null,
        var whiteBalance: IddWhiteBalance? = null,
        var focusFrameColor: IddFocusFrameColor? = null,
        var fileFormat: IddFileFormat? = null,
        var resolution: IddResolution? = null,
        var layoutMode: IddMode? = null,
        var whiteBalanceAB: IddWhiteBalanceAB? = null,
        var whiteBalanceGm: IddWhiteBalanceGm? = null
) {
    /**
     * Arguments are positional, so their order must follow the primary constructor's parameter
     * order. Every field comes out non-null. lock is fixed to IddLock.OFF and is not read from the
     * holder. abGm must have at least two entries: index 0 feeds the AB white balance and index 1
     * feeds the Gm white balance.
     */
    constructor(value: CameraSettingsHolder) : this(
            IddAel(value.autoExposureLock),
            IddAfOn(value.autoFocusLock),
            IddAspectRatio(value.aspectRatio),
            IddAudioSignals(value.shutterSound),
            IddDestinationToSave(value.saveDestination),
            IddDisp(value.displayMode),
            IddDriveMode(value.driveMode),
            IddEv(value.ev),
            IddFaceDetectionEyeAf(value.faceDetection),
            IddFlash(value.flash),
            IddFocusArea(value.focusArea),
            IddFocusMode(value.focusMode),
            IddGeoTag(value.geotag),
            IddBurstFeedback(value.burstFeedback),
            IddGridLine(value.gridLine),
            IddHdrDro(value.hdr),
            IddLens(value.cameraId),
            IddLensCorrection(value.distortionCorrection),
            IddLock.OFF,
            IddIso(value.iso),
            IddMetering(value.metering),
            IddShutterSpeed(value.shutterSpeed),
            IddSoftSkin(value.backSoftSkin),
            IddTouchToAdjust(value.touchIntention),
            IddVolumeKey(value.volumeKey),
            IddWhiteBalance(value.whiteBalance),
            IddFocusFrameColor(value.focusFrameColor),
            IddFileFormat(value.photoFormat),
            IddResolution(value.resolution),
            IddMode.Wrapper(value.capturingMode.layoutMode),
            IddWhiteBalanceAB(value.abGm[0]),
            IddWhiteBalanceGm(value.abGm[1])
    )
}

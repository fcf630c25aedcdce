/*
 * Wraps a setting's current value in a typed reporting object, chosen by the runtime type of the
 * value and not by its key. The companion valueOf is the single entry point. It uses the key only
 * as a fallback for a value with no dedicated type, which here is just the zoom ratio. Each call
 * builds one new wrapper. Most wrappers keep the value, but the horizontal level, reset and
 * tutorial wrappers are built without it.
 */
package com.velnenor.photopro.idd.value

import com.velnenor.photopro.configuration.parameters.AspectRatio
import com.velnenor.photopro.configuration.parameters.AutoExposureLock
import com.velnenor.photopro.configuration.parameters.AutoFocusLock
import com.velnenor.photopro.configuration.parameters.AwbPriority
import com.velnenor.photopro.configuration.parameters.BackSoftSkin
import com.velnenor.photopro.configuration.parameters.Bokeh
import com.velnenor.photopro.configuration.parameters.BurstFeedback
import com.velnenor.photopro.configuration.parameters.CapturingMode
import com.velnenor.photopro.configuration.parameters.DestinationToSave
import com.velnenor.photopro.configuration.parameters.DisplayMode
import com.velnenor.photopro.configuration.parameters.DistortionCorrection
import com.velnenor.photopro.configuration.parameters.DriveMode
import com.velnenor.photopro.configuration.parameters.Ev
import com.velnenor.photopro.configuration.parameters.FaceDetection
import com.velnenor.photopro.configuration.parameters.FaultDetection
import com.velnenor.photopro.configuration.parameters.Flash
import com.velnenor.photopro.configuration.parameters.FocusArea
import com.velnenor.photopro.configuration.parameters.FocusFrameColor
import com.velnenor.photopro.configuration.parameters.FocusMode
import com.velnenor.photopro.configuration.parameters.Geotag
import com.velnenor.photopro.configuration.parameters.GridLine
import com.velnenor.photopro.configuration.parameters.Hdr
import com.velnenor.photopro.configuration.parameters.HorizontalLevelCalibration
import com.velnenor.photopro.configuration.parameters.Iso
import com.velnenor.photopro.configuration.parameters.Metering
import com.velnenor.photopro.configuration.parameters.PhotoFormat
import com.velnenor.photopro.configuration.parameters.ResetSettings
import com.velnenor.photopro.configuration.parameters.Resolution
import com.velnenor.photopro.configuration.parameters.ShutterSound
import com.velnenor.photopro.configuration.parameters.ShutterSpeed
import com.velnenor.photopro.configuration.parameters.ShutterTrigger
import com.velnenor.photopro.configuration.parameters.TouchIntention
import com.velnenor.photopro.configuration.parameters.Tutorial
import com.velnenor.photopro.configuration.parameters.VolumeKey
import com.velnenor.photopro.configuration.parameters.WhiteBalance
import com.velnenor.photopro.device.CameraInfo
import com.velnenor.photopro.idd.core.IddString
import com.velnenor.photopro.setting.CameraSettings
import com.velnenor.photopro.setting.SettingKey

/**
 * Each wrapper returned below is also an IddString, so it can be used wherever that interface is
 * expected.
 */
interface IddSettingValue : IddString {
    companion object {
        /**
         * Branches are tested from top to bottom and the first matching type wins, so a value that
         * implements two of these types gets the earlier wrapper. The key is not consulted while
         * any type matches. For example, valueOf(CameraSettings.ISO, isoValue) returns
         * IddIso(isoValue) from the type check alone.
         */
        fun <T> valueOf(key: SettingKey.Key<T>, value: T): IddSettingValue = when (value) {
            is AutoExposureLock -> IddAel(value)
            is AutoFocusLock -> IddAfOn(value)
            is AspectRatio -> IddAspectRatio(value)
            is ShutterSound -> IddAudioSignals(value)
            is DestinationToSave -> IddDestinationToSave(value)
            is DisplayMode -> IddDisp(value)
            is DriveMode -> IddDriveMode(value)
            is Ev -> IddEv(value)
            is FaceDetection -> IddFaceDetectionEyeAf(value)
            is Flash -> IddFlash(value)
            is FocusArea -> IddFocusArea(value)
            is FocusMode -> IddFocusMode(value)
            is Geotag -> IddGeoTag(value)
            is BurstFeedback -> IddBurstFeedback(value)
            is GridLine -> IddGridLine(value)
            is Hdr -> IddHdrDro(value)
            is HorizontalLevelCalibration -> IddHorizontalLevelMeter()
            is CameraInfo.CameraId -> IddLens(value)
            is DistortionCorrection -> IddLensCorrection(value)
            is Iso -> IddIso(value)
            is Metering -> IddMetering(value)
            is CapturingMode -> IddMode.Wrapper(value)
            is ShutterSpeed -> IddShutterSpeed(value)
            is BackSoftSkin -> IddSoftSkin(value)
            is ResetSettings -> IddReset()
            is TouchIntention -> IddTouchToAdjust(value)
            is Tutorial -> IddTutorial()
            is VolumeKey -> IddVolumeKey(value)
            is WhiteBalance -> IddWhiteBalance(value)
            is FocusFrameColor -> IddFocusFrameColor(value)
            is PhotoFormat -> IddFileFormat(value)
            is FaultDetection -> IddFaultDetection(value)
            is AwbPriority -> IddAwbPriority(value)
            is Bokeh -> IddBokeh(value)
            is ShutterTrigger -> IddShutterTrigger(value)
            is Resolution -> IddResolution(value)
            else -> when (key) {
                // This branch is reached only when the value matched none of the types above. A
                // zoom ratio arrives as a plain Float, so 2.0f under ZOOM_RATIO becomes
                // IddZoomRatio(2.0f). Any other unmatched key throws IllegalArgumentException
                // without a message.
                CameraSettings.ZOOM_RATIO -> IddZoomRatio(value as Float)
                else -> throw IllegalArgumentException()
            }
        }
    }
}

/*
 * Holds the mutable camera state gathered for a capture, and its setters turn raw device values
 * such as ints, floats and recognition results into Idd value types. Most setters replace a field
 * with a new value object, but the two object-tracking setters change the existing object in
 * place. Call startAfDoneKeepingTimeMeasurement before stopAfDoneKeepingTimeMeasurement so that
 * the elapsed time has a real start.
 */
package com.velnenor.photopro.idd.value

import android.os.SystemClock
import com.velnenor.photopro.device.CaptureResultNotifier
import com.velnenor.photopro.idd.core.IddExclude

data class IddEnvironment(
    var afDoneKeepingTime: IddAfDoneKeepingTime = IddAfDoneKeepingTime.NOT_TARGET,
    var autoShutterSpeed: Int? = null,
    var assistSelfTimer: Int = 0,
    var captureTrigger: IddCaptureTrigger = IddCaptureTrigger.CAMERA_KEY,
    var faceNum: IddFaceNum = IddFaceNum(),
    var faceRectType: IddFaceRectType? = null,
    var isEyeDetected: Boolean = false,
    var isFlashIndicate: Boolean = false,
    var manualBurst: IddManualBurst = IddManualBurst(),
    var orientation: IddOrientation = IddOrientation.ORIENTATION_0,
    var objectTracking: IddObjectTracking = IddObjectTracking(),
    var recognizedScene: IddRecognizedScene? = null,
    var zoom: IddZoom = IddZoom()
) {
    // Start time of the AF-done measurement, kept outside the data class properties
    private val internal = AfDoneTimer()

    /**
     * The timer is not a primary-constructor property, so equals, hashCode, toString and copy
     * ignore it, and a copied instance gets a new timer.
     */
    private class AfDoneTimer() : IddExclude {
        var afDoneTime: Long = Long.MAX_VALUE
    }

    fun startAfDoneKeepingTimeMeasurement() {
        internal.afDoneTime = SystemClock.uptimeMillis()
    }

    fun stopAfDoneKeepingTimeMeasurement() {
        // The result is the uptime elapsed since start: a start at 1000 and a stop at 1450 give
        // valueOf(450).
        afDoneKeepingTime = IddAfDoneKeepingTime.valueOf(SystemClock.uptimeMillis() - internal.afDoneTime)
    }

    fun setFaceNum(value: Int) {
        faceNum = IddFaceNum(value)
    }

    fun setManualBurst(value: Int) {
        manualBurst = IddManualBurst(value)
    }

    fun setOrientation(value: Int) {
        orientation = IddOrientation.valueOf(value)
    }

    fun setObjectTracking(value: Boolean) {
        // The tracking object is changed in place, so an instance made by copy() shares it.
        objectTracking.isTracking = value
    }

    fun setObjectTrackingEnabled(value: Boolean) {
        objectTracking.isEnabled = value
    }

    fun setRecognizedScene(value: CaptureResultNotifier.SceneRecognitionResult?) {
        // A null result maps to AUTO, and the macro flag takes precedence over any scene mode.
        recognizedScene = value?.let {
            when {
                it.isMacroRange -> IddRecognizedScene.MACRO
                it.sceneMode != null -> IddRecognizedScene.valueOf(it.sceneMode!!)
                else -> IddRecognizedScene.AUTO
            }
        } ?: IddRecognizedScene.AUTO
    }

    fun setDetectedFace(value: CaptureResultNotifier.FaceDetectionResult?) {
        val list = value?.extFaceList
        faceNum = IddFaceNum(list?.size ?: 0)
        val detected = value?.let {
            // An index outside the list gives null, which leaves faceRectType null and
            // isEyeDetected false.
            list?.getOrNull(it.indexOfSelectedFace)
        }
        faceRectType = detected?.let {
            IddFaceRectType.valueOf(it.faceRectType)
        }
        // Both coordinates must be non-negative, so an eye at (-1, 5) counts as not detected.
        isEyeDetected = detected?.eyePosition?.run { (x >=0 && y>=0) } ?: false
    }

    fun setZoom(value: Float) {
        zoom = IddZoom(value)
    }
}

package com.velnenor.photopro

import android.graphics.Point
import android.graphics.Rect

import com.velnenor.photopro.device.CameraParameters
import com.velnenor.photopro.device.CaptureResultNotifier
import com.velnenor.photopro.view.RecognizedScene

/**
 * Interface for camera status notifier.
 */
interface CameraStatusNotifier {
    /**
     * Interface for listeners of updating ss, iso and ev.
     */
    interface SsIsoEvDetectListener {
        /**
         * Notify ISO, SS and EV result.
         *
         * @param ss Shutter speed value
         * @param iso ISO value
         * @param ev Exposure value
         */
        fun onSsIsoEvDetected(ss: Long, iso: Int, ev: Int)
    }

    /**
     * Interface for the listeners to be notified the detected face.
     */
    interface FaceDetectListener {
        /**
         * Notify face detect result.
         *
         * @param detectedFace Detected face info.
         * @param isAfSuccess True if the specified detected face is AF success.
         */
        fun onFaceDetected(detectedFace: DetectedFace?, isAfSuccess: Boolean)

        /**
         * Face detect starting process. May need prepare for new face detected.
         */
        fun onFaceDetectStarted()

        /**
         * Face detect stopping process. May need restore for detected face.
         */
        fun onFaceDetectStopped()
    }

    /**
     * Holds detected face info.
     */
    class DetectedFace(faceDetectionResult: CaptureResultNotifier.FaceDetectionResult) {
        /**
         * Taken from faceNum as reported, not counted from faceList, so the two are not kept in
         * step here.
         */
        val faceCount: Int
        val faceList: ArrayList<ExtFace>
        val selectedFaceIndex: Int

        init {
            faceCount = faceDetectionResult.faceNum
            faceList = ArrayList()
            // Each face is copied into a new ExtFace, but rect and eyePosition are the same Rect
            // and Point objects as in the source result, not copies.
            for (at in faceDetectionResult.extFaceList) {
                val extFaceInfo = ExtFace()
                extFaceInfo.smileScore = at.smileScore
                extFaceInfo.rect = at.rect
                extFaceInfo.eyePosition = at.eyePosition
                extFaceInfo.id = at.id
                extFaceInfo.trackingId = at.trackingId
                extFaceInfo.faceRectType = at.faceRectType
                faceList.add(extFaceInfo)
            }
            // faceList keeps the order of extFaceList, so this reported index refers to that same
            // order.
            selectedFaceIndex = faceDetectionResult.indexOfSelectedFace
        }
    }

    /**
     * Holds extended face info.
     */
    class ExtFace {
        var smileScore = 0
        var rect: Rect? = null
        var eyePosition: Point? = null
        /**
         * -1 marks an id or tracking id that has not been set from a detection result.
         */
        var id = -1
        var trackingId = -1
        var faceRectType: CaptureResultNotifier.FaceRectType = CaptureResultNotifier.FaceRectType.HUMAN_FACE
    }

    /**
     * Interface to handle auto flash status change.
     */
    interface AutoFlashListener {
        /**
         * Invoked when auto flash status changed.
         *
         * @param isFlashRequired true if flash emitting is required.
         */
        fun onAutoFlashChanged(isFlashRequired: Boolean)
    }

    interface DeviceListener {
        fun onDeviceError()
    }

    /**
     * Holds detected scene info.
     */
    class DetectedScene(sceneRecognitionResult: CaptureResultNotifier.SceneRecognitionResult) {
        private val baseSceneIconResId: Int
        private val isMacro: Boolean
        private val conditionIconResId: Int

        /**
         * This is -1 for any stability condition other than MOTION, STABLE or WALK.
         */
        val conditionIconId: Int
            get() = conditionIconResId

        /**
         * A recognized scene icon wins over macro. Only when the base id is 0 or negative does
         * macro range give the macro icon. For example, base 0 with isMacro true gives the macro
         * icon, and base 0 with isMacro false gives -1.
         */
        val sceneIconResId: Int
            get() = if (baseSceneIconResId > 0) {
                baseSceneIconResId
            } else if (isMacro) {
                R.drawable.photopro_header_scene_macro_icn
            } else {
                -1
            }

        init {
            // Icon ids are resolved once at construction, so a DetectedScene is a fixed snapshot
            // of one recognition result.
            val recognizedScene: RecognizedScene = RecognizedScene.create(
                sceneRecognitionResult.sceneMode)
            baseSceneIconResId = recognizedScene.getIconId()
            isMacro = sceneRecognitionResult.isMacroRange
            conditionIconResId = when (sceneRecognitionResult.deviceStabilityCondition) {
                CameraParameters.DeviceStabilityCondition.MOTION -> R.drawable.photopro_header_condition_motion_icn
                CameraParameters.DeviceStabilityCondition.STABLE -> R.drawable.photopro_header_condition_stable_icn
                CameraParameters.DeviceStabilityCondition.WALK -> R.drawable.photopro_header_condition_walk_icn
                else -> -1
            }
        }
    }

    /**
     * Interface for notifying detected the scene.
     */
    interface DetectSceneListener {
        /**
         * Notify detected scene result.
         *
         * @param detectedScene The detected result of recognized scene.
         */
        fun onDetectedSceneChanged(detectedScene: DetectedScene?)
    }

    /**
     * Interface for notifying histogram result.
     */
    interface HistogramUpdateListener {
        /**
         * Called when notifying the histogram result.
         *
         * @param histogram The histogram result to be notified.
         */
        fun onHistogramUpdated(histogram: IntArray)
    }

    /**
     * Interface for notifying the device rotation status.
     */
    interface PoseRotationResultListener {
        /**
         * Notify rotation-related information.
         *
         * @param poseRotationResult device rotation information.
         * @param cameraId camera id
         */
        fun onPoseRotationResultChanged(
                poseRotationResult: CaptureResultNotifier.PoseRotationResult, cameraId: String)
    }

    /**
     * Interface to handle changing crop region.
     */
    interface CropRegionListener {
        /**
         * Called when crop region changed.
         *
         * @param cropRegion The new crop region
         */
        fun onCropRegionChanged(cropRegion: Rect)
    }

    /**
     * Holds bokeh result.
     */
    class BokehResult(result: CaptureResultNotifier.BokehResult) {
        val status: Int
        val quality: Int

        init {
            // Values are read once here, so later changes to the source result are not seen.
            status = result.getStatus()
            quality = result.getQuality()
        }
    }

    /**
     * Interface for notifying detected the bokeh result.
     */
    interface BokehResultListener {
        /**
         * Notify detected bokeh result.
         *
         * @param status The detected bokeh status.
         * @param quality The detected bokeh quality.
         */
        fun onBokehResultChanged(status: Int, quality: Int)
    }
}

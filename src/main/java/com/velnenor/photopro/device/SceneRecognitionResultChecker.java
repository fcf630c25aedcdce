/*
 * Builds a SceneRecognitionResult for each completed result from the scene value, an optional
 * device stability ordinal and the lens focus distance. It posts the result to the callback
 * through mHandler only when one of its three fields differs from mLatestResult. Whether the scene
 * key exists is asked of PlatformCapability once, in the constructor, for the given camera.
 * Results without a scene value are skipped.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import com.velnenor.photopro.util.capability.PlatformCapability;

/**
 * Reports the recognized scene, the device stability and whether the subject is in macro range,
 * each time one of them changes. Without the scene result key of the camera nothing is reported.
 */
public class SceneRecognitionResultChecker extends CaptureResultCheckerBase {
    /** Focus distance in diopters from which the subject counts as macro (10 cm). */
    private static final float MACRO_FOCUS_DISTANCE = 10.0f;
    private final CaptureResultNotifier.SceneRecognitionCallback mCallback;
    private final boolean mIsSceneResultAvailable;
    /**
     * Null until the first post, so the first result with a scene is always posted.
     */
    private CaptureResultNotifier.SceneRecognitionResult mLatestResult;

    public SceneRecognitionResultChecker(Handler handler,
            CaptureResultNotifier.SceneRecognitionCallback callback, CameraInfo.CameraId cameraId) {
        super(handler);
        mCallback = callback;
        // Decided once per instance. When false, checkOnCompleted returns at once for every
        // result.
        mIsSceneResultAvailable = PlatformCapability.isCaptureResultKeyAvailable(cameraId,
                SomcCaptureResultKeys.SONYMOBILE_STATISTICS_SCENE_DETECT_RESULT);
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        if (!mIsSceneResultAvailable) {
            return;
        }
        Integer scene = resultHolder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_STATISTICS_SCENE_DETECT_RESULT);
        if (scene == null) {
            return;
        }
        Integer stability = resultHolder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_STATISTICS_DEVICE_STABILITY);
        Float focusDistance = resultHolder.getLatestValue(CaptureResult.LENS_FOCUS_DISTANCE);

        final CaptureResultNotifier.SceneRecognitionResult result =
                new CaptureResultNotifier.SceneRecognitionResult();
        // The raw scene value goes through CameraParameterConverter.toSceneMode.
        result.sceneMode = CameraParameterConverter.toSceneMode(scene);
        // A missing stability gives null; otherwise the value picks the DeviceStabilityCondition
        // by ordinal.
        result.deviceStabilityCondition = stability == null ? null
                : CameraParameters.DeviceStabilityCondition.values()[stability];
        // LENS_FOCUS_DISTANCE is in diopters (1/m), so larger means nearer. 12.5 (8 cm) counts as
        // macro; 5.0 (20 cm) does not. A missing distance counts as not macro.
        result.isMacroRange = focusDistance != null && focusDistance >= MACRO_FOCUS_DISTANCE;
        // sceneMode and stability are compared with ==. When all three fields match, nothing is
        // posted and mLatestResult is kept.
        if (mLatestResult != null && mLatestResult.sceneMode == result.sceneMode
                && mLatestResult.deviceStabilityCondition == result.deviceStabilityCondition
                && mLatestResult.isMacroRange == result.isMacroRange) {
            return;
        }
        mLatestResult = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onSceneModeChanged(result);
            }
        });
    }
}

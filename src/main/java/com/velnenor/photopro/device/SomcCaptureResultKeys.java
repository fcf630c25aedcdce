package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureResult;

/**
 * Vendor result keys of the camera HAL. A result carries a key only on a camera that lists it in
 * its available result keys (see PlatformCapability.isCaptureResultKeyAvailable).
 */
public class SomcCaptureResultKeys {
    private static final String PREFIX = "com.velnenor.camera.";

    /** True when the zero shutter lag frame is already captured. */
    public static final CaptureResult.Key<Boolean> SONYMOBILE_CONTROL_ZERO_SHUTTER_LAG_CAPTURE =
            new CaptureResult.Key<>(PREFIX + "control.zeroShutterLagCapture", Boolean.class);
    /** Expected capture duration in ns. */
    public static final CaptureResult.Key<Long> SONYMOBILE_CONTROL_CAPTURE_DURATION =
            new CaptureResult.Key<>(PREFIX + "control.captureDuration", Long.class);
    /** 0 low quality burst, 1 full quality burst. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_CONTROL_BURST_QUALITY =
            new CaptureResult.Key<>(PREFIX + "control.burstQuality", Integer.class);
    /** Captured frames and frames of the multi-frame capture. */
    public static final CaptureResult.Key<int[]> SONYMOBILE_CONTROL_FRAME_CAPTURE_PROGRESS =
            new CaptureResult.Key<>(PREFIX + "control.frameCaptureProgress", int[].class);
    public static final CaptureResult.Key<Integer> SONYMOBILE_CONTROL_INTELLIGENT_ACTIVE_STATE =
            new CaptureResult.Key<>(PREFIX + "control.intelligentActiveState", Integer.class);
    public static final CaptureResult.Key<Integer> SONYMOBILE_CONTROL_AF_DRIVE_MODE =
            new CaptureResult.Key<>(PREFIX + "control.afDriveMode", Integer.class);
    public static final CaptureResult.Key<Integer> SONYMOBILE_CONTROL_AF_REGION_MODE =
            new CaptureResult.Key<>(PREFIX + "control.afRegionMode", Integer.class);
    /** Why AF fails: 0 no reason, 1 too near, 2 too dark, 3 low contrast. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_CONTROL_AF_FAILURE_REASON =
            new CaptureResult.Key<>(PREFIX + "control.afFailureReason", Integer.class);
    /** CaptureResultNotifier.WbCustomStatus code, 0 to 3. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_CONTROL_WB_CUSTOM_STATE =
            new CaptureResult.Key<>(PREFIX + "control.wbCustomState", Integer.class);
    public static final CaptureResult.Key<int[]> SONYMOBILE_CONTROL_WB_CUSTOM_RATIO =
            new CaptureResult.Key<>(PREFIX + "control.wbCustomRatio", int[].class);
    /** 0 off, 1 the background is blurred, 2 no subject to set apart. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_LOGICAL_MULTI_CAMERA_BOKEH_STATUS =
            new CaptureResult.Key<>(PREFIX + "logicalMultiCamera.bokehStatus", Integer.class);
    /** How much of the picture the subject fills, in percent. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_LOGICAL_MULTI_CAMERA_BOKEH_QUALITY =
            new CaptureResult.Key<>(PREFIX + "logicalMultiCamera.bokehQuality", Integer.class);
    /** CaptureResultNotifier.FusionStatus ordinal. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_LOGICAL_MULTI_CAMERA_FUSION_STATUS =
            new CaptureResult.Key<>(PREFIX + "logicalMultiCamera.fusionStatus", Integer.class);
    /** CaptureResultNotifier.FusionCondition ordinal. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_LOGICAL_MULTI_CAMERA_FUSION_CONDITION =
            new CaptureResult.Key<>(PREFIX + "logicalMultiCamera.fusionCondition", Integer.class);
    public static final CaptureResult.Key<Long> SONYMOBILE_SENSOR_EXPOSURE_TIME_HINT =
            new CaptureResult.Key<>(PREFIX + "sensor.exposureTimeHint", Long.class);
    public static final CaptureResult.Key<Float> SONYMOBILE_SENSOR_ILLUMINANCE =
            new CaptureResult.Key<>(PREFIX + "sensor.illuminance", Float.class);
    public static final CaptureResult.Key<Integer> SONYMOBILE_SENSOR_SENSITIVITY_HINT =
            new CaptureResult.Key<>(PREFIX + "sensor.sensitivityHint", Integer.class);
    /** Recognized scene, a CameraParameterConverter.SceneMode ordinal. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_STATISTICS_SCENE_DETECT_RESULT =
            new CaptureResult.Key<>(PREFIX + "statistics.sceneDetectResult", Integer.class);
    /** CameraParameters.DeviceStabilityCondition ordinal. */
    public static final CaptureResult.Key<Integer> SONYMOBILE_STATISTICS_DEVICE_STABILITY =
            new CaptureResult.Key<>(PREFIX + "statistics.deviceStability", Integer.class);
    /** Tracked object as left, top, right, bottom on the active array; empty when lost. */
    public static final CaptureResult.Key<int[]> SONYMOBILE_STATISTICS_OBJECT_TRACKING_RECT =
            new CaptureResult.Key<>(PREFIX + "statistics.objectTrackingRect", int[].class);

    /** Smile score of each of the faces (STATISTICS_FACES), 0 to 100. */
    public static final CaptureResult.Key<int[]> STATISTICS_FACE_SMILE_SCORES =
            new CaptureResult.Key<>(PREFIX + "statistics.faceSmileScores", int[].class);
    /** CaptureResultNotifier.FaceRectType ordinal of each of the faces (STATISTICS_FACES). */
    public static final CaptureResult.Key<int[]> STATISTICS_FACE_TYPES =
            new CaptureResult.Key<>(PREFIX + "statistics.faceTypes", int[].class);

    private SomcCaptureResultKeys() {
    }
}

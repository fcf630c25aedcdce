package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;

/**
 * Vendor request keys of the camera HAL. A key can only be set on a camera that lists it in its
 * available request keys (see PlatformCapability.isCaptureRequestKeyAvailable).
 */
public class SomcCaptureRequestKeys {
    private static final String PREFIX = "com.velnenor.camera.";

    /** 1 cancels a prepared snapshot, 2 prepares one. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_SNAPSHOT_PREPARE =
            new CaptureRequest.Key<>(PREFIX + "control.snapshotPrepare", Integer.class);
    /** 1 prepares a burst, 2 ends it. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_PREPARE_BURST_TRIGGER =
            new CaptureRequest.Key<>(PREFIX + "control.prepareBurstTrigger", Integer.class);
    /** 1 starts measuring the custom white balance, 2 stops it. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_WB_CUSTOM_TRIGGER =
            new CaptureRequest.Key<>(PREFIX + "control.wbCustomTrigger", Integer.class);
    /** Custom white balance to apply: a ratio the camera measured (result key wbCustomRatio). */
    public static final CaptureRequest.Key<int[]> CONTROL_WB_CUSTOM_RATIO =
            new CaptureRequest.Key<>(PREFIX + "control.wbCustomRatio", int[].class);
    /** A/B and G/M shift of the white balance, in steps. */
    public static final CaptureRequest.Key<int[]> CONTROL_AWB_COLOR_COMPENSATION_AB_GM =
            new CaptureRequest.Key<>(PREFIX + "control.awbColorCompensationAbGm", int[].class);
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_WB_MODE =
            new CaptureRequest.Key<>(PREFIX + "control.wbMode", Integer.class);
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_TARGET_BURST_FRAME_RATE =
            new CaptureRequest.Key<>(PREFIX + "control.targetBurstFrameRate", Integer.class);
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_INTELLIGENT_ACTIVE_TRIGGER =
            new CaptureRequest.Key<>(PREFIX + "control.intelligentActiveTrigger", Integer.class);
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_AF_DRIVE_MODE =
            new CaptureRequest.Key<>(PREFIX + "control.afDriveMode", Integer.class);
    public static final CaptureRequest.Key<Integer> SONYMOBILE_CONTROL_AF_REGION_MODE =
            new CaptureRequest.Key<>(PREFIX + "control.afRegionMode", Integer.class);
    /** 1 turns scene detection on. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_STATISTICS_SCENE_DETECT_MODE =
            new CaptureRequest.Key<>(PREFIX + "statistics.sceneDetectMode", Integer.class);
    /** 1 selects the face under the area. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER =
            new CaptureRequest.Key<>(PREFIX + "statistics.faceSelectTrigger", Integer.class);
    /** left, top, right, bottom on the active array. */
    public static final CaptureRequest.Key<int[]> SONYMOBILE_STATISTICS_FACE_SELECT_TRIGGER_AREA =
            new CaptureRequest.Key<>(PREFIX + "statistics.faceSelectTriggerArea", int[].class);
    /** 1 starts tracking the object under the area, 2 stops tracking. */
    public static final CaptureRequest.Key<Integer> SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER =
            new CaptureRequest.Key<>(PREFIX + "statistics.objectSelectTrigger", Integer.class);
    /** left, top, right, bottom on the active array. */
    public static final CaptureRequest.Key<int[]> SONYMOBILE_STATISTICS_OBJECT_SELECT_TRIGGER_AREA =
            new CaptureRequest.Key<>(PREFIX + "statistics.objectSelectTriggerArea", int[].class);

    /** Soft skin effect, from 0 (none) up to the camera's softSkinMaxLevel. */
    public static final CaptureRequest.Key<Integer> CONTROL_SOFT_SKIN_LEVEL =
            new CaptureRequest.Key<>(PREFIX + "control.softSkinLevel", Integer.class);
    /** What the auto white balance favours: 0 standard, 1 ambience, 2 white. */
    public static final CaptureRequest.Key<Integer> CONTROL_AWB_PRIORITY =
            new CaptureRequest.Key<>(PREFIX + "control.awbPriority", Integer.class);

    /** 1 blurs the background behind the subject, 0 does not. */
    public static final CaptureRequest.Key<Integer> LOGICAL_MULTI_CAMERA_BOKEH_MODE =
            new CaptureRequest.Key<>(PREFIX + "logicalMultiCamera.bokehMode", Integer.class);

    private SomcCaptureRequestKeys() {
    }
}

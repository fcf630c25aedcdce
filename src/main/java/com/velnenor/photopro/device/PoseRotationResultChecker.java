/*
 * Reads LENS_POSE_ROTATION from each completed result. It posts a PoseRotationResult to the
 * callback through mHandler when the array differs element by element from the last posted one,
 * which mLatestPoseRotation keeps as a copy. Null values are skipped.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

import java.util.Arrays;

/**
 * Reports the lens pose rotation (a quaternion) whenever it changes.
 */
public class PoseRotationResultChecker extends CaptureResultCheckerBase {
    private final CaptureResultNotifier.PoseRotationCallback mCallback;
    /**
     * Null until the first post, so the first non-null rotation is always posted.
     */
    private float[] mLatestPoseRotation;

    public PoseRotationResultChecker(Handler handler,
            CaptureResultNotifier.PoseRotationCallback callback) {
        super(handler);
        mCallback = callback;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        float[] poseRotation = resultHolder.getLatestValue(CaptureResult.LENS_POSE_ROTATION);
        if (poseRotation == null || Arrays.equals(poseRotation, mLatestPoseRotation)) {
            return;
        }
        // The stored copy itself goes into the result. This class only replaces the field and
        // never writes into the array.
        mLatestPoseRotation = poseRotation.clone();
        final CaptureResultNotifier.PoseRotationResult result =
                new CaptureResultNotifier.PoseRotationResult(mLatestPoseRotation);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onPoseRotationChanged(result);
            }
        });
    }
}

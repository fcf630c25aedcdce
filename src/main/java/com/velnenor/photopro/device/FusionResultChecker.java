/*
 * Reads the fusion status and condition ordinals from each completed result and maps them to
 * FusionStatus and FusionCondition. It posts a FusionResult to the callback through mHandler only
 * when the pair differs from mLatestResult. A result missing either value is ignored and leaves
 * the stored pair as it is.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

/**
 * Reports the fusion status and condition of a logical multi-camera whenever one changes.
 */
public class FusionResultChecker extends CaptureResultCheckerBase {
    private final CaptureResultNotifier.FusionResultCallback mCallback;
    /**
     * The first pair is compared against a default-constructed FusionResult rather than against
     * nothing.
     */
    private CaptureResultNotifier.FusionResult mLatestResult = new CaptureResultNotifier.FusionResult();

    public FusionResultChecker(Handler handler, CaptureResultNotifier.FusionResultCallback callback) {
        super(handler);
        mCallback = callback;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        Integer status = resultHolder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_LOGICAL_MULTI_CAMERA_FUSION_STATUS);
        Integer condition = resultHolder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_LOGICAL_MULTI_CAMERA_FUSION_CONDITION);
        if (status == null || condition == null) {
            return;
        }
        // Each integer indexes its enum by ordinal; status 1 maps to the second FusionStatus
        // constant.
        final CaptureResultNotifier.FusionResult result = new CaptureResultNotifier.FusionResult(
                CaptureResultNotifier.FusionStatus.values()[status],
                CaptureResultNotifier.FusionCondition.values()[condition]);
        // If the pair is unchanged, nothing is posted and the state stays the same.
        if (result.getFusionStatus() == mLatestResult.getFusionStatus()
                && result.getFusionCondition() == mLatestResult.getFusionCondition()) {
            return;
        }
        // Updated before posting, so the next frame compares against this pair even if the
        // callback has not run yet.
        mLatestResult = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onFusionResultChanged(result);
            }
        });
    }
}

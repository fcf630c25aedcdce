/*
 * Turns the logical multi-camera bokeh status and quality of each completed capture into a
 * BokehResult and posts it to the callback on the handler. It posts only when status or quality
 * differs from the last result kept, so a run of identical frames produces a single callback. A
 * missing status counts as 1 and a missing quality as 0.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

public class BokehResultChecker extends CaptureResultCheckerBase {
    private static final String TAG = "BokehResultChecker";

    private CaptureResultNotifier.BokehResultCallback mCallback;

    private CaptureResultNotifier.BokehResult mLatestResult;

    public BokehResultChecker(Handler handler, CaptureResultNotifier.BokehResultCallback callback) {
        super(handler);
        mCallback = callback;

        // A default-constructed result is the first baseline, so the first frame is posted only if
        // it differs from it.
        mLatestResult = new CaptureResultNotifier.BokehResult();
    }

    @Override
    public void checkOnCompleted(final CaptureRequest request, final CaptureResultHolder holder) {
        Integer status = holder.getLatestValue(SomcCaptureResultKeys.SONYMOBILE_LOGICAL_MULTI_CAMERA_BOKEH_STATUS);
        if (status == null) {
            status = 1;
        }

        Integer quality = holder.getLatestValue(SomcCaptureResultKeys.SONYMOBILE_LOGICAL_MULTI_CAMERA_BOKEH_QUALITY);
        if (quality == null) {
            quality = 0;
        }

        final CaptureResultNotifier.BokehResult result = new CaptureResultNotifier.BokehResult(status, quality);
        // For example, two frames in a row both reporting status 1 and quality 0 produce one
        // callback, not two.
        if (result.getStatus() == mLatestResult.getStatus()
                && result.getQuality() == mLatestResult.getQuality()) {
            // unchanged
            return;
        }
        // Stored before posting so the next frame is compared against this value.
        mLatestResult = result;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onBokehResultChanged(result);
            }
        });
    }
}

/*
 * Turns custom white-balance state changes in capture results into callbacks: each completed
 * capture's latest state is compared with the last one seen, and only a change is posted, with the
 * latest custom ratio, to the callback through the handler.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import com.velnenor.photopro.util.CamLog;

public class WbStatusResultChecker extends CaptureResultCheckerBase {
    /**
     * Starts at 0, so a first result whose state is 0 counts as unchanged and is never reported.
     */
    private int mStatus;
    private final CaptureResultNotifier.WbStateChangedCallback mCallback;

    public WbStatusResultChecker(Handler handler,
            CaptureResultNotifier.WbStateChangedCallback callback) {
        super(handler);
        mCallback = callback;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder captureResultHolder) {
        if (CamLog.VERBOSE) {
            CamLog.d("check() E");
        }
        int status = captureResultHolder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_STATE);
        if (mStatus == status) {
            if (CamLog.VERBOSE) {
                CamLog.d("same to previous value of CONTROL_WB_CUSTOM_STATE");
            }
            return;
        }
        // Stored before posting, so later results with the same state are dropped even before the
        // callback runs.
        mStatus = status;
        int[] ratio = captureResultHolder.getLatestValue(
                SomcCaptureResultKeys.SONYMOBILE_CONTROL_WB_CUSTOM_RATIO);
        // The callback runs on the handler's thread; status and ratio are fixed at check time.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onStatusChanged(
                        new CaptureResultNotifier.WbCustomStatusResult(
                                CaptureResultNotifier.WbCustomStatus.getStatus(status), ratio));
            }
        });
    }
}

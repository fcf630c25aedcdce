/*
 * Watches a session's completed and failed captures for the request whose burst trigger marks the
 * end of a burst. Once that request is seen, it posts a single callback with the session id to the
 * handler.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import com.velnenor.photopro.device.CameraDeviceHandler.CameraSessionId;

/**
 * Reports once when the request carrying the end-of-burst trigger (2) has been handled by the
 * camera, completed or failed.
 */
public class CancelBurstStateChecker extends CaptureResultCheckerBase {
    private static final int PREPARE_BURST_END = 2;
    private final CameraSessionId mSessionId;
    private final CaptureResultNotifier.CancelBurstCallback mCallback;
    /**
     * Set on the first match and never cleared, so one checker reports at most once, and a later
     * burst needs a new checker.
     */
    private boolean mIsDone = false;

    public CancelBurstStateChecker(Handler handler, CameraSessionId sessionId,
            CaptureResultNotifier.CancelBurstCallback callback) {
        super(handler);
        mSessionId = sessionId;
        mCallback = callback;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        check(request);
    }

    @Override
    public void checkOnFailed(CaptureRequest request, CaptureFailure failure) {
        // Failures are checked too, so the end of a burst is still reported when that request
        // fails.
        check(request);
    }

    private void check(CaptureRequest request) {
        Integer trigger = request.get(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_PREPARE_BURST_TRIGGER);
        // The null test must come before the comparison, which unboxes the trigger.
        if (mIsDone || trigger == null || trigger != PREPARE_BURST_END) {
            return;
        }
        mIsDone = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onCancelBurstDone(mSessionId);
            }
        });
    }
}

/*
 * Both the completed path and the failed path go through check. check acts only on the first
 * request whose prepare burst trigger is 1 and ignores all others, including value 2. Whether that
 * request completed or failed becomes isPrepared. It is posted once with the session id to the
 * callback through mHandler.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import com.velnenor.photopro.device.CameraDeviceHandler.CameraSessionId;

/**
 * Reports once whether the request carrying the prepare burst trigger (1) went through: its
 * completed result means the burst is prepared, its failure means it is not.
 */
public class PrepareBurstStateChecker extends CaptureResultCheckerBase {
    private static final int PREPARE_BURST_START = 1;
    private final CameraSessionId mSessionId;
    private final CaptureResultNotifier.PrepareBurstCallback mCallback;
    /**
     * Set by whichever path sees a matching request first, so a later outcome of another trigger
     * request is ignored.
     */
    private boolean mIsDone = false;

    public PrepareBurstStateChecker(CameraSessionId sessionId, Handler handler,
            CaptureResultNotifier.PrepareBurstCallback callback) {
        super(handler);
        mSessionId = sessionId;
        mCallback = callback;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        check(request, true);
    }

    @Override
    public void checkOnFailed(CaptureRequest request, CaptureFailure failure) {
        check(request, false);
    }

    private void check(CaptureRequest request, final boolean isPrepared) {
        Integer trigger = request.get(SomcCaptureRequestKeys.SONYMOBILE_CONTROL_PREPARE_BURST_TRIGGER);
        // Requests without the key, or with another value, return before mIsDone is set, so they
        // do not use up the single report.
        if (mIsDone || trigger == null || trigger != PREPARE_BURST_START) {
            return;
        }
        mIsDone = true;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onPrepareBurstDone(mSessionId, isPrepared);
            }
        });
    }
}

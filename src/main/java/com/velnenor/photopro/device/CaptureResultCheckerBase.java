package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

/**
 * Base of the checkers that watch the capture results of a session. Each check runs on the
 * capture callback thread; a checker posts what it finds to mHandler. A checker overrides only the
 * results it needs.
 */
public abstract class CaptureResultCheckerBase {
    protected final Handler mHandler;

    protected CaptureResultCheckerBase(Handler handler) {
        mHandler = handler;
    }

    public void checkOnStarted(CaptureRequest request) {
    }

    public void checkOnPartial(CaptureRequest request, CaptureResult result) {
    }

    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
    }

    public void checkOnFailed(CaptureRequest request, CaptureFailure failure) {
    }
}

/*
 * Looks at the AE state of each completed capture result. When the flash-required verdict differs
 * from the last one seen, it posts the new verdict to the callback through mHandler.
 */
package com.velnenor.photopro.device;

import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.os.Handler;

/**
 * Reports whether auto exposure asks for the flash, each time that changes.
 */
public class AutoFlashResultChecker extends CaptureResultCheckerBase {
    private final CaptureResultNotifier.AutoFlashResultCallback mCallback;
    private Boolean mLatestRequiresFlash;

    public AutoFlashResultChecker(Handler handler,
            CaptureResultNotifier.AutoFlashResultCallback callback) {
        super(handler);
        mCallback = callback;
    }

    @Override
    public void checkOnCompleted(CaptureRequest request, CaptureResultHolder resultHolder) {
        Integer aeState = resultHolder.getLatestValue(CaptureResult.CONTROL_AE_STATE);
        // A result without an AE state reports nothing and keeps the last verdict.
        if (aeState == null) {
            return;
        }
        final boolean requiresFlash = aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED;
        // Because the saved verdict starts as null, the first usable result is always reported.
        // After that only changes are posted: verdicts of false, false, true report false, then
        // true.
        if (mLatestRequiresFlash != null && mLatestRequiresFlash == requiresFlash) {
            return;
        }
        mLatestRequiresFlash = requiresFlash;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.onAutoFlashResultChanged(requiresFlash);
            }
        });
    }
}
